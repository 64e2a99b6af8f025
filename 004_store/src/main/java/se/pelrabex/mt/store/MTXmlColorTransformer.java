package se.pelrabex.mt.store;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorTransformer;

/**
 * An extension of the MTColorTransformer interface for reading and writing
 * the transformer configuration to and from XML.
 */
public interface MTXmlColorTransformer extends MTColorTransformer {
    /**
     * Writes the configuration of this color transformer to the given element.
     * @param transformerElement the element to write to
     * @param doc the document the element belongs to
     */
    void write(Element transformerElement, Document doc);
    /**
     * Reads the configuration of this color transformer from the given element.
     * @param transformerElement the element to read from.
     */
    void read(Element transformerElement);
}
