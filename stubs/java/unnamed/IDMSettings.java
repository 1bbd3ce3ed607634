// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

import java.io.Serializable;
import java.util.Vector;

/**
 * Settings kept in an IDMBase by (type, name). get() hands back what createObject stored, in the
 * same order (the input's table name and a prepared data, none here, come after the kind); a run
 * records the settings' name under the result name.
 */
public abstract class IDMSettings implements Serializable
{
  IDMBase base;
  int type;
  String name;
  String resultName;
  private Object[] values;

  /** Stores s in base; a negative status for a missing base or input, a name in use, a field not in the input, or a model never built. */
  static int store(IDMSettings s, int type, int kind, String name, IDMBase base, IDMData input,
                   String modelName, IDMData output, IdmProxyRef proxy, Object... rest)
  {
    if (base == null || input == null || base.get(type, name) != null) return -1;
    for (Object o : rest)
      if (o instanceof Vector && !input.getFields().containsAll((Vector) o)) return -2;
    if (modelName.length() > 0 && base.get(IDMBase.RESULT, modelName) == null) return -3;
    s.base = base;
    s.type = type;
    s.name = name;
    s.resultName = (output == null) ? null : output.getName();
    s.values = new Object[rest.length + 4];
    s.values[0] = Integer.valueOf(kind);
    s.values[1] = input.getName();
    s.values[2] = input;
    System.arraycopy(rest, 0, s.values, 4, rest.length);
    base.put(type, name, s);
    proxy.ref = s;
    return 0;
  }

  private boolean stored() { return base.get(type, name) == this; }

  int fill(Object... out) throws IdmJniException
  {
    if (!stored()) throw new IdmJniException("settings " + name + " no longer exist");
    for (int i = 0; i < out.length; i++) {
      Object o = out[i], v = values[i];
      if (o instanceof IdmInt) ((IdmInt) o).ivValue = ((Integer) v).intValue();
      else if (o instanceof IdmString) ((IdmString) o).svValue = (String) v;
      else if (o instanceof IdmBoolean) ((IdmBoolean) o).bvValue = ((Boolean) v).booleanValue();
      else if (o instanceof IdmProxyRef) ((IdmProxyRef) o).ref = v;
      else ((Vector) o).addAll((Vector) v);
    }
    return 0;
  }

  public int setResultName(String resultName, boolean replace)
  {
    this.resultName = resultName;
    return 0;
  }

  public int optimizeForTime(boolean on) { return 0; }

  /** Records the settings' name under the result name: no model is computed. */
  public int run()
  {
    if (!stored() || resultName == null) return -1;
    base.put(IDMBase.RESULT, resultName, name);
    return 0;
  }

  public int deleteObject()
  {
    if (!stored()) return -1;
    base.remove(type, name);
    return 0;
  }
}
