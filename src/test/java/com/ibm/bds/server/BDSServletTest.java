/*
 * Starts an RMI registry on a free port with one user's application server bound in it, then
 * serves BDSServlet from an embedded Jetty behind BASIC sign-in and drives it over HTTP. start
 * saves the System properties it and the servlet touch, and stop puts them back, so the two
 * bracket every test. fetch signs each request in as the given user and fails the test on any
 * status but 200. The tests cover the echo page by GET and POST, error pages for a failing or
 * unknown page class, a user with no running server, the servlet trace level, and how a leading
 * content-type line is split off a page.
 */
package com.ibm.bds.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.bds.core.Log;

import common.util.Page;
import common.util.State;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Base64;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BDSServlet in Jetty with BASIC sign-in, in front of a real application server
 * (BDA_alice; bob has none) on a registry of its own.
 */
public class BDSServletTest
{
  /** A page the Dispatcher runs: echoes the CGI it got, or fails. */
  public static class EchoPage extends Page
  {
    public EchoPage(State state) { super(state); }

    /**
     * Prints a header line and, through println's own newline, a blank line. It then prints the
     * user, the database name, all values of a, the single value of who and the value of empty,
     * separated by spaces. The first test compares that line word for word.
     */
    public void entry()
    {
      System.out.println("Content-type: text/plain\n");
      System.out.println(state.getCgi().getPropertyValue("REMOTE_USER") + " "
        + state.getCgi().getPropertyValue("database.name") + " " + state.getCgi().getVariableValue("a") + " "
        + state.getCgi().getVariableSingleValue("who") + " " + state.getCgi().getVariableValue("empty"));
    }

    /**
     * Writes a header and part of a body before throwing. The first test expects an error page
     * naming the exception, with none of this partial output in it.
     */
    public void fail()
    {
      System.out.println("Content-type: text/html\n\nhalf a page");
      throw new IllegalStateException("broken page");
    }
  }

  /**
   * Properties that setup or the servlet may change. Their earlier values are kept in saved at the
   * same index, and stop restores them.
   */
  private static final String[] KEYS = { "bds.registry.port", "BDAROOT", "BDALOGDIR" };
  private static final String[] saved = new String[KEYS.length];
  private static PrintStream err;
  private static Registry registry;
  private static BDSApplicationServer alice;
  private static Server jetty;
  private static String url;

  @BeforeClass
  public static void start() throws Exception
  {
    err = System.err;
    BDSServer.defaultRegistryPort();   // the settings are in the System properties: keep those the servlet sets
    // The values are saved after defaultRegistryPort has run, so stop returns the properties to
    // what that call left.
    for (int i = 0; i < KEYS.length; i++) saved[i] = System.getProperty(KEYS[i]);
    int rmiPort;
    // Port 0 lets the system choose a free port. The socket is closed at once so the registry can
    // bind the same number.
    try (ServerSocket s = new ServerSocket(0)) { rmiPort = s.getLocalPort(); }
    System.setProperty("bds.registry.port", String.valueOf(rmiPort));
    registry = LocateRegistry.createRegistry(rmiPort);
    // Only BDA_alice is started. Requests signed in as bob therefore reach a user with no server.
    alice = new BDSApplicationServer("localhost", "BDA_alice");
    alice.start();

    // A fresh temporary directory, given to the servlet as its BDALOGDIR init parameter.
    File logDir = Files.createTempDirectory("bdaweb").toFile();
    // Port 0 here too. The real port is read from the first connector once Jetty has started.
    jetty = new Server(0);
    // SECURITY makes the context accept the security handler that is set further down.
    ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SECURITY);
    ctx.setContextPath("/bda");
    ServletHolder servlet = new ServletHolder(BDSServlet.class);
    servlet.setInitParameter("BDALOGDIR", logDir.getPath());
    servlet.setInitParameter("BDAROOT", new File(".").getAbsolutePath());
    ctx.addServlet(servlet, "/cgi-bin/Dispatcher");

