/*
 * Argument-less action returning nothing whose run may throw any checked Exception.
 */
package app.function;

public interface ThrowingRunnable {

    void run() throws Exception;
}
