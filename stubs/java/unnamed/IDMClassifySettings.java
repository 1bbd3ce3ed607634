// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

import java.util.Vector;

/** Settings of a classification (build, or apply when a model name is given). */
public class IDMClassifySettings extends IDMSettings
{
  public static final int TYPE = 11;

  public static int createObject(int kind, String name, IDMBase base, IDMData input, Vector excluded,
    Vector active, Vector supplemental, String classifyField, int passes, String modelName,
    IDMData output, String scoreField, IdmProxyRef proxy)
  {
    return store(new IDMClassifySettings(), TYPE, kind, name, base, input, modelName, output, proxy,
      excluded, active, supplemental, classifyField, passes, modelName, output, scoreField);
  }

  public int get(IdmInt kind, IdmString inputTable, IdmProxyRef inputData, IdmProxyRef preparedData,
    Vector excluded, Vector active, Vector supplemental, IdmString classifyField, IdmInt passes,
    IdmString modelName, IdmProxyRef outputData, IdmString scoreField) throws IdmJniException
  {
    return fill(kind, inputTable, inputData, preparedData, excluded, active, supplemental,
      classifyField, passes, modelName, outputData, scoreField);
  }
}
