/*
 * Exercises the telemetry service end to end against a collector on the loopback interface, which
 * keeps each posted JSON bundle and its Authorization header in order. Each test builds a service
 * from the shared builder defaults, emits events and then either waits on a Recorder callback for
 * a scheduled send or calls shutdown, which posts the rest on the calling thread. The helpers then
 * read the recorded bundles by their short keys: "e" holds the events, each with "t" for its type
 * and "d" for its data, and "s" holds the session. JUnit creates a fresh test instance, and so a
 * fresh collector, for each test, and stopCollector frees its port afterwards.
 */
package com.garletia.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultTelemetryServiceTest {

  /**
   * Binds a free port on construction, so tests never share a server or its recorded lists.
   */
  private final Collector collector = new Collector();

  @AfterEach
  void stopCollector() {
    // A delay of zero closes the server at once instead of waiting for exchanges in progress.
    this.collector.server.stop(0);
  }

  @Test
  void builderRefusesMissingEndpointProductNameOrVersion() {
    // builder(null) leaves the endpoint unset; the other two calls override a required value with
    // null after the helper has set it.
    assertThrows(IllegalArgumentException.class, () -> builder(null).build());
    assertThrows(IllegalArgumentException.class, () -> builder(this.collector.uri()).withProductName(null).build());
    assertThrows(IllegalArgumentException.class,
        () -> builder(this.collector.uri()).withProductVersion(null).build());
  }

  @Test
  void secondStartDoesNothingAndShutdownIsFinal() {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    DefaultTelemetryService service = builder(this.collector.uri()).withExecutor(executor).build();
    assertFalse(service.isStarted());
    service.start();
    service.start();
    assertTrue(service.isStarted());
    // Two calls to start leave exactly one task in the executor's queue, which shows that the
    // second call scheduled nothing.
    assertEquals(1, executor.getQueue().size());
    service.shutdown();
    assertTrue(service.isShutdown());
    assertFalse(service.isStarted());
    assertThrows(IllegalStateException.class, service::start);

    // A service shut down without being started must still refuse start and must post nothing, as
    // the empty collector checks.
    DefaultTelemetryService neverStarted = builder(this.collector.uri()).build();
    neverStarted.shutdown();
    assertTrue(neverStarted.isShutdown());
    assertThrows(IllegalStateException.class, neverStarted::start);
    assertTrue(this.collector.bundles.isEmpty());
  }

  @Test
  void emitSendsTypeAndDataOnlyOnceStarted() {
    DefaultTelemetryService service = builder(this.collector.uri()).build();
    // Emitting before start throws rather than queuing the event.
    assertThrows(IllegalStateException.class, () -> service.emit("click", "early"));
    service.start();
    service.emit("click", Collections.singletonMap("button", "ok"));
    service.shutdown();
    JsonObject event = events(this.collector.bundles.get(0)).get(0).getAsJsonObject();
    assertEquals("click", event.get("t").getAsString());
    assertEquals("ok", event.getAsJsonObject("d").get("button").getAsString());
    assertEquals(Collections.singletonList("click"), types(this.collector.bundles.get(0)));
  }

  static class UserLoggedIn {
    final String name = "ann";
  }

  static class HTTPCall {
  }

  @Test
  void emitTakesTheTypeFromTheClassName() {
    DefaultTelemetryService service = builder(this.collector.uri()).build();
    service.start();
    service.emit(new UserLoggedIn());
    service.emit(new HTTPCall());
    assertThrows(IllegalArgumentException.class, () -> service.emit(null));
    service.shutdown();
    JsonObject bundle = this.collector.bundles.get(0);
    // The expected types show how a class name becomes a type: UserLoggedIn splits at each
    // lower-to-upper change into "user-logged-in", while the run of capitals in HTTPCall stays
    // unsplit and becomes "httpcall".
    assertEquals(Arrays.asList("user-logged-in", "httpcall"), types(bundle));
    // The event object's field name becomes the key inside "d".
    assertEquals("ann", events(bundle).get(0).getAsJsonObject().getAsJsonObject("d").get("name").getAsString());
  }

  @Test
  void scheduledSendPostsTheQueueAsOneBundleWithShortKeysAndSkipsAnEmptyQueue() throws Exception {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    Recorder recorder = new Recorder();
    DefaultTelemetryService service = builder(this.collector.uri()).withExecutor(executor)
        .withDelay(200, TimeUnit.MILLISECONDS).withCallback(recorder).build();
    service.start();
    service.emit("a", 1);
    service.emit("b", 2);
    // The poll waits up to ten seconds for the first scheduled send; it returns null on timeout,
    // and the next line then fails.
    EventBundle sent = recorder.successes.poll(10, TimeUnit.SECONDS);
    assertEquals(2, sent.events().size());

    JsonObject bundle = this.collector.bundles.get(0);
    assertEquals(keys("s", "e"), bundle.keySet());
    JsonObject session = bundle.getAsJsonObject("s");
    // The session carries exactly these keys: the user id, operating system name and version, Java
    // version, product name and version, and the device and session ids.
    assertEquals(keys("id", "osn", "osv", "j", "pn", "pv", "deviceId", "sessionId"), session.keySet());
    assertEquals("u1", session.get("id").getAsString());
    assertEquals("app", session.get("pn").getAsString());
    assertEquals("1.0", session.get("pv").getAsString());
    assertEquals(System.getProperty("java.version"), session.get("j").getAsString());
    JsonObject event = events(bundle).get(0).getAsJsonObject();
    assertEquals(keys("ts", "t", "d"), event.keySet());
    // The "ts" text parses back to the same Instant that the callback's bundle holds, so the
    // timestamp goes out as an ISO-8601 string.
    assertEquals(sent.events().get(0).timeStamp(), Instant.parse(event.get("ts").getAsString()));
    assertEquals(Arrays.asList("a", "b"), types(bundle));

    long runs = executor.getCompletedTaskCount();
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    // Waits until the executor has completed at least two more runs after the send, so the
    // schedule has fired while the queue was empty.
    while (executor.getCompletedTaskCount() < runs + 2 && System.nanoTime() < deadline) {
      Thread.sleep(10);
    }
    assertTrue(executor.getCompletedTaskCount() >= runs + 2);
    // Those empty runs posted nothing: the collector still holds only the first bundle.
    assertEquals(1, this.collector.bundles.size());
    service.shutdown();
  }

  @Test
  void rejectedSendCallsOnErrorAndPutsTheBundleBackAtTheHead() throws Exception {
    // The first post is refused with 400; the callback below resets the status to 200 so that the
    // retry succeeds.
    this.collector.status = 400;
    AtomicReference<DefaultTelemetryService> service = new AtomicReference<>();
    Recorder recorder = new Recorder() {
      @Override
      public void onError(Exception error, EventBundle eventBundle) {
        super.onError(error, eventBundle);
        // Emitted after the failure, before the bundle goes back: it must stay behind it.
        service.get().emit("c", 3);
        DefaultTelemetryServiceTest.this.collector.status = 200;
      }
    };
    service.set(builder(this.collector.uri()).withDelay(200, TimeUnit.MILLISECONDS).withCallback(recorder).build());
    service.get().start();
    service.get().emit("a", 1);
    service.get().emit("b", 2);
    // A refused status reaches onError as a SendBundleException.
    assertInstanceOf(SendBundleException.class, recorder.errors.poll(10, TimeUnit.SECONDS));
    recorder.successes.poll(10, TimeUnit.SECONDS);
    // Index 1 holds the retry, because the collector records the refused bundle too, before it
    // answers.
    assertEquals(Arrays.asList("a", "b", "c"), types(this.collector.bundles.get(1)));
    service.get().shutdown();
  }

  @Test
  void sendWithNoServerListeningCallsOnErrorAndKeepsTheEvents() {
    // With the server stopped, the post fails to connect at all.
    this.collector.server.stop(0);
    LinkedBlockingDeque<Event> queue = new LinkedBlockingDeque<>();
    Recorder recorder = new Recorder();
    DefaultTelemetryService service = builder(this.collector.uri()).withEventQueue(queue)
        .withCallback(recorder).build();
    service.start();
    service.emit("a", 1);
    service.shutdown();
    // A plain poll with no wait is enough, because shutdown sends on the calling thread and has
    // already reported the failure.
    assertInstanceOf(SendBundleException.class, recorder.errors.poll());
    // The unsent event stays at the head of the queue that was handed to the builder.
    assertEquals("a", queue.peekFirst().type());
  }

  @Test
  void fullQueueCountsLostEventsAndReportsThemAtTheEndOfTheNextBundle() {
    SettableClock clock = new SettableClock();
    // A queue of capacity two fills after "a" and "b", so later emits are lost.
    DefaultTelemetryService service = builder(this.collector.uri()).withClock(clock)
        .withEventQueue(new LinkedBlockingDeque<>(2)).build();
    service.start();
    service.emit("a", 1);
    service.emit("b", 2);
    // Worked case: "c" is lost at ten seconds and "d" at twenty, and the bundle then ends with one
    // "event-queue-full" event stamped at the first loss (ten seconds) with "lost" equal to 2.
    clock.now = Instant.parse("2026-01-01T00:00:10Z");
    service.emit("c", 3);
    clock.now = Instant.parse("2026-01-01T00:00:20Z");
    service.emit("d", 4);
    service.shutdown();
    JsonObject bundle = this.collector.bundles.get(0);
    assertEquals(Arrays.asList("a", "b", "event-queue-full"), types(bundle));
    JsonObject lost = events(bundle).get(2).getAsJsonObject();
    assertEquals("2026-01-01T00:00:10Z", lost.get("ts").getAsString());
    assertEquals(2, lost.getAsJsonObject("d").get("lost").getAsInt());
  }

  @Test
  void updatedUserIdGoesWithLaterBundlesInTheSameSession() throws Exception {
    Recorder recorder = new Recorder();
    DefaultTelemetryService service = builder(this.collector.uri()).withDelay(200, TimeUnit.MILLISECONDS)
        .withCallback(recorder).build();
    service.start();
    service.emit("a", 1);
    // Waiting for the first send makes sure "a" leaves under the old user id before it changes.
    recorder.successes.poll(10, TimeUnit.SECONDS);
    service.updateSessionInformation("u2");
    service.emit("b", 2);
    service.shutdown();
    JsonObject first = this.collector.bundles.get(0).getAsJsonObject("s");
    JsonObject second = this.collector.bundles.get(1).getAsJsonObject("s");
    // Once "id" is removed from both sessions, everything else must match, so the update changes
    // only the user id and keeps the session id and device id.
    assertEquals("u2", second.remove("id").getAsString());
    assertEquals("u1", first.remove("id").getAsString());
    assertEquals(first, second);
  }

  @Test
  void shutdownSendsAllPendingEventsOnTheCallingThreadAndStopsTheSchedule() {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    Recorder recorder = new Recorder();
    DefaultTelemetryService service = builder(this.collector.uri()).withExecutor(executor)
        .withCallback(recorder).build();
    service.start();
    service.emit("a", 1);
    service.emit("b", 2);
    service.shutdown();
    assertEquals(1, this.collector.bundles.size());
    assertEquals(Arrays.asList("a", "b"), types(this.collector.bundles.get(0)));
    // The success callback ran on the test thread, which proves shutdown posts synchronously.
    assertSame(Thread.currentThread(), recorder.successThread);
    // Shutdown also stops an executor passed in through the builder.
    assertTrue(executor.isShutdown());
  }

  @Test
  void shutdownDuringTheCallbackOfASuccessfulSendDoesNotSendTheBundleAgain() throws Exception {
    CountDownLatch sent = new CountDownLatch(1);
    CountDownLatch shutDown = new CountDownLatch(1);
    AtomicReference<DefaultTelemetryService> service = new AtomicReference<>();
    service.set(builder(this.collector.uri()).withDelay(200, TimeUnit.MILLISECONDS)
        .withCallback(new TelemetryCallback() {
          @Override
          public void onSuccess(EventBundle eventBundle) {
            // Ignores any later success report, so only the first one triggers the shutdown below.
            if (sent.getCount() == 0) {
              return;
            }
            sent.countDown();
            // The application stops once its first bundle is sent, from the callback itself.
            service.get().shutdown();
            shutDown.countDown();
          }
        }).build());
    service.get().start();
    service.get().emit("a", 1);
    // Waits until the callback has returned from shutdown before counting bundles.
    assertTrue(shutDown.await(10, TimeUnit.SECONDS));
    assertEquals(1, this.collector.bundles.size());
  }

  @Test
  void basicAuthenticationGoesWithTheFirstRequestOnlyWhenAUsernameIsSet() {
    sendOne(builder(this.collector.uri()).withUsername("ann").withPassword("secret").build());
    sendOne(builder(this.collector.uri()).withPassword("secret").build());
    // A password without a username sends no Authorization header, so the collector records null
    // for the second request.
    assertEquals(Arrays.asList(basic("ann", "secret"), null), this.collector.authorizations);
  }

  @Test
  void givenTelemetryClientIsUsedInsteadOfTheBuildersEndpointAndCredentials() {
    TelemetryHttpClient client = new TelemetryHttpClient(this.collector.uri(), HttpClients.createDefault(),
        HttpClientContext.create());
    // Port 1 is never contacted, because the given client posts to the collector; the builder's
    // credentials are ignored as well, so the header stays null.
    sendOne(builder(URI.create("http://127.0.0.1:1/unused")).withUsername("ann").withPassword("secret")
        .withTelemetryClient(client).build());
    assertEquals(Collections.singletonList(null), this.collector.authorizations);
  }

  @Test
  void readyMadeConstructorsPostToTheEndpointOnShutdown() {
    sendOne(new DefaultTelemetryService("app", "1.0", this.collector.uri(), "u1", "d1"));
    sendOne(new DefaultTelemetryService("app", "1.0", "ann", "secret", this.collector.uri(), "u1", "d1"));
    assertEquals(2, this.collector.bundles.size());
    assertEquals("d1", this.collector.bundles.get(1).getAsJsonObject("s").get("deviceId").getAsString());
    // The five-argument constructor sends no credentials; the seven-argument one sends Basic
    // authentication.
    assertEquals(Arrays.asList(null, basic("ann", "secret")), this.collector.authorizations);
  }

  /**
   * The endpoint may be null here, since the refusal test relies on build rejecting it.
   */
  private static DefaultTelemetryService.Builder builder(URI endpoint) {
    return new DefaultTelemetryService.Builder().withEndpointUri(endpoint).withProductName("app")
        .withProductVersion("1.0").withUserId("u1").withDeviceId("d1");
  }

  /**
   * Because shutdown posts synchronously, the bundle is already recorded when this returns.
   */
  private static void sendOne(DefaultTelemetryService service) {
    service.start();
    service.emit("a", 1);
    service.shutdown();
  }

  /**
   * Copies the Gson array "e" into a list so tests can index into it and compare it.
   */
  private static List<JsonElement> events(JsonObject bundle) {
    List<JsonElement> events = new ArrayList<>();
    bundle.getAsJsonArray("e").forEach(events::add);
    return events;
  }

  private static List<String> types(JsonObject bundle) {
    List<String> types = new ArrayList<>();
    events(bundle).forEach(event -> types.add(event.getAsJsonObject().get("t").getAsString()));
    return types;
  }

  /**
   * Returns a set so that key checks ignore the order of the JSON members.
   */
  private static HashSet<String> keys(String... keys) {
    return new HashSet<>(Arrays.asList(keys));
  }

  /**
   * Builds the header value the standard Basic scheme expects: the Base64 encoding of the UTF-8
   * text "username:password".
   */
  private static String basic(String username, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A collector on 127.0.0.1 that keeps each posted bundle and its Authorization header, and
   * answers with the status that the test sets.
   */
  private static class Collector {

    /**
     * Lists that are safe for concurrent use, because the server's handler threads add to them
     * while the test thread reads them.
     */
    final List<JsonObject> bundles = new CopyOnWriteArrayList<>();
    final List<String> authorizations = new CopyOnWriteArrayList<>();
    /**
     * Volatile because a test or callback thread writes the status that the handler thread reads.
     */
    volatile int status = 200;
    final HttpServer server;

    Collector() {
      try {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      this.server.createContext("/", exchange -> {
        // getFirst gives null when no Authorization header is sent, and that null is kept so tests
        // can assert its absence.
        this.authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
        // The body is recorded before the status is sent, so refused bundles are kept too.
        this.bundles.add(JsonParser.parseReader(
            new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
        // A length of -1 sends the status with no response body.
        exchange.sendResponseHeaders(this.status, -1);
        exchange.close();
      });
      this.server.start();
    }

    URI uri() {
      // The "/events" path is still served, because the context registered at "/" matches every
      // path.
      return URI.create("http://127.0.0.1:" + this.server.getAddress().getPort() + "/events");
    }
  }

  /**
   * Keeps what the service reports to its callback.
   */
  private static class Recorder implements TelemetryCallback {

    /**
     * Blocking queues let a test wait, with a timeout, for a report from the sender's thread.
     */
    final BlockingQueue<EventBundle> successes = new LinkedBlockingQueue<>();
    final BlockingQueue<Exception> errors = new LinkedBlockingQueue<>();
    /**
     * Volatile so the test thread sees the thread that shutdown's send ran on.
     */
    volatile Thread successThread;

    @Override
    public void onSuccess(EventBundle eventBundle) {
      this.successThread = Thread.currentThread();
      this.successes.add(eventBundle);
    }

    @Override
    public void onError(Exception error, EventBundle eventBundle) {
      this.errors.add(error);
    }
  }

  /**
   * A clock that stands still at the instant the test sets.
   */
  private static class SettableClock extends Clock {

    /**
     * Volatile because the test thread moves the time between emits while the service reads it.
     */
    volatile Instant now = Instant.parse("2026-01-01T00:00:00Z");

    @Override
    public ZoneId getZone() {
      return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
      // The zone is ignored because the service reads only instant().
      return this;
    }

    @Override
    public Instant instant() {
      return this.now;
    }
  }
}
