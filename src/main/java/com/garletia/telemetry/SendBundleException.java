package com.garletia.telemetry;

/**
 * Exception thrown by TelemetryClient when is not possible to send a group of events attached to
 * an EventBundle.
 *
 */
public class SendBundleException extends Exception {


  /**
   * Checked exception. DefaultTelemetryService catches it, like any other Exception from send,
   * passes it to the callback and puts the bundle back.
   */
  private static final long serialVersionUID = 5241128549579018787L;

  /**
   * Constructor.
   *
   * @param message The message describing the error.
   * @param cause The original cause.
   */
  public SendBundleException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor.
   *
   * @param cause The original cause.
   */
  public SendBundleException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructor.
   *
   * @param message The message describing the error.
   */
  public SendBundleException(String message) {
    super(message);
  }

}
