// Stand-in for the product's shared library se.pelrabex.mt.rest: one JSON object of a REST answer.
package se.pelrabex.mt.rest;

import java.util.Map;

/** Typed reads of a parsed JSON object (member name to value, as a JSON parser gives it). */
public class JsonData {

    private final Map<String, ?> values;

    public JsonData(Map<String, ?> values) {
        this.values = values;
    }

    /** The member as text; null when absent or JSON null. */
    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    /** The member as a number; null when absent or JSON null. */
    public Long getLong(String key) {
        Object v = values.get(key);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    /** The member as a truth value; false when absent or JSON null. */
    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }
}
