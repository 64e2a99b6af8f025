/*
 * Receives a row's old and new index after it is moved.
 */
package se.pelrabex.mt.ui.dnd;

public interface RowOrderListener {

	void rowOrderChanged(int oldRow, int newRow);

}
