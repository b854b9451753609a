package java.lang;

/**
 * Placeholder for the compiler (main(String[]), println(String)); string
 * constants are not supported by the simulated machine.
 */
public final class String {
}
