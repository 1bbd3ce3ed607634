/*
 * Rebuilds the build arguments from a stored prediction settings object. values() calls its get()
 * with twenty out-parameter holders and returns them filled, and the constructor takes its fields
 * out by position, then keeps the settings. ApplyValuePredictionModelArgs takes positions 10 and
 * 11 through the same helpers.
 */
package com.ibm.bds.core;

import java.util.Vector;

import unnamed.BDSGlue;
import unnamed.IDMPredictionSettings;
import unnamed.IdmBoolean;
import unnamed.IdmInt;
import unnamed.IdmJniException;
import unnamed.IdmProxyRef;
import unnamed.IdmString;

/** The arguments of a value prediction model, rebuilt from its stored settings. */
public class BuildValuePredictionModelArgs extends BuildPredictionModelArgs
{
  public BuildValuePredictionModelArgs(IDMPredictionSettings settings)
  {
    Object[] v = values(settings);
    activeFields = strings(v[6]);
    supplementalFields = strings(v[7]);
    predictField = ((IdmString) v[8]).svValue;
    maxPasses = ((IdmInt) v[12]).ivValue;
    modelBuildFraction = ((IdmInt) v[13]).ivValue;
    modelTestFraction = ((IdmInt) v[14]).ivValue;
    setSettings(settings);
  }

  /**
   * Turns a filled Vector holder into a String array; any element that is not a String makes
   * toArray throw.
   */
  static String[] strings(Object v) { return (String[]) ((Vector) v).toArray(new String[0]); }

  /** The out-parameters of the settings' get(), filled. */
  static Object[] values(IDMPredictionSettings s)
  {
    // The holder order must match get's parameter list, because every index used by the
    // constructors depends on it.
    Object[] v = { new IdmInt(), new IdmString(), BDSGlue.newIdmProxyRef(), BDSGlue.newIdmProxyRef(),
      new Vector(), new IdmInt(), new Vector(), new Vector(), new IdmString(), BDSGlue.newIdmProxyRef(),
      new Vector(), new IdmString(), new IdmInt(), new IdmInt(), new IdmInt(), new IdmString(),
      new IdmBoolean(), new IdmBoolean(), new IdmString(), new IdmString() };
    int status;
    try {
      status = s.get((IdmInt) v[0], (IdmString) v[1], (IdmProxyRef) v[2], (IdmProxyRef) v[3],
        (Vector) v[4], (IdmInt) v[5], (Vector) v[6], (Vector) v[7], (IdmString) v[8],
        (IdmProxyRef) v[9], (Vector) v[10], (IdmString) v[11], (IdmInt) v[12], (IdmInt) v[13],
        (IdmInt) v[14], (IdmString) v[15], (IdmBoolean) v[16], (IdmBoolean) v[17], (IdmString) v[18],
        (IdmString) v[19]);
    } catch (IdmJniException e) {
      Log.ex(BuildValuePredictionModelArgs.class, 8, "JNI exception in IDMPredictionSettings get", e);
      throw new IMException("IDMPredictionSettings get [jni]");
    }
    // A negative status is logged and thrown, just like a JNI failure, so callers never receive
    // partly filled holders.
    if (status < 0) {
      Log.err(BuildValuePredictionModelArgs.class, "IDMPredictionSettings get", status);
      throw new IMException("IDMPredictionSettings get");
    }
    return v;
  }
}
