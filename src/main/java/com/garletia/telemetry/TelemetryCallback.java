package com.garletia.telemetry;

/**
 * This interface provides a contract to communicate the result of posting events to the server.
 */
public interface TelemetryCallback {

  /**
   * This method will be invoked if the posting is successful.
   *
   * @param eventBundle The event bundle that was successfully posted.
   */
  default void onSuccess(EventBundle eventBundle) {};

  /**
   * This method will be invoked if the posting is not successful.
   *
   * @param error The exception thrown due to the error.
   * @param eventBundle The event bundle that was trying to be posted and failed.
   */
  default void onError(Exception error, EventBundle eventBundle) {};

}
