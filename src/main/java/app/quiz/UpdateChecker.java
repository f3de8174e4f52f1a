/*
 * Downloads a small JSON update manifest, then returns whatever
 * QuestionBankParser.parseUpdateManifest makes of its UTF-8 text. Because it is a Callable, an
 * executor can run it and pass the IOException on through its Future. A non-200 status, a body
 * over 16384 bytes, an interrupt or a run past 15 seconds each throw an IOException with a
 * message.
 */
package app.quiz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public final class UpdateChecker implements Callable<Object> {
  @Override
  public final Object call() throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL("https://updates.example/beta/quiz-battle/lite/latest.json").openConnection();
    try {
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      // Redirects are not followed, so a 3xx response fails the status check below.
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      conn.setRequestProperty("Accept", "application/json");
      // Asking for an uncompressed body makes the declared length and the counted bytes measure
      // the same data.
      conn.setRequestProperty("Accept-Encoding", "identity");
      int status = conn.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("\u5b98\u7f51\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
      }
      // An unknown length is reported as -1 and passes here; the read loop still enforces the
      // limit.
      if (conn.getContentLengthLong() > 16384L) {
        throw new IOException("\u66f4\u65b0\u6e05\u5355\u8fc7\u5927");
      }
      // Overall limit of 15 seconds for reading the whole manifest.
      long deadline = System.nanoTime() + 15000000000L;
      try (InputStream input = conn.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Checked only between reads; a single blocking read is bounded by the 8-second read
          // timeout instead.
          if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
            throw new IOException("\u68c0\u67e5\u66f4\u65b0\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
          }
          // For example, 16000 bytes already buffered plus a 1024-byte read gives 17024, which is
          // over 16384 and throws.
          if (output.size() + count > 16384) {
            throw new IOException("\u66f4\u65b0\u6e05\u5355\u8fc7\u5927");
          }
          output.write(buffer, 0, count);
        }
        String content = output.toString(StandardCharsets.UTF_8.name());
        return QuestionBankParser.parseUpdateManifest(content);
      }
    } finally {
      conn.disconnect();
    }
  }

}
