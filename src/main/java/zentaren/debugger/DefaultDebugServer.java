/*
 * Adapts DebugController to the remote DebugServer interface. Each method delegates to the
 * controller; all but continueExecution catch any Throwable, print it on this side and rethrow a
 * RemoteException that carries only the exception's class name, so the client needs no other
 * exception classes. For example, getCGRAStepState with an id that was never synthesized gets a
 * null holder, fails with a NullPointerException and the client sees "Exception thrown
 * java.lang.NullPointerException".
 */
package zentaren.debugger;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import zentaren.debugger.model.CGRAConfiguration;
import zentaren.debugger.model.CGRAStepState;

/**
 * Default implementation for {@link DebugServer}.
 */
public class DefaultDebugServer implements DebugServer {

    /**
     * Transient, so the controller is never written if this object is serialized; clients use the
     * exported stub.
     */
    private transient DebugController controller;

    public DefaultDebugServer(DebugController controller) {
        this.controller = controller;
    }

    @Override
    public void continueExecution() throws RemoteException {
        // Unparks the main thread; if it is not yet parked, the permit makes its next park return
        // at once.
        controller.continueExecution();
    }

    @Override
    public SimulatorState getSimulatorState() throws RemoteException {
        try {
            return controller.getSimulatorState();
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RemoteException("Exception thrown" + t.getClass().getCanonicalName());
        }
    }

    @Override
    public CGRAConfiguration getCGRAConfiguration(int id) throws RemoteException {
        try {
            return controller.getCGRAConfiguration(id);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RemoteException("Exception thrown" + t.getClass().getCanonicalName());
        }
    }

    @Override
    public CGRAStepState getCGRAStepState(int id) throws RemoteException {
        try {
            return controller.getCGRAStepState(id);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RemoteException("Exception thrown " + t.getClass().getCanonicalName());
        }
    }

    @Override
    public void setGlobalBreakpoints(Set<GlobalBreakpointType> globalBreakpoints) throws RemoteException {
        try {
            controller.setGlobalBreakpoints(globalBreakpoints);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RemoteException("Exception thrown" + t.getClass().getCanonicalName());
        }
    }

    @Override
    public void setCGRABreakpoints(List<CGRABreakpoint> cgraBreakpoints) throws RemoteException {
        try {
            controller.setCGRABreakpoints(cgraBreakpoints);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RemoteException("Exception thrown" + t.getClass().getCanonicalName());
        }
    }
}
