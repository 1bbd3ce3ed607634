package com.ibm.bds.server;

import com.ibm.bds.core.CatchSignal;
import com.ibm.bds.core.Log;
import com.ibm.bds.core.LogManager;
import com.ibm.bds.util.MsgCatalog;

import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Front end to the objects in the server library.
 *
 * @see BDSServer
 * @see ServerManager
 */

public class BDSControl {
    /** True after find is run. */
    boolean ranFind = false;

    /** Handle for the ServerManager. */
    ServerManager manager;
    /** Handle for the RMI registry. */
    Registry registry;

    /**
     * Handle to the <code>BDSControl</code> class, used for static logging.
     */
    public static final Class thisClass = BDSControl.class;

    /** Default hostname for the RMI registry and server manager. */
    private String hostname = BDSServer.defaultHostname;

    /**
     * Default server name, taken from <tt>BDSServer</tt>.
     * @see BDSServer
     */
    private String serverName = BDSServer.defaultServerName;

    /**
     * Default RMI registry port number.
     * Taken from <tt>BDSServer</tt>.
     *
     * @see BDSServer#defaultRegistryPort()
     */
    private int registryPort = BDSServer.defaultRegistryPort();

    /**
     * Number of lines to show in a tail of a log.
     * @see #tailLog(String)
     * @see #setTail(String)
     */
    private int tailLength = 10;

    /** Minimum port to pass to <tt>setRegistryPort</tt>. */
    public static final int MIN_PORT = 1;

    /** Maximum port to pass to <tt>setRegistryPort</tt>. */
    public static final int MAX_PORT = 65535;

    public static MessageFrame aFrame;

    /** Flag indicates if NT shutdown non-win way. */
    public boolean NTstopServers = false;
    /** Flag indicates if NT started non-win way. */
    public boolean NTstartServer = false;
    /** Flag indicates that NT stop failed. */
    public boolean NTstopError = false;
    public static boolean findManagerCalled = false;
    public static boolean ManagerExists = true;

    /** Catalog. */
    private static MsgCatalog catalog = new MsgCatalog();

    /** Thread for the <tt>ServerManager</tt>.*/
    ServerThread managerThread;

    /**
     * Object that takes part in the startup and shutdown processes.
     */
    private static BDSControl control = null;

    /**
     * Constructor for a <tt>BDSControl</tt> connected to an RMI registry
     * running on a given host.
     *
     * @param hostname an ip address or a hostname known by the nameserver
     */
    public BDSControl(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Stops a server running on the host specified by
     * <tt>BDSControl</tt>'s hostname parameter.  (The same hostname
     * with which the <tt>BDSControl</tt> was constructed.)
     * <p>Runs ostensibly on the host where the command is entered,
     * using the host passed into the constructor as the target host.
     *
     * @param name the server to be stopped
     * @see BDSServer
     */
    public void stopServer(String name)
      throws RemoteException {
        if (manager == null) {
            error("No server manager.  (Maybe use 'find' or 'startManager'.)");
            return;
        }
        manager.stopServer(hostname, name);
    }

    /**
     * Starts the server specified by the name.  Runs on the host
     * specified by <tt>BDSControl</tt>'s hostname parameter (the
     * same hostname that was passed to the constructor).
     *
     * @param name <tt>String</tt> name of the server
     * @see BDSServer
     */
    public void startServer(String name)
        throws IOException, RemoteException {
        if (manager == null) {
            error("No server manager.  (Maybe use 'find' or 'startManager'.)");
            return;
        }
        manager.startServer(hostname, name);
    }

    //
    //  Deal with application server and RMI registry states.
    //
    /**
     * Starts the server manager.  Use only if you are confident that
     * the manager isn't already running.  On the host that was passed to the
     * <tt>BDSControl</tt> constructor.
     *
     * @see #startServer(String)
     * @see #stopServer(String)
     */
    public void startManager()
        throws RemoteException {
        if (manager == null) {
            if (registry == null) {
                error("We need a registry before we can start the manager.");
                return;
            }
            // The manager binds itself in its own thread; findManager looks it up by name once
            // that thread is done.
            managerThread = new ServerThread(this, new BDSServerManager(hostname));
            managerThread.start();            /* This runs for a while. */
            try { managerThread.join(); } catch (InterruptedException ex) { }

            findManager();
        } else {
            error("We already have a server manager.");
        }
    }