    Constraint signIn = new Constraint(Constraint.__BASIC_AUTH, "bda");
    signIn.setAuthenticate(true);
    signIn.setRoles(new String[] { "bda" });
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/cgi-bin/*");
    mapping.setConstraint(signIn);
    UserStore users = new UserStore();
    users.addUser("alice", Credential.getCredential("pw"), new String[] { "bda" });
    users.addUser("bob", Credential.getCredential("pw"), new String[] { "bda" });
    HashLoginService login = new HashLoginService("BDA");
    login.setUserStore(users);
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.addConstraintMapping(mapping);
    security.setLoginService(login);
    security.setAuthenticator(new BasicAuthenticator());
    ctx.setSecurityHandler(security);
    jetty.setHandler(ctx);
    jetty.start();
    // Read only after start, because the connector's local port is assigned then.
    url = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/bda/cgi-bin/Dispatcher";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // HTTP stops first. The server is then unbound, and the server and registry are
    // force-unexported so the RMI port is released. A saved null clears its property instead of
    // setting it.
    jetty.stop();
    registry.unbind("BDA_alice");
    UnicastRemoteObject.unexportObject(alice, true);
    UnicastRemoteObject.unexportObject(registry, true);
    System.setErr(err);
    for (int i = 0; i < KEYS.length; i++) {
      if (saved[i] == null) System.clearProperty(KEYS[i]);
      else System.setProperty(KEYS[i], saved[i]);
    }
  }

  /** [content type, body] of the answer to user's GET (post null) or POST. */
  private static String[] fetch(String user, String query, String post) throws Exception
  {
    // A null query leaves the URL bare. For user alice the Authorization header carries the base64
    // of alice:pw.
    HttpURLConnection c = (HttpURLConnection) new URL(url + (query == null ? "" : "?" + query)).openConnection();
    c.setRequestProperty("Authorization",
      "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
    if (post != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) { out.write(post.getBytes(StandardCharsets.UTF_8)); }
    }
    // Every request must get 200, so even the servlet's error pages are expected to come back with
    // status 200.
    assertEquals(200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      return new String[] { c.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }
  }

  /**
   * %24 is the URL form of the $ in the nested class name BDSServletTest$EchoPage.
   */
  private static final String ECHO = "pageClass=com.ibm.bds.server.BDSServletTest%24EchoPage";

  @Test
  public void pagesThroughTheUsersApplicationServer() throws Exception
  {
    // The value of who decodes as follows: + becomes a space, %26 becomes &, %3D becomes =, %2B
    // becomes +, and %25 becomes %, which leaves a literal %41. The two values of a print as a
    // list, and empty, sent with no value, prints as null.
    String data = ECHO + "&a=1&a=2&empty=&who=a+b%26c%3D%2B%2541";
    String[] get = fetch("alice", data, null);
    assertTrue(get[0], get[0].startsWith("text/plain"));
    assertEquals("alice BDA [1, 2] a b&c=+%41 null", get[1].trim());
    // The same data as a POST body, naming pageMethod=entry, must give the same text. The GET
    // without a pageMethod gave entry's output too.
    String[] post = fetch("alice", null, data + "&pageMethod=entry");
    assertTrue(post[0], post[0].startsWith("text/plain"));
    assertEquals(get[1], post[1]);

    String[] failed = fetch("alice", ECHO + "&pageMethod=fail", null);
    assertTrue(failed[0], failed[0].startsWith("text/html"));
    assertTrue(failed[1], failed[1].contains("IllegalStateException: broken page"));
    // The partial body printed before the throw must not reach the client.
    assertTrue(failed[1], !failed[1].contains("half a page"));
    String[] noClass = fetch("alice", "pageClass=common.admin.NoSuchPage", null);
    assertTrue(noClass[1], noClass[1].contains("ClassNotFoundException: common.admin.NoSuchPage"));

    // Trace parameters in the request must not change the page output.
    assertEquals(get[1], fetch("alice", data + "&bda_trace_level=12&bda_trace_user=bob", null)[1]);
    String[] noQuery = fetch("alice", null, null);
    // With no query, no page class is named, and the servlet answers with its generic failure
    // text.
    assertTrue(noQuery[1], noQuery[1].contains("The page could not be completed"));

    // bob passes sign-in but has no bound server, so the page reports BDA_bob as not running.
    String[] noServer = fetch("bob", ECHO, null);
    assertTrue(noServer[0], noServer[0].startsWith("text/html"));
    assertTrue(noServer[1], noServer[1].contains("BDA_bob is not running"));
  }

  @Test
  public void setsTheServletTraceLevel() throws Exception
  {
    // The trace level lives in the shared Log manager. The earlier value is put back in finally so
    // other tests keep it.
    int before = Log.getManager().getTraceLevel();
    try {
      String[] page = fetch("alice", "servlet_trace_level=255", null);
      assertTrue(page[0], page[0].startsWith("text/html"));
      assertTrue(page[1], page[1].startsWith("<HTML><HEAD><TITLE>Set Servlet Trace Level"));
      assertTrue(page[1], page[1].contains("The Servlet Trace Level is set to 255"));
      assertEquals(255, Log.getManager().getTraceLevel());
    } finally {
      Log.getManager().setTraceLevel(String.valueOf(before));
    }
  }

  @Test
  public void contentTypeSplitsThePage()
  {
    // The header line is cut off and its type trimmed. The body starts after that line's newline,
    // so the blank separator stays and the body is \nbody\n.
    String[] typed = BDSServlet.getContentType("Content-type: text/plain \n\nbody\n");
    assertEquals("text/plain", typed[0]);
    assertEquals("\nbody\n", typed[1]);
    // With no header line, the whole text is the body and the type falls back to text/html.
    String[] plain = BDSServlet.getContentType("<html>\n<body>\n");
    assertEquals("text/html", plain[0]);
    assertEquals("<html>\n<body>\n", plain[1]);
    // A header line with no newline after it is not taken as a header.
    String[] oneLine = BDSServlet.getContentType("Content-type: text/plain");
    assertEquals("text/html", oneLine[0]);
    assertEquals("Content-type: text/plain", oneLine[1]);
  }
}
