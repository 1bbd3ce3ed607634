// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

import java.io.Serializable;
import java.util.Hashtable;

/** The engine's side of a mining base: its objects by (type, name). Saved with the mining base. */
public class IDMBase implements Serializable
{
  /** The type under which a run records its result (the value is the name of the settings run). */
  public static final int RESULT = 0;

  private final Hashtable objects = new Hashtable();

  /** The stand-in writes no files of its own. */
  public static int setWorkingDirectory(String dir) { return 0; }

  Object get(int type, String name) { return objects.get(type + ":" + name); }

  void put(int type, String name, Object o) { objects.put(type + ":" + name, o); }

  void remove(int type, String name) { objects.remove(type + ":" + name); }
}
