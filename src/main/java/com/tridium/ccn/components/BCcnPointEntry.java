/*
 * Holds one point's description as a Baja component: an index and name, a raw data-type code with
 * its derived tag, display and byte-layout settings, configuration flags, raw units with a derived
 * unit tag, and a string value with its low and high limits, each stored alongside a block number
 * and an offset. The full constructor fills every property from decoded fields, derives the two
 * tags and may remap the alarm status. The copy constructor rebuilds an entry from another one.
 * isDiscrete tests the same configuration bit that drives the status remap.
 */
package com.tridium.ccn.components;

import com.tridium.ccn.enums.BCcnAlarmStatusEnum;
import com.tridium.ccn.enums.BCcnDataTypeEnum;
import com.tridium.ccn.enums.BCcnForceStatusEnum;
import com.tridium.ccn.enums.BCcnUnitMappingEnum;
import com.tridium.ccn.util.CcnEnumsUtil;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each property is a static Property slot read and written through BComponent's typed accessors,
 * and every setter passes a null context; the numeric codes are kept next to the string tags
 * computed from them.
 */
public class BCcnPointEntry extends BComponent {
////////////////////////////////////////////////////////////////
// fieldIndex
////////////////////////////////////////////////////////////////
    
    public int getFieldIndex() { return getInt(fieldIndex); }

    /**
     * Set the 'fieldIndex' property.
     * See {@link #getFieldIndex fieldIndex} for more information.
     */
    public void setFieldIndex(int v) { setInt(fieldIndex, v, null); }

    /**
     * Slot for the 'fieldIndex' property.
     * See {@link #getFieldIndex fieldIndex} for more information.
     */
    public static final Property fieldIndex = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// fieldName
////////////////////////////////////////////////////////////////
    
    public String getFieldName() {return getString(fieldName);}

    public void setFieldName(String value) {setString(fieldName, value, null);}

    /**
     * Defaults to an empty string and is replaced by whatever name the constructor receives.
     */
    public static final Property fieldName = newProperty(0, "", null);


////////////////////////////////////////////////////////////////
// pointDataType
////////////////////////////////////////////////////////////////
    
    public int getPointDataType() { return getInt(pointDataType); }

    /**
     * Set the 'pointDataType' property.
     * See {@link #getPointDataType pointDataType} for more information.
     */
    public void setPointDataType(int v) { setInt(pointDataType, v, null); }

    /**
     * Raw data-type code; dataTypeEnum holds its tag, which the constructors compute, so calling
     * setPointDataType later leaves dataTypeEnum unchanged.
     */
    public static final Property pointDataType = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// dataTypeEnum
////////////////////////////////////////////////////////////////
    
    public String getDataTypeEnum() { return getString(dataTypeEnum); }

    /**
     * Set the 'dataTypeEnum' property.
     * See {@link #getDataTypeEnum dataTypeEnum} for more information.
     */
    public void setDataTypeEnum(String v) { setString(dataTypeEnum, v, null); }

    /**
     * String tag derived from pointDataType; nothing in this class recomputes it after
     * construction.
     */
    public static final Property dataTypeEnum = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// displayType
////////////////////////////////////////////////////////////////
    
    public boolean getDisplayType() { return getBoolean(displayType); }

    /**
     * Set the 'displayType' property.
     * See {@link #getDisplayType displayType} for more information.
     */
    public void setDisplayType(boolean v) { setBoolean(displayType, v, null); }

    /**
     * Besides its own value, this flag is passed with units when the constructors resolve
     * unitsEnum, so the same units code can map to a different tag.
     */
    public static final Property displayType = newProperty(0, false, null);

////////////////////////////////////////////////////////////////
// displayDigits
////////////////////////////////////////////////////////////////
    
    public int getDisplayDigits() { return getInt(displayDigits); }

    /**
     * Set the 'displayDigits' property.
     * See {@link #getDisplayDigits displayDigits} for more information.
     */
    public void setDisplayDigits(int v) { setInt(displayDigits, v, null); }

    public static final Property displayDigits = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// fieldByteCount
////////////////////////////////////////////////////////////////
    
    public int getFieldByteCount() { return getInt(fieldByteCount); }

    /**
     * Set the 'fieldByteCount' property.
     * See {@link #getFieldByteCount fieldByteCount} for more information.
     */
    public void setFieldByteCount(int v) { setInt(fieldByteCount, v, null); }

    public static final Property fieldByteCount = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// discreteTextOffset
////////////////////////////////////////////////////////////////
    
