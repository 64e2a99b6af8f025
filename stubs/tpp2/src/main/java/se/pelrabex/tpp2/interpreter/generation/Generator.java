// Stand-in for the list-script interpreter's Generator: turns a checked script into a result.
package se.pelrabex.tpp2.interpreter.generation;

import se.pelrabex.tpp2.interpreter.InterpretationException;

public interface Generator {

    /** What this returns is what TppInterpreter.interpret returns. */
    Object generate(ListScript script) throws InterpretationException;
}
