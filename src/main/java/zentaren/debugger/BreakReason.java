/*
 * Three constants naming why execution stopped: STEP, SYNTHESIS or HALT.
 */
package zentaren.debugger;

public enum BreakReason {
    STEP,
    SYNTHESIS,
    HALT
}
