package zentaren.debugger;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback from {@link DebugController} to the remote debugger client
 */
public interface DebugClientCallback extends Remote {

    /**
     * Method called on initialize of remote client
     * @throws RemoteException unexpected RMI error
     */
    public void onInitialize() throws RemoteException;

    /**
     * Method called on break.
     * @param breakReason {@link BreakReason}
     * @throws RemoteException unexpected RMI error
     */
    public void onBreak(BreakReason breakReason) throws RemoteException;

    /**
     * Method called to check if client callback still alive.
     * @return true if alive.
     * @throws RemoteException unexpected RMI error
     */
    public boolean isAlive() throws RemoteException;
}
