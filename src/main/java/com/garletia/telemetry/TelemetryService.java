package com.garletia.telemetry;

/**
 * This interface provides the required methods to control and emit events into the service.
 *
 */
public interface TelemetryService extends TelemetryEventEmitter {

  /**
   * Starts the service, leaving it ready to work. The effects of calling
   * this method in a already started or shutdown service varies from one implementation to other.
   * But all method calls will result in a {@code IllegalStateException} if the specific implementation
   * doesn't support a second call to {@code start()} or its called on a shutdown instance.
   *
   * @throws IllegalStateException if the service is shutdown or it has already been started.
   */
  void start() throws IllegalStateException;

  /**
   * Provides an indication of the state of the service since it can be paused or resumed (not in the
   * scope of this interface but with possible further consequences).
   *
   * @return {@code true} if the service is able to send events
   */
  boolean isStarted();

  /**
   * Shutting down the service will typically trigger a sending task. The consequences of calling shutdown
   * in a started or shutdown service varies from one implementation to other. But on all the following calls
   * the familiar {@code isStarted()} and {@code isShutdown()} should report the correct state.
   */
  void shutdown();

  /**
   * Method to inform to the component that this telemetry service is in shutdown state.
   *
   * @return {@code true} if the service is shutdown
   */
  boolean isShutdown();

  /**
   * Allows to update the session information associated with the current events, leaving intact all other information. For example,
   * it allows to change the user id to other user after the service was provided, like a user authentication.
   *
   * @param userId the user identifier.
   */
  void updateSessionInformation(String userId);

}
