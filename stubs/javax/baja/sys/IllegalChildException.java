// Stand-in for the framework core (javax.baja.sys): thrown when a child is not legal under a parent.
package javax.baja.sys;

public class IllegalChildException extends LocalizableRuntimeException
{
  public IllegalChildException(String module, String key, Object[] args) { super(module, key, args); }
}