    /**
     * Stop the ServerManager and the thread it runs in.
     */
    public void stopManager()
        throws RemoteException {
        // The manager is stopped through its remote handle before the handle is dropped and the
        // thread halted.
        if (managerThread == null) {
            error("No manager thread to stop.");
            return;
        }
        manager.stop();
        manager = null;
        managerThread.halt();
        managerThread = null;
    }

    //
    //  Find components of a BDS application.
    //
    /** Find the server manager.
     * Only if the registry is running on the
     * host passed to <tt>BDSControl</tt>'s constructor.
     * @see #startServer(String)
     * @see #stopServer(String)
     */
    public void findManager()
        throws RemoteException {
        if (manager == null) {
            manager = (ServerManager) BDSServer.lookup(hostname,
                BDSServerManager.defaultServerName);
            if (manager == null) {
                // Static and never set back to true; main reads it after a "findManager" argument.
                ManagerExists = false;
                return;
            }
        } else {
            error("We already have a server manager handle.");
        }
    }

    /** Make sure we have a server manager. */
    private void ensureManager()
        throws RemoteException {
        if (manager == null) {
            try {
                // If the lookup throws RemoteException, a manager is started here and looked up
                // again. startManager fails through error() when no registry is held.
                findManager();
            } catch (RemoteException ex) {
                startManager();
                findManager();
            }
        }
    }

    /** Find the RMI registry.
     * (Although there's no need to explicitly start the registry,
     * the BDS servers need it to be running.)
     */
    public void findRegistry(int port)
        throws RemoteException {
        if (registry == null) {
            registry = LocateRegistry.getRegistry(hostname, port);
            //  Be a little extra sure that things are ok.
            try {
                // getRegistry builds a stub without contacting anything, so list() is the call
                // that shows whether a registry answers on the port.
                registry.list();
            } catch (Exception e) {
                // In the Windows stopServers path the stub is kept, and NTstopError tells
                // stopServers to return quietly.
                if (NTstopServers) {
                    Log.note(this, catalog.get("bdscontrol.notrunning"));
                    NTstopError = true;
                } else {
                    // Cleared before error() so a later find or startRegistry can try again.
                    registry = null;
                    error("Failed to find a registry.  (Maybe use 'startRegistry'.)");
                }
            }
        } else {
            error("We already have a registry.");
        }
    }

    //
    //  Miscellaneous on-site control.
    //
    /**
     * Sets the RMI registry port number for the <tt>BDSControl</tt>.
     * The value must be between (inclusive) <tt>MIN_PORT</tt>
     * and <tt>MAX_PORT</tt>.  In order to find the registry on the
     * <tt>BDSControl</tt>'s host, <tt>BDSControl.registryPort</tt>
     * must equal the port number on the remote host when it did
     * <tt>startRegistry</tt>.  The default registry port number is
     * available via <tt>BDSServer.defaultRegistryPort()</tt>.  Returns nothing.
     * <p>
     * <blockquote><pre>
     * -> setRegistryPort 8907
     * -> showRegistryPort
     * 8907
     * </pre></blockquote>
     *
     * @param value a String value for the desired port number (String-ified int) */
    public void setRegistryPort(String value) {
        int port = Integer.parseInt(value);
        // The range is inclusive, 1 to 65535. A non-numeric value throws NumberFormatException
        // before this check.
        if (port < MIN_PORT || port > MAX_PORT) {
            error("Port is not between (inclusive) " + MIN_PORT +
                " and " + MAX_PORT + ".");
            return;
        }
        registryPort = port;
    }

    /**
     * Show the RMI registry port number held in BDSControl.
     * The port number is not searched out of the host system.
     *
     * @see BDSServer#defaultRegistryPort()
     * @see #setRegistryPort(String)
     */
    public void showRegistryPort() {
        System.out.println(registryPort);
    }

    /** Find an RMI registry running on a given host and port.
     * Parameters set by previous commands.
     *
     * @see #findManager()
     */
    public void findRegistry()
        throws RemoteException {
        findRegistry(registryPort);
    }

