// Stand-in for the product's shared library se.pelrabex.mt.tools.concurrent: the function type of a work chain's steps.
package se.pelrabex.mt.tools.concurrent;

public final class WorkChain {

    private WorkChain() {
    }

    /** A step: a function that may throw any exception. */
    @FunctionalInterface
    public interface ThrowFunction<T, R> {
        R apply(T t) throws Exception;
    }
}