    public int getDiscreteTextOffset() { return getInt(discreteTextOffset); }

    /**
     * Set the 'discreteTextOffset' property.
     * See {@link #getDiscreteTextOffset discreteTextOffset} for more information.
     */
    public void setDiscreteTextOffset(int v) { setInt(discreteTextOffset, v, null); }

    public static final Property discreteTextOffset = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// configFlags
////////////////////////////////////////////////////////////////
    
    public int getConfigFlags() { return getInt(configFlags); }

    /**
     * Set the 'configFlags' property.
     * See {@link #getConfigFlags configFlags} for more information.
     */
    public void setConfigFlags(int v) { setInt(configFlags, v, null); }

    /**
     * Bit 0x80 of this value marks a discrete point; both isDiscrete and the constructor's
     * alarm-status remap test that bit.
     */
    public static final Property configFlags = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// units
////////////////////////////////////////////////////////////////
    
    public int getUnits() { return getInt(units); }

    /**
     * Set the 'units' property.
     * See {@link #getUnits units} for more information.
     */
    public void setUnits(int v) { setInt(units, v, null); }

    /**
     * Raw units code; unitsEnum is derived from it together with displayType only inside the
     * constructors, so setUnits alone does not refresh the tag.
     */
    public static final Property units = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// unitsEnum
////////////////////////////////////////////////////////////////
    
    public String getUnitsEnum() { return getString(unitsEnum); }

    /**
     * Set the 'unitsEnum' property.
     * See {@link #getUnitsEnum unitsEnum} for more information.
     */
    public void setUnitsEnum(String v) { setString(unitsEnum, v, null); }

    public static final Property unitsEnum = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// pointValue
////////////////////////////////////////////////////////////////

    public String getPointValue() { return getString(pointValue); }

    /**
     * Set the 'pointValue' property.
     * See {@link #getPointValue pointValue} for more information.
     */
    public void setPointValue(String v) { setString(pointValue, v, null); }

    /**
     * The value is held as text, like loLimit and hiLimit, each paired with a block and offset
     * stored exactly as given to the constructor.
     */
    public static final Property pointValue = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// valueBlock
////////////////////////////////////////////////////////////////
    
    public int getValueBlock() { return getInt(valueBlock); }

    /**
     * Set the 'valueBlock' property.
     * See {@link #getValueBlock valueBlock} for more information.
     */
    public void setValueBlock(int v) { setInt(valueBlock, v, null); }

    public static final Property valueBlock = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// valueBlockOffset
////////////////////////////////////////////////////////////////

    public int getValueBlockOffset() { return getInt(valueBlockOffset); }

    /**
     * Set the 'valueBlockOffset' property.
     * See {@link #getValueBlockOffset valueBlockOffset} for more information.
     */
    public void setValueBlockOffset(int v) { setInt(valueBlockOffset, v, null); }

    public static final Property valueBlockOffset = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// alrmStatus
////////////////////////////////////////////////////////////////
    
    public BCcnAlarmStatusEnum getAlrmStatus() { return (BCcnAlarmStatusEnum)get(alrmStatus);}

    /**
     * Set the 'alrmStatus' property.
     * See {@link #getAlrmStatus alrmStatus} for more information.
     */
    public void setAlrmStatus(BCcnAlarmStatusEnum v) { set(alrmStatus, v, null); }

    /**
     * The Normal default applies only until a constructor runs; both constructors overwrite it.
     */
    public static final Property alrmStatus = newProperty(0, BCcnAlarmStatusEnum.Normal, null);

////////////////////////////////////////////////////////////////
// forceLevel
////////////////////////////////////////////////////////////////
    
    public BCcnForceStatusEnum getForceLevel() { return (BCcnForceStatusEnum)get(forceLevel);}

    public void setForceLevel(BCcnForceStatusEnum v) { set(forceLevel, v, null); }
    
    /**
     * Level0 is the default; the full constructor replaces it with the enum made from its int
     * argument.
     */
    public static final Property forceLevel = newProperty(0, BCcnForceStatusEnum.Level0, null);

////////////////////////////////////////////////////////////////
// loLimit
////////////////////////////////////////////////////////////////

    public String getLoLimit() { return getString(loLimit); }

    public void setLoLimit(String v) { setString(loLimit, v, null); }

    public static final Property loLimit = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// loLimitBlock
////////////////////////////////////////////////////////////////
    
    public int getLoLimitBlock() { return getInt(loLimitBlock); }

    public void setLoLimitBlock(int v) { setInt(loLimitBlock, v, null); }

