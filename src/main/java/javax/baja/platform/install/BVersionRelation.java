/*
 * Enumerates how a component's version relates to its declared dependency, as a frozen enum of
 * minimum, exact and maximum with ordinals 0 to 2; instances are found through the range of
 * minimum, which is also the default.
 */
package javax.baja.platform.install;

import javax.baja.io.BIEncodable;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVersionRelation defines the relationship between the version of a
 * platform component and its declared dependency on another component.
 */
public final class BVersionRelation extends BFrozenEnum implements BIEncodable
{

  public static final int MINIMUM = 0;
  public static final int EXACT   = 1;
  public static final int MAXIMUM = 2;

  public static final BVersionRelation minimum = new BVersionRelation(MINIMUM);
  public static final BVersionRelation exact   = new BVersionRelation(EXACT);
  public static final BVersionRelation maximum = new BVersionRelation(MAXIMUM);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVersionRelation.class);


  /**
   * make(1) returns exact, the instance built from EXACT.
   */
  public static BVersionRelation make(int ordinal)
  {
    return (BVersionRelation)minimum.getRange().get(ordinal, false);
  }

  public static BVersionRelation make(String tag)
  {
    return (BVersionRelation)minimum.getRange().get(tag);
  }

  private BVersionRelation(int ordinal) { super(ordinal); }

  public static final BVersionRelation DEFAULT = minimum;
}
