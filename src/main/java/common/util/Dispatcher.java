/*
 * Runs one page per request. Server settings fill any CGI property the request lacks. The class
 * named by the pageClass variable is built with a State, and its no-argument pageMethod (entry
 * when absent) is called. Everything it prints to System.out is captured and returned as the page.
 */
package common.util;

import com.ibm.bds.core.Log;
import com.ibm.bds.server.BDSApplicationServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The adapter BDSServlet names: runs the page the request names (CGI variables pageClass and
 * pageMethod, default entry) on the application server and returns what it printed.
 */
public class Dispatcher
{
  public Dispatcher() {}

  public String getPage(CGI cgi, String[] args) throws IOException
  {
    Properties settings = BDSApplicationServer.getProperties();
    for (Enumeration e = settings.propertyNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      // Values already in the request win; settings only fill gaps.
      if (cgi.getPropertyValue(key) == null) cgi.putPropertyValue(key, settings.getProperty(key));
    }
    State state = new State(cgi);
    String pageClass = cgi.getVariableSingleValue("pageClass");
    String pageMethod = cgi.getVariableSingleValue("pageMethod");
    if (pageMethod == null) pageMethod = "entry";

    ByteArrayOutputStream page = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(page, true));
    try {
      Object p = Class.forName(pageClass).getConstructor(State.class).newInstance(state);
      p.getClass().getMethod(pageMethod).invoke(p);
    } catch (Exception e) {
      // Reflection wraps the page's own exception, so the cause is unwrapped for the log and the
      // error page.
      Throwable t = (e instanceof InvocationTargetException) ? e.getCause() : e;
      Log.ex(this, 8, "Dispatcher: " + pageClass + "." + pageMethod + " failed", t);
      // Partial output is dropped so the error page does not follow half a page.
      page.reset();
      Page.genErrorPage(state, pageClass + "." + pageMethod, (t instanceof Exception) ? (Exception) t : e);
    } finally {
      System.out.flush();
      System.setOut(out);
    }
    return page.toString();
  }
}
