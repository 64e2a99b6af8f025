// Stand-in for the product's shared library se.pelrabex.mt.pluginutils: the entity factory of an entity root.
package se.pelrabex.mt.pluginutils;

public class EntityFactory {

    private final EntityRoot root;

    public EntityFactory(EntityRoot root) {
        this.root = root;
    }
}
