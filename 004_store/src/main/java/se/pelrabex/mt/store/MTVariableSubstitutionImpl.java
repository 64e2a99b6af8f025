package se.pelrabex.mt.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;

/**
 * MTVariableSubstitution implementation. This class will try to
 * substitute variables in strings, looking first in the passed map parameter, then in
 * environment variables, then in external properties and finally repository variables.
 */
public class MTVariableSubstitutionImpl implements MTVariableSubstitution {

    /**
     * Non-greedy, so "${a}x${b}" yields the keys "a" and "b" rather than the single key "a}x${b".
     * An unclosed "${" is left as literal text.
     */
    private final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");
    /**
     * Empty maps by default, so lookups still work when a list given to the constructor is null.
     */
    private Map<String, String> variables = Collections.emptyMap();
    private Map<String, String> properties = Collections.emptyMap();
    private Map<String, String> env = Collections.emptyMap();

    /**
     * Creates a new variable substitution.
     * @param variables the list of all variables
     * @param properties the list of all properties
     * @param env the list of all environment variables
     */
    public MTVariableSubstitutionImpl(List<MTVariable> variables, List<MTVariable> properties,
            List<MTVariable> env) {

        if (variables != null) {
            this.variables = getKeyValueMap(variables);
        }
        if (properties != null) {
            this.properties = getKeyValueMap(properties);
        }
        if (env != null) {
            this.env = getKeyValueMap(env);
        }
    }

    public String substituteVariables(String content) {
        return substituteVariables(content, new HashMap<String, String>());
    }

    public String substituteVariables(MTDocumentHeader doc) {
        return substituteVariables(doc.getContent());
    }

    /**
     * Null input returns null, and empty input is returned unchanged.
     */
    public String substituteVariables(String text, Map<String, String> override) {
        if (text == null) {
            return null;
        }  
        if (text.length() == 0) {
            return text;
        }

        StringBuilder output = new StringBuilder();
        Matcher matcher = VARIABLE_PATTERN.matcher(text);
        int previous = 0;

        while (matcher.find()) {

            // Text between placeholders is copied verbatim.
            output.append(text.substring(previous, matcher.start()));
            String key = matcher.group(1);

            // Override
            String value = override.get(key);

            // Environment variables (above repo variables)
            if (value == null) {
                // A key mapped to null counts as absent and falls through to the next source.
                value = env.get(key);
            }

            // External properties (above repo variables)
            if (value == null) {
                value = properties.get(key);
            }

            // Repository variables
            if (value == null) {
                value = variables.get(key);
            }
            
            // An unresolved placeholder becomes the empty string, e.g. "Hi ${x}!" with no x gives
            // "Hi !". Substituted values are not scanned again, so a "${...}" inside a value stays
            // literal.
            output.append(value != null ? value : "");
            previous = matcher.end();
        }
        output.append(text.substring(previous));
        return output.toString();
    }

    /**
     * Converts a list of variables to a Map with key and value.
     * @param list the list of variables
     * @return a Map with the resulting key and value
     */
    private Map<String, String> getKeyValueMap(List<MTVariable> list) {

        Map<String, String> result = new HashMap<String, String>();
        for (MTVariable var : list) {
            // If keys repeat, the last entry in the list wins.
            result.put(var.getKey(), var.getValue());
        }
        return result;
    }

}
