// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.util.Optional;

/** The outcome of validating an edited metadata value. A warning still lets the value be saved. */
public final class ValidationResult {

    private static final ValidationResult SUCCESS = new ValidationResult(null);

    /** Null on success. */
    private final String warning;

    private ValidationResult(String warning) {
        this.warning = warning;
    }

    public static ValidationResult success() {
        return SUCCESS;
    }

    /** The message may be HTML. */
    public static ValidationResult warning(String message) {
        return new ValidationResult(message);
    }

    public Optional<String> getWarning() {
        return Optional.ofNullable(warning);
    }
}
