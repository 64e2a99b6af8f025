/*
 * Fetches the current user's web folders from the authentication service and wraps each JSON entry
 * as a WebFolder. A folder's ticket can later be fetched on demand through the same service.
 */
package se.pelrabex.mt.auth.internal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

import se.pelrabex.auth.AppsAuth;
import se.pelrabex.extensions.auth.WebFolder;
import se.pelrabex.mt.tools.URLS;

/**
 *
 * Endpoints hosted in the authentication service specific for MT applications.
 *
 */
public class MtAsEndpoint {

    private final Logger LOG = Logger.getLogger(getClass().getName());

    /**
     * @return the web folders for the user
     */
    public List<WebFolder> getWebFolders() {
        try {
            String path = "users/me/webfolders";
            // Each request carries the IDP access token, and every array element must be a JSON
            // object. An I/O failure, including a connection failure while getting the token, is
            // logged and yields an empty list.
            return AppsAuth.getAS().get(JsonArray.class, path, AppsAuth.getIDPAccessToken())
                .stream()
                .map(JsonObject.class::cast)
                .map(this::createWebFolder)
                .collect(Collectors.toList());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to get web folders", ex);
        }
        return new ArrayList<>();
    }

    private WebFolder createWebFolder(JsonObject data) {
        // Getters read the JSON on each call. getID, getName and getURL expect their keys to be
        // present as strings, while the description defaults to an empty string and the properties
        // lookups give false or null when absent.
        return new WebFolder() {
            @Override
            public String getID() { return data.getString("asset"); }

            @Override
            public String getName() { return data.getString("name"); }

            @Override
            public String getDescription() { return data.getString("description", ""); }

            @Override
            public URL getURL() { return URLS.createURL(data.getString("url")); }

            @Override
            public boolean isNotifySubscribers() {
                JsonObject props = data.getJsonObject("properties");
                if (props != null) {
                    String prop = props.getString("notify-subscribers", null);
                    if (prop != null) {
                        return "true".equals(prop);
                    }
                }
                return false;
            }

            @Override
            public String getSourceServer() {
                JsonObject props = data.getJsonObject("properties");
                if (props != null) {
                    return props.getString("source-server-id", null);
                }
                return null;
            }

            @Override
            public String getSourceRepository() {
                JsonObject props = data.getJsonObject("properties");
                if (props != null) {
                    return props.getString("source-repository-id", null);
                }
                return null;
            }

            // The ticket is fetched each time the supplier is called. It uses the asset value
            // minus its first "/webfolders/".length() characters, so "/webfolders/abc" gives abc.
            @Override
            public Supplier<String> ticket() { return () -> getWebFolderTicket(data.getString("asset").substring("/webfolders/".length())); }
        };
    }

    private String getWebFolderTicket(String uuid) {
        try {
            String path = "users/me/webfolders/" + uuid + "/ticket";
            JsonObject resp = AppsAuth.getAS().get(JsonObject.class, path, AppsAuth.getIDPAccessToken());
            // Returns null after logging when the request fails with an I/O error.
            return resp.getString("ticket");
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to get web folder ticket for " + uuid, ex);
        }
        return null;
    }
}
