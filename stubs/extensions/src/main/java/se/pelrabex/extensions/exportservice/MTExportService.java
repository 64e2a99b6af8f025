// Stand-in for the host application's extension API (se.pelrabex.extensions.exportservice).
package se.pelrabex.extensions.exportservice;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/** Exports repository content to a file. */
public interface MTExportService {

    MTExportConfig createConfig();

    /** Writes the export file described by config. */
    void runExport(MTExportConfig config) throws XMLStreamException, IOException;
}
