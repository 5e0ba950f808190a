package com.tridium.nd.file;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Policy deciding whether a file being imported or synced overwrites
 * an already existing destination file.
 */
public final class BFileOverwritePolicy
    extends BFrozenEnum
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Enum Ranges

////////////////////////////////////////////////////////////////
// Enum Ranges
////////////////////////////////////////////////////////////////
  
  /**
   * Ordinal constant for checksum.
   * @see #checksum
   */
  public static final int CHECKSUM = 0;
  
  /**
   * Ordinal constant for lastModified.
   * @see #lastModified
   */
  public static final int LAST_MODIFIED = 1;
  
  /**
   * Static checksum instance.
   * @see #CHECKSUM
   */
  public static final BFileOverwritePolicy checksum = new BFileOverwritePolicy(CHECKSUM);
  
  /**
   * Static lastModified instance.
   * @see #LAST_MODIFIED
   */
  public static final BFileOverwritePolicy lastModified = new BFileOverwritePolicy(LAST_MODIFIED);

//endregion Enum Ranges
  
//region Type

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileOverwritePolicy.class);

//endregion Type

//region Factory Methods

////////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////
  
  /**
   * Convert ordinal int to the correct
   * BFileOverwritePolicy singleton enum.
   * @see #checksum 
   * @see #lastModified 
   */
  public static BFileOverwritePolicy make(int ordinal)
  {
    // Ordinal 0 is checksum and 1 is lastModified, and these numbers must not be reordered. The
    // range is reached through checksum, but it is the one range of this enum.
    return (BFileOverwritePolicy)checksum.getRange().get(ordinal, false);
  }
  
  /**
   * Convert string tag to the correct
   * BFileOverwritePolicy singleton enum.
   * @see #checksum
   * @see #lastModified 
   */
  public static BFileOverwritePolicy make(String tag)
  {
    // Tags are the constant names "checksum" and "lastModified", matched as written.
    return (BFileOverwritePolicy)checksum.getRange().get(tag);
  }

//endregion Factory Methods
  
//region Constructor
  
  /**
   * Private constructor.
   */
  private BFileOverwritePolicy(int ordinal) { super(ordinal); }
  
//endregion Constructor

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    //////////////////////////////////////////////////////////////////
    // Declarations
    //////////////////////////////////////////////////////////////////

    /**
     * Default BFileOverwritePolicy.
     */
    public static final BFileOverwritePolicy DEFAULT = checksum;

}
