package com.ibm.bds.server;

import com.ibm.bds.core.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.rmi.AlreadyBoundException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Base of the BDS servers: a remote object bound under a name in the RMI registry on
 * <tt>hostname</tt>, at port <tt>defaultRegistryPort()</tt>.
 * Loading this class copies the settings (BDAROOT/conf/bda.properties) into the System
 * properties, keeping those already set.
 */
public abstract class BDSServer extends UnicastRemoteObject implements Server {
    public static final String defaultHostname = "localhost";
    public static final String defaultServerName = "BDSServer";

    static {
        try {
            Properties settings = getProperties();
            for (Enumeration e = settings.propertyNames(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                if (System.getProperty(key) == null) {
                    System.setProperty(key, settings.getProperty(key));
                }
            }
        } catch (IOException ex) {
            Log.warn(BDSServer.class, "no settings: " + ex);
        }
    }

    protected String hostname;
    protected String name;
    protected String logFile;

    protected BDSServer(String hostname, String name) throws RemoteException {
        this.hostname = hostname;
        this.name = name;
    }

    /** System property <tt>bds.registry.port</tt>, else 1099. */
    public static int defaultRegistryPort() {
        return Integer.getInteger("bds.registry.port", Registry.REGISTRY_PORT).intValue();
    }

    public static String serverURL(String host, String name) {
        return "rmi://" + host + ":" + defaultRegistryPort() + "/" + name;
    }

    /** The server bound as <tt>name</tt>, or null; RemoteException when no registry answers. */
    public static Server lookup(String host, String name) throws RemoteException {
        try {
            return (Server) LocateRegistry.getRegistry(host, defaultRegistryPort()).lookup(name);
        } catch (NotBoundException ex) {
            return null;
        }
    }

    /** The install root: System property BDAROOT, else the working folder. */
    public static File root() {
        return new File(System.getProperty("BDAROOT", System.getProperty("user.dir")));
    }

    /** A settings path; a relative one is taken from the install root. */
    public static File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(root(), path);
    }

    /** The settings, read from BDAROOT/conf/bda.properties. */
    public static Properties getProperties() throws IOException {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(resolve("conf" + File.separator + "bda.properties"));
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        return settings;
    }

    /** Binds this server in the registry. */
    public void start() throws AlreadyBoundException, RemoteException {
        LocateRegistry.getRegistry(hostname, defaultRegistryPort()).bind(name, this);
        Log.note(this, "bound " + serverURL(hostname, name));
    }

    /** Unbinds and unexports this server; a second call does nothing. */
    public void stop() throws RemoteException {
        try {
            LocateRegistry.getRegistry(hostname, defaultRegistryPort()).unbind(name);
            Log.note(this, "unbound " + serverURL(hostname, name));
        } catch (NotBoundException ex) {
            Log.note(this, name + " was not bound");
        }
        try {
            unexportObject(this, true);
        } catch (NoSuchObjectException ex) {
            // stopped before
        }
    }

    public void ping() {
        Log.note(this, "ping " + name);
    }

    public String getLogFile() {
        return logFile;
    }

    /** Sends this JVM's output (and so its Log) to <tt>file</tt>, appending. */
    public void setLogFile(String file) throws IOException {
        File log = resolve(file);
        PrintStream out = new PrintStream(new FileOutputStream(log, true), true);
        System.setOut(out);
        System.setErr(out);
        logFile = log.getAbsolutePath();
        Log.note(this, name + " logs to " + logFile);
    }
}
