// Stand-in for the product's shared library se.pelrabex.mt.pluginutils: an entity that owns an entity factory.
package se.pelrabex.mt.pluginutils;

public interface EntityRoot {

    EntityFactory entityFactory();
}
