// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

import java.util.Vector;

/** Settings of a prediction (build, or apply when a model name is given). */
public class IDMPredictionSettings extends IDMSettings
{
  public static final int TYPE = 13;

  /** What setValuePredParameters was given, in order. */
  public Object[] valuePredParameters;

  public static int createObject(int kind, String name, IDMBase base, IDMData input, Vector withCases,
    int preparations, Vector active, Vector supplemental, String predictField, IDMData output,
    Vector fields, String field, int maxPasses, int buildFraction, int testFraction,
    String modelName, boolean isProportion, boolean actualValue, String user, String upt,
    IdmProxyRef proxy)
  {
    return store(new IDMPredictionSettings(), TYPE, kind, name, base, input, modelName, output, proxy,
      withCases, preparations, active, supplemental, predictField, output, fields, field, maxPasses,
      buildFraction, testFraction, modelName, isProportion, actualValue, user, upt);
  }

  public int get(IdmInt kind, IdmString inputTable, IdmProxyRef inputData, IdmProxyRef preparedData,
    Vector withCases, IdmInt preparations, Vector active, Vector supplemental, IdmString predictField,
    IdmProxyRef output, Vector fields, IdmString field, IdmInt maxPasses, IdmInt buildFraction,
    IdmInt testFraction, IdmString modelName, IdmBoolean isProportion, IdmBoolean actualValue,
    IdmString user, IdmString upt) throws IdmJniException
  {
    return fill(kind, inputTable, inputData, preparedData, withCases, preparations, active,
      supplemental, predictField, output, fields, field, maxPasses, buildFraction, testFraction,
      modelName, isProportion, actualValue, user, upt);
  }

  public int setValuePredParameters(String method, int a, int b, int c, double d, Vector fields)
  {
    valuePredParameters = new Object[] { method, a, b, c, d, fields };
    return 0;
  }
}
