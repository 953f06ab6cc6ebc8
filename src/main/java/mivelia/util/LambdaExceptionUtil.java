package mivelia.util;

import java.util.function.Consumer;

/**
 * Functional interfaces whose method may throw a checked exception, and an adapter that lets such a
 * lambda stand where a plain {@link Consumer} is wanted (e.g. in a stream).
 */
public final class LambdaExceptionUtil {

	/**
	 * Not instantiable; only nested types and static methods.
	 */
	private LambdaExceptionUtil() { }

	@FunctionalInterface
	public interface Consumer_WithExceptions<T, E extends Exception> {
		void accept(T t) throws E;
	}

	@FunctionalInterface
	public interface Function_WithExceptions<T, R, E extends Exception> {
		R apply(T t) throws E;
	}

	@FunctionalInterface
	public interface BiFunction_WithExceptions<T, U, R, E extends Exception> {
		R apply(T t, U u) throws E;
	}

	/**
	 * Wraps the consumer into a plain one; whatever it throws passes through unchanged and
	 * unwrapped, checked or not, to the code that called accept.
	 */
	public static <T, E extends Exception> Consumer<T> rethrowConsumer(final Consumer_WithExceptions<T, E> consumer) {
		return t -> {
			try {
				consumer.accept(t);
			} catch (Exception exception) {
				// At this call E is inferred as an unchecked type, so the compiler demands no
				// throws clause. At run time the cast is erased, and the original checked
				// exception propagates as it is.
				throwAsUnchecked(exception);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void throwAsUnchecked(final Exception exception) throws E {
		// The generic cast is erased and never fails. The exception is thrown with its own type.
		throw (E)exception;
	}

}
