package com.garletia.telemetry;

/**
 * Package-private, so implementations live in this package.
 */
interface TelemetryClient {

  /**
   * Sends the events collected by an instance of the {@code TelemetryService}.
   *
   * @param bundle the bundle of events to be sent.
   * @throws SendBundleException in case of failure when trying to send the bundle.
   */
  void send(EventBundle bundle) throws SendBundleException;

}
