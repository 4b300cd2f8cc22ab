package app.callback;

/**
 * Represents a function that accepts four arguments and produces a result.
 * <p>
 * This is the four-arity specialization of {@link S0.g_2}.
 */
public interface QuadFunction extends S0.g_2 {
	/**
	 * Arguments are untyped, so implementations must cast each of the four.
	 */
	Object apply(Object first, Object second, Object third, Object fourth);
}
