package java.lang;

/**
 * Root of the exceptions, for the compiler (catch clauses, the handlers of synchronized blocks);
 * exceptions are not supported by the simulated machine, athrow ends the run.
 */
public class Throwable {
}
