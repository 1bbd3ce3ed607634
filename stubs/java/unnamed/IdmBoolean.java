// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

/** An out-parameter of the engine. */
public class IdmBoolean
{
  public boolean bvValue;
}
