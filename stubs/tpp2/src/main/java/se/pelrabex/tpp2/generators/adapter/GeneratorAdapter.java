// Stand-in for the list-script library's GeneratorAdapter: generates nothing, so interpreting only checks the script.
package se.pelrabex.tpp2.generators.adapter;

import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.ListScript;

/** Hands back the checked script itself. */
public class GeneratorAdapter implements Generator {

    @Override
    public Object generate(ListScript script) {
        return script;
    }
}
