// Stand-in for the product's shared library se.pelrabex.mt.tools.functional: a switch over a value's type, as an expression.
package se.pelrabex.mt.tools.functional;

import java.util.function.Function;

/**
 * Switch.on(x).caseIsNull(a).caseIs(Foo.class, foo -> b).getDefault(c): the first case that
 * matches x gives the result; with none, the default.
 */
public final class Switch<T> {

    private final T value;
    private boolean matched;
    private Object result;

    private Switch(T value) {
        this.value = value;
    }

    public static <T> Switch<T> on(T value) {
        return new Switch<>(value);
    }

    public Switch<T> caseIsNull(Object result) {
        if (!matched && value == null) {
            matched = true;
            this.result = result;
        }
        return this;
    }

    public <S> Switch<T> caseIs(Class<S> type, Function<? super S, ?> f) {
        if (!matched && type.isInstance(value)) {
            matched = true;
            result = f.apply(type.cast(value));
        }
        return this;
    }

    public Object getDefault(Object defaultResult) {
        return matched ? result : defaultResult;
    }
}
