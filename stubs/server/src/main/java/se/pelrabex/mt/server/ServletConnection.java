// Stand-in for the repository server's client transport: a service call sent over HTTP to the server stand-in.
package se.pelrabex.mt.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Posts {interface name, method name, parameter types, arguments}, Java-serialized, to
 * {@code /MTServer-WEB/rpc} with HTTP basic credentials and a session ID; the reply is the
 * serialized result or the exception the call threw, which is thrown again here.
 */
public class ServletConnection {

    public static final String PATH = "/MTServer-WEB/rpc";
    public static final String SESSION_HEADER = "X-MT-Session";

    private final URL url;
    private final String username;
    private volatile String password;
    private final String session = UUID.randomUUID().toString();

    public ServletConnection(String host, int port, boolean ssl, String username, String password) {
        try {
            this.url = new URL(ssl ? "https" : "http", host, port, PATH);
        } catch (IOException ex) {
            throw new ServiceConnectException(ex.getMessage(), ex);
        }
        this.username = username;
        this.password = password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The two flags of the product's transport (compression, retry) have no meaning for this plain
     * HTTP transport.
     */
    public Object call(Class service, Method method, Object[] args, boolean compress, boolean retry) {
        Object reply;
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            c.setRequestProperty(SESSION_HEADER, session);
            if (username != null) {
                String pair = username + ":" + (password == null ? "" : password);
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new Object[]{service.getName(), method.getName(), method.getParameterTypes(), args == null ? new Object[0] : args});
            }
            try (OutputStream out = c.getOutputStream()) {
                bytes.writeTo(out);
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ServiceConnectException(c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ? "Unauthorized" : "HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream(); ObjectInputStream oin = new ObjectInputStream(in)) {
                reply = oin.readObject();
            }
        } catch (IOException | ClassNotFoundException ex) {
            throw new ServiceConnectException(ex.getMessage(), ex);
        }
        if (reply instanceof RuntimeException) {
            throw (RuntimeException) reply;
        } else if (reply instanceof Throwable) {
            throw new ServiceConnectException(((Throwable) reply).getMessage(), (Throwable) reply);
        }
        return reply;
    }
}
