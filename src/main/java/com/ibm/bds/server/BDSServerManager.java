/*
 * Starts each web user's application server as a child JVM and waits until the child binds its
 * name in the registry. The child gets this JVM's classpath, install root, registry port and
 * policy. The manager keeps each child's Process by name so that stopServer and stop can end it. A
 * server counts as running when the registry lookup finds it, whether or not a Process is held.
 */
package com.ibm.bds.server;

import com.ibm.bds.core.Log;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts each application server as its own JVM and stops them again.
 *
 * @see BDSApplicationServer
 */
public class BDSServerManager extends BDSServer implements ServerManager {
    /**
     * Hides BDSServer's defaultServerName, so the constructor binds the manager as
     * BDSServerManager.
     */
    public static final String defaultServerName = "BDSServerManager";

    /** How long a new application server may take to bind its name. */
    private static final long START_MILLIS = 60000;

    /** The application servers this manager started, by name. */
    private Hashtable servers = new Hashtable();

    public BDSServerManager(String hostname) throws RemoteException {
        super(hostname, defaultServerName);
    }

    /** The name of a web user's application server. */
    public static String getServerName(String user) {
        // E.g. user x gives the server name BDA_x.
        return "BDA_" + user;
    }

    /** The log file of the application server <tt>name</tt>: BDALOGDIR/name.log. */
    static File logFile(String name) {
        // An unset or empty BDALOGDIR resolves to the install root itself, so the log becomes
        // BDAROOT/name.log.
        return new File(resolve(System.getProperty("BDALOGDIR", "")), name + ".log");
    }

    public void startServer(String host, String name) throws IOException {
        // Refuses any name already bound in the registry, even one this manager did not start.
        if (lookup(host, name) != null) {
            throw new IOException(name + " is already running.");
        }
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        StringBuffer cp = new StringBuffer();
        // Each classpath entry is made absolute because the child runs in the install root, not in
        // this JVM's working folder.
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++) {
            cp.append(i > 0 ? File.pathSeparator : "").append(new File(entries[i]).getAbsolutePath());
        }
        cmd.add(cp.toString());
        // Passing the root and the port makes the child's root() and defaultRegistryPort() agree
        // with this manager's.
        cmd.add("-DBDAROOT=" + root().getAbsolutePath());
        cmd.add("-Dbds.registry.port=" + defaultRegistryPort());
        if (System.getProperty("java.security.policy") != null) {
            cmd.add("-Djava.security.policy=" + new File(System.getProperty("java.security.policy")).getAbsolutePath());
        }
        cmd.add(BDSApplicationServer.class.getName());
        cmd.add(host);
        cmd.add(name);
        File log = logFile(name);
        // The child's stdout and stderr are merged and appended to this log, so its folder must
        // exist first.
        log.getParentFile().mkdirs();
        Log.note(this, "starting " + cmd + " > " + log);
        Process p = new ProcessBuilder(cmd).directory(root()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Polls every 200 ms until the name is bound; a child that exits or runs past the
        // 60-second limit is destroyed and reported with its log.
        long deadline = System.currentTimeMillis() + START_MILLIS;
        while (lookup(host, name) == null) {
            if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                p.destroy();
                throw new IOException(name + " did not start; see " + log);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                throw new IOException("interrupted", ex);
            }
        }
        // Only a child that has bound its name is remembered, and only remembered children are
        // ended by stop().
        servers.put(name, p);
        Log.note(this, "started " + serverURL(host, name));
    }

    public void stopServer(String host, String name) throws RemoteException {
        Server server = lookup(host, name);
        // The Process is removed before anything else, so no entry stays behind on failure; with
        // nothing bound, a remembered child is destroyed outright.
        Process p = (Process) servers.remove(name);
        if (server == null) {
            if (p != null) p.destroy();
            throw new RemoteException(name + " is not bound.");
        }
        // server.stop() returns before the child exits, because BDSApplicationServer ends its JVM
        // about half a second later; the wait below allows up to 10 seconds before destroying it.
        server.stop();
        try {
            if (p != null && !p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroy();
            }
        } catch (InterruptedException ex) {
            p.destroy();
        }
        Log.note(this, "stopped " + name);
    }

    /** Stops every application server this manager started, then the manager. */
    public void stop() throws RemoteException {
        // Iterates a clone because stopServer removes entries from servers; a failure is logged
        // and the remaining servers are still stopped.
        for (Enumeration e = ((Hashtable) servers.clone()).keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            try {
                stopServer(hostname, name);
            } catch (RemoteException ex) {
                Log.ex(this, 8, "stopping " + name, ex);
            }
        }
        // The manager unbinds itself last.
        super.stop();
    }
}
