/*
 * Enumerates the fixed set of kinds a platform part can have, as a frozen enum whose eight
 * instances are built once from the int constants and found again by ordinal or tag through the
 * range of the first instance.
 */
package javax.baja.platform.install;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatformPartType defines the kind of a platform component.
 */
public final class BPlatformPartType extends BFrozenEnum
{

  /**
   * Ordinals run 0 to 7 with no gaps, and each instance below is built from its matching constant,
   * so a new kind needs both a constant and an instance.
   */
  public static final int ARCH   = 0;
  public static final int BRAND  = 1;
  public static final int MODEL  = 2;
  public static final int MODULE = 3;
  public static final int NRE    = 4;
  public static final int OS     = 5;
  public static final int VM     = 6;
  public static final int OTHER  = 7;

  public static final BPlatformPartType arch   = new BPlatformPartType(ARCH );
  public static final BPlatformPartType brand  = new BPlatformPartType(BRAND);
  public static final BPlatformPartType model  = new BPlatformPartType(MODEL);
  public static final BPlatformPartType module = new BPlatformPartType(MODULE);
  public static final BPlatformPartType nre    = new BPlatformPartType(NRE);
  public static final BPlatformPartType os     = new BPlatformPartType(OS);
  public static final BPlatformPartType vm     = new BPlatformPartType(VM);
  public static final BPlatformPartType other  = new BPlatformPartType(OTHER);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformPartType.class);

  /**
   * Looks up through the range shared by all instances, so make(2) returns model.
   */
  public static BPlatformPartType make(int ordinal)
  {
    return (BPlatformPartType)arch.getRange().get(ordinal, false);
  }

  public static BPlatformPartType make(String tag)
  {
    return (BPlatformPartType)arch.getRange().get(tag);
  }

  private BPlatformPartType(int ordinal) { super(ordinal); }

  public static final BPlatformPartType DEFAULT = arch;
}
