package com.ibm.bds.server;

import com.ibm.bds.core.LogManager;

import common.util.CGI;

import java.rmi.RemoteException;

/**
 * One web user's server: serves the pages through an adapter class.
 *
 * @see BDSApplicationServer
 */
public interface ApplicationServer extends Server {
    /** The trace settings of the server's JVM. */
    LogManager getLogManager() throws RemoteException;

    void setLogManager(LogManager mgr) throws RemoteException;

    /** The page that <tt>common.util.&lt;adapter&gt;</tt> makes for the request. */
    String getPage(String adapter, CGI cgi, String[] args) throws Exception;
}
