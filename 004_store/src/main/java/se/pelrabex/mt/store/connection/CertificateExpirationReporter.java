package se.pelrabex.mt.store.connection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.HttpsURLConnection;

/**
 * Reports certificate expiration by checking
 * certificate on HTTPS connections.
 */
public class CertificateExpirationReporter
{
    private static final Logger LOG = Logger.getLogger(CertificateExpirationReporter.class.getName());

    private static final Object SHARED_LOCK = new Object();
    /**
     * Entries are only added, never removed, for the lifetime of the JVM.
     */
    private static final Set<String> REPORTED_HOSTNAMES = new HashSet<>();

    /**
     * Initiate checking of a HTTPS connection, and report
     * the peer certificate. This does nothing
     * if the URL is not HTTPS.
     * Reporting is done in another thread.
     *
     * @param serverId  server ID in SLAS api
     * @param url       URL of the server to check
     * @param bearerToken supplier of the bearer token used when reporting
     */
    public void checkAndReport(String serverId, String url, Supplier<String> bearerToken)
    {
        HttpsURLConnection connection = openConnection(url);
        if (connection == null) return;

        // The host is marked as handled before the certificates are read. A failure below is
        // therefore not retried for this host until the JVM restarts.
        String hostname = getHostname(connection);
        // don't check the same host more than once during a lifetime within the JVM
        if (!addReportedHostname(hostname)) return;

        try {
            // get certificates, if fails - not possible to get certificate
            List<Certificate> certificates = Arrays.asList(connection.getServerCertificates());

            ReporterWorker worker = new ReporterWorker(serverId, bearerToken, hostname, certificates);
            // The caller returns at once; the cache file and the report request are handled on
            // this thread.
            new Thread(worker, "Certificate expiration reporter").start();
        }
        catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to check certificate expiration date", ex);
        }
    }

    /**
     * Open https connection, don't care
     * about any data from the URL.
     *
     * @param url always a URL
     * @return HTTPS connection, or null if not possible or not HTTPS
     */
    private HttpsURLConnection openConnection(String url)
    {
        try {
            URLConnection conn = new URL(url).openConnection();

            // only certificates over https requests matter
            if (!(conn instanceof  HttpsURLConnection)) return null;

            // initiate connection
            ((HttpsURLConnection) conn).getResponseCode();
            // Returned only after the response code was read. By then the TLS handshake is done
            // and the caller can read the server certificates from this connection.
            return (HttpsURLConnection) conn;
        }
        catch (Exception ex) {
            LOG.log(Level.WARNING, "Certificate expiration checker could not connect", ex);
            return null;
        }
    }

    /**
     * Add a hostname to the set of reported hosts,
     * only when it is not already reported.
     *
     * @param hostname of the certificate to report
     * @return true if it was added, false if it was already reported
     */
    private static boolean addReportedHostname(String hostname)
    {
        // The set is static and shared by all reporter instances, so the lock is static too.
        // HashSet itself is not thread-safe.
        synchronized (SHARED_LOCK) {
            return REPORTED_HOSTNAMES.add(hostname);
        }
    }

    /**
     * Get the hostname of the URL in the connection,
     * also including the port if specified in the URL.
     *
     * @param connection to generate the hostname for
     * @return host name and optional port
     */
    private static String getHostname(URLConnection connection)
    {
        URL url = connection.getURL();
        String host = url.getHost();

        int port = url.getPort();
        // getPort returns -1 when the URL names no port, so "host" and "host:443" are separate
        // keys here and in the cache file.
        return port > -1 ? host + ":" + port : host;
    }

    /**
     * Does the work of getting and reporting certificate expiration
     * for a given URL, created in another thread.
     */
    private static class ReporterWorker implements Runnable
    {
        private final Supplier<String> bearerToken;
        private final String hostname;
        private final List<Certificate> certificates;
        private final String serverId;

        public ReporterWorker(String serverId, Supplier<String> bearerToken, String hostname, List<Certificate> certificates)
        {
            this.bearerToken = bearerToken;
            this.hostname = hostname;
            this.certificates = certificates;
            this.serverId = serverId;
        }

        @Override
        public void run() {
            try {
                CertificateEntry entry = getCertificate();
                // check if this certificate has already been reported
                if (entry != null && !isPermanentlyReported(entry)) {
                    report(entry);
                }
            }
            // catch any failure here and just log it
            catch (Throwable ex) {
                // Throwable is caught so that any failure, including a missing settings property,
                // stays inside this thread and is only logged.
                LOG.log(Level.WARNING, "Failed to report certificate expiration", ex);
            }
        }

        /**
         * Report the certificate to the licensing server,
         * if it succeeds the certificate is marked as reported and not
         * reported again in the future.
         *
         * @param entry the certificate
         * @throws IOException if connection fails
         */
        private void report(CertificateEntry entry) throws IOException
        {
            String reportURL = getReportURL();
            String json = entry.toJSON().toString();

            LOG.info("Sending reminder about certificate expiration: " + json);

            URL url = new URL(reportURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // connect
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            // The token is fetched from the supplier when the report is sent, on the worker
            // thread.
            conn.setRequestProperty("Authorization", "Bearer " + bearerToken.get());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setInstanceFollowRedirects(true);

            // The body is written and the stream closed before getResponseCode, which completes
            // the request.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
                writer.write(json);
            }

            // ensure success response
            int response = conn.getResponseCode();
            // Only 200 counts as success. Any other code leaves the certificate unrecorded, so it
            // is sent again the next time the JVM checks this host.
            if (response == 200) {
                // store the certificate as reported
                writePermanentlyReported(entry);
            }
            else {
                LOG.warning("Certificate expiration reporter failed to report certificate, server response code: " + response + " " + reportURL);
            }
        }

        /**
         * Get the URL where to report certificates to.
         *
         * @return licensing server report url
         */
        private String getReportURL()
        {
            String hostname;
            // The licensing host is chosen by the prefix of this property. An absent or
            // unrecognised value falls back to the production host.
            String customIdp = System.getProperty("se.pelrabex.idpHost");
            if (customIdp != null) {
                // prod server
                if (customIdp.startsWith("https://idp.vendor.example")) {
                    hostname = "https://lic.vendor.example";
                }
                // development server
                else if (customIdp.startsWith("https://idp-dev.vendor.example")) {
                    hostname = "https://slas-dev.vendor.example";
                }
                // stage server
                else if (customIdp.startsWith("https://idp-stage.vendor.example")) {
                    hostname = "https://slas-stage.vendor.example";
                }
                // labs server
                else if (customIdp.startsWith("https://idp.labs.vendor.example")) {
                    hostname = "https://lic.labs.vendor.example";
                }
                // demo server
                else if (customIdp.startsWith("https://idp.demo.vendor.example")) {
                    hostname = "https://lic.demo.vendor.example";
                }
                // URL not recognized, fall back to the default prod server
                else {
                    hostname = "https://lic.vendor.example";
                    LOG.warning("Could not figure out where to report certificate expirations to, system property se.pelrabex.idpHost='" + customIdp + "'");
                }
            }
            else {
                // use default prod server
                hostname = "https://lic.vendor.example";
            }

            // now create full url (always use https for outer service no matter how the client is connected)
            return hostname + "/slas/api/v2/portal/customer/servers/" + serverId + "/ssl-certificate";
        }

        /**
         * Check if a certificate already is permanently reported.
         *
         * @param entry representing a certificate
         * @return true if permanently reported, false if not known
         */
        private boolean isPermanentlyReported(CertificateEntry entry)
        {
            Properties cache = getPermanentlyReportedCache();
            // The cache holds one thumbprint per host key. A different thumbprint means the server
            // changed its certificate, so the new one is reported.
            String existingThumbprint = cache.getProperty(entry.hostname);

            // no entry for this hostname, return unknown
            if (existingThumbprint == null) return false;

            // same hostname but when thumbprint changed, then return unknown
            return existingThumbprint.equals(entry.thumbprintSHA256);
        }

        /**
         * Store a certificate as permanently reported, which will never
         * be reported again. Can only be reported when the server has updated
         * the certificate itself.
         *
         * @param entry representing the visible certificate
         */
        private void writePermanentlyReported(CertificateEntry entry)
        {
            // The file is reloaded here so that entries for other hosts are kept when the whole
            // file is rewritten below.
            Properties cache = getPermanentlyReportedCache();
            cache.setProperty(entry.hostname, entry.thumbprintSHA256);

            try (BufferedWriter writer = Files.newBufferedWriter(getReportedCacheFile())) {
                cache.store(writer, "Seen certificates, hostname -> SHA256 thumbprints");
            }
            catch (Exception ex) {
                // A write failure is only logged, so the certificate is reported again in a later
                // JVM lifetime.
                LOG.log(Level.SEVERE, "Failed to write cache file for certificate expiration dates", ex);
            }
        }

        /**
         * Load the properties file for the permanently reported set of certificates.
         *
         * @return a Properties instance, possible empty
         */
        private Properties getPermanentlyReportedCache()
        {
            Properties properties = new Properties();

            try {
                Path file = getReportedCacheFile();

                // on boot, the file likely does not exist
                if (Files.exists(file)) {
                    try (BufferedReader reader = Files.newBufferedReader(file)) {
                        properties.load(reader);
                    }
                }
            }
            // something undetermined fails, just log, fix when it happens
            catch (Exception ex) {
                // On any load failure the returned Properties may be empty, so certificates count
                // as unreported and are sent again.
                LOG.log(Level.WARNING, "Failed to load cache file for certificate expiration dates", ex);
            }

            return properties;
        }

        private Path getReportedCacheFile()
        {
            // Both reading and writing call this method, and each catches the exception. Without
            // the property every certificate is reported once per JVM lifetime and never recorded.
            String settings = System.getProperty("2c8.appdata.settings");
            if (settings == null) {
                throw new RuntimeException("No system property for '2c8.appdata.settings' found");
            }

            return Paths.get(settings).resolve("cert-expires.properties");
        }

        /**
         * Scan the certificates for the first of type X509Certificate.
         * Scans till the peer, no CA certificates.
         *
         * @return entry of the peer certificate, null if none could be found
         */
        private CertificateEntry getCertificate()
        {
            // Returns the first X509 certificate that is not a CA, or null when there is none; the
            // run then ends without reporting.
            for (Certificate cert : certificates) {
                if (cert instanceof X509Certificate) {
                    CertificateEntry entry = getCertificate((X509Certificate) cert);
                    if (entry != null) return entry;
                }
            }

            return null;
        }

        /**
         * Make a certificate entry out of the peer certificate.
         *
         * @param certificate to convert from
         * @return an entry where all fields are non-null
         */
        private CertificateEntry getCertificate(X509Certificate certificate)
        {
            // skip CA certificates
            if (certificate.getBasicConstraints() > -1) {
                // getBasicConstraints returns -1 for a certificate that is not a CA, and 0 or more
                // for a CA. CA certificates are skipped so that only the peer's own certificate is
                // reported.
                return null;
            }

            // The expiry is converted to UTC, so the ISO date-time in the JSON always ends with a
            // "Z" offset.
            return new CertificateEntry(hostname,
                certificate.getSubjectX500Principal().getName(),
                getThumbprint(certificate),
                OffsetDateTime.ofInstant(certificate.getNotAfter().toInstant(), ZoneOffset.UTC));
        }

        /**
         * Get a hex encoded SHA-256 thumbprint of a certificate.
         *
         * @param cert X509 certificate
         * @return SHA-256 thumbprint in upper case hex without separators
         * @exception RuntimeException if the SHA-256 algorithm is not found (never occurs)
         *                             or if the certificate cannot be encoded
         */
        private static String getThumbprint(X509Certificate cert)
        {
            try {
                // The digest covers the DER encoding of the certificate. The thumbprint is
                // therefore the same for the same certificate across runs.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(cert.getEncoded());
                return bytesToHex(md.digest());
            }
            catch (Exception ex) {
                throw new RuntimeException("Failed to convert thumbprint", ex);
            }
        }

        private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        /**
         * Convert a byte array to HEX string.
         *
         * @param bytes to represent in HEX
         * @return string representing the bytes in HEX
         */
        public static String bytesToHex(byte[] bytes) {
            // Two hex characters per byte, so a 32-byte SHA-256 digest gives a 64-character
            // string.
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Bytes are signed in Java, so the mask maps them to 0..255 first. For example,
                // byte -1 becomes 255, which gives "FF"; without the mask v >>> 4 would not be a
                // valid index.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }
    }

    /**
     * Immutable value object. Its hostname is the same host key used for the in-memory set and the
     * cache file.
     */
    private static class CertificateEntry
    {
        private final String hostname;
        private final String subject;
        private final String thumbprintSHA256;
        private final OffsetDateTime expires;

        public CertificateEntry(String hostname, String subject, String thumbprintSHA256, OffsetDateTime expires)
        {
            this.hostname = hostname;
            this.subject = subject;
            this.thumbprintSHA256 = thumbprintSHA256;
            this.expires = expires;
        }

        @Override
        public String toString()
        {
            return "CertificateEntry{" +
                "hostname='" + hostname + '\'' +
                ", subject='" + subject + '\'' +
                ", thumbprintSHA256='" + thumbprintSHA256 + '\'' +
                ", expires=" + expires +
                '}';
        }

        public JsonObject toJSON()
        {
            return Json.createObjectBuilder()
                .add("hostname", hostname)
                .add("subject", subject)
                .add("thumbprintSHA256", thumbprintSHA256)
                .add("expires", expires.format(DateTimeFormatter.ISO_DATE_TIME)).build();
        }
    }
}
