/*
 * Two-argument function from T1 and T2 to R whose apply may throw any checked Exception.
 */
package app.function;

public interface ThrowingBiFunction<T1, T2, R> {

    R apply(T1 t1, T2 t2) throws Exception;
}