    /** Starts an RMI registry listening on a given port. */
    public void startRegistry()
        throws IOException {
        // createRegistry starts a registry inside this JVM on registryPort, so it lasts only as
        // long as this process.
        if (registry == null) {
            registry = LocateRegistry.createRegistry(registryPort);
        } else {
            error("We already have a registry.");
        }
    }

    /** Lists all the bound application servers in the RMI registry.
     * Also finds (if necessary) and uses the registry.
     *
     * @see #registry
     */
    public void showServers()
        throws RemoteException {
        if (registry == null) {
            findRegistry();
        }
        String[] names = registry.list();
        for (int i = 0; i < names.length; i++) {
            System.out.println(i + ". " + names[i]);
        }
    }

    /** Stop all the servers.
     * Probably initiated as part of shutdown procedure.
     */
    public void stopServers()
        throws RemoteException {
        Log.entry(this, "stopServers");

        if (registry == null) {
            findRegistry();
        }
        // Set by findRegistry when stopServers was called through eval on Windows and no registry
        // answered.
        if (NTstopError == true) {
            return;
        }

        if (manager == null) {
            findManager();
        }
        if (manager == null) {
            error("No server manager.  (Maybe use 'find' or 'startManager'.)");
            return;
        }
        try {
            manager.stop();
        } catch (RemoteException e) {
            // A RemoteException from stopping the manager is rethrown everywhere but Windows,
            // where it is logged with the stop-success message.
            if (System.getProperty("os.name").indexOf("Windows") < 0) {
                throw e;
            }
            Log.note(this, catalog.get("bdscontrol.stopsuccess"));
        }

        Log.exit(this, "stopServers");
    }

    /** Unbind a server from the RMI registry.
     *
     * @see BDSServer
     */
    public void unbind(String name)
        throws RemoteException {
        if (registry == null) {
            findRegistry();
        }
        try {
            registry.unbind(name);
        } catch (NotBoundException e) {
            // Unbinding a name that isn't bound fails through error().
            error("Server not bound.");
        }
    }

    /** Get the name of the server's log file. */
    public void getLogFile(String name)
        throws RemoteException {
        Server server = BDSServer.lookup(hostname, name);
        System.out.println(server.getLogFile());
    }

    /** Set the server's log file name. */
    public void setLogFile(String name, String file)
        throws RemoteException, IOException {
        Server server = BDSServer.lookup(hostname, name);
        server.setLogFile(file);
    }

    /** Set the length of the result from <tt>tailLog()</tt>. */
    public void setTail(String value) {
        // tailLog needs at least 1 here. With 0, the ring buffer index fails on the first line
        // read, and a negative value fails when the buffer is created. A non-numeric value throws
        // NumberFormatException.
        tailLength = Integer.parseInt(value);
    }

    /** Displays the end of a log.
     * This is an exercise to automate and bring under control
     * the sequence
     *<pre>
     *   view logFileLocation
     *   G
     *   &lt;up-arrow&gt; 10 times
     *</pre>
     *in such a way that a lot of clutter isn't exposed to the user.
     * @see #setTail(String)
     */
    public void tailLog(String name)
        throws IOException, FileNotFoundException, RemoteException {
        //  Using the name, learn about the log file from the server.
        String logFile = BDSServer.lookup(hostname, name).getLogFile();

        BufferedReader rdr = new BufferedReader(
            new InputStreamReader(new FileInputStream(logFile)));
        String[] backupBuf = new String[tailLength];
        int backupIdx = 0;
        int count = 0;
        try {
            String line = rdr.readLine();
            while (line != null) {
                // Ring buffer holding the last tailLength lines.
                backupBuf[backupIdx++] = line;
                if (backupIdx == backupBuf.length) {
                    backupIdx = 0;
                }
                count += 1;
                line = rdr.readLine();
            }
        } finally {
            rdr.close();
        }
        // After the read loop backupIdx points at the oldest kept line, so reading forward from it
        // and wrapping prints the lines oldest first.
        int idx = backupIdx;
        for (int j = 0; j < backupBuf.length; j++) {
            if (idx == backupBuf.length) {
                idx = 0;
            }
            String entry = backupBuf[idx++];
            // Slots stay null when the log has fewer lines than tailLength. With 3 lines and
            // tailLength 10, j 0..6 hit null slots and j 7..9 print 0, 1 and 2.
            if (entry == null) {
                continue;
            }
            // Printed numbers are zero-based line indexes: with tailLength 10 and a 25-line log,
            // count is 25 and j runs 0..9, so lines 15 to 24 are shown.
            System.out.print((count - (backupBuf.length - j)));
            System.out.print(". ");
            System.out.println(entry);
        }
    }

