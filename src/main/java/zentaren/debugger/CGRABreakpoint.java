/*
 * Serializable bean for one breakpoint. It holds the id of a CGRA, the configuration step to stop
 * at, and whether the breakpoint is enabled; it has no other logic.
 */
package zentaren.debugger;

import java.io.Serializable;

public class CGRABreakpoint implements Serializable {

    /**
     * Fixed serialVersionUID; changing it stops previously serialized breakpoints from
     * deserializing.
     */
    private static final long serialVersionUID = 1409434648393445599L;
    private int cgraId;
    private int configurationStep;
    private boolean enabled;

    public int getCgraId() {
        return cgraId;
    }

    public void setCgraId(int cgraId) {
        this.cgraId = cgraId;
    }

    public int getConfigurationStep() {
        return configurationStep;
    }

    public void setConfigurationStep(int configurationStep) {
        this.configurationStep = configurationStep;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
