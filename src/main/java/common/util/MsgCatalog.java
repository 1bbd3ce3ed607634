package common.util;

import java.text.MessageFormat;

/**
 * The pages' message catalog: the shared catalog plus texts with one argument filled in.
 */
public class MsgCatalog extends com.ibm.bds.util.MsgCatalog
{
  /** The text for key with {0} replaced by arg. */
  public String getWith(String key, String arg)
  {
    return MessageFormat.format(get(key), new Object[] { arg });
  }
}
