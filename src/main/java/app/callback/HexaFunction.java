package app.callback;

/**
 * Represents a function that accepts six arguments and produces a result.
 * <p>
 * This is the six-arity specialization of {@link kotlin.Function}.
 */
public interface HexaFunction extends kotlin.Function {
	
	/**
	 * All six arguments and the result are plain Object; casting is the caller's job.
	 */
	Object apply(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth);
	
}
