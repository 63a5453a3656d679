// How an application uses the telemetry library, through its public API only: it builds a
// service, emits events, changes the user, and shuts the service down, which sends the rest.
//
//   java -cp "target/classes:target/dependency/*" examples/TelemetryExample.java ENDPOINT [USERNAME PASSWORD]

import com.garletia.telemetry.DefaultTelemetryService;
import com.garletia.telemetry.EventBundle;
import com.garletia.telemetry.TelemetryCallback;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TelemetryExample {

  /**
   * An event of the application's own: its type, "user-logged-in", comes from the class name.
   */
  static class UserLoggedIn {
    private final String method = "password";
  }

  /**
   * Runs the example.
   *
   * @param args the endpoint URI, then optionally a username and password.
   * @throws InterruptedException when interrupted while waiting for the scheduled send.
   */
  public static void main(String[] args) throws InterruptedException {
    CountDownLatch firstSend = new CountDownLatch(1);
    DefaultTelemetryService.Builder builder = new DefaultTelemetryService.Builder()
        .withEndpointUri(URI.create(args[0]))
        .withProductName("telemetry-example")
        .withProductVersion("1.0")
        .withUserId("alice")
        .withDeviceId("laptop-1")
        .withDelay(1, TimeUnit.SECONDS)
        .withCallback(new TelemetryCallback() {
          @Override
          public void onSuccess(EventBundle bundle) {
            System.out.println("sent a bundle of " + bundle.events().size() + " events");
            firstSend.countDown();
          }

          @Override
          public void onError(Exception error, EventBundle bundle) {
            System.out.println("could not send " + bundle.events().size() + " events: " + error.getMessage());
            firstSend.countDown();
          }
        });
    if (args.length >= 3) {
      builder.withUsername(args[1]).withPassword(args[2]);
    }
    DefaultTelemetryService telemetry = builder.build();
    telemetry.start();
    telemetry.emit("app-started", Collections.singletonMap("mode", "example"));
    telemetry.emit(new UserLoggedIn());
    firstSend.await(10, TimeUnit.SECONDS);
    telemetry.updateSessionInformation("bob");
    telemetry.emit("app-stopping", Collections.singletonMap("reason", "done"));
    telemetry.shutdown();
  }
}
