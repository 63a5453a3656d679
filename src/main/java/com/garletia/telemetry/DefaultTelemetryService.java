package com.garletia.telemetry;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Default telemetry service based in events.
 *
 */
public class DefaultTelemetryService extends AbstractTelemetryService {

  /**
   * Capacity of the default queue. When it is full, new events are counted as lost and the emitter
   * does not block.
   */
  private static final int DEFAULT_QUEUE_SIZE = 12_000;

  private static final long DEFAULT_SEND_DELAY = 5;
  private static final TimeUnit DEFAULT_SEND_DELAY_TIMEUNIT = TimeUnit.MINUTES;

  private static final TelemetryCallback DEFAULT_CALLBACK = new TelemetryCallback() {};

  private final BlockingDeque<Event> eventQueue;
  private final TelemetryClient client;
  private SessionInformation sessionInformation;
  private final ScheduledExecutorService executor;
  private final long delay;
  private final TimeUnit timeUnit;
  private final TelemetryCallback callback;
  /**
   * Bundles being sent right now. On shutdown, bundles still in this set go back into the queue
   * before the final send.
   */
  private final Set<EventBundle> inFlight = Collections.synchronizedSet(new HashSet<>());

  /**
   * Time of the first loss since the last report. It goes back to null when a send reads it with
   * the loss counter.
   */
  private final AtomicReference<Instant> firstEventLostTimestamp = new AtomicReference<>(null);
  private final AtomicLong eventsLost = new AtomicLong(0);

  public static class Builder {

    private Clock clock = Clock.systemUTC();
    private BlockingDeque<Event> eventQueue = new LinkedBlockingDeque<>(DEFAULT_QUEUE_SIZE);
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private long delay = DEFAULT_SEND_DELAY;
    private TimeUnit timeUnit = DEFAULT_SEND_DELAY_TIMEUNIT;
    private TelemetryClient client;
    private String username;
    private String password;
    private URI endpointUri;
    private String productName;
    private String productVersion;
    private TelemetryCallback callback = DEFAULT_CALLBACK;
    private String userId;
    private String deviceId;

    /**
     * The clock to be used in the {@code TelemetryService}.
     *
     * @param clock the clock to be used in the {@code TelemetryService}.
     * @return a {@code Builder} instance.
     */
    public Builder withClock(Clock clock) {
      this.clock = clock;
      return this;
    }

    /**
     * The deque where future events are persisted to be collected later.
     *
     * @param eventQueue the deque where future events are persisted to be collected later.
     * @return a {@code Builder} instance.
     */
    public Builder withEventQueue(BlockingDeque<Event> eventQueue) {
      this.eventQueue = eventQueue;
      return this;
    }

    /**
     * The executor that will be used to execute the sending tasks. The default executor is {@code
     * Executors.newSingleThreadScheduledExecutor()}
     *
     * @param executor the executor that will be used to execute the sending tasks.
     * @return a {@code Builder} instance.
     */
    public Builder withExecutor(ScheduledExecutorService executor) {
      this.executor = executor;
      return this;
    }

    /**
     * Default delay used to send telemetry events to the server. This delay has a default value of 5
     * {@link DEFAULT_SEND_DELAY_TIMEUNIT}.
     *
     * @param delay Time used to send telemetry events to the server.
     * @return a {@code Builder} instance.
     */
    public Builder withDelay(long delay) {
      this.delay = delay;
      return this;
    }

    /**
     * Default delay and {@link TimeUnit} used to send telemetry events to the server.
     *
     * @param delay Time used to send telemetry events to the server
     * @param timeUnit {@link TimeUnit} used to send telemetry events to the server.
     * @return a {@code Builder} instance.
     */
    public Builder withDelay(long delay, TimeUnit timeUnit) {
      this.delay = delay;
      this.timeUnit = timeUnit;
      return this;
    }

    /**
     * The user name to be used if basic authentication is required.
     *
     * @param username the user name to be used if basic authentication is required.
     * @return a {@code Builder} instance.
     */
    public Builder withUsername(String username) {
      this.username = username;
      return this;
    }

    /**
     * The password to be used if basic authentication is required.
     *
     * @param password the password to be used if basic authentication is required.
     * @return a {@code Builder} instance.
     */
    public Builder withPassword(String password) {
      this.password = password;
      return this;
    }

    /**
     * The endpoint to which events will be sent. Required.
     *
     * @param endpointUri the endpoint to which events will be sent.
     * @return a {@code Builder} instance.
     */
    public Builder withEndpointUri(URI endpointUri) {
      this.endpointUri = endpointUri;
      return this;
    }

    /**
     * Allows the user of the {@code TelemetryService} to provide its own implementation of the {@code
     * TelemetryClient} if this the one provided doesn't suit the user needs.
     *
     * @param telemetryClient the {@code TelemetryClient}
     * @return a {@code Builder} instance.
     */
    public Builder withTelemetryClient(TelemetryClient telemetryClient) {
      this.client = telemetryClient;
      return this;
    }

