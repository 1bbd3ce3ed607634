// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

/** The engine's lookups by name and its proxies. */
public class BDSGlue
{
  public static IdmProxyRef newIdmProxyRef() { return new IdmProxyRef(); }

  public static Object proxyDeref(IdmProxyRef proxy) { return proxy.ref; }

  /** The object of that type and name, or null. */
  public static Object getIDMObject(IDMBase base, int type, String name) { return base.get(type, name); }

  public static IDMPredictionSettings getIDMPredictionSettings(IDMBase base, String name)
  {
    return (IDMPredictionSettings) base.get(IDMPredictionSettings.TYPE, name);
  }

  public static void renameIDMPredictionSettings(IDMBase base, IDMPredictionSettings s, String oldName, String newName)
  {
    base.remove(IDMPredictionSettings.TYPE, oldName);
    s.name = newName;
    base.put(IDMPredictionSettings.TYPE, newName, s);
  }
}
