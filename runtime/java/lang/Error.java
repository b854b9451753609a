package java.lang;

/**
 * Unchecked errors, for the compiler (see Throwable).
 */
public class Error extends Throwable {
}
