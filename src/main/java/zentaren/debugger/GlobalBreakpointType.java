package zentaren.debugger;

/**
 * Enum for possible global break points
 */
public enum GlobalBreakpointType {

    /**
     * Break after synthesis of every CGRA
     */
    BREAK_SYNTHESIS, 
    /**
     * Break on configuration step zero of every CGRA
     */
    BREAK_STEP_ZERO,
    /**
     * Break on every step of every CGRA
     */
    BREAK_EACH_STEP,
    /**
     * Break on halt of every CGRA
     */
    BREAK_ON_HALT;
}
