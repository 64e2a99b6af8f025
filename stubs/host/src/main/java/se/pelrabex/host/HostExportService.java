// Stand-in for the host application's export service (MTExportService, MTExportConfig): writes the IDs, UUIDs and
// titles (per language) of what the configured queries find as XML to the export file.
package se.pelrabex.host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;

public class HostExportService implements MTExportService {

    private final MTStore store;

    public HostExportService(MTStore store) {
        this.store = store;
    }

    @Override
    public MTExportConfig createConfig() {
        return new Config();
    }

    /**
     * One content element per added query, with an entry per result; with the removal history, the workspace's
     * removed models and symbols follow.
     */
    @Override
    public void runExport(MTExportConfig exportConfig) throws XMLStreamException, IOException {
        Config config = (Config) exportConfig;
        try (OutputStream out = Files.newOutputStream(config.file.toPath())) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("export");
            xml.writeStartElement("languages");
            for (MTLanguage language : config.languages) {
                xml.writeEmptyElement("language");
                xml.writeAttribute("id", String.valueOf(language.getID()));
                xml.writeAttribute("uuid", language.getUUID());
                xml.writeAttribute("title", language.getTitle());
            }
            xml.writeEndElement();
            for (Map.Entry<Class<?>, MTQuery> content : config.contents) {
                xml.writeStartElement("content");
                xml.writeAttribute("type", content.getKey().getSimpleName());
                for (Object value : content.getValue().execute().getIterator(content.getKey())) {
                    writeEntry(xml, "entry", value, config.languages);
                }
                xml.writeEndElement();
            }
            MTWorkspace workspace = store.getCurrentWorkspace();
            if (config.removalHistory && workspace != null) {
                xml.writeStartElement("removed");
                for (Object value : workspace.findRemovedModels()) {
                    writeEntry(xml, "model", value, config.languages);
                }
                for (Object value : workspace.findRemovedSymbols()) {
                    writeEntry(xml, "symbol", value, config.languages);
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
    }

    private static void writeEntry(XMLStreamWriter xml, String element, Object value, List<MTLanguage> languages)
            throws XMLStreamException {
        xml.writeStartElement(element);
        if (value instanceof MTNamedObject) {
            MTNamedObject named = (MTNamedObject) value;
            writeIdentity(xml, named.getID(), named.getUUID(), named.getTitle());
        } else if (value instanceof MTHistoryEnabled) {
            writeIdentity(xml, ((MTHistoryEnabled) value).getID(), ((MTHistoryEnabled) value).getUUID(), null);
        } else if (value instanceof MTImage) {
            MTImage image = (MTImage) value;
            writeIdentity(xml, image.getID(), image.getUUID(), image.getName());
        } else if (value instanceof PublishProfile) {
            writeIdentity(xml, ((PublishProfile) value).getID(), null, ((PublishProfile) value).getTitle());
        }
        for (MTLanguage language : languages) {
            String title = title(value, language);
            if (title != null) {
                xml.writeStartElement("title");
                xml.writeAttribute("language", language.getUUID());
                xml.writeCharacters(title);
                xml.writeEndElement();
            }
        }
        xml.writeEndElement();
    }

    private static void writeIdentity(XMLStreamWriter xml, Object id, String uuid, String title)
            throws XMLStreamException {
        xml.writeAttribute("id", String.valueOf(id));
        if (uuid != null) {
            xml.writeAttribute("uuid", uuid);
        }
        if (title != null) {
            xml.writeAttribute("title", title);
        }
    }

    /** The value's title in the language, or null when it has no titles per language. */
    private static String title(Object value, MTLanguage language) {
        if (value instanceof MTModel) {
            return ((MTModel) value).getTitle(language);
        } else if (value instanceof MTSymbolHeader) {
            return ((MTSymbolHeader) value).getTitle(language);
        } else if (value instanceof MTDocument) {
            return ((MTDocument) value).getTitle(language);
        } else if (value instanceof MTAttributeType) {
            return ((MTAttributeType) value).getTitle(language);
        } else if (value instanceof MTDocumentTypeHeader) {
            return ((MTDocumentTypeHeader) value).getTitle(language);
        } else if (value instanceof MTLayerType) {
            return ((MTLayerType) value).getTitle(language);
        } else if (value instanceof MTList) {
            return ((MTList) value).getTitle(language);
        } else if (value instanceof MTVariable) {
            return ((MTVariable) value).getTitle(language);
        }
        return null;
    }

    private static class Config implements MTExportConfig {
        private File file;
        private boolean removalHistory;
        private List<MTLanguage> languages = List.of();
        private final List<Map.Entry<Class<?>, MTQuery>> contents = new ArrayList<>();

        @Override
        public void setExportFile(File file) {
            this.file = file;
        }

        @Override
        public void setExportRemovalHistory(boolean exportRemovalHistory) {
            removalHistory = exportRemovalHistory;
        }

        @Override
        public void setLanguages(Collection<? extends MTLanguage> languages) {
            this.languages = new ArrayList<>(languages);
        }

        @Override
        public void addContent(Class<?> type, MTQuery query) {
            contents.add(Map.entry(type, query));
        }
    }
}