    /** Summarizes the state of the this BDS subsystem.
     * Whether server manager and RMI registry are up, mostly.*/
    public void status()
        throws RemoteException {
        // Reports only the handles held by this object, not a fresh check of the host.
        System.out.println("Registry: " +
            (registry == null ? "off" : "on"));
        System.out.println("ServerManager: " +
            (manager == null ? "off" : "on"));
        if (!ranFind)
            System.out.println("Note: haven't run 'find'");
    }

    /** Invoke the <tt>ps</tt> command. */
    public void showProcesses(String filter)
        throws IOException {
        Process p = Runtime.getRuntime().exec("ps auxww");
        BufferedReader rdr = new BufferedReader(
            new InputStreamReader(p.getInputStream()));
        String line = null;
        try {
            do {
                line = rdr.readLine();
                // Case-sensitive substring match anywhere in the ps line.
                if (line != null && line.indexOf(filter) > -1) {
                    System.out.println(line);
                }
            } while (line != null);
        } finally {
            rdr.close();
            p.getErrorStream().close();
            p.getOutputStream().close();
        }
        try { p.waitFor(); } catch (InterruptedException ex) { }
    }

    /** Show the processes that might be related to
     * this subsystem.
     */
    public void showJavas()
        throws IOException {
        showProcesses("java");
    }

    //
    //  Super commands for managing startup of the whole system.
    //
    public void start()
        throws IOException, RemoteException {
        // find must have run first so that existing registry or manager handles are known.
        // startRegistry and startManager then fail through error() if one is already held.
        if (!ranFind) {
            error("First run 'find' to see what's out there.");
            return;
        }
        startRegistry();
        startManager();
    }

    public void init()
        throws IOException, RemoteException {
        startRegistry();
        // Starts the manager, using current BDSControl.hostname
        startManager();
        // Finds remote manager, using current BDSControl.hostname
        find();
        status();
    }

    public void find()
        throws RemoteException {
        ranFind = true;
        if (manager == null) {
            findManager();
        }
        if (registry == null) {
            findRegistry();
        }
    }

    //
    //  Testing facilities
    //
    /** Ping a server.
     * Use the server name and hostname known to this BDSControl to
     * ping the server.  Shows time it takes.  */
    public void ping(String name)
        throws RemoteException {
        Server server = BDSServer.lookup(hostname, name);
        // The timing covers only the ping call, not the lookup above.
        long start = System.currentTimeMillis();
        server.ping();
        long elapsed = System.currentTimeMillis() - start;
        System.out.println(BDSServer.serverURL(hostname, name) + " " +
            elapsed + "ms");
    }

    //
    //  Navigation
    //
    /** Run a shell command on this hostname. */
    public void shell(String command)
        throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec("/bin/ksh");
        BufferedReader out = new BufferedReader(new InputStreamReader(
            p.getInputStream()));
        BufferedReader err = new BufferedReader(new InputStreamReader(
            p.getErrorStream()));
        PrintWriter cmd = new PrintWriter(p.getOutputStream());

