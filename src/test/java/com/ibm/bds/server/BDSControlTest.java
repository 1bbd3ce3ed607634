/*
 * Tests BDSControl's command interpreter against one daemon JVM started once for the class, which
 * in turn starts application server JVMs. startDaemon writes conf/bda.properties under the class's
 * root folder and launches BDSControl as a separate java process on a free registry port. It then
 * waits until the server manager is bound. Each test drives commands through BDSControl's private
 * parse and eval by reflection and reads their printed output from the static out. Tests run in
 * name order because later ones rely on earlier state: d starts BDA_alice, e to i use it, f stops
 * and restarts it, and z ends the daemon.
 */
package com.ibm.bds.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bds.core.LogManager;
import common.util.CGI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import testsupport.ChildJvm;

/** BDSControl's commands, in name order, against one daemon JVM and the application server it starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BDSControlTest
{
  /**
   * One folder serves the whole class, because the daemon and its servers keep using it across
   * tests.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  static File root;
  static int port;
  static List<String> jvmArgs;
  static Process daemon;
  static String out;

  /**
   * Binding port 0 lets the system pick an unused port, which is released when the socket closes.
   */
  static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Runs one command line through BDSControl's eval; its output is left in out. */
  static int eval(BDSControl c, String line) throws Exception
  {
    // parse and eval are private, so they are reached by reflection; the Integer eval returns is
    // the command status, 0 on success and 1 on the errors these tests provoke.
    Method parse = BDSControl.class.getDeclaredMethod("parse", String.class);
    Method eval = BDSControl.class.getDeclaredMethod("eval", String[].class);
    parse.setAccessible(true);
    eval.setAccessible(true);
    // System.out is swapped for a buffer for the call and restored in finally even when eval
    // throws, so out holds exactly this command's output.
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      return (Integer) eval.invoke(c, parse.invoke(c, line));
    } finally {
      System.setOut(old);
      out = buf.toString();
    }
  }

  static BDSControl control(String... lines) throws Exception
  {
    BDSControl c = new BDSControl("localhost");
    // Every line must return 0; on failure the message carries the output of the command that
    // failed.
    for (String line : lines) assertEquals(line + ": " + out, 0, eval(c, line));
    return c;
  }

  static ApplicationServer alice() throws Exception
  {
    // The server that startServer BDA_alice binds; null when nothing is bound, as
    // f_stopServerEndsTheJvm expects after stopping it.
    return (ApplicationServer) BDSServer.lookup("localhost", "BDA_alice");
  }

  @BeforeClass
  public static void startDaemon() throws Exception
  {
    root = tmp.getRoot();
    new File(root, "conf").mkdir();
    Files.write(new File(root, "conf/bda.properties").toPath(), "BDALOGDIR=log\n".getBytes());
    port = freePort();
    // This JVM uses the same registry port as the daemon, so BDSServer lookups here reach its
    // registry.
    System.setProperty("bds.registry.port", String.valueOf(port));
    jvmArgs = Arrays.asList("-Djava.security.policy=" + new File("conf/bds.policy").getAbsolutePath(),
      "-DBDAROOT=" + root, "-Dbds.registry.port=" + port);
    List<String> cmd = new java.util.ArrayList<>(Arrays.asList(
      System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
    // The command becomes java, then the policy, root and port options inserted at index 1, then
    // the classpath, then BDSControl localhost; i_utilities reuses jvmArgs for its own child.
    cmd.addAll(1, jvmArgs);
    cmd.addAll(Arrays.asList(BDSControl.class.getName(), "localhost"));
    // The daemon runs with root as its working folder and its output in daemon.log, which the
    // failure message here and z_daemonStopsItsServersOnSigterm read back.
    daemon = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true)
      .redirectOutput(new File(root, "daemon.log")).start();
    // Polls up to 150 times at 200 ms, about 30 seconds, until the manager is bound; a
    // RemoteException just means the registry is not up yet.
    for (int i = 0; i < 150; i++) {
      try {
        if (BDSServer.lookup("localhost", BDSServerManager.defaultServerName) != null) return;
      } catch (java.rmi.RemoteException e) {
        // not up yet
      }
      Thread.sleep(200);
    }
    throw new AssertionError("no daemon: " + new String(Files.readAllBytes(new File(root, "daemon.log").toPath())));
  }

  @AfterClass
  public static void stopDaemon()
  {
    // Server JVMs are descendants of the daemon, so they are killed explicitly along with it.
    daemon.descendants().forEach(ProcessHandle::destroyForcibly);
    daemon.destroyForcibly();
    System.clearProperty("bds.registry.port");
  }

  @Test
  public void a_registryCommands() throws Exception
  {
    BDSControl c = control("showRegistryPort");
    assertEquals(port + "\n", out);
    // Ports 0 and 65536 lie outside the accepted range, so each gives status 1.
    assertEquals(1, eval(c, "setRegistryPort 0"));
    assertTrue(out, out.startsWith("Error: Port is not between"));
    assertEquals(1, eval(c, "setRegistryPort 65536"));
    assertEquals(0, eval(c, "showServers"));
    assertEquals("0. BDSServerManager\n", out);

    // Binds a second name to the manager's stub so unbind has something to remove; the repeat
    // unbind fails because the name is gone.
    LocateRegistry.getRegistry(port).rebind("extra", BDSServer.lookup("localhost", "BDSServerManager"));
    assertEquals(0, eval(c, "unbind extra"));
    assertEquals(1, eval(c, "unbind extra"));
    assertTrue(out, out.startsWith("Error: Server not bound."));

    // No registry listens on this port, so findRegistry fails until another control runs
    // startRegistry there; a third control then finds it and lists no servers. The finally
    // unexports it to free the port.
    int other = freePort();
    BDSControl none = control("setRegistryPort " + other);
    assertEquals(1, eval(none, "findRegistry"));
    assertTrue(out, out.startsWith("Error: Failed to find a registry."));
    BDSControl starter = control("setRegistryPort " + other, "startRegistry");
    try {
      control("setRegistryPort " + other, "findRegistry", "showServers");
      assertEquals("", out);
    } finally {
      UnicastRemoteObject.unexportObject(starter.registry, true);
    }
  }

  @Test
  public void b_registryOnTheControlsHost() throws Exception
  {
    int other = freePort();
    Registry far = LocateRegistry.createRegistry(other, null,
      p -> new ServerSocket(p, 50, InetAddress.getByName("127.0.0.2")));
    try {
      BDSControl c = new BDSControl("127.0.0.2");
      assertEquals(0, eval(c, "setRegistryPort " + other));
      assertEquals(out, 0, eval(c, "showServers"));
      assertEquals("", out);
    } finally {
      UnicastRemoteObject.unexportObject(far, true);
    }
  }

  @Test
  public void c_managerCommandsOnARegistryOfTheirOwn() throws Exception
  {
    // A fresh port with no registry, so this test brings up a registry and manager itself; finally
    // restores the daemon's port for the later tests.
    System.setProperty("bds.registry.port", String.valueOf(freePort()));
    BDSControl c = null, d = null;
    try {
      c = control("status");
      assertEquals("Registry: off\nServerManager: off\nNote: haven't run 'find'\n", out);
      assertEquals(1, eval(c, "findManager"));
      assertEquals(1, eval(c, "startManager"));
      assertTrue(out, out.startsWith("Error: We need a registry"));
      assertEquals(1, eval(c, "stopManager"));
      assertEquals(1, eval(c, "start"));
      // start needs find to have been run first; at 731 a find that failed is enough for start to
      // proceed.
      assertTrue(out, out.startsWith("Error: First run 'find'"));
      assertEquals(0, eval(c, "init"));
      assertEquals("Registry: on\nServerManager: on\n", out);
      assertEquals(1, eval(c, "findManager"));
      // stopManager unbinds the manager, leaving the registry empty.
      assertEquals(0, eval(c, "stopManager"));
      assertEquals(0, c.registry.list().length);
      UnicastRemoteObject.unexportObject(c.registry, true);

      System.setProperty("bds.registry.port", String.valueOf(freePort()));
      d = new BDSControl("localhost");
      assertEquals(1, eval(d, "find"));
      assertEquals(out, 0, eval(d, "start"));
      assertEquals(0, eval(d, "status"));
      assertEquals("Registry: on\nServerManager: on\n", out);
      // A new control that runs find sees the same running state.
      assertEquals(0, eval(control("find"), "status"));
      assertEquals("Registry: on\nServerManager: on\n", out);
      assertEquals(0, eval(d, "stopManager"));
      assertEquals(0, d.registry.list().length);
    } finally {
      System.setProperty("bds.registry.port", String.valueOf(port));
      if (d != null && d.registry != null) UnicastRemoteObject.unexportObject(d.registry, true);
    }
  }

  @Test
  public void d_startServerRunsAJvmThatBindsTheName() throws Exception
  {
    BDSControl c = new BDSControl("localhost");
    // Without find the control has no manager, so startServer fails.
    assertEquals(1, eval(c, "startServer BDA_alice"));
    assertTrue(out, out.startsWith("Error: No server manager."));
    control("find", "startServer BDA_alice", "ping BDA_alice");
    // ping answers with the server's URL followed by further text.
    assertTrue(out, out.startsWith(BDSServer.serverURL("localhost", "BDA_alice") + " "));
    // The server runs as a JVM under the daemon with its name on the command line.
    assertTrue(daemon.descendants().anyMatch(p -> p.info().commandLine().orElse("").contains("BDA_alice")));
    assertEquals(1, eval(c, "ping BDA_bob"));
    c = control("find");
    // A second startServer for a name already running fails.
    assertEquals(1, eval(c, "startServer BDA_alice"));
  }

  @Test
  public void e_clientGetsThePageOrWritesTheErrorPage() throws Exception
  {
    CGI cgi = new CGI();
    cgi.putVariableValue("text", "hello");
    File errorPage = new File(root, "error-bob.0");
    cgi.putPropertyValue("ERROR_PAGE", errorPage.getPath());
    // EchoAdapter's page here is the text variable followed by the extra strings joined with
    // commas; on success no error page is written.
    assertEquals("hello a,b", new BDSClient().getPage("alice", "localhost", "BDA_alice", "EchoAdapter", cgi,
      new String[] {"a", "b"}));
    assertFalse(errorPage.exists());
    // For a server that is not running, getPage returns null and writes an HTML error page to the
    // ERROR_PAGE path.
    assertNull(new BDSClient().getPage("bob", "localhost", "BDA_bob", "EchoAdapter", cgi, new String[0]));
    String page = new String(Files.readAllBytes(errorPage.toPath()));
    assertTrue(page, page.startsWith("Content-type: text/html\n\n") && page.contains("BDA_bob is not running."));
  }

  @Test
  public void g_serverLogs() throws Exception
  {
    BDSControl c = control("getLogFile BDA_alice");
    // The default log file is log/<server>.log under root, and setLogFile's relative path also
    // resolves under root.
    assertEquals(new File(root, "log/BDA_alice.log").getPath() + "\n", out);
    control("setLogFile BDA_alice log/other.log", "getLogFile BDA_alice");
    assertEquals(new File(root, "log/other.log").getPath() + "\n", out);
    control("ping BDA_alice");
    // setTail 1 limits tailLog to the last numbered line, the log entry for the ping just sent; a
    // non-numeric tail is refused.
    assertEquals(0, eval(c, "setTail 1"));
    assertEquals(0, eval(c, "tailLog BDA_alice"));
    assertTrue(out, out.matches("\\d+\\. .*ping BDA_alice\n"));
    assertEquals(1, eval(c, "setTail x"));
  }

  @Test
  public void h_traceLevels() throws Exception
  {
    String[] commands = {"allLevelsLogging", "levelOneLogging", "extremeLogging", "levelTwoLogging",
      "developmentLogging", "levelThreeLogging"};
    // The masks show the level commands stacking on LEVEL_ONE: levelTwo adds bit 16, and
    // levelThree adds bit 64 as well.
    int[] masks = {LogManager.ALL_LEVELS, LogManager.LEVEL_ONE, LogManager.EXTREME, LogManager.LEVEL_ONE | 16,
      LogManager.DEVELOPMENT, LogManager.LEVEL_ONE | 16 | 64};
    BDSControl c = control();
    for (int i = 0; i < commands.length; i++) {
      assertEquals(0, eval(c, commands[i] + " BDA_alice"));
      assertEquals(commands[i], masks[i], alice().getLogManager().getTraceLevel());
    }
    // The level commands fail both for the manager and for a server that is not running.
    assertEquals(1, eval(c, "developmentLogging BDSServerManager"));
    assertEquals(1, eval(c, "developmentLogging BDA_bob"));
  }

  @Test
  public void f_stopServerEndsTheJvm() throws Exception
  {
    // The daemon's first descendant is alice's JVM, the only server running at this point; f runs
    // after e and before g by name.
    ProcessHandle jvm = daemon.descendants().findFirst().get();
    BDSControl c = control("find", "stopServer BDA_alice");
    // stopServer ends the JVM itself, not just the binding.
    assertTrue(jvm.onExit().get(20, TimeUnit.SECONDS) != null);
    assertNull(alice());
    assertEquals(1, eval(c, "stopServer BDA_alice"));
    // Alice is restarted because g, h and i still need her.
    control("find", "startServer BDA_alice");
  }

  @Test
  public void i_utilities() throws Exception
  {
    BDSControl c = control("version");
    assertEquals("1.13.1.20\n", out);
    control("help");
    assertTrue(out, out.contains("setLogFile java.lang.String java.lang.String\n"));
    File echoed = new File(root, "echoed");
    // shell runs the line through a shell, so the redirect works; a nonzero exit code becomes
    // status 1.
    control("shell echo hi > " + echoed);
    assertEquals("hi\n", new String(Files.readAllBytes(echoed.toPath())));
    assertEquals(1, eval(c, "shell exit 3"));
    control("showProcesses BDSApplicationServer");
    assertTrue(out, out.contains("localhost BDA_alice"));
    control("showJavas");
    assertTrue(out, out.contains("BDSControl localhost"));

    InputStream in = System.in;
    // Feeds the interpreter a command, an empty line, an unknown command and version. The prompt
    // precedes the first output and is printed once more at end of input. The unknown command's
    // NoSuchMethodException is printed without ending the loop.
    System.setIn(new ByteArrayInputStream("showRegistryPort\n\nfrobnicate\nversion\n".getBytes()));
    try {
      control("interpreter");
    } finally {
      System.setIn(in);
    }
    assertTrue(out, out.startsWith("BDSControl@localhost> " + port + "\n"));
    assertTrue(out, out.contains("NoSuchMethodException"));
    assertTrue(out, out.endsWith("1.13.1.20\nBDSControl@localhost> "));

    // Commands given on the command line run in order; an unknown one makes the process exit with
    // 1 after the earlier ones have printed.
    ChildJvm unknown = ChildJvm.run(root, jvmArgs, BDSControl.class.getName(), "localhost", "version", "frobnicate");
    assertEquals(1, unknown.exitCode);
    assertTrue(unknown.out, unknown.out.startsWith("1.13.1.20\n"));
  }

  @Test
  public void z_daemonStopsItsServersOnSigterm() throws Exception
  {
    ProcessHandle jvm = daemon.descendants().findFirst().get();
    // bob is unbound right after it starts, yet terminating the daemon must still end its JVM.
    control("find", "startServer BDA_bob", "unbind BDA_bob");
    ProcessHandle bob = daemon.descendants().filter(h -> !h.equals(jvm)).findFirst().get();
    // destroy asks for normal termination, so the daemon's shutdown handling runs and it must exit
    // with 0, stopping and unbinding its servers as its log records.
    daemon.destroy();
    assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, daemon.exitValue());
    assertNotNull(jvm.onExit().get(20, TimeUnit.SECONDS));
    assertNotNull(bob.onExit().get(20, TimeUnit.SECONDS));
    String log = new String(Files.readAllBytes(new File(root, "daemon.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("stopped BDA_alice"));
    assertTrue(log, log.contains("unbound " + BDSServer.serverURL("localhost", "BDSServerManager")));
    assertFalse(jvm.isAlive());
  }
}
