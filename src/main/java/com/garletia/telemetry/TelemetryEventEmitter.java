package com.garletia.telemetry;

/**
 * The one-argument form derives the event type from the data's class, so data must not be null
 * there.
 */
public interface TelemetryEventEmitter {

  /**
   * Emits an event with specific type and content.
   *
   * @param type The type of the emitted event.
   * @param data The content of the emitted event.
   * @throws IllegalStateException When the service is not started.
   */
  void emit(String type, Object data) throws IllegalStateException;

  /**
   * Emits an event whose type is derived from the class of its content.
   *
   * @param data The content of the emitted event.
   * @throws IllegalArgumentException When the given event is null
   * @throws IllegalStateException When the service is not started.
   */
  void emit(Object data) throws IllegalArgumentException, IllegalStateException;
}
