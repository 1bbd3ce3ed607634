package com.ibm.bds.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Message texts by key. loadEntry(name) adds the entries of <name>.properties from the classpath.
 */
public class MsgCatalog
{
  protected Properties messages = new Properties();

  public void loadEntry(String name) throws IOException
  {
    InputStream in = MsgCatalog.class.getClassLoader().getResourceAsStream(name + ".properties");
    if (in == null) throw new IOException("no message catalog entry '" + name + "'");
    try {
      messages.load(in);
    } finally {
      in.close();
    }
  }

  /** The text for key; the key itself when the catalog has none. */
  public String get(String key)
  {
    return messages.getProperty(key, key);
  }
}
