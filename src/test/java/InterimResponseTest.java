/*
 * Checks that GameMidlet.fetchString returns only the final body when the response starts with
 * "100 Continue". PhoneHttp opens a raw socket and takes the response code from the first status
 * line. It skips only to the first blank line, so the stream it hands on starts with the final
 * response's header block. The test installs PhoneHttp for all http URLs, which a JVM allows only
 * once. A one-shot local server writes both responses on the first connection.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

/**
 * Some phones' HTTP stacks answer with an interim "100 Continue" and hand on the final response's
 * header block as the body. The test's own server and this phone-like client give GameMidlet.fetchUrl that.
 */
public class InterimResponseTest {
  static class PhoneHttp extends HttpURLConnection {
    private Socket socket;
    private InputStream in;

    PhoneHttp(URL url) {
      super(url);
    }

    public void connect() throws IOException {
      // Both getResponseCode and getInputStream call connect; this check sends the request only
      // once.
      if (in != null)
        return;
      socket = new Socket(url.getHost(), url.getPort());
      socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
      in = socket.getInputStream();
      // For "HTTP/1.1 100 Continue" the second space-separated field gives 100.
      responseCode = Integer.parseInt(line().split(" ")[1]);
      while (!line().isEmpty())
        ;
    }

    private String line() throws IOException {
      StringBuilder line = new StringBuilder();
      // Reads up to '\n' and drops '\r', so CRLF lines come back without their ending.
      for (int c; (c = in.read()) != '\n';)
        if (c != '\r')
          line.append((char) c);
      return line.toString();
    }

    public int getResponseCode() throws IOException {
      connect();
      return responseCode;
    }

    public InputStream getInputStream() throws IOException {
      connect();
      return in;
    }

    public void disconnect() {
    }

    public boolean usingProxy() {
      return false;
    }
  }

  @Test
  public void fetchUrlSkipsTheFinalHeaderBlockAfterAnInterimResponse() throws Exception {
    Phone phone = new Phone();
    // Other protocols get null, which leaves them to the default handlers.
    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
      protected URLConnection openConnection(URL url) {
        return new PhoneHttp(url);
      }
    });
    // Port 0 picks a free port, which is read back below for the URL.
    ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    new Thread(() -> {
      try (Socket client = server.accept()) {
        OutputStream out = client.getOutputStream();
        out.write("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nsvar".getBytes());
        out.flush();
      } catch (IOException e) {
      }
    }).start();
    assertEquals("svar", GameMidlet.fetchString("http://127.0.0.1:" + server.getLocalPort() + "/side", null));
    server.close();
    phone.stop();
  }
}
