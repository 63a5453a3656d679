package com.garletia.telemetry;

import java.time.Clock;
import java.time.Instant;

public abstract class AbstractTelemetryService implements TelemetryService {

  private final Clock clock;
  private boolean started;
  private boolean shutdown;

  public AbstractTelemetryService(Clock clock) {
    this.clock = clock;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void emit(Object event) throws IllegalArgumentException {
    if (event == null) {
      throw new IllegalArgumentException("The event argument shouldn't be null");
    }

    emit(eventTypeFromClass(event.getClass()), event);
  }

  /**
   * Extracts the type of the event which will be emitted from the Class of the event.
   *
   * @param clazz Class of a given event.
   * @return The type derived from the Class.
   */
  protected String eventTypeFromClass(Class<?> clazz) {
    // Puts a hyphen between a lowercase letter and the uppercase letter after it, then lowercases
    // everything, so "UserLoggedIn" becomes "user-logged-in". Runs of capitals are not split, so
    // "HTTPCall" becomes "httpcall".
    return clazz.getSimpleName().replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase();
  }

  /**
   * Provides an Instant that follows the clock used for the current service.
   *
   * @return The current Instant.
   */
  protected Instant timeStamp() {
    return clock.instant();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void start() {
    if (isShutdown()) {
      throw new IllegalStateException("The service is shutdown");
    }
    if (!isStarted()) {
      // The flag is set before the hook runs, so the service counts as started even if the hook
      // throws.
      started = true;
      startWhenNotStarted();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isStarted() {
    return started;
  }

  /**
   * Defined by extensions and will be called upon {@link TelemetryService#start()} being called in cases where the
   * service was not previously started nor shutdown.
   */
  protected abstract void startWhenNotStarted();

  /**
   * {@inheritDoc}
   */
  @Override
  public final void shutdown() {
    if (!isShutdown() && isStarted()) {
      shutdownWhenStarted();
    }
    // Shutdown is final even if the service never started. A later start() throws.
    shutdown = true;
    started = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isShutdown() {
    return shutdown;
  }

  /**
   * Defined by extensions and will be called upon {@link TelemetryService#shutdown()} being called in cases where the
   * service was previously started.
   */
  protected abstract void shutdownWhenStarted();
}
