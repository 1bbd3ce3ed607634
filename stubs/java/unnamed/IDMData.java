// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

import java.io.Serializable;
import java.util.Vector;

/** Input or output data of the engine: a name (the table) and its field names. */
public class IDMData implements Serializable
{
  private final String name;
  private final Vector fields;

  public IDMData(String name, Vector fields) { this.name = name; this.fields = fields; }

  public String getName() { return name; }

  public Vector getFields() { return fields; }
}
