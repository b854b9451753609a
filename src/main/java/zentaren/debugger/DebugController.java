package zentaren.debugger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Logger;

import zentaren.components.NewSFU;
import zentaren.debugger.model.CGRAConfiguration;
import zentaren.debugger.model.CGRAStepState;
import zentaren.debugger.model.CGRASummary;
import zentaren.synth.hw.CGRA;

/**
 * Controller for the debugger
 */
public class DebugController {

    private final Logger log = LogUtil.getConfiguredLogger(DebugController.class);
    private Thread mainThread;
    
    private DebugClientCallback callback;
    private DebugClientAliveChecker aliveChecker;

    private final List<CGRAHolder> holderList = new ArrayList<>();
    private final Map<Object, CGRAHolder> holderMap = new HashMap<>();

    private Set<GlobalBreakpointType> globalBreakpoints = new HashSet<>();

    /**
     * Construct an new {@link DebugController}
     * @param mainThread {@link Thread}
     */
    public DebugController(Thread mainThread) {
        this.mainThread = mainThread;
        aliveChecker = new DebugClientAliveChecker();
        // A daemon timer, so it never keeps the JVM running; first check after 30 s, then every 30
        // s.
        new Timer(true).schedule(aliveChecker, 30000, 30000);
    }

    /**
     * Sets {@link DebugClientCallback}
     * @param callback remote {@link DebugClientCallback} of the plugin.
     */
    public void setClientCallback(DebugClientCallback callback) {
        this.callback = callback;
        aliveChecker.setClientCallback(callback);
    }
    
    /**
     * Called whenever synthesis for an {@link NewSFU} is done.
     * @param sfu {@link NewSFU}
     * @param byteCodeDump byte code dump
     */
    public void onSynthesis(NewSFU sfu, String byteCodeDump) {
        int id = sfu.getID();
        LogUtil.logFine(log, "record synthesis of SFU {0}", id);
        CGRAConfiguration configuration = new CGRAConfigurationBuilder(sfu).setByteCodeDump(byteCodeDump).build();
        CGRA cgra = sfu.getCGRA();
        CGRAHolder holder = new CGRAHolder(id, configuration, sfu, cgra);
        // the client reads these from its own threads
        synchronized (this) {
            holderList.add(holder);

            // The same holder is stored under the boxed id, the SFU and the CGRA, so lookups by
            // any of them reach it.
            holderMap.put(id, holder);
            holderMap.put(sfu, holder);
            holderMap.put(cgra, holder);
        }

        // The break runs outside the synchronized block: doBreak parks this thread, and the
        // client's getter calls need the monitor while it waits.
        if (shouldBreakOnSynthesis()) {
            doBreak(BreakReason.SYNTHESIS);
        }
    }

    /**
     * Called whenever a {@link CGRA} performed a step.
     * @param cgra {@link CGRA}
     */
    public void onStep(CGRA cgra) {
        // The CGRA must have been reported through onSynthesis first, otherwise holder is null and
        // this throws.
        CGRAHolder holder = holderMap.get(cgra);
        holder.incChronologicalStep();
        LogUtil.logFiner(log, "CGRA {0} performed chronological step {1}", holder.getId(), holder.getChronologicalStep());
        if (shouldBreakOnConfigurationStep(holder, holder.getCgra().getState())) {
            doBreak(BreakReason.STEP);
        }
    }

    /**
     * Called whenever a {@link CGRA} finished computation.
     * @param cgra {@link CGRA}
     */
    public void onHalt(CGRA cgra) {
        CGRAHolder holder = holderMap.get(cgra);
        LogUtil.logFiner(log, "CGRA {0} finished at chronological step {1}", holder.getId(), holder.getChronologicalStep());
        if (shouldBreakOnHalt()) {
            doBreak(BreakReason.HALT);
        }
    }
    
