// Stand-in for the framework core (javax.baja.sys): the numeric simples.
package javax.baja.sys;

public abstract class BNumber extends BSimple implements BINumeric, javax.baja.data.BIDataValue
{
  public abstract double getDouble();
  public int getInt() { return (int)getDouble(); }
  public long getLong() { return (long)getDouble(); }
  public float getFloat() { return (float)getDouble(); }
  public double getNumeric() { return getDouble(); }

  public static final Type TYPE = Sys.loadType(BNumber.class);
  /** The number as the object a chart compares: itself. */
  public BObject asObject() { return this; }
}
