/*
 * A Java interface with one abstract method, so a Java lambda can implement it; its argument and
 * result are untyped Object.
 */
package app.callback;

/**
 * Represents a function that accepts one argument and produces a result.
 * <p>
 * This is the one-arity specialization of {@link kotlin.Function}.
 */
public interface Callback2 extends kotlin.Function<Object> {
	Object invoke(Object value);
}
