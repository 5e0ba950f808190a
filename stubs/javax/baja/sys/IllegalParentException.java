// Stand-in for the framework core (javax.baja.sys): thrown when a parent is not legal for a child.
package javax.baja.sys;

public class IllegalParentException extends LocalizableRuntimeException
{
  public IllegalParentException(String module, String key, Object[] args) { super(module, key, args); }
}
