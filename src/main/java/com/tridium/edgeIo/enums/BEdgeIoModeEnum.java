/*
 * Defines the fixed set of I/O channel modes, each pairing an ordinal with a tag. InitAnalog and
 * InitDigital send a mode as one unsigned byte. They turn that byte back into a constant through
 * make(int) when building trace text, so every ordinal here must stay between 0 and 255.
 */
package com.tridium.edgeIo.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(range = {@Range(value = "voltageInput", ordinal = 0), @Range(value = "currentInput", ordinal = 1),
    @Range(value = "resistanceInput", ordinal = 2), @Range(value = "dryContactInput", ordinal = 3),
    @Range(value = "pulseInput", ordinal = 4), @Range(value = "voltageOutput", ordinal = 128),
    @Range(value = "currentOutput", ordinal = 129), @Range(value = "dryContactOutput", ordinal = 130)}, 
  defaultValue = "voltageInput")
public final class BEdgeIoModeEnum extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Enum Range Definition
  public static final int VOLTAGE_INPUT = 0;
  public static final int CURRENT_INPUT = 1;
  public static final int RESISTANCE_INPUT = 2;
  public static final int DRY_CONTACT_INPUT = 3;
  public static final int PULSE_INPUT = 4;
  // Output modes start at 128 rather than following on from pulseInput, so the ordinals are not
  // contiguous. Code must look a mode up through make or the constants, never by its position in
  // the list; for example 129 names currentOutput, not the seventh entry.
  public static final int VOLTAGE_OUTPUT = 128;
  public static final int CURRENT_OUTPUT = 129;
  public static final int DRY_CONTACT_OUTPUT = 130;

  public static final BEdgeIoModeEnum voltageInput = new BEdgeIoModeEnum(VOLTAGE_INPUT);
  public static final BEdgeIoModeEnum currentInput = new BEdgeIoModeEnum(CURRENT_INPUT);
  public static final BEdgeIoModeEnum resistanceInput = new BEdgeIoModeEnum(RESISTANCE_INPUT);
  public static final BEdgeIoModeEnum dryContactInput = new BEdgeIoModeEnum(DRY_CONTACT_INPUT);
  public static final BEdgeIoModeEnum pulseInput = new BEdgeIoModeEnum(PULSE_INPUT);
  public static final BEdgeIoModeEnum voltageOutput = new BEdgeIoModeEnum(VOLTAGE_OUTPUT);
  public static final BEdgeIoModeEnum currentOutput = new BEdgeIoModeEnum(CURRENT_OUTPUT);
  public static final BEdgeIoModeEnum dryContactOutput = new BEdgeIoModeEnum(DRY_CONTACT_OUTPUT);

  public static BEdgeIoModeEnum make(int ordinal)
  {
    // Looks the ordinal up in the range shared by every constant; voltageInput serves only as the
    // handle to that range.
    return (BEdgeIoModeEnum)voltageInput.getRange().get(ordinal, false);
  }

  public static BEdgeIoModeEnum make(String tag)
  {
    return (BEdgeIoModeEnum)voltageInput.getRange().get(tag);
  }
  //endregion Enum Range Definition

  //region Constructor
  private BEdgeIoModeEnum(int ordinal)
  {
    super(ordinal);
  }
  //endregion Constructor

  //region Default
  public static final BEdgeIoModeEnum DEFAULT = voltageInput;
  //endregion Default
  
  //region Type
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoModeEnum.class);
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
