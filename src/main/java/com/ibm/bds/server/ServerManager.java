package com.ibm.bds.server;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * Starts and stops the application servers on one host.
 *
 * @see BDSServerManager
 */
public interface ServerManager extends Server {
    /** Starts the application server <tt>name</tt> in its own JVM; returns once it is bound. */
    void startServer(String host, String name) throws IOException;

    /** Stops the application server <tt>name</tt>. */
    void stopServer(String host, String name) throws RemoteException;
}
