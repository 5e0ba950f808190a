// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

/** A value object: its val attribute is encoded and decoded as text. */
public abstract class Val
  extends Obj
{
  public abstract String encodeVal();
  public abstract void decodeVal(String s) throws Exception;
}
