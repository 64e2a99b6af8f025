// Stand-in for the product's shared library se.pelrabex.mt.tools.text: natural string order with a locale's collator.
package se.pelrabex.mt.tools.text;

import java.text.Collator;

/**
 * Like AlphaNumComparator, but text runs are compared with the given collator; as there, case
 * does not count (the collator is used at secondary strength).
 */
public class AlphaNumLocaleComparator extends AlphaNumComparator {

    private final Collator collator;

    public AlphaNumLocaleComparator(Collator collator) {
        this.collator = (Collator) collator.clone();
        this.collator.setStrength(Math.min(collator.getStrength(), Collator.SECONDARY));
    }

    @Override
    protected int compareText(String c1, String c2) {
        return collator.compare(c1, c2);
    }
}