    /**
     * The product name is reported to identify the origin of all the sent events.
     *
     * @param productName the product name.
     * @return a {@code Builder} instance.
     */
    public Builder withProductName(String productName) {
      this.productName = productName;
      return this;
    }

    /**
     * The product version is reported to identify the origin of all the sent events.
     *
     * @param productVersion the product version.
     * @return a {@code Builder} instance.
     */
    public Builder withProductVersion(String productVersion) {
      this.productVersion = productVersion;
      return this;
    }

    /**
     * A callback to be called when the upload of telemetry events is successful or not.
     *
     * @param callback a callback to be called when the upload of telemetry events is successful or not.
     * @return a {@code Builder} instance.
     */
    public Builder withCallback(TelemetryCallback callback) {
      this.callback = callback;
      return this;
    }

    /**
     * Sets the user identifier in the reported events.
     *
     * @param userId the user identifier in the reported events.
     * @return a {@code Builder} instance.
     */
    public Builder withUserId(String userId) {
      this.userId = userId;
      return this;
    }

    /**
     * Sets the device identifier in the reported events.
     *
     * @param deviceId the device identifier in the reported events.
     * @return a {@code Builder} instance.
     */
    public Builder withDeviceId(String deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    /**
     * Produces an {@code DefaultTelemetryService} instance.
     *
     * @return a {@code DefaultTelemetryService} instance.
     */
    public DefaultTelemetryService build() {
      if (endpointUri == null) {
        throw new IllegalArgumentException("endpointUri is mandatory");
      }
      if (productName == null) {
        throw new IllegalArgumentException("productName is mandatory");
      }
      if (productVersion == null) {
        throw new IllegalArgumentException("productVersion is mandatory");
      }
      // A client given through withTelemetryClient wins, and username, password and endpoint are
      // then not used to build one.
      if (client == null) {
        // Basic authentication is used only when a username is set. A password without a username
        // is ignored.
        if (username != null) {
          client = TelemetryHttpClient.usingBasicAuthentication(username, password, endpointUri);
        } else {
          client = new TelemetryHttpClient(endpointUri);
        }
      }
      return new DefaultTelemetryService(clock, eventQueue, client,
          new SessionInformation(userId, productName, productVersion, deviceId),
          executor, delay, timeUnit, callback);
    }
  }

  /**
   * Constructor that uses as default values a SingleThreadScheduledExecutor
   * and the endpoint passed as parameter.
   *
   * @param productName the product name to which the telemetry belongs. Required.
   * @param productVersion the version.
   * @param endpoint endpoint where the consolidated events are posted.
   */
  public DefaultTelemetryService(String productName, String productVersion, URI endpoint, String userId,
                                 String deviceId) {
    this(Clock.systemUTC(),
        new LinkedBlockingDeque<>(DEFAULT_QUEUE_SIZE),
        new TelemetryHttpClient(endpoint),
        new SessionInformation(userId, productName, productVersion, deviceId),
        Executors.newSingleThreadScheduledExecutor(),
        DEFAULT_SEND_DELAY, DEFAULT_SEND_DELAY_TIMEUNIT, DEFAULT_CALLBACK);
  }

  public DefaultTelemetryService(String productName, String productVersion, String user, String password, URI endpoint,
                                 String userId, String deviceId) {
    this(Clock.systemUTC(),
        new LinkedBlockingDeque<>(DEFAULT_QUEUE_SIZE),
        TelemetryHttpClient.usingBasicAuthentication(user, password, endpoint),
        new SessionInformation(userId, productName, productVersion, deviceId),
        Executors.newSingleThreadScheduledExecutor(),
        DEFAULT_SEND_DELAY, DEFAULT_SEND_DELAY_TIMEUNIT, DEFAULT_CALLBACK);
  }

  /**
   * This constructor always uses the no-op callback.
   */
  public DefaultTelemetryService(Clock clock, BlockingDeque<Event> eventQueue, TelemetryClient client,
                                 SessionInformation sessionInformation, ScheduledExecutorService executor, long delay,
                                 TimeUnit timeUnit) {
    super(clock);
    this.eventQueue = eventQueue;
    this.client = client;
    this.sessionInformation = sessionInformation;
    this.executor = executor;
    this.delay = delay;
    this.timeUnit = timeUnit;
    this.callback = DEFAULT_CALLBACK;
  }

  public DefaultTelemetryService(Clock clock, BlockingDeque<Event> eventQueue, TelemetryClient client,
                                 SessionInformation sessionInformation, ScheduledExecutorService executor, long delay,
                                 TimeUnit timeUnit, TelemetryCallback callback) {
    super(clock);
    this.eventQueue = eventQueue;
    this.client = client;
    this.sessionInformation = sessionInformation;
    this.executor = executor;
    this.delay = delay;
    this.timeUnit = timeUnit;
    this.callback = callback;
  }

