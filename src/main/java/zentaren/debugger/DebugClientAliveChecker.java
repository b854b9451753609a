package zentaren.debugger;

import java.rmi.RemoteException;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exits the process if {@link DebugClientCallback} is no longer alive.
 */
public class DebugClientAliveChecker extends TimerTask {
    
    private final Logger logger = LogUtil.getConfiguredLogger(DebugClientAliveChecker.class);
    private DebugClientCallback callback;

    /**
     * Check if {@link DebugClientCallback} alive, exit if not. 
     */
    @Override
    public void run() {
        // Before a client callback is set the check is skipped, so the timer may fire before the
        // handshake without ending the process.
        if (callback == null) {
            return;
        }
        try {
            if (callback.isAlive()) {
                return;
            } else {
                logger.severe("Eclipse plugin is no longer alive, exit!");
                System.exit(1);
            }
        } catch (RemoteException e) {
            // An unreachable client counts the same as one reporting not alive.
            logger.log(Level.SEVERE, "Eclipse plugin is no longer alive, exit!", e);
            System.exit(1);
        }
    }

    /**
     * Sets client callback to check if it's alive
     * @param callback {@link DebugClientCallback}
     */
    public void setClientCallback(DebugClientCallback callback) {
        this.callback = callback;
    }

}
