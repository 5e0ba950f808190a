// Stand-in for the framework's unit database (javax.baja.units): a unit name that cannot be used.
package javax.baja.units;

public class UnitException extends RuntimeException
{
  public UnitException(String msg) { super(msg); }
}
