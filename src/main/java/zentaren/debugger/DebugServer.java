package zentaren.debugger;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import zentaren.debugger.model.CGRAConfiguration;
import zentaren.debugger.model.CGRAStepState;

/**
 * Interface for remote communication with the debugger client
 */
public interface DebugServer extends Remote {

    /**
     * Set global {@link GlobalBreakpointType}
     * @param globalBreakpoints {@link Set} of {@link GlobalBreakpointType}
     * @throws RemoteException unexpected RMI error
     */
    public void setGlobalBreakpoints(Set<GlobalBreakpointType> globalBreakpoints) throws RemoteException;

    /**
     * Sets {@link CGRABreakpoint}
     * @param cgraBreakpoints {@link List} of {@link CGRABreakpoint}
     * @throws RemoteException unexpected RMI error
     */
    public void setCGRABreakpoints(List<CGRABreakpoint> cgraBreakpoints) throws RemoteException;

    /**
     * Continue to execution after break.
     * @throws RemoteException unexpected RMI error
     */
    public void continueExecution() throws RemoteException;

    /**
     * Returns current state of all CGRAs.
     * @return {@link SimulatorState}
     * @throws RemoteException unexpected RMI error
     */
    public SimulatorState getSimulatorState() throws RemoteException;

    /**
     * Returns {@link CGRAConfiguration} of specific CGRA. 
     * @param id Id of CGRA to get configuration.
     * @return {@link CGRAConfiguration}
     * @throws RemoteException unexpected RMI error
     */
    public CGRAConfiguration getCGRAConfiguration(int id) throws RemoteException;

    /**
     * Returns {@link CGRAStepState} of specific CGRA. 
     * @param id Id of CGRA to get step state.
     * @return {@link CGRAStepState}
     * @throws RemoteException unexpected RMI error
     */
    public CGRAStepState getCGRAStepState(int id) throws RemoteException;
}
