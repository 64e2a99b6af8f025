// Stand-in for the host application's extension API (se.pelrabex.extensions.type).
package se.pelrabex.extensions.type;

public interface ModelType extends Type {

    ModelFamily getFamily();
}
