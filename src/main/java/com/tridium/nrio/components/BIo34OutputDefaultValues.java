/*
 * Holds the fail-safe output defaults for a dual module with ten digital outputs and eight analog
 * outputs. The outputs are split into a primary half (do1–do5, ao1–ao4) and a secondary half
 * (do6–do10, ao5–ao8). The byte-array constructor decodes one encoded block per half into these
 * properties, and toMessageBytes encodes one half back into a 7-byte block. started and subscribed
 * copy both timeouts from the parent device's network failsafe config. changed asks a parent
 * BNrio34Module to rewrite the defaults when a frozen property without flag bit 2 changes.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioInputStream;
import com.tridium.nrio.util.DualModuleUtils;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIo34OutputDefaultValues represents the default behavior for a {@link BNrio34Module}
 * output configuration.
 *
 * @see BNrio34Module
 */
@NiagaraType
@NiagaraProperties({
  // The two enable flags are stored properties, but the byte-array constructor derives them from
  // whether the matching decoded timeout is non-zero.
  @NiagaraProperty(name = "enableCommLossDefaults",   type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "enableStartupDefaults",    type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "commLossTimeout",          type = "int",     defaultValue = "0",   flags = 3 ),
  @NiagaraProperty(name = "startupTimeout",           type = "int",     defaultValue = "0",   flags = 3),
  @NiagaraProperty(name = "do1",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do2",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do3",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do4",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do5",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do6",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do7",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do8",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do9",                      type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "do10",                     type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "ao1",                      type = "float",   defaultValue = "0.0f"),
  @NiagaraProperty(name = "ao2",                      type = "float",   defaultValue = "0.0f"),
  @NiagaraProperty(name = "ao3",                      type = "float",   defaultValue = "0.0f"),
  @NiagaraProperty(name = "ao4",                      type = "float",   defaultValue = "0.0f"),
  @NiagaraProperty(name = "ao5",                      type = "float",   defaultValue = "0.0f"),
  @NiagaraProperty(name = "ao6",                      type = "float",   defaultValue = "0.0f"),
  @NiagaraProperty(name = "ao7",                      type = "float",   defaultValue = "0.0f"),
  @NiagaraProperty(name = "ao8",                      type = "float",   defaultValue = "0.0f")
})
public class BIo34OutputDefaultValues extends BComponent 
  implements BIOutputDefaultValues
{

  @Override
  public boolean getEnableCommLossDefaults() { return getBoolean( enableCommLossDefaults ); }
  public void setEnableCommLossDefaults( boolean v ) { setBoolean( enableCommLossDefaults, v, null ); }
  public static final Property enableCommLossDefaults = newProperty(0, false, null);

  @Override
  public boolean getEnableStartupDefaults() { return getBoolean( enableStartupDefaults ); }
  public void setEnableStartupDefaults( boolean v ) { setBoolean( enableStartupDefaults, v, null ); }
  public static final Property enableStartupDefaults = newProperty(0, false, null);

  public int getCommLossTimeout() { return getInt( commLossTimeout ); }
  @Override
  public void setCommLossTimeout( int v ) { setInt( commLossTimeout, v, null ); }
  // With flag value 3, bit 2 is set, so changed() does not post a module write when this timeout
  // is refreshed from the network config.
  public static final Property commLossTimeout = newProperty( 3, 0, null);

  public int getStartupTimeout() { return getInt( startupTimeout ); }
  @Override
  public void setStartupTimeout( int v ) { setInt( startupTimeout, v, null ); }
  // Shares the flag value 3 with commLossTimeout, so started() and subscribed() can overwrite it
  // without triggering an output-default write.
  public static final Property startupTimeout = newProperty( 3, 0, null);

  public boolean getDo1() { return getBoolean( do1 ); }
  public void setDo1( boolean v ) { setBoolean( do1, v, null ); }
  public static final Property do1 = newProperty(0, false, null);

  public boolean getDo2() { return getBoolean( do2 ); }
  public void setDo2( boolean v ) { setBoolean( do2, v, null ); }
  public static final Property do2 = newProperty(0, false, null);

  public boolean getDo3() { return getBoolean( do3 ); }
  public void setDo3( boolean v ) { setBoolean( do3, v, null ); }
  public static final Property do3 = newProperty(0, false, null);

  public boolean getDo4() { return getBoolean( do4 ); }
  public void setDo4( boolean v ) { setBoolean( do4, v, null ); }
  public static final Property do4 = newProperty(0, false, null);

  public boolean getDo5() { return getBoolean( do5 ); }
  public void setDo5( boolean v ) { setBoolean( do5, v, null ); }
  public static final Property do5 = newProperty(0, false, null);

  public boolean getDo6() { return getBoolean( do6 ); }
  public void setDo6( boolean v ) { setBoolean( do6, v, null ); }
  public static final Property do6 = newProperty(0, false, null);

  public boolean getDo7() { return getBoolean( do7 ); }
  public void setDo7( boolean v ) { setBoolean( do7, v, null ); }
  public static final Property do7 = newProperty(0, false, null);

  public boolean getDo8() { return getBoolean( do8 ); }
  public void setDo8( boolean v ) { setBoolean( do8, v, null ); }
  public static final Property do8 = newProperty(0, false, null);

  public boolean getDo9() { return getBoolean( do9 ); }
  public void setDo9( boolean v ) { setBoolean( do9, v, null ); }
  public static final Property do9 = newProperty(0, false, null);

  public boolean getDo10() { return getBoolean( do10 ); }
  public void setDo10( boolean v ) { setBoolean( do10, v, null ); }
  public static final Property do10 = newProperty(0, false, null);

  public float getAo1() { return getFloat( ao1 ); }
  public void setAo1( float v ) { setFloat( ao1, v, null ); }
  public static final Property ao1 = newProperty( 0, 0.0f, null);

  public float getAo2() { return getFloat( ao2 ); }
  public void setAo2( float v ) { setFloat( ao2, v, null ); }
  public static final Property ao2 = newProperty(0, 0.0f, null);

  public float getAo3() { return getFloat( ao3 ); }
  public void setAo3( float v ) { setFloat( ao3, v, null ); }
  public static final Property ao3 = newProperty(0, 0.0f, null);

  public float getAo4() { return getFloat( ao4 ); }
  public void setAo4( float v ) { setFloat( ao4, v, null ); }
  public static final Property ao4 = newProperty(0, 0.0f, null);

  public float getAo5() { return getFloat( ao5 ); }
  public void setAo5( float v ) { setFloat( ao5, v, null ); }
  public static final Property ao5 = newProperty(0, 0.0f, null);

  public float getAo6() { return getFloat( ao6 ); }
  public void setAo6( float v ) { setFloat( ao6, v, null ); }
  public static final Property ao6 = newProperty( 0, 0.0f, null);

  public float getAo7() { return getFloat( ao7 ); }
  public void setAo7( float v ) { setFloat( ao7, v, null ); }
  public static final Property ao7 = newProperty(0, 0.0f, null);

  public float getAo8() { return getFloat( ao8 ); }
  public void setAo8( float v ) { setFloat( ao8, v, null ); }
  public static final Property ao8 = newProperty(0, 0.0f, null);

  //////////////////////////////////////////////////////
  // Object Fields //
  //////////////////////////////////////////////////////

  private static Property[] doProps = new Property[]
  {
    do1, do2, do3, do4, do5, do6, do7, do8, do9, do10
  };

  // Indexes 0–3 map to the primary module's analog outputs and 4–7 to the secondary's, matching
  // the split used by the constructor and toMessageBytes.
  private static Property[] aoProps = new Property[]
  {
    ao1, ao2, ao3, ao4, ao5, ao6, ao7, ao8
  };

  // MAX_DO and MAX_AO count outputs per half, so the full component holds twice each (10 and 8).
  private static int MAX_DO = 5;
  private static int MAX_AO = 4;
  // One byte carries the digital output bits and four 12-bit analog values need 48 bits, i.e. six
  // bytes, so the result is 1 + 4*12/8 = 7.
  private static int ARRAY_SIZE = 1 + (MAX_AO * 12 / 8);

  /**
   * New instance.
   */
  public BIo34OutputDefaultValues()
  {
    super();
  }

  /**
   * New instance with initialized values.
   * @param priDefaults Encoded byte array of default values for the
   * primary module channels.
   * @param secDefaults Encoded byte array of default values for the
   * secondary module channels.
   */
  public BIo34OutputDefaultValues( byte[] priDefaults, byte[] secDefaults )
  {
    super();
    // Each stream must begin with two ints, then one digital-output byte, then the analog data
    // that DualModuleUtils.bytesToValues consumes; the reads below follow that order.
    NrioInputStream priIn = new NrioInputStream(priDefaults);
    NrioInputStream secIn = new NrioInputStream(secDefaults);
    // The primary stream carries the startup timeout first and the comm-loss timeout second;
    // swapping these reads would swap the two settings.
    setStartupTimeout(priIn.readInt());
    setCommLossTimeout(priIn.readInt());

    // if we encode a zero into for timeout for either this is an indicator
    // that the defaults were not enabled. Otherwise we will read a non-zero value
    setEnableCommLossDefaults( getCommLossTimeout() != 0 );
    setEnableStartupDefaults( getStartupTimeout() != 0);

    // skip the secondary module's timeouts
    secIn.readInt();
    secIn.readInt();

    // The primary byte fills bits 0–4 and the secondary byte is shifted left by MAX_DO into bits 5
    // and up. For example, primary 0x03 and secondary 0x01 give 0x03 | 0x20 = 0x23, which sets
    // do1, do2 and do6 true and the others false.
    int doValues = priIn.read();
    doValues |= (0xFF & secIn.read()) << BIo34OutputDefaultValues.MAX_DO;
    // Only bits 0–9 are examined, one per digital output; each output is written on every pass, so
    // clear bits set the output false.
    for( int i=0; i < (BIo34OutputDefaultValues.MAX_DO*2); i++)
    {
      int mask = 0x1 << i;
      boolean mask_value = (mask & doValues) != 0;
      switch(i)
      {
        case  0: setDo1(mask_value); break;
        case  1: setDo2(mask_value); break;
        case  2: setDo3(mask_value); break;
        case  3: setDo4(mask_value); break;
        case  4: setDo5(mask_value); break;
        case  5: setDo6(mask_value); break;
        case  6: setDo7(mask_value); break;
        case  7: setDo8(mask_value); break;
        case  8: setDo9(mask_value); break;
        case  9: setDo10(mask_value); break;
      }
    }

    // Each array must hold at least four values. The first four primary values feed ao1–ao4 and
    // the first four secondary values feed ao5–ao8, with i-4 rebasing the index into the secondary
    // array.
    float[] priAoValues = DualModuleUtils.bytesToValues(priIn);
    float[] secAoValues = DualModuleUtils.bytesToValues(secIn);
    for(int i=0; i<(BIo34OutputDefaultValues.MAX_AO*2); i++ )
    {
      switch(i)
      {
        case 0: setAo1(priAoValues[i]); break;
        case 1: setAo2(priAoValues[i]); break;
        case 2: setAo3(priAoValues[i]); break;
        case 3: setAo4(priAoValues[i]); break;
        case 4: setAo5(secAoValues[i-4]); break;
        case 5: setAo6(secAoValues[i-4]); break;
        case 6: setAo7(secAoValues[i-4]); break;
        case 7: setAo8(secAoValues[i-4]); break;
      }
    }
  }

  @Override
  public boolean isDualModule()
  {
    // Always true, because this component always describes both halves of the module.
    return true;
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    
    // The timeouts are taken from the network's failsafe config rather than kept per module, so
    // the values decoded by the constructor are replaced once the component starts under a
    // BNrioDevice.
    BComplex parent = getParent();
    if ( parent instanceof BNrioDevice )
    {
      // Set the values from the network broadcasted failsafe config
      BNrioNetwork network = (BNrioNetwork) ((BNrioDevice)parent).getNetwork();
      setCommLossTimeout( network.getOutputFailsafeConfig().getCommLossTimeout() );
      setStartupTimeout( network.getOutputFailsafeConfig().getStartupTimeout() );      
    }
  }
  
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Changes made before the component is running are ignored; this includes every setter call in
    // the byte-array constructor, so decoding does not trigger writes.
    if( !isRunning() ) return;
    // Frozen properties are the statically declared slots. Those with flag value 0 (the enables,
    // do and ao values) pass this test, while the flag-3 timeouts fail it because bit 2 is set.
    if( p.isFrozen() && (getFlags(p) & 2) == 0 )
    {
      // ask the module to write the changed output defaults
      BComplex parent = getParent();
      // The write request goes only to a BNrio34Module parent; under any other parent the change
      // stays local.
      if( parent instanceof BNrio34Module ) 
      	((BNrio34Module)parent).postWriteOutputDefaults();
    }
  }
  
  // Refreshes the timeouts from the network each time the component is subscribed, so a display
  // shows the current network-wide values. The instanceof test also rules out a null network.
  public void subscribed()
  {
    if( !isRunning() ) return;
    
    BComplex parent = getParent();
    if ( parent instanceof BNrioDevice )
    {
      BDeviceNetwork net = ((BNrioDevice)parent).getNetwork();
      if( ( net != null ) && ( net instanceof BNrioNetwork ) )
      {
        BNrioNetwork network = (BNrioNetwork) net;
        setCommLossTimeout( network.getOutputFailsafeConfig().getCommLossTimeout() );
        setStartupTimeout( network.getOutputFailsafeConfig().getStartupTimeout() );
      }
    }
  }

  /**
   * Facets to handle the AO Range.
   */
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    if(slot.isProperty())
    {
      get(slot.asProperty());
      // Only the analog-output properties have float defaults, so ao1–ao8 get aoFacets and every
      // other slot falls back to the inherited facets.
      if( slot.asProperty().getDefaultValue() instanceof BFloat )
        return aoFacets;
    }
    return super.getSlotFacets(slot);
  }

  @Override
  public byte[] toMessageBytes(boolean isPrimary)
  {
    int doDefaults = 0;
    int[] aoDefaults = new int[BIo34OutputDefaultValues.MAX_AO];
    byte[] rtnBytes = new byte[BIo34OutputDefaultValues.ARRAY_SIZE];

    // The flag picks which half is encoded; both halves use the same bit positions and value
    // slots, so a receiver cannot tell them apart from the bytes alone.
    if( isPrimary )
    {
      if( getDo1() ) doDefaults = doDefaults | (0x1);
      if( getDo2() ) doDefaults = doDefaults | (0x1 << 1);
      if( getDo3() ) doDefaults = doDefaults | (0x1 << 2);
      if( getDo4() ) doDefaults = doDefaults | (0x1 << 3);
      if( getDo5() ) doDefaults = doDefaults | (0x1 << 4);

      // Each float is turned into an integer by getRawValue; the packing below keeps only the low
      // 12 bits of each result.
      aoDefaults[0] = getRawValue(getAo1());
      aoDefaults[1] = getRawValue(getAo2());
      aoDefaults[2] = getRawValue(getAo3());
      aoDefaults[3] = getRawValue(getAo4());

    }
    else
    {
      if( getDo6() ) doDefaults = doDefaults | (0x1);
      if( getDo7() ) doDefaults = doDefaults | (0x1 << 1);
      if( getDo8() ) doDefaults = doDefaults | (0x1 << 2);
      if( getDo9() ) doDefaults = doDefaults | (0x1 << 3);
      if( getDo10() ) doDefaults = doDefaults | (0x1 << 4);

      aoDefaults[0] = getRawValue(getAo5());
      aoDefaults[1] = getRawValue(getAo6());
      aoDefaults[2] = getRawValue(getAo7());
      aoDefaults[3] = getRawValue(getAo8());
    }

    // Byte 0 carries the five digital-output bits in bits 0–4, with bit 0 for the first output of
    // the chosen half.
    rtnBytes[0] = (byte) (doDefaults & 0xFF);
    // pack the 12 bit AO values, two values into three bytes
    int byteIndex = 1;
    int nibbleIndex = 0;
    for(int i=0; i<BIo34OutputDefaultValues.MAX_AO; i++)
    {
      // Even indexes start a three-byte group and odd indexes complete it. For example, 0xABC and
      // 0x123 become 0xAB, 0xC1 and 0x23. With MAX_AO at 4, byteIndex ends at 7, exactly
      // ARRAY_SIZE.
      if ((i % 2) == 0)
      {
        // the upper 8 bits of the value fill this byte
        rtnBytes[byteIndex++] = (byte) ((aoDefaults[i] >> 4) & 0xFF);
        // the low nibble goes into the high nibble of the shared byte
        rtnBytes[byteIndex] = (byte) ( (aoDefaults[i] & 0xF) << 4);
      }
      else
      {
        // the top nibble goes into the low nibble of the shared byte
        rtnBytes[byteIndex++] |= (byte) ((aoDefaults[i] >> 8) & 0xF);
        // the low byte follows
        rtnBytes[byteIndex++] = (byte) (aoDefaults[i] & 0xFF);
      }
    }

    return rtnBytes;
  }

  @Override
  public Property[] getDoProperties() {
	// Returns the shared static array itself, so every instance sees the same array, ordered do1
	// through do10.
	return doProps;
  }

  @Override
  public Property[] getAoProperties() {
	// Also returns the shared static array, ordered ao1 through ao8, so its index matches the
	// analog output number minus one.
	return aoProps;
  }
  
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////
	/**
	 * @return BIo34OutputDefaultValues type
	 */
	@Override
	public Type getType() { return TYPE; }
	
	public static final Type TYPE = Sys.loadType(BIo34OutputDefaultValues.class);	  
}
