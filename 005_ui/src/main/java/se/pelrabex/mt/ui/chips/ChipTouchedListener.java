package se.pelrabex.mt.ui.chips;

import java.util.EventListener;

/**
 * Listener for ´event´ when chip in UIChiplist is touched.
 */
public interface ChipTouchedListener extends EventListener {

    /**
     * Alert that chip on supplied index in item-list in model of UIChiplist is touched by user.
     *
     * @param index index of item-list in model of UIChiplist that was touched
     */
    void chipTouched(int index);
}
