package java.lang;

/**
 * Checked exceptions, for the compiler (see Throwable).
 */
public class Exception extends Throwable {
}
