// Stand-in for the repository server's ValueMap: the typed property bag in which entities travel between store and server.
package se.pelrabex.mt.server;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An entity's values by key, with the entity's type name and how complete the values are (a full
 * entity, a header, an edit holding only changes, or something else). The last-seen date is the
 * time the client last read the entity; the server refuses a save of an entity changed since.
 */
public class ValueMap implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public enum Type { FULL, HEADER, EDIT, OTHER }

    private final String entityTypeName;
    private Type type;
    private HashMap<String, Object> values = new HashMap<>();
    private Date lastSeenDate;

    public ValueMap(Type type, String entityTypeName) {
        this.type = type;
        this.entityTypeName = entityTypeName;
    }

    public String getEntityTypeName() {
        return entityTypeName;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isFull() {
        return type == Type.FULL;
    }

    public void assertFull() {
        if (type != Type.FULL) {
            throw new IllegalStateException(entityTypeName + " is not fully loaded (" + type + ")");
        }
    }

    public Date getLastSeenDate() {
        return lastSeenDate;
    }

    public void setLastSeenDate(Date date) {
        lastSeenDate = date;
    }

    public boolean hasLastSeenDate() {
        return lastSeenDate != null;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    /** Copies all values of the other map into this one; type, name and last-seen date stay. */
    public void putAll(ValueMap other) {
        values.putAll(other.values);
    }

    public Long getLong(String key) {
        Object o = values.get(key);
        return o instanceof Number && !(o instanceof Long) ? Long.valueOf(((Number) o).longValue()) : (Long) o;
    }

    public void putLong(String key, Long value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public Integer getInteger(String key) {
        Object o = values.get(key);
        return o instanceof Number && !(o instanceof Integer) ? Integer.valueOf(((Number) o).intValue()) : (Integer) o;
    }

    public void putInteger(String key, Integer value) {
        values.put(key, value);
    }

    public Float getFloat(String key) {
        Object o = values.get(key);
        return o instanceof Number && !(o instanceof Float) ? Float.valueOf(((Number) o).floatValue()) : (Float) o;
    }

    public void putFloat(String key, Float value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public Boolean getBoolean(String key) {
        return (Boolean) values.get(key);
    }

    public void putBoolean(String key, Boolean value) {
        values.put(key, value);
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }

    public void putDate(String key, Date value) {
        values.put(key, value);
    }

    public Map getMap(String key) {
        return (Map) values.get(key);
    }

    public void putMap(String key, Map value) {
        values.put(key, value);
    }

    public List getList(String key) {
        return (List) values.get(key);
    }

    public void putList(String key, List value) {
        values.put(key, value);
    }

    public Set getSet(String key) {
        return (Set) values.get(key);
    }

    public void putSet(String key, Set value) {
        values.put(key, value);
    }

    public ValueMap getValueMap(String key) {
        return (ValueMap) values.get(key);
    }

    public void putValueMap(String key, ValueMap value) {
        values.put(key, value);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) values.get(key);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public Rectangle getRectangle(String key) {
        return (Rectangle) values.get(key);
    }

    public void putRectangle(String key, Rectangle value) {
        values.put(key, value);
    }

    /** The value may be kept as the constant itself or as its name. */
    public <E extends Enum<E>> E getEnum(Class<E> type, String key) {
        Object o = values.get(key);
        return o == null || type.isInstance(o) ? type.cast(o) : Enum.valueOf(type, o.toString());
    }

    /** A copy with its own key table; the values themselves are shared. */
    @Override
    public ValueMap clone() {
        try {
            ValueMap copy = (ValueMap) super.clone();
            copy.values = new HashMap<>(values);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }
}