    public static final Property loLimitBlock = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// loLimitBlockOffset
////////////////////////////////////////////////////////////////

    public int getLoLimitBlockOffset() { return getInt(loLimitBlockOffset); }

    public void setLoLimitBlockOffset(int v) { setInt(loLimitBlockOffset, v, null); }

    public static final Property loLimitBlockOffset = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// hiLimit
////////////////////////////////////////////////////////////////

    public String getHiLimit() { return getString(hiLimit); }

    public void setHiLimit(String v) { setString(hiLimit, v, null); }

    public static final Property hiLimit = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// hiLimitBlock
////////////////////////////////////////////////////////////////
    
    public int getHiLimitBlock() { return getInt(hiLimitBlock); }

    public void setHiLimitBlock(int v) { setInt(hiLimitBlock, v, null); }

    public static final Property hiLimitBlock = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// hiLimitBlockOffset
////////////////////////////////////////////////////////////////

    public int getHiLimitBlockOffset() { return getInt(hiLimitBlockOffset); }

    public void setHiLimitBlockOffset(int v) { setInt(hiLimitBlockOffset, v, null); }

    public static final Property hiLimitBlockOffset = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// variableNo
////////////////////////////////////////////////////////////////

    public int getVariableNo() { return getInt(variableNo); }

    public void setVariableNo(int v) { setInt(variableNo, v, null); }

    public static final Property variableNo = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// description
////////////////////////////////////////////////////////////////

    public String getDescription() { return getString(description); }

    public void setDescription(String v) { setString(description, v, null); }
    
    public static final Property description = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// forceableFlag
////////////////////////////////////////////////////////////////

    public boolean getForceableFlag() { return getBoolean(forceableFlag); }

    public void setForceableFlag(boolean v) { setBoolean(forceableFlag, v, null); }
    
    /**
     * Stored independently of forceLevel; no code here links the two.
     */
    public static final Property forceableFlag = newProperty(0, false, null);

////////////////////////////////////////////////////////////////
// pointType
////////////////////////////////////////////////////////////////

   /**
    * Returns the value for pointType
    */
   public String getPointType() { return getString(pointType); }

   /**
    * Setter method for pointType
    */
   public void setPointType(String v) { setString(pointType,v,null); }

   /**
    * Slot for the pointType
    */
   public static final Property pointType = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// eUC
////////////////////////////////////////////////////////////////

    public String getEUC() { return getString(eUC); }

    public void setEUC(String v) { setString(eUC, v, null); }
    
    /**
     * Created with flags 4, where every other property uses 0; the full constructor never sets it,
     * so it stays empty unless copied or set directly.
     */
    public static final Property eUC = newProperty(4, "", null);


////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////
   
   public Type getType() { return TYPE; }
   /**
    * Registered type returned by getType, which the framework uses to find this component's slots.
    */
   public static final Type TYPE = Sys.loadType(BCcnPointEntry.class);
   
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
   
   /**
    * Public constructor
    */
   public BCcnPointEntry()
   {
     // Delegates with zeros, empty strings and false, so the data-type tag, unit tag, alarm status
     // and force level are all derived from code 0, with displayType false for the units lookup.
     this(0, "", 0, false, 0, 0, 0, 0, 0, "", 0, 0, 0, 0, "", 0, 0, "", 0, 0, 0, "", false, "");
   }
   
