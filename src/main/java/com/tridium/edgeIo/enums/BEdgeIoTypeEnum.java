package com.tridium.edgeIo.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen enum of hardware channel kinds. isUniversal and isAnalog rely on this order: the
 * universal kinds first, then analog, then digital. Inserting or renumbering an entry changes both
 * answers.
 */
@NiagaraType
@NiagaraEnum(range = {@Range(value = "universal", ordinal = 0), @Range(value = "universalOut", ordinal = 1),
    @Range(value = "universalInput", ordinal = 2), @Range(value = "analogOut", ordinal = 3),
    @Range(value = "analogInput", ordinal = 4), @Range(value = "digitalOut", ordinal = 5),
    @Range(value = "digitalInput", ordinal = 6)}, 
  defaultValue = "universal")
public final class BEdgeIoTypeEnum extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Enum Range Definition
  public static final int UNIVERSAL = 0;
  public static final int UNIVERSAL_OUT = 1;
  public static final int UNIVERSAL_INPUT = 2;
  public static final int ANALOG_OUT = 3;
  public static final int ANALOG_INPUT = 4;
  public static final int DIGITAL_OUT = 5;
  public static final int DIGITAL_INPUT = 6;

  public static final BEdgeIoTypeEnum universal = new BEdgeIoTypeEnum(UNIVERSAL);
  public static final BEdgeIoTypeEnum universalOut = new BEdgeIoTypeEnum(UNIVERSAL_OUT);
  public static final BEdgeIoTypeEnum universalInput = new BEdgeIoTypeEnum(UNIVERSAL_INPUT);
  public static final BEdgeIoTypeEnum analogOut = new BEdgeIoTypeEnum(ANALOG_OUT);
  public static final BEdgeIoTypeEnum analogInput = new BEdgeIoTypeEnum(ANALOG_INPUT);
  public static final BEdgeIoTypeEnum digitalOut = new BEdgeIoTypeEnum(DIGITAL_OUT);
  public static final BEdgeIoTypeEnum digitalInput = new BEdgeIoTypeEnum(DIGITAL_INPUT);

  public static BEdgeIoTypeEnum make(int ordinal)
  {
    return (BEdgeIoTypeEnum)universal.getRange().get(ordinal, false);
  }

  public static BEdgeIoTypeEnum make(String tag)
  {
    return (BEdgeIoTypeEnum)universal.getRange().get(tag);
  }
  //endregion Enum Range Definition

  //region Constructor
  private BEdgeIoTypeEnum(int ordinal)
  {
    super(ordinal);
  }
  //endregion Constructor

  //region Default
  public static final BEdgeIoTypeEnum DEFAULT = universal;
  //endregion Default
  
  //region Type
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoTypeEnum.class);
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public String getShortName()
  {
    switch (getOrdinal())
    {
      case UNIVERSAL:       return "UN";
      case UNIVERSAL_OUT:   return "UO";
      case UNIVERSAL_INPUT: return "UI";
      case ANALOG_OUT:      return "AO";
      case DIGITAL_OUT:     return "DO";
      case ANALOG_INPUT:    return "AI";
      case DIGITAL_INPUT:   return "DI";      
      default:              return "UN";
    }
  }
  
  /**
   * Boolean query to determine if this type is universal.
   * 
   * @return true for universal IO, false for dedicated IO.
   */ 
  public boolean isUniversal()
  {
    // Ordinals 0..2 (universal, universalOut, universalInput) are universal, and 3..6 are
    // dedicated.
    return getOrdinal() <= UNIVERSAL_INPUT;
  }
    
  /**
   * Boolean query to determine if this type is analog.
   * 
   * @return true for analog IO, false for digital IO.
   */ 
  public boolean isAnalog()
  {
    // Ordinals 0..4 count as analog, and that includes all three universal kinds. Only digitalOut
    // (5) and digitalInput (6) return false.
    return getOrdinal() <= ANALOG_INPUT;
  }
}