  private synchronized void sendEvents() {
    // An empty queue sends nothing, because EventBundle rejects an empty list. A pending loss
    // count is kept until a later run finds events.
    if (this.eventQueue.isEmpty()) {
      return;
    }

    // The counter and the first-loss time are read and reset together, under the lock that
    // registerEventLost takes, so losses that happen during this run go into the next report.
    long lost;
    Instant firstLost;
    synchronized (this.eventsLost) {
      lost = this.eventsLost.getAndSet(0);
      firstLost = this.firstEventLostTimestamp.getAndSet(null);
    }

    // Room for the drained events plus one loss summary event.
    List<Event> events = new ArrayList<>(this.eventQueue.size() + (lost > 0 ? 1 : 0));

    eventQueue.drainTo(events);

    if (lost > 0) {
      // The summary comes after the drained events. It carries the first-loss time, and for 3 lost
      // events its data is {"lost": 3}.
      events.add(createEventQueueFullEvent(firstLost, lost));
    }

    send(this.sessionInformation, events);
  }

  private void send(SessionInformation session, List<Event> events) {
    EventBundle bundle = new EventBundle(session, events);
    // Tracked while sending so shutdown can put it back into the queue.
    this.inFlight.add(bundle);
    try {
      client.send(bundle);
      // Sent: no longer in flight, so a shutdown during the callback does not send it again.
      this.inFlight.remove(bundle);
      this.callback.onSuccess(bundle);
    } catch (Exception e) {
      this.callback.onError(e, bundle);
      // A failed bundle goes back to the head of the queue, so the next run sends it first.
      putBack(bundle);
    } finally {
      this.inFlight.remove(bundle);
    }
  }

  private Event createEventQueueFullEvent(Instant lostTimestamp, long lost) {
    return new Event(lostTimestamp, "event-queue-full", Collections.singletonMap("lost", lost));
  }

  private void putBack(EventBundle bundle) {
    // Walks from the last event to the first and uses offerFirst, which keeps the original order
    // at the head. [a, b, c] is pushed as c, b, a and read back as a, b, c. Events that no longer
    // fit are counted as lost and keep their own timestamps.
    ListIterator<Event> iterator = bundle.events().listIterator(bundle.events().size());
    while (iterator.hasPrevious()) {
      Event event = iterator.previous();
      if (!this.eventQueue.offerFirst(event)) {
        registerEventLost(event.timeStamp());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void emit(String eventType, Object event) throws IllegalStateException {
    if (!isStarted()) {
      throw new IllegalStateException("The telemetry service is not started");
    }
    // offer never blocks. A full queue drops the event and counts it as lost.
    if (!this.eventQueue.offer(new Event(timeStamp(), eventType, event))) {
      registerEventLost(timeStamp());
    }
  }

  @Override
  public void updateSessionInformation(String userId) {
    // Every other field is kept, including sessionId, so the same session continues under the new
    // user id. Only bundles built after this use it.
    SessionInformation newSession = new SessionInformation(userId,
        sessionInformation.osName(),
        sessionInformation.osVersion(),
        sessionInformation.javaVersion(),
        sessionInformation.productName(),
        sessionInformation.productVersion(),
        sessionInformation.deviceId(),
        sessionInformation.sessionId());
    setSessionInformation(newSession);
  }

  private void registerEventLost(Instant lostTimeStamp) {
    synchronized (this.eventsLost) {
      // Record the timestamp of the first event lost
      this.firstEventLostTimestamp.compareAndSet(null, lostTimeStamp);

      this.eventsLost.incrementAndGet();
    }
  }

  private synchronized void sendAllPendingEvents() {
    // A scheduled run in progress on another thread ends first, so its bundle is either sent or
    // back in the queue. Bundles still in flight (a shutdown from the callback of a failed send)
    // are queued again before the final drain.
    for (EventBundle bundle : this.inFlight) {
      putBack(bundle);
    }
    sendEvents();
  }

  @Override
  protected void startWhenNotStarted() {
    // The first run waits one full delay. After that, each run starts one delay after the previous
    // one ends, so every 5 minutes with the defaults.
    this.executor.scheduleWithFixedDelay(this::sendEvents, this.delay, this.delay, this.timeUnit);
  }

  @Override
  public void shutdownWhenStarted() {
    // shutdownNow stops further scheduled runs. The final send then runs on the calling thread.
    this.executor.shutdownNow();
    sendAllPendingEvents();
  }

  private void setSessionInformation(SessionInformation session) {
    this.sessionInformation = session;
  }

  private SessionInformation sessionInformation() {
    return this.sessionInformation;
  }

}
