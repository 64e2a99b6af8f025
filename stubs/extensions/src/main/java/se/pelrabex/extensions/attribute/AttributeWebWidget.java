// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

/** Shows attribute values of the data types it supports on the web. */
public interface AttributeWebWidget {

    boolean isSupported(AttributeDataType dataType);
}
