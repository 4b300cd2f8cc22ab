package app.callback;

/**
 * Represents a function that accepts four arguments and produces a result.
 * <p>
 * This is the four-arity specialization of {@link kotlin.Function}.
 */
public interface QuadFunction extends kotlin.Function {
	/**
	 * Arguments are untyped, so implementations must cast each of the four.
	 */
	Object apply(Object first, Object second, Object third, Object fourth);
}