    private void doBreak(BreakReason reason) {
        // Only the main thread may break, since continueExecution unparks only that thread; a park
        // on any other thread would never be released.
        if (!Thread.currentThread().equals(mainThread)) {
            System.err.println("Trying to break from unknown Thread.");
            System.exit(1);
        }
        LogUtil.logFine(log, "BREAK");
        // A failed break notification is only printed; the thread still parks and waits for
        // continueExecution.
        try {
            callback.onBreak(reason);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // An unpark that arrives before this park leaves a permit, so this park then returns at
        // once.
        LockSupport.park();
    }

    /**
     * Continue execution.
     */
    public void continueExecution() {
        LockSupport.unpark(mainThread);
    }
    
    /**
     * Return current {@link SimulatorState}.
     * @return {@link SimulatorState}
     */
    public synchronized SimulatorState getSimulatorState() {
        LogUtil.logFine(log, "produce SimulatorState");
        SimulatorState state = new SimulatorState();
        for (CGRAHolder holder : holderList) {
            CGRASummary summary = new CGRASummary();
            summary.setId(holder.getId());
            summary.setConfigurationStep(holder.getCgra().getState());
            summary.setChronologicalStep(holder.getChronologicalStep());
            summary.setSfuState(holder.getNewSFU().getState().toString());
            state.addCGRASummary(summary);
        }
        return state;
    }

    /**
     * Return the {@link CGRAConfiguration} of given CGRA id.
     * @param id CGRA id
     * @return {@link CGRAConfiguration}
     */
    public synchronized CGRAConfiguration getCGRAConfiguration(int id) {
        LogUtil.logFine(log, "get CGRAConfiguration of {0}", id);
        // An unknown id throws NullPointerException, which DefaultDebugServer turns into a
        // RemoteException.
        return holderMap.get(id).getConfiguration();
    }


    /**
     * Return current {@link CGRAStepState} of given CGRA id.
     * @param id CGRA id
     * @return {@link CGRAStepState}
     */
    public synchronized CGRAStepState getCGRAStepState(int id) {
        LogUtil.logFine(log, "get CGRAStepState of {0}", id);
        CGRAHolder holder = holderMap.get(id);
        NewSFU newSFU = holder.getNewSFU();
        int chronologicalStep = holder.getChronologicalStep();
        return new CGRAStepStateBuilder(newSFU, chronologicalStep).build();
    }

    private synchronized boolean shouldBreakOnSynthesis() {
        return globalBreakpoints.contains(GlobalBreakpointType.BREAK_SYNTHESIS);
    }

    private synchronized boolean shouldBreakOnConfigurationStep(CGRAHolder holder, Integer configurationStep) {
        // Any one condition breaks: BREAK_STEP_ZERO only at configuration step 0, BREAK_EACH_STEP
        // on every step, or a breakpoint on this CGRA at this step.
        boolean shouldBreak = globalBreakpoints.contains(GlobalBreakpointType.BREAK_STEP_ZERO) && configurationStep == 0;
        shouldBreak |= globalBreakpoints.contains(GlobalBreakpointType.BREAK_EACH_STEP);
        shouldBreak |= holder.hasStepBreakpoint(configurationStep);
        return shouldBreak;
    }

    private synchronized boolean shouldBreakOnHalt() {
        return globalBreakpoints.contains(GlobalBreakpointType.BREAK_ON_HALT);
    }

    /**
     * Set global break points.
     * @param globalBreakpoints {@link Set} of {@link GlobalBreakpointType}
     */
    public synchronized void setGlobalBreakpoints(Set<GlobalBreakpointType> globalBreakpoints) {
        // The set is stored as passed; each call replaces the whole previous set.
        this.globalBreakpoints = globalBreakpoints;
    }

    /**
     * Set CGRA breakpoints.
     * @param cgraBreakpoints {@link List} of {@link CGRABreakpoint}
     */
    public synchronized void setCGRABreakpoints(List<CGRABreakpoint> cgraBreakpoints) {
        // Clearing every holder first makes the list a full replacement, so breakpoints missing
        // from it or disabled are removed.
        for (CGRAHolder holder : holderList) {
            holder.clearStepBreakpoints(); 
        }
        for (CGRABreakpoint cgraBreakpoint : cgraBreakpoints) {
            CGRAHolder holder = holderMap.get(cgraBreakpoint.getCgraId());
            // a CGRA not synthesized yet has no steps to break at
            if (cgraBreakpoint.isEnabled() && holder != null) {
                holder.addStepBreakpoint(cgraBreakpoint.getConfigurationStep());
            }
        }
    }
    
}
