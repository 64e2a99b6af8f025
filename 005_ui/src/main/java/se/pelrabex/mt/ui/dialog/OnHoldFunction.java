/*
 * Callback that turns a caller's busy state on or off.
 */
package se.pelrabex.mt.ui.dialog;

@FunctionalInterface
public interface OnHoldFunction {
	void setBusy(boolean busy);
}
