package app.callback;

/**
 * Represents a function that accepts nine arguments and produces a result.
 * <p>
 * This is the nine-arity specialization of {@link kotlin.Function}.
 */
public interface NonaFunction extends kotlin.Function {
	/**
	 * Nine untyped arguments in declaration order; implementations must cast each.
	 */
	Object apply(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth);
}
