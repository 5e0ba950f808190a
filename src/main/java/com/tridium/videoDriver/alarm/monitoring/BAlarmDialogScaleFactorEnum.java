/*
 * Defines a frozen enum of alarm dialog scale percentages whose ordinals are the percentages
 * themselves, 60 through 100 in steps of 5, rather than 0 through 8. The nine instances are built
 * once as static fields through the private constructor. Both make factories resolve values
 * through the range shared by this type, reached from the sixty instance, either by ordinal or by
 * tag.
 */
package com.tridium.videoDriver.alarm.monitoring;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration provided for BTV300 Alarm Popup Settings component. 
 * It is used to determine percentage of alarm dialog in relation to size of video driver console.
 * Default setting is 70 percent.
 */
public final class BAlarmDialogScaleFactorEnum extends BFrozenEnum
{
  /**
   * 60 % scale.
   */
  public static final int SIXTY = 60;
  
  //--------------------------------------------------------------------------
  
  /**
   * 65 % scale.
   */
  public static final int SIXTY_FIVE = 65;
  
  //--------------------------------------------------------------------------
  
  /**
   * 70 % scale.
   */
  public static final int SEVENTY = 70;
  
  //--------------------------------------------------------------------------
  
  /**
   * 75 % scale.
   */
  public static final int SEVENTY_FIVE = 75;
  
  //--------------------------------------------------------------------------
  
  /**
   * 80 % scale.
   */
  public static final int EIGHTY = 80;
  
  //--------------------------------------------------------------------------
  
  /**
   * 85 % scale.
   */
  public static final int EIGHTY_FIVE = 85;
  
  //--------------------------------------------------------------------------
  
  /**
   * 90 % scale.
   */
  public static final int NINETY = 90;
  
  //--------------------------------------------------------------------------
  
  /**
   * 95 % scale.
   */
  public static final int NINETY_FIVE = 95;
  
  //--------------------------------------------------------------------------
  
  /**
   * 100 % scale.
   */
  public static final int HUNDRED = 100;
  
  //--------------------------------------------------------------------------
  
  public static final BAlarmDialogScaleFactorEnum sixty = new BAlarmDialogScaleFactorEnum(SIXTY);
  public static final BAlarmDialogScaleFactorEnum sixtyFive = new BAlarmDialogScaleFactorEnum(SIXTY_FIVE);
  /**
   * seventy is the instance the popup settings component uses as the default for its dialog scale
   * factor property.
   */
  public static final BAlarmDialogScaleFactorEnum seventy = new BAlarmDialogScaleFactorEnum(SEVENTY);
  public static final BAlarmDialogScaleFactorEnum seventyFive = new BAlarmDialogScaleFactorEnum(SEVENTY_FIVE);
  public static final BAlarmDialogScaleFactorEnum eighty = new BAlarmDialogScaleFactorEnum(EIGHTY);
  public static final BAlarmDialogScaleFactorEnum eightyFive = new BAlarmDialogScaleFactorEnum(EIGHTY_FIVE);
  public static final BAlarmDialogScaleFactorEnum ninety = new BAlarmDialogScaleFactorEnum(NINETY);
  public static final BAlarmDialogScaleFactorEnum ninetyFive = new BAlarmDialogScaleFactorEnum(NINETY_FIVE);
  public static final BAlarmDialogScaleFactorEnum hundred = new BAlarmDialogScaleFactorEnum(HUNDRED);
  
//////////////////////////////////////////////////////////////////////////////////
// Factories  
//////////////////////////////////////////////////////////////////////////////////
  
  public static BAlarmDialogScaleFactorEnum make(int ordinal)
  {
    // The ordinal is the percentage, so make(70), not make(2), yields seventy. The range returns
    // the general enum type, so the result is cast back to this class.
    return (BAlarmDialogScaleFactorEnum)sixty.getRange().get(ordinal, false);
  }
  
  public static BAlarmDialogScaleFactorEnum make(String tag)
  {
    // Resolves by tag through the same range. sixty only serves as a handle to it, and any
    // instance would reach the same range because the range belongs to the type.
    return (BAlarmDialogScaleFactorEnum)sixty.getRange().get(tag);
  }

//////////////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////////////

// @formatter:off
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  private BAlarmDialogScaleFactorEnum(int ordinal) { super(ordinal); }
  
  public Type getType() { return TYPE; }
  
  /**
   * Loaded once when the class initializes. getType hands back this single shared Type for every
   * instance, whatever its percentage.
   */
  public static final Type TYPE = Sys.loadType(BAlarmDialogScaleFactorEnum.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:on
}
