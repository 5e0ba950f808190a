package com.tridium.ccn.point;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implementation of a CCN point tuning policy.
 */
public class BCcnPointTuningPolicy extends BTuningPolicy
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Slot for the {@code writeOnStart} property. */
  public static final Property writeOnStart = newProperty(0, false, null);
  
  //Accessor
	public boolean getWriteOnStart() {
		// Each write trigger defaults to false, so this policy starts with no writes on start, on
		// up, or on enable.
		return getBoolean(writeOnStart);
	}

	public void setWriteOnStart(boolean v) {
		setBoolean(writeOnStart, v, null);
	}


  /** Slot for the {@code writeOnUp} property. */
  public static final Property writeOnUp = newProperty(0, false, null);
  
  //Accessor
	public boolean getWriteOnUp() {
		// Defaults to false.
		return getBoolean(writeOnUp);
	}

	public void setWriteOnUp(boolean v) {
		setBoolean(writeOnUp, v, null);
	}


  /** Slot for the {@code writeOnEnabled} property. */
  public static final Property writeOnEnabled = newProperty(0, false, null);
  
  //Accessor
	public boolean getWriteOnEnabled() {
		// Defaults to false.
		return getBoolean(writeOnEnabled);
	}

	public void setWriteOnEnabled(boolean v) {
		setBoolean(writeOnEnabled, v, null);
	}


  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the {@code Type}. */
  @Override
	public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnPointTuningPolicy.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
