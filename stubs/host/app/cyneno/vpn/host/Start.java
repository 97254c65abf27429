// The start: runs the app here on Robolectric with the phone's part played by Phone. Each line
// typed on standard input is either a bridge message from the page, {"id":…,"method":…,
// "payload":{…}}, or what the user does on the phone (see Phone.act); "quit" ends it. Every
// message the app posts back, and every activity it starts, is printed as one line.
package app.cyneno.vpn.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] arguments) {
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader input = new BufferedReader(
          new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = input.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
      }
      lines.add("quit");
    }, "stdin");
    reader.setDaemon(true);
    reader.start();
    Phone phone = new Phone(line -> {
      System.out.println(line);
      System.out.flush();
    });
    while (true) {
      String line = lines.poll(10, TimeUnit.MILLISECONDS);
      if (line != null && "quit".equals(line.trim())) {
        // Replies still under way get a moment to arrive.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
          phone.pump();
          Thread.sleep(10);
        }
        break;
      }
      if (line != null && line.trim().startsWith("{")) phone.post(line.trim());
      else if (line != null && !line.isBlank()) phone.act(line);
      phone.pump();
    }
  }
}
