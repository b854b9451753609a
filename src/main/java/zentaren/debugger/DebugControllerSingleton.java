/*
 * Creates one process-wide DebugController on first use and, when the port system property is set,
 * links it to a debugger client: the exported DebugServer stub is sent over a local socket and the
 * client's DebugClientCallback is read back. Without the property, the controller gets a local
 * callback that ignores initialize and break notices and always reports alive, so the alive
 * checker never ends the process. The thread that first calls getSingleton becomes the
 * controller's main thread, the only one allowed to break.
 */
package zentaren.debugger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to control bootstrapping of {@link DebugController}.
 * To enable the debugger, add to VM arguments:
 * -Dzentaren.debugger.port=${debugger.port}
 */
public class DebugControllerSingleton {

    private static DebugControllerSingleton singleton;

    private DebugController debugController;
    private DebugServer debugServer;

    /**
     * @return the {@link DebugControllerSingleton}
     */
    public static DebugControllerSingleton getSingleton() {
        // The first caller creates and bootstraps the instance; later calls return it unchanged.
        if (singleton == null) {
            singleton = new DebugControllerSingleton();
            try {
                // DebugController.doBreak ends the process when any other thread breaks, so the
                // first caller must be the simulation thread.
                singleton.bootstrap(Thread.currentThread());
            } catch (Throwable t) {
                Logger logger = LogUtil.getConfiguredLogger(DebugControllerSingleton.class);
                logger.log(Level.SEVERE, "Cannot bootstrap debugger.", t);
                // Any bootstrap failure ends the process with status 1, including a bad port value
                // or an unreachable client.
                System.exit(1);
            }
        }
        return singleton;
    }

    /**
     * Return the {@link DebugController}.
     * @return the {@link DebugController}
     */
    public static DebugController getDebugController() {
        return getSingleton().debugController;
    }
    
    /**
     * Shutdown the {@link DebugControllerSingleton}.
     */
    public static void shutdown() {
        // Goes through getSingleton, so calling shutdown first still bootstraps and, with the port
        // set, connects.
        DebugServer debugServer = getSingleton().debugServer;
        if (debugServer != null) {
            try {
                // With force true the server is unexported even while remote calls are still
                // running.
                UnicastRemoteObject.unexportObject(debugServer, true);
            } catch (NoSuchObjectException e) {
                Logger logger = LogUtil.getConfiguredLogger(DebugControllerSingleton.class);
                logger.log(Level.SEVERE, "Error during debugger shutdown, kill the process if necessary.", e);
            }
        }
    }

    /**
     * Bootstrap {@link DebugController}.
     * @param thread main {@link Thread}
     * @throws Throwable exception
     */
    public void bootstrap(Thread thread) throws Throwable {
        // Only whether the property is present picks the mode; its value is parsed later.
        String portString = System.getProperty("zentaren.debugger.port");
        if (portString != null) {
            buildEnabledController(thread, portString);
        } else {
            buildDisabledController(thread);
        }
    }

    private void buildEnabledController(Thread thread, String portString) throws Throwable {
        this.debugController = new DebugController(thread);

        // A non-numeric value throws NumberFormatException here, which getSingleton turns into an
        // exit.
        int port = Integer.valueOf(portString);
        debugServer = new DefaultDebugServer(debugController);
        // Port 0 lets RMI pick any free port; the client receives this stub, not the server
        // object.
        DebugServer stub = (DebugServer) UnicastRemoteObject.exportObject(debugServer, 0);

        Socket socket = new Socket("localhost", port);
        ObjectOutputStream objectOutput = new ObjectOutputStream(socket.getOutputStream());
        // The stub is written before the input stream is opened because the ObjectInputStream
        // constructor blocks until the peer's stream header arrives.
        objectOutput.writeObject(stub);ObjectInputStream objectInput = new ObjectInputStream(socket.getInputStream());
        DebugClientCallback callback = (DebugClientCallback) objectInput.readObject();
        objectOutput.close();
        objectInput.close();
        socket.close();

        // The callback reaches the controller and its alive checker before the client is told
        // initialization is done.
        debugController.setClientCallback(callback);
        callback.onInitialize();
    }

    private void buildDisabledController(Thread thread) {
        this.debugController = new DebugController(thread);
        this.debugController.setClientCallback(new DebugClientCallback() {
            
            @Override
            public void onInitialize() throws RemoteException { /* nothing to do, do not initialize */ }
            
            @Override
            public void onBreak(BreakReason breakReason) throws RemoteException { /* continue execution */ }
            
            @Override
            public boolean isAlive() throws RemoteException { return true; }
        });
    }
}
