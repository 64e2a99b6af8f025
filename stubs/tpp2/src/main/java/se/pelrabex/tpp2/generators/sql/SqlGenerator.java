// Stand-in for the list-script library's SqlGenerator: generates the SQL evaluation of a list script.
package se.pelrabex.tpp2.generators.sql;

import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.ListScript;

public class SqlGenerator implements Generator {

    @Override
    public Object generate(ListScript script) {
        return new SqlScriptResult(script);
    }
}
