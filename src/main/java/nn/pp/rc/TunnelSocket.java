package nn.pp.rc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket to host:port through an HTTP proxy, opened with CONNECT.
 */
public class TunnelSocket extends Socket {

  public TunnelSocket(String proxyHost, int proxyPort, String host, int port) throws IOException {
    super(proxyHost, proxyPort);
    OutputStream out = getOutputStream();
    // The blank line ends the request headers. ISO-8859-1 turns each character into exactly one
    // byte.
    out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
    out.flush();
    InputStream in = getInputStream();
    String status = readLine(in);
    // readLine returns "" at end of stream, so an empty status line means the proxy closed without
    // answering.
    if (status.length() == 0) {
      close();
      throw new IOException("proxy closed the connection");
    }
    // skip the headers up to the blank line
    while (readLine(in).length() > 0) { }
    String[] parts = status.split(" ");
    // A status such as "HTTP/1.0 200 Connection established" splits so that parts[1] is "200". Any
    // other code closes the socket.
    if (parts.length < 2 || !parts[1].equals("200")) {
      close();
      throw new IOException("proxy refused: " + status);
    }
  }

  /**
   * One header line without CR LF, read byte by byte so no tunnelled byte is taken.
   */
  private static String readLine(InputStream in) throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') {
      if (c != '\r') sb.append((char) c);
    }
    return sb.toString();
  }
}