        cmd.println(command);
        // The shell exits with the status of the command, which waitFor then returns.
        cmd.println("exit $?");
        cmd.flush();
        (new Reader(this, out)).start();
        (new Reader(this, err)).start();
        // Both output streams are drained by their own threads, so the child cannot block on a
        // full pipe before it exits. The readers may still be printing after this method returns
        // or throws.
        int code = p.waitFor();
        if (code != 0) {
            throw new RuntimeException("Exit code: " + code);
        }
    }

    /** Prints the product version number. */
    public void version() {
        System.out.println("1.13.1.20");
    }

    /**
     * Run any single-word method starting from this class.
     *
     * @return zero on success.
     * @see BDSControl
     */
    private int eval(String[] input) {
        String methodName = input[0];
        //  Create parameter map from CL input
        Class[] argsClass = new Class[input.length - 1];
        String[] argsValue = new String[input.length - 1];

        for (int i = 1; i <= argsValue.length; i++) {
            argsValue[i - 1] = input[i];
            argsClass[i - 1] = input[i].getClass();
        }
        try {
            try {
                // Set before the call so that findRegistry, reached through stopServers, reports a
                // missing registry through the catalog and NTstopError instead of throwing.
                if ((System.getProperty("os.name").indexOf("Windows")) >= 0) {
                    if (methodName.equals("stopServers"))
                        NTstopServers = true;
                }
                // Every argument is a String, so this finds only public methods taking exactly
                // that many String parameters.
                Method method = this.getClass().getMethod(methodName, argsClass);
                method.invoke(this, (Object[]) argsValue);
            } catch (java.lang.NoSuchMethodException ex) {
                // Fallback for commands with two or more words after the name. The words are
                // rejoined with single spaces and passed to a one-String method, so "shell ls -l
                // /tmp" calls shell("ls -l /tmp"). Runs of whitespace in the typed line are not
                // kept.
                if (input.length > 2) {
                    //  Try this method assuming last params are string vals
                    Class[] stringArgsClass = new Class[1];
                    stringArgsClass[0] = String.class;
                    String[] stringInput = new String[1];
                    stringInput[0] = input[1];
                    for (int i = 2; i < input.length; i++) {
                        stringInput[0] = stringInput[0] + " " + input[i];
                    }
                    Method method = this.getClass().getMethod(methodName, stringArgsClass);
                    method.invoke(this, (Object[]) stringInput);
                } else {
                    throw ex;
                }
            }
        } catch (Exception ex) {
            // Any failure ends here, including the RuntimeException from error(), which arrives
            // wrapped by invoke; the caller sees 1.
            noteException(ex);
            return (1);
        }
        return (0);
    }

    private String[] parse(String inputLine) {
        // Splits on whitespace; an empty or blank line gives a zero-length array.
        StringTokenizer tzer = new StringTokenizer(inputLine);
        Vector words = new Vector();
        while (tzer.hasMoreElements()) {
            words.addElement(tzer.nextElement());
        }
        String[] input = new String[words.size()];
        words.copyInto(input);
        return (input);
    }

    /** Take generic re-do-future command as a &quot;line&quot;.
     * This <tt>readEvalPrint</tt> reads from a stream.
     *
     * @param inputStream the open stream
     */
    private void repl(BufferedReader inputStream) {
        try {
            String line = null;
            String prompt = "BDSControl@" + hostname + "> ";
            do {
                System.out.print(prompt);
                line = inputStream.readLine();
                // Blank or whitespace-only lines parse to no words and are skipped, since eval
                // reads input[0].
                if (line != null && parse(line).length > 0) {
                    eval(parse(line));
                }
            } while (line != null);
        } catch (IOException ex) {
            noteException(ex);
        }
    }

    /** Receives a <tt>Throwable</tt>, logs and prints it. */
    private void noteException(Throwable ex) {
        Log.ex(this, 8, "Exception ", ex);
        System.out.println("Exception " + ex + ": " + ex.getMessage());
    }

    private static void usage() {
        Log.snote(null, 4, 8, "Usage: BDSControl <hostname> {<command>}");
    }

    /**
     * Prints the public instance methods declared in BDSControl.
     *
     * @see BDSControl
     */
    public void help() {
        Class cls = this.getClass();
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // getMethods also returns public inherited methods. Only non-static ones declared here
            // are listed, so quit is left out.
            if (methods[i].getDeclaringClass() == cls) {
                if (!Modifier.isStatic(methods[i].getModifiers())) {
                    System.out.print(methods[i].getName());
                    Class[] paramTypes = methods[i].getParameterTypes();
                    for (int j = 0; j < paramTypes.length; j++) {
                        System.out.print(" " + paramTypes[j].getName());
                    }
                    System.out.println();
                }
            }
        }
    }

    /** Throws <tt>RuntimeException</tt>. */
    private void error(String str) {
        Log.err(null, str);
        System.out.println("Error: " + str);
        // Always throws, so the return after each error() call in this class is never reached and
        // the command stops here. eval turns it into result 1.
        throw new RuntimeException(str);
    }

    /** Quit. */
    public static void quit(int ecode) {
        System.exit(ecode);
    }

    /** Quit with no error.
     * @see #quit(int)
     *
     */
    public static void quit() {
        quit(0);
    }

    /**
     * Shuts down subsection of BDS.
     */
    public void shutdown() {
        Log.entry(this, "shutdown");

        if (manager == null) {
            Log.note(this, "Looking for the manager.");
            try {
                findManager();
            } catch (RemoteException ex) {
                Log.ex(this, 8, "Trying to find the manager for shutdown().", ex);
            }
        }
        if (registry == null) {
            Log.note(this, "registry is null");
        }
        if (registry != null && manager != null) {
            try {
                stopServers();
            } catch (Exception ex) {
                Log.note(this, "Ignoring '" + ex + "'.");
            }
        }
        Log.exit(this, "shutdown");
        quit(0);
    }

    /**
     * Handler for trapped signals and the like.
     */
    public static void interruptHandler() {
        Log.entry(thisClass, "interruptHandler");
        try {
            Log.note(thisClass, "Shutting down application servers.");
            Thread.sleep(1000);
            // control is set only by daemon(). Before that this throws NullPointerException, which
            // is logged below.
            control.shutdown();
        } catch (Exception ex) {
            Log.ex(thisClass, 32, "interruptHandler", ex);
        }
        Log.exit(thisClass, "interruptHandler");
        // Reached only when the code above throws, since shutdown ends with quit(0); a completed
        // shutdown exits with status 0.
        quit(1);
    }

    public void daemon() {
        control = this;
        try {
            if (System.getProperty("os.name").indexOf("Windows") < 0) {
                // 2 and 15 are SIGINT and SIGTERM; the handlers are registered only off Windows.
                CatchSignal.handleSignal(this, "interruptHandler", 2);
                CatchSignal.handleSignal(this, "interruptHandler", 15);
            }
            startRegistry();
            startManager();
        } catch (Exception ex) {
            Log.ex(this, 8, "daemon()", ex);
        }
    }

    //
    //  User interface.
    //
    public void interpreter() {
        BufferedReader inputStream = new BufferedReader(
            new InputStreamReader(System.in));
        repl(inputStream);
    }
    public void levelOneLogging(String name)
        throws RemoteException {
        // Read, change and write back: the log manager is fetched from the named application
        // server and then passed to setLogManager, which looks the server up again.
        LogManager logMngr = getLogManager(name);
        logMngr.levelOneSupport();
        setLogManager(name, logMngr);
    }
    public void levelTwoLogging(String name)
        throws RemoteException {
        LogManager logMngr = getLogManager(name);
        logMngr.levelTwoSupport();
        setLogManager(name, logMngr);
    }
    public void levelThreeLogging(String name)
        throws RemoteException {
        LogManager logMngr = getLogManager(name);
        logMngr.levelThreeSupport();
        setLogManager(name, logMngr);
    }
    public void allLevelsLogging(String name)
        throws RemoteException {
        LogManager logMngr = getLogManager(name);
        logMngr.allLevels();
        setLogManager(name, logMngr);
    }
    public void extremeLogging(String name)
        throws RemoteException {
        LogManager logMngr = getLogManager(name);
        logMngr.extreme();
        setLogManager(name, logMngr);
    }
    public void developmentLogging(String name)
        throws RemoteException {
        LogManager logMngr = getLogManager(name);
        logMngr.development();
        setLogManager(name, logMngr);
    }
    private LogManager getLogManager(String name)
        throws RemoteException {
        if (manager == null) {
            find();
        }
        Server server = BDSServer.lookup(hostname, name);
        if (server instanceof ApplicationServer) {
            return (((ApplicationServer) server).getLogManager());
        } else {
            // Only ApplicationServer instances carry a log manager.
            throw new IllegalArgumentException("Server isn't an application server.");
        }
    }
    private void setLogManager(String name, LogManager mgr)
        throws RemoteException {
        if (manager == null) {
            find();
        }
        Server server = BDSServer.lookup(hostname, name);
        if (server instanceof ApplicationServer) {
            ((ApplicationServer) server).setLogManager(mgr);
        } else {
            throw new IllegalArgumentException("Server isn't an application server.");
        }
    }
    /**
     * The program starts here, whether as a daemon or from the command prompt.
     */
    public static void main(String[]cl) {
        // Installed before any RMI lookup or registry call.
        System.setSecurityManager(new SecurityManager());

        String hostname = BDSServer.defaultHostname;
        if (cl.length < 1) {
            usage();
            quit(1);
        } else {
            hostname = cl[0];
        }


        boolean loadStartCatalog = false;
        // The catalog is loaded only on Windows; every catalog.get call in this class sits on a
        // path that runs only there.
        if ((System.getProperty("os.name").indexOf("Windows")) >= 0) {
            Log.entry(thisClass, "loadCatalog(\"core\")");
            try {
                catalog.loadEntry("core");
                loadStartCatalog = true;
            } catch (Exception ex) {
                Log.ex(null, 8, "Load core msg catalog", ex);
                quit(1);
            }
            Log.exit(thisClass, "loadCatalog() => " + loadStartCatalog);
        }

        BDSControl control = new BDSControl(hostname);
        // Each argument after the hostname is one whole command line, parsed and run in order. The
        // first command that returns nonzero exits with that code. With no commands the process
        // runs as a daemon.
        if (cl.length > 1) {
            for (int i = 1; i < cl.length; i++) {
                int ec = control.eval(control.parse(cl[i]));
                if (ec != 0) {
                    System.err.println(cl[i] + ": " + ec);
                    quit(ec);
                }
                // Matches only an argument that is exactly "findManager". When that lookup found
                // nothing, the Windows process exits with status 1.
                if (cl[i].equals("findManager")) {
                    findManagerCalled = true;
                    if (ManagerExists == false) {
                        if ((System.getProperty("os.name").indexOf("Windows")) >= 0) {
                            quit(1);
                        }
                    }
                }
            }
        } else {
            control.daemon();
            if ((System.getProperty("os.name").indexOf("Windows")) >= 0) {
                Log.note(thisClass, catalog.get("bdscontrol.startsuccess"));
            }
        }
        if (findManagerCalled == true) {
            if ((System.getProperty("os.name").indexOf("Windows")) >= 0) {
                Log.note(thisClass, catalog.get("bdscontrol.alreadyRunning"));
            }
        }
    }

    /** A component for running a BDSServer in a thread. */
    public static class ServerThread
        extends Thread {
        private BDSControl control;
        BDSServer server;

        public ServerThread(BDSControl control, BDSServer server) {
            super();
            this.control = control;
            this.server = server;
        }

        /** Starts the <tt>BDSServer</tt> held by this thread. */
        public void run() {
            try {
                this.server.start();
            } catch (AlreadyBoundException ex) {
                Log.ex(this, 8, "run", ex);
            } catch (UnknownHostException ex) {
                Log.ex(this, 8, "run", ex);
            } catch (RemoteException ex) {
                Log.ex(this, 8, "run", ex);
            }
        }

        /** Stops this server. */
        public void halt()
            throws RemoteException {
            this.server.stop();
            this.stop();
        }
    }

    /**
     * Copies the lines of a stream to standard output.
     */
    public static class Reader
        extends Thread {
        private BDSControl control;
        BufferedReader stream;

        public Reader(BDSControl control, BufferedReader stream) {
            super();
            this.control = control;
            this.stream = stream;
        }

        /**
         * Prints each line of the stream until it ends.
         */
        public void run() {
            try {
                String line = stream.readLine();
                while (line != null) {
                    System.out.println(line);
                    line = stream.readLine();
                }
            } catch (IOException ex) {
                System.out.println(ex + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Frame that hides itself, or exits the program, when it is closed
     * or a button in it is pressed.
     */
    private static class MessageFrame
        extends Frame {
        boolean exit = false;

        public MessageFrame(String title, boolean exit) {
            super(title);
            this.exit = exit;
        }

        public boolean handleEvent(Event evt) {
            if (evt.id == Event.WINDOW_DESTROY) {
                if (exit) {
                    System.exit(0);
                }
                hide();
            }
            if (evt.id == Event.ACTION_EVENT && evt.target instanceof Button) {
                if (exit) {
                    System.exit(0);
                }
                hide();
            }
            // Always false, so the event also goes on to the default handling.
            return (false);
        }
    }

    public static Label aLabel1;
    public static Label aLabel2;
    public static Button aButton;
}
