// Stand-in for the licence server that takes certificate-expiry reports: it refuses every request, on 127.0.0.1.
package se.pelrabex.mt.server.standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A tiny HTTP server on 127.0.0.1 that answers every request with 403 Forbidden, so it takes no
 * report. The reporter sends its reports over HTTPS to the licence host; with this server as the
 * HTTPS proxy ({@code https.proxyHost=127.0.0.1}, {@code https.proxyPort=<port>}) the tunnel to
 * that host is refused. Argument: the port (none or 0: a free one, which is printed).
 */
public final class LicenceServerStandIn implements Closeable {

    private static final byte[] REFUSAL = "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final ServerSocket socket;
    private final AtomicInteger refused = new AtomicInteger();

    public LicenceServerStandIn(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "Licence server stand-in").start();
    }

    public static void main(String[] args) throws IOException {
        LicenceServerStandIn server = new LicenceServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in refusing on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** How many requests were refused. */
    public int getRefused() {
        return refused.get();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = in.readLine();
                if (line == null) {
                    continue;
                }
                // The request's headers are read to their end before the answer.
                while (line != null && !line.isEmpty()) {
                    line = in.readLine();
                }
                // Counted before the answer, so a caller that has the answer sees the count.
                refused.incrementAndGet();
                client.getOutputStream().write(REFUSAL);
            } catch (IOException ex) {
                if (!socket.isClosed()) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        }
    }
}
