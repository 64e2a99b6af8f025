// Stand-in for the sign-in service's product ticket: always an unpaid one (claim demo=true, no plugins).
package se.pelrabex.auth;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Returns fixed values: validity ends 30 days after construction, the only claim is demo=true, and
 * no plugin is authorized.
 */
public class AppsTicket {

    private static final Duration VALIDITY = Duration.ofDays(30);

    private final String product;
    private final String version;
    private final Instant validUntil = Instant.now().plus(VALIDITY);
    private final List<AppsServer> servers;

    AppsTicket(String product, String version, List<AppsServer> servers) {
        this.product = product;
        this.version = version;
        this.servers = servers;
    }

    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public Instant validUntil() {
        return validUntil;
    }

    public Map<String, String> getClaims() {
        return Map.of("demo", "true");
    }

    public List<AppsServer> getServers() {
        return servers;
    }

    public Optional<AppsServer> getDefaultServer() {
        return servers.stream().findFirst();
    }

    public Set<String> getAuthorizedPlugins() {
        return Set.of();
    }
}
