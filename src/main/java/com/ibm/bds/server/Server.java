package com.ibm.bds.server;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What every BDS server answers over RMI.
 *
 * @see BDSServer
 */
public interface Server extends Remote {
    /** Unbinds the server and stops it. */
    void stop() throws RemoteException;

    /** Answers at once; BDSControl times it. */
    void ping() throws RemoteException;

    /** The absolute name of the file the server's log goes to. */
    String getLogFile() throws RemoteException;

    /** Sends the server's log to another file (appended to). */
    void setLogFile(String file) throws RemoteException, IOException;
}
