package java.lang;

/**
 * Declared by Object.wait, Thread.sleep and Thread.join as on the JVM, so that the programs also
 * compile against the JDK; it is never thrown (see Throwable).
 */
public class InterruptedException extends Exception {
}
