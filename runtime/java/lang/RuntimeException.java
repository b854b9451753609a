package java.lang;

/**
 * Unchecked exceptions, for the compiler (see Throwable).
 */
public class RuntimeException extends Exception {
}
