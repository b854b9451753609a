/*
 * Serializable snapshot sent to the remote client; DebugController adds one CGRASummary per
 * synthesized CGRA, in synthesis order.
 */
package zentaren.debugger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zentaren.debugger.model.CGRASummary;

/**
 * Container for CGRA simulation state
 */
public class SimulatorState implements Serializable {

    private static final long serialVersionUID = 4579317361453419794L;

    private final List<CGRASummary> cgraSummaries = new ArrayList<>();

    public void addCGRASummary(CGRASummary summary) {
        cgraSummaries.add(summary);
    }

    public List<CGRASummary> getCGRASummaries() {
        // Returns the live list, not a copy.
        return cgraSummaries;
    }
}
