// A plain stand-in for the outside mining engine (no engine can be had here); it computes no model.
package unnamed;

/** The engine's failure of a native call. */
public class IdmJniException extends Exception
{
  public IdmJniException(String message) { super(message); }
}
