// Stand-in for the framework core (javax.baja.sys): a slot name that is refused (taken, reserved
// or malformed), with a lexicon key for its message.
package javax.baja.sys;

public class IllegalNameException
  extends LocalizableRuntimeException
{
  public IllegalNameException(String module, String key, Object[] args) { super(module, key, args); }
}