   /**
    * Takes 24 positional fields in a fixed order, where _status and _forceLevel are raw codes
    * turned into enums and eUC is not among them; callers must keep that order exactly, because
    * many neighbouring parameters share the type int.
    */
   public BCcnPointEntry(int _index, String _name, int _dataType, boolean _displayType, int _displayDigits, 
     int _fieldByteCount, int _discreteTextOffset, int _configFlags, int _units, String _value, int _valueBlock,
     int _valueBlockOffset, int _status, int _forceLevel, String _loLimit, int _loLimitBlock, 
     int _loLimitBlockOffset, String _hiLimit, int _hiLimitBlock, int _hiLimitBlockOffset,
     int _variableNo, String _description, boolean _forceableFlag, String _pointType)
   {
      setFieldIndex(_index);
      setFieldName(_name);
      
      setPointDataType(_dataType);
      // The tag comes from the enum made from the raw code, so the two properties agree at
      // construction time.
      setDataTypeEnum(BCcnDataTypeEnum.make(_dataType).getTag());
      
      setDisplayType(_displayType);
      setDisplayDigits(_displayDigits);
      setFieldByteCount(_fieldByteCount);
      setDiscreteTextOffset(_discreteTextOffset);
      setConfigFlags(_configFlags);
      setUnits(_units);
      // The units code and display type are parsed together into a unit mapping enum, and the
      // helper turns that enum into the stored string.
      setUnitsEnum(CcnEnumsUtil.setProperUnitsMappingEnum(BCcnUnitMappingEnum.parseId(_units, _displayType)));
      setPointValue(_value);
      setValueBlock(_valueBlock);
      setValueBlockOffset(_valueBlockOffset);
      
      // The bit test must come before setAlrmStatus so that the remapped code is stored; for
      // example, configFlags 0x81 gives 0x81 & 0x80 = 0x80, so status 3 becomes 5, while
      // configFlags 0x01 gives 0 and status 3 is kept.
      if (((_configFlags & 0x80) == 0x80) &&
       (_status == 3)){  // discrete point reporting status 3 -- remap it to status 5
         _status = 5;
      }
      // Any status other than 3 on a discrete point, and every status on a non-discrete point,
      // reaches make unchanged.
      setAlrmStatus(BCcnAlarmStatusEnum.make(_status));
      
      setLoLimit(_loLimit);
      setLoLimitBlock(_loLimitBlock);
      setLoLimitBlockOffset(_loLimitBlockOffset);
      setHiLimit(_hiLimit);
      setHiLimitBlock(_hiLimitBlock);
      setHiLimitBlockOffset(_hiLimitBlockOffset);
      
      setVariableNo(_variableNo);
      setDescription(_description);
      // The force level is set from a raw code here, while the copy constructor copies the enum
      // object directly.
      setForceLevel(BCcnForceStatusEnum.make(_forceLevel));
      setPointType(_pointType);
      setForceableFlag(_forceableFlag);
   }
   
   /**
    * Builds a new entry from the source's current properties and does not delegate to the full
    * constructor, so the status remap is not run again.
    */
   public BCcnPointEntry(BCcnPointEntry entry)
   {
      setFieldIndex(entry.getFieldIndex());
      setFieldName(entry.getFieldName());
      
      setPointDataType(entry.getPointDataType());
      // The tag is recomputed through the CcnEnumsUtil helper from the source's code instead of
      // being copied, and the full constructor uses a different route for the same step,
      // BCcnDataTypeEnum.make plus getTag.
      setDataTypeEnum(CcnEnumsUtil.setProperDataTypeEnum(entry.getPointDataType()));

      setDisplayType(entry.getDisplayType());
      setDisplayDigits(entry.getDisplayDigits());
      setFieldByteCount(entry.getFieldByteCount());
      setDiscreteTextOffset(entry.getDiscreteTextOffset());
      setConfigFlags(entry.getConfigFlags());
      setUnits(entry.getUnits());
      // Recomputed from the source's units and display type rather than copied, so a unitsEnum
      // that was changed on the source by its setter is not carried over.
      setUnitsEnum(CcnEnumsUtil.setProperUnitsMappingEnum(BCcnUnitMappingEnum.parseId(entry.getUnits(),
                                                                                   entry.getDisplayType())));
      setPointValue(entry.getPointValue());
      setValueBlock(entry.getValueBlock());
      setValueBlockOffset(entry.getValueBlockOffset());
      // The status enum is taken as stored on the source, with no bit test, so any earlier remap
      // is kept as it is.
      setAlrmStatus(entry.getAlrmStatus());
      setLoLimit(entry.getLoLimit());
      setLoLimitBlock(entry.getLoLimitBlock());
      setLoLimitBlockOffset(entry.getLoLimitBlockOffset());
      setHiLimit(entry.getHiLimit());
      setHiLimitBlock(entry.getHiLimitBlock());
      setHiLimitBlockOffset(entry.getHiLimitBlockOffset());
      
      setVariableNo(entry.getVariableNo());
      setDescription(entry.getDescription());
      setForceLevel(entry.getForceLevel());
      setPointType(entry.getPointType());
      // The copy is the only place in this class that gives eUC a value.
      setEUC(entry.getEUC());
      setForceableFlag(entry.getForceableFlag());
    }

/**
 * Reports whether bit 0x80 of configFlags is set, reading the current property value each time it
 * is called.
 */
public boolean isDiscrete()
{
	// For example, configFlags 0xC0 masks to 0x80 and returns true, while 0x7F masks to 0 and
	// returns false.
	if ((getConfigFlags() & 0x80) == 0x80) {
		return true;
	}else {
		return false;
	}
}

}
