// Stand-in for the list-script interpreter's InterpretationException: a script that cannot be read or generated.
package se.pelrabex.tpp2.interpreter;

public class InterpretationException extends Exception {

    public InterpretationException(String message) {
        super(message);
    }
}
