// Stand-in for the sign-in service's account server: serves the user's web folders and their tickets from the JSON file named by mt.auth.webfolders.
package se.pelrabex.auth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * The file holds a JSON array of web folders as the account server lists them ({@code asset}
 * "/webfolders/&lt;uuid&gt;", {@code name}, {@code description}, {@code url}, {@code properties}), each with
 * an optional {@code ticket}, which only the folder's ticket request returns. No file: no web folders.
 */
public class AppsAccountServer {

    private static final Pattern TICKET = Pattern.compile("users/me/webfolders/([^/]+)/ticket");

    public <T> T get(Class<T> type, String path, String token) throws IOException {
        if (!AppsAuth.getIDPAccessToken().equals(token)) {
            throw new IOException("401 Unauthorized: " + path);
        }
        JsonArray folders = readFolders();
        if (path.equals("users/me/webfolders")) {
            JsonArrayBuilder list = Json.createArrayBuilder();
            for (JsonValue folder : folders) {
                list.add(Json.createObjectBuilder(folder.asJsonObject()).remove("ticket"));
            }
            return type.cast(list.build());
        }
        Matcher m = TICKET.matcher(path);
        if (m.matches()) {
            for (JsonValue value : folders) {
                JsonObject folder = value.asJsonObject();
                if (("/webfolders/" + m.group(1)).equals(folder.getString("asset", null)) && folder.containsKey("ticket")) {
                    return type.cast(Json.createObjectBuilder().add("ticket", folder.get("ticket")).build());
                }
            }
        }
        throw new FileNotFoundException("404 Not found: " + path);
    }

    private JsonArray readFolders() throws IOException {
        String file = System.getProperty("mt.auth.webfolders");
        if (file == null) {
            return JsonValue.EMPTY_JSON_ARRAY;
        }
        try (Reader in = Files.newBufferedReader(Path.of(file)); JsonReader reader = Json.createReader(in)) {
            return reader.readArray();
        }
    }
}
