/*
 * Debugger-side record for one CGRA. It keeps the CGRA's id, built configuration, NewSFU and CGRA
 * together with two pieces of mutable run state: a chronological step counter and the
 * configuration steps that carry breakpoints.
 */
package zentaren.debugger;

import java.util.ArrayList;
import java.util.List;

import zentaren.components.NewSFU;
import zentaren.debugger.model.CGRAConfiguration;
import zentaren.synth.hw.CGRA;

public class CGRAHolder {

    private final int id;
    private final CGRAConfiguration configuration;
    private final NewSFU newSFU;
    private final CGRA cgra;
    /**
     * A list, so adding one step twice keeps both entries; clearStepBreakpoints removes them all.
     */
    private final List<Integer> stepBreakpoints = new ArrayList<Integer>();
    /**
     * Starts at -1, so the first incChronologicalStep makes it 0.
     */
    private int chronologicalStep = -1;

    public CGRAHolder(int id, CGRAConfiguration configuration, NewSFU newSFU, CGRA cgra) {
        super();
        this.id = id;
        this.configuration = configuration;
        this.newSFU = newSFU;
        this.cgra = cgra;
    }

    public int getId() {
        return id;
    }

    public CGRAConfiguration getConfiguration() {
        return configuration;
    }

    public NewSFU getNewSFU() {
        return newSFU;
    }

    public CGRA getCgra() {
        return cgra;
    }

    public int getChronologicalStep() {
        return chronologicalStep;
    }

    public void setChronologicalStep(int chronologicalStep) {
        this.chronologicalStep = chronologicalStep;
    }

    public void incChronologicalStep() {
        this.chronologicalStep++;
    }

    public void addStepBreakpoint(int configurationStep) {
        stepBreakpoints.add(configurationStep);
    }

    public void clearStepBreakpoints() {
        stepBreakpoints.clear();
    }

    /**
     * contains compares by equals, so Integer values match by value and a null argument gives
     * false.
     */
    public boolean hasStepBreakpoint(Integer configurationStep) {
        return stepBreakpoints.contains(configurationStep);
    }
}
