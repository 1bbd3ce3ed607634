package com.ibm.bds.server;

import com.ibm.bds.core.Log;
import com.ibm.bds.core.LogManager;

import common.util.CGI;

import java.rmi.RemoteException;

/**
 * A web user's application server, in its own JVM (started by <tt>BDSServerManager</tt>):
 * <tt>java com.ibm.bds.server.BDSApplicationServer HOST NAME</tt> binds it as NAME.
 */
public class BDSApplicationServer extends BDSServer implements ApplicationServer {
    public BDSApplicationServer(String hostname, String name) throws RemoteException {
        super(hostname, name);
        logFile = BDSServerManager.logFile(name).getAbsolutePath();
    }

    public LogManager getLogManager() {
        return Log.getManager();
    }

    public void setLogManager(LogManager mgr) {
        Log.setManager(mgr);
        Log.note(this, "trace level " + mgr.getTraceLevel());
    }

    /** Creates <tt>common.util.&lt;adapter&gt;</tt> and returns its page; one request at a time. */
    public synchronized String getPage(String adapter, CGI cgi, String[] args) throws Exception {
        Log.entry(this, "getPage " + adapter);
        Object page = Class.forName("common.util." + adapter).getConstructor().newInstance();
        return (String) page.getClass().getMethod("getPage", CGI.class, String[].class)
            .invoke(page, cgi, args);
    }

    /** Unbinds, then ends this JVM once the reply is out. */
    public void stop() throws RemoteException {
        super.stop();
        Thread exit = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    // exit now
                }
                System.exit(0);
            }
        };
        exit.setDaemon(true);
        exit.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: BDSApplicationServer <hostname> <name>");
            System.exit(1);
        }
        new BDSApplicationServer(args[0], args[1]).start();
    }
}
