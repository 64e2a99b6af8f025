// Stand-in for the product's shared library se.pelrabex.mt.boom: parser for BooM, the postfix filter expressions in list scripts.
package se.pelrabex.mt.boom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.boom.ParseResult.Kind;
import se.pelrabex.mt.boom.ParseResult.Token;

/**
 * BooM expressions are postfix: operands are pushed and an operator takes the ones before it,
 * e.g. "([key] $attributeTypeUUID ~)" or "(0 0 =)". Operands: string literals in [..] (a '\'
 * escapes the next character), numbers, attribute references $id. '!' takes one operand, the other
 * operators (~ = != < > <= >= & | + - * /) two. Parentheses group an expression that must reduce
 * to one value, as must the whole.
 */
public final class BooM {

    private static final String OPERATOR_CHARS = "~=!<>&|+-*/";

    private BooM() {
    }

    /** Parses the expression; a syntax error is logged and gives a result that is not OK. */
    public static ParseResult parseLogException(String expression) {
        List<Token> tokens = new ArrayList<>();
        try {
            tokenize(expression, tokens);
            check(tokens);
            return new ParseResult(tokens, null);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(BooM.class.getName()).log(Level.WARNING, "Cannot parse BooM expression: " + expression, ex);
            return new ParseResult(tokens, ex.getMessage());
        }
    }

    /** The values of the string literals in the expression, in order, without repeats. */
    public static Set<String> stringLiterals(ParseResult result) {
        Set<String> literals = new LinkedHashSet<>();
        if (result.isParseOK()) {
            result.getTokens().stream().filter(t -> t.kind() == Kind.LITERAL).forEach(t -> literals.add(t.text()));
        }
        return literals;
    }

    private static void tokenize(String s, List<Token> tokens) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(new Token(c == '(' ? Kind.OPEN : Kind.CLOSE, String.valueOf(c)));
                i++;
            } else if (c == '[') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < s.length() && s.charAt(i) != ']'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    sb.append(s.charAt(i));
                }
                if (i >= s.length()) {
                    throw new IllegalArgumentException("Unclosed string literal at " + start);
                }
                i++;
                tokens.add(new Token(Kind.LITERAL, sb.toString()));
            } else if (c == '$') {
                for (i++; i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.".indexOf(s.charAt(i)) >= 0); i++) {
                }
                if (i == start + 1) {
                    throw new IllegalArgumentException("Attribute name expected at " + start);
                }
                tokens.add(new Token(Kind.ATTRIBUTE, s.substring(start + 1, i)));
            } else if (Character.isDigit(c)) {
                for (i++; i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'); i++) {
                }
                tokens.add(new Token(Kind.NUMBER, s.substring(start, i)));
            } else if (OPERATOR_CHARS.indexOf(c) >= 0) {
                for (i++; i < s.length() && OPERATOR_CHARS.indexOf(s.charAt(i)) >= 0 && s.charAt(i) != '!'; i++) {
                }
                tokens.add(new Token(Kind.OPERATOR, s.substring(start, i)));
            } else {
                throw new IllegalArgumentException("Unexpected '" + c + "' at " + i);
            }
        }
    }

    /** Checks that every operator has its operands and every group, and the whole, give one value. */
    private static void check(List<Token> tokens) {
        Deque<Integer> depths = new ArrayDeque<>();
        int depth = 0;
        for (Token t : tokens) {
            switch (t.kind()) {
                case OPEN:
                    depths.push(depth);
                    depth = 0;
                    break;
                case CLOSE:
                    if (depths.isEmpty() || depth != 1) {
                        throw new IllegalArgumentException("Group does not give one value before ')'");
                    }
                    depth = depths.pop() + 1;
                    break;
                case OPERATOR:
                    int arity = t.text().equals("!") ? 1 : 2;
                    if (depth < arity) {
                        throw new IllegalArgumentException("Too few operands for " + t.text());
                    }
                    depth -= arity - 1;
                    break;
                default:
                    depth++;
            }
        }
        if (!depths.isEmpty() || depth != 1) {
            throw new IllegalArgumentException("Expression does not give one value");
        }
    }
}
