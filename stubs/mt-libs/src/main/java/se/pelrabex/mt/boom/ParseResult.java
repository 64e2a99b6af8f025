// Stand-in for the product's shared library se.pelrabex.mt.boom: the outcome of parsing a BooM expression.
package se.pelrabex.mt.boom;

import java.util.List;

/** The tokens of a parsed expression in postfix order, or the reason it did not parse. */
public class ParseResult {

    enum Kind { LITERAL, NUMBER, ATTRIBUTE, OPERATOR, OPEN, CLOSE }

    record Token(Kind kind, String text) {
    }

    private final List<Token> tokens;
    private final String error;

    ParseResult(List<Token> tokens, String error) {
        this.tokens = tokens;
        this.error = error;
    }

    public boolean isParseOK() {
        return error == null;
    }

    List<Token> getTokens() {
        return tokens;
    }

    @Override
    public String toString() {
        return error == null ? tokens.toString() : error;
    }
}
