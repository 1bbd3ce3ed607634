package common.util;

import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One request as the servlet hands it to an application server: properties (the server-side
 * values of a CGI environment) and variables (the form values, several per name).
 */
public class CGI implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Hashtable properties = new Hashtable();
  private Hashtable variables = new Hashtable();

  /** Sets a property; a null value removes it. */
  public void putPropertyValue(String key, String value)
  {
    if (value == null) properties.remove(key);
    else properties.put(key, value);
  }

  public String getPropertyValue(String key)
  {
    return (String) properties.get(key);
  }

  public String getPropertyValue(String key, String defaultValue)
  {
    String value = getPropertyValue(key);
    return (value == null) ? defaultValue : value;
  }

  /** Adds one more value under the name. */
  public void putVariableValue(String key, String value)
  {
    Vector values = (Vector) variables.get(key);
    if (values == null) variables.put(key, values = new Vector());
    values.addElement(value);
  }

  /** Every value given under the name, or null. */
  public Vector getVariableValue(String key)
  {
    return (Vector) variables.get(key);
  }

  /** The first value given under the name, or null. */
  public String getVariableSingleValue(String key)
  {
    Vector values = getVariableValue(key);
    return (values == null || values.isEmpty()) ? null : (String) values.firstElement();
  }

  /** Undoes URL encoding; a string that is not URL-encoded comes back as it is. */
  public String decode(String s)
  {
    if (s == null) return null;
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (IllegalArgumentException | UnsupportedEncodingException e) {
      return s;
    }
  }

  public void dump(PrintStream out)
  {
    out.println("CGI properties:");
    for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      out.println("  " + key + "=" + properties.get(key));
    }
    out.println("CGI variables:");
    for (Enumeration e = variables.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      out.println("  " + key + "=" + variables.get(key));
    }
  }
}
