// Stand-in for the product's shared library se.pelrabex.mt.pluginutils: an entity kept as XML in a plug-in data item.
package se.pelrabex.mt.pluginutils;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;

/**
 * An entity stored as the text content of an MTPluginData:
 * <pre>
 * &lt;entity key="query"&gt;
 *   &lt;field-value name="uuid" value="..."/&gt;
 *   &lt;field-value name="<i>field</i>" value="..."/&gt;   (one per non-null field marked @XmlElement)
 *   &lt;custom&gt;...&lt;/custom&gt;                        (written by saveToXML, read by loadFromXML)
 * &lt;/entity&gt;
 * </pre>
 * Fields of type String, Long, Integer and Boolean (or their primitives) can be marked.
 */
public abstract class AbstractEntity {

    private static final String XML_ELEMENT = "javax.xml.bind.annotation.XmlElement";
    private static final String FIELD = "field-value";
    private static final String CUSTOM = "custom";

    private final MTStore store;
    private final EntityRoot root;
    private final String key;
    private MTPluginData data;
    private String uuid;
    private String savedText;

    /**
     * @param root the root entity this one belongs to, or null for an entity that stands alone
     * @param key the entity's kind, e.g. "query"
     */
    protected AbstractEntity(MTStore store, EntityRoot root, String key) {
        this.store = store;
        this.root = root;
        this.key = key;
    }

    /**
     * Reads the entity from the data's text. Data without text (not saved yet) leaves the fields
     * as they are and the UUID that of the data.
     */
    protected void load(MTPluginData data) {
        this.data = data;
        this.uuid = data.getUUID();
        this.savedText = data.getTextContent();
        if (savedText == null || savedText.isEmpty()) {
            return;
        }
        try {
            Map<String, Field> fields = persistedFields();
            XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(savedText));
            StringWriter custom = new StringWriter();
            XMLEventWriter customWriter = XMLOutputFactory.newInstance().createXMLEventWriter(custom);
            int depth = 0;
            while (reader.hasNext()) {
                XMLEvent evt = reader.nextEvent();
                String name = evt.isStartElement() ? evt.asStartElement().getName().getLocalPart() : null;
                if (depth > 0 || CUSTOM.equals(name)) {
                    customWriter.add(evt);
                    depth += evt.isStartElement() ? 1 : evt.isEndElement() ? -1 : 0;
                } else if (FIELD.equals(name)) {
                    String fieldName = attribute(evt.asStartElement(), "name");
                    String value = attribute(evt.asStartElement(), "value");
                    if ("uuid".equals(fieldName)) {
                        uuid = value;
                    } else if (fields.containsKey(fieldName)) {
                        setField(fields.get(fieldName), value);
                    }
                }
            }
            customWriter.close();
            if (custom.getBuffer().length() > 0) {
                loadFromXML(XMLInputFactory.newInstance().createXMLEventReader(new StringReader(custom.toString())));
            }
        } catch (XMLStreamException | IllegalAccessException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot read entity " + data.getUUID(), ex);
        }
    }

    /** Writes the entity into its data and saves the data. */
    public void save() throws MTRemoteChangeException {
        String text = toXML();
        data.setTextContent(text);
        data.save();
        savedText = text;
    }

    /** Removes the entity's data from the repository. */
    public void remove() throws MTRemoteChangeException {
        data.remove();
    }

    /** True when the entity differs from what was last loaded or saved (a new entity always does). */
    public boolean isEdited() {
        return !toXML().equals(savedText);
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public long getID() {
        return data.getID();
    }

    public MTStore getStore() {
        return store;
    }

    /** Writes the entity's own content inside the "custom" element. */
    protected abstract void saveToXML(XMLStreamWriter writer) throws XMLStreamException;

    /** Reads what saveToXML wrote; the reader holds the "custom" element and its content. */
    protected abstract void loadFromXML(XMLEventReader reader) throws XMLStreamException;

    private String toXML() {
        try {
            StringWriter sw = new StringWriter();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
            writer.writeStartElement("entity");
            writer.writeAttribute("key", key);
            writeField(writer, "uuid", uuid);
            for (Map.Entry<String, Field> field : persistedFields().entrySet()) {
                Object value = field.getValue().get(this);
                if (value != null) {
                    writeField(writer, field.getKey(), value.toString());
                }
            }
            writer.writeStartElement(CUSTOM);
            saveToXML(writer);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.close();
            return sw.toString();
        } catch (XMLStreamException | IllegalAccessException ex) {
            throw new IllegalStateException("Cannot write entity " + uuid, ex);
        }
    }

    private static void writeField(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        writer.writeEmptyElement(FIELD);
        writer.writeAttribute("name", name);
        writer.writeAttribute("value", value);
    }

    private static String attribute(StartElement element, String name) {
        Attribute a = element.getAttributeByName(new QName(name));
        return a == null ? null : a.getValue();
    }

    /** The fields marked @XmlElement in this class and its superclasses, by name. */
    private Map<String, Field> persistedFields() {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = getClass(); c != AbstractEntity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                for (Annotation a : f.getAnnotations()) {
                    if (a.annotationType().getName().equals(XML_ELEMENT)) {
                        f.setAccessible(true);
                        fields.putIfAbsent(f.getName(), f);
                    }
                }
            }
        }
        return fields;
    }

    private void setField(Field f, String value) throws IllegalAccessException {
        Class<?> type = f.getType();
        Object v;
        if (type == Long.class || type == long.class) {
            v = Long.valueOf(value);
        } else if (type == Integer.class || type == int.class) {
            v = Integer.valueOf(value);
        } else if (type == Boolean.class || type == boolean.class) {
            v = Boolean.valueOf(value);
        } else {
            v = value;
        }
        f.set(this, v);
    }
}
