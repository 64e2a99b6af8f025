package se.pelrabex.mt.store;

/**
 * MTStore internal API for MTModel.
 *
 */
public interface MTModelInternal {

}
