/*
 * Makes a self-signed key pair with the JDK keytool, serves HTTPS on a loopback port with it, and
 * runs CertificateExpirationReporter against that server. The JVM-wide default socket factory is
 * set to trust the generated certificate. The HTTPS proxy properties send the report to a local
 * licence server, which refuses it. The reporter works on a background thread with a known name,
 * so the test joins that thread. It then checks that the licence server counted one refusal and
 * that no cert-expires.properties file was written to the settings directory.
 */
package se.pelrabex.mt.store.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import se.pelrabex.mt.server.standin.LicenceServerStandIn;

/** The report of an HTTPS server's certificate goes to the licence server stand-in, which refuses it. */
class CertificateExpirationReporterTest {

    @TempDir
    Path dir;

    @Test
    void reportIsRefusedAndNotRecorded() throws Exception {
        Path keys = dir.resolve("server.p12");
        // The subject and the IP subject alternative name are both the loopback IP, so hostname
        // checking on the IP URL used below matches the certificate.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        // A nonzero keytool exit fails the test before the keystore is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance(keys.toFile(), "secret".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as both key store and trust store, so clients in this JVM trust
        // the server's self-signed certificate.
        tm.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // This sets the default for every HttpsURLConnection in the JVM, not only the reporter's.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            // Every path gets a two-byte body, matching the declared length of 2.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        https.start();
        // The settings directory is the temp dir, which is where the absence of the properties
        // file is checked.
        System.setProperty("2c8.appdata.settings", dir.toString());
        try (LicenceServerStandIn licence = new LicenceServerStandIn(0)) {
            // The proxy properties point HTTPS traffic at the licence server's port, and they are
            // set inside the try so the finally clears them even if the report fails.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(licence.getPort()));
            // The supplier always returns the same ticket, and server-1 is the server ID passed to
            // the reporter.
            new CertificateExpirationReporter().checkAndReport("server-1", "https://127.0.0.1:" + https.getAddress().getPort() + "/", () -> "ticket");
            // Each thread with the reporter's name is joined for up to ten seconds; if none is
            // listed, nothing is waited for.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("Certificate expiration reporter")) {
                    t.join(10000);
                }
            }
            assertEquals(1, licence.getRefused());
            // A refused report leaves no record file in the settings directory.
            assertFalse(Files.exists(dir.resolve("cert-expires.properties")));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            https.stop(0);
        }
    }
}
