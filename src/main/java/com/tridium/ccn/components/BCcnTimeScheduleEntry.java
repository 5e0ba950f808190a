package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One schedule period: the days it applies to, a holiday flag, and from/to times kept as text.
 */
public class BCcnTimeScheduleEntry
    extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "mon"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>mon</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getMon
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setMon
 */
public static final Property mon = newProperty(0, false, null);

/**
 * Get the <code>mon</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#mon
 */
public boolean getMon() { return getBoolean(mon); }

/**
 * Set the <code>mon</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#mon
 */
public void setMon(boolean v) { setBoolean(mon, v, null); }

////////////////////////////////////////////////////////////////
// Property "tues"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>tues</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getTues
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setTues
 */
public static final Property tues = newProperty(0, false, null);

/**
 * Get the <code>tues</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#tues
 */
public boolean getTues() { return getBoolean(tues); }

/**
 * Set the <code>tues</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#tues
 */
public void setTues(boolean v) { setBoolean(tues, v, null); }

////////////////////////////////////////////////////////////////
// Property "wed"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>wed</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getWed
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setWed
 */
public static final Property wed = newProperty(0, false, null);

/**
 * Get the <code>wed</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#wed
 */
public boolean getWed() { return getBoolean(wed); }

/**
 * Set the <code>wed</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#wed
 */
public void setWed(boolean v) { setBoolean(wed, v, null); }

////////////////////////////////////////////////////////////////
// Property "thur"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>thur</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getThur
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setThur
 */
public static final Property thur = newProperty(0, false, null);

/**
 * Get the <code>thur</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#thur
 */
public boolean getThur() { return getBoolean(thur); }

/**
 * Set the <code>thur</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#thur
 */
public void setThur(boolean v) { setBoolean(thur, v, null); }

////////////////////////////////////////////////////////////////
// Property "fri"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>fri</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getFri
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setFri
 */
public static final Property fri = newProperty(0, false, null);

/**
 * Get the <code>fri</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#fri
 */
public boolean getFri() { return getBoolean(fri); }

/**
 * Set the <code>fri</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#fri
 */
public void setFri(boolean v) { setBoolean(fri, v, null); }

////////////////////////////////////////////////////////////////
// Property "sat"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>sat</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getSat
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setSat
 */
public static final Property sat = newProperty(0, false, null);

/**
 * Get the <code>sat</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sat
 */
public boolean getSat() { return getBoolean(sat); }

/**
 * Set the <code>sat</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sat
 */
public void setSat(boolean v) { setBoolean(sat, v, null); }

////////////////////////////////////////////////////////////////
// Property "sun"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>sun</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getSun
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setSun
 */
public static final Property sun = newProperty(0, false, null);

/**
 * Get the <code>sun</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sun
 */
public boolean getSun() { return getBoolean(sun); }

/**
 * Set the <code>sun</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#sun
 */
public void setSun(boolean v) { setBoolean(sun, v, null); }

////////////////////////////////////////////////////////////////
// Property "holiday"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>holiday</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getHoliday
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setHoliday
 */
public static final Property holiday = newProperty(0, false, null);

/**
 * Get the <code>holiday</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#holiday
 */
public boolean getHoliday() { return getBoolean(holiday); }

/**
 * Set the <code>holiday</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#holiday
 */
public void setHoliday(boolean v) { setBoolean(holiday, v, null); }

////////////////////////////////////////////////////////////////
// Property "from"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>from</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getFrom
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setFrom
 */
public static final Property from = newProperty(0, "", null);

/**
 * Get the <code>from</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#from
 */
public String getFrom() { return getString(from); }

/**
 * Set the <code>from</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#from
 */
public void setFrom(String v) { setString(from, v, null); }

////////////////////////////////////////////////////////////////
// Property "to"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>to</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getTo
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setTo
 */
public static final Property to = newProperty(0, "", null);

/**
 * Get the <code>to</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#to
 */
public String getTo() { return getString(to); }

/**
 * Set the <code>to</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#to
 */
public void setTo(String v) { setString(to, v, null); }

////////////////////////////////////////////////////////////////
// Property "periodNo"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>periodNo</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#getPeriodNo
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#setPeriodNo
 */
public static final Property periodNo = newProperty(0, "", null);

/**
 * Get the <code>periodNo</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#periodNo
 */
public String getPeriodNo() { return getString(periodNo); }

/**
 * Set the <code>periodNo</code> property.
 * @see com.tridium.ccn.components.BCcnTimeScheduleEntry#periodNo
 */
public void setPeriodNo(String v) { setString(periodNo, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCcnTimeScheduleEntry.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/**
 * Construct a BCcnTimeScheduleEntry.
 */
public BCcnTimeScheduleEntry()
{
  // Default entry has no days selected, a 00:00 to 00:00 span and the period label "Period ".
  this(false, false, false, false, false, false, false, false, "00:00", "00:00", "Period ");
}

/**
 * Construct a BCcnTimeScheduleEntry.
 */
public BCcnTimeScheduleEntry(boolean _mon, boolean _tues, boolean _wed, boolean _thur, boolean _fri, boolean _sat, boolean _sun, boolean _holiday, String _from, String _to, String _periodNo)
{
  setMon(_mon);
  setTues(_tues);
  setWed(_wed);
  setThur(_thur);
  setFri(_fri);
  setSat(_sat);
  setSun(_sun);
  setHoliday(_holiday);
  // "24:00" is stored as "00:00", so both spellings of midnight end up equal; the same holds for
  // the copy constructor.
  if (_from.equalsIgnoreCase("24:00"))
    setFrom("00:00");
  else setFrom(_from);
  if (_to.equalsIgnoreCase("24:00"))
    setTo("00:00");
  else setTo(_to);
  setPeriodNo(_periodNo);
}

/**
 * Construct a copy of a BCcnTimeScheduleEntry.
 */
public BCcnTimeScheduleEntry(BCcnTimeScheduleEntry entry)
{
  // Copy is made field by field through the getters, giving a new component that is not parented
  // anywhere.
  setMon(entry.getMon());
  setTues(entry.getTues());
  setWed(entry.getWed());
  setThur(entry.getThur());
  setFri(entry.getFri());
  setSat(entry.getSat());
  setSun(entry.getSun());
  setHoliday(entry.getHoliday());
  // The 24:00 rule is applied again so a copy built from any entry still never holds "24:00".
  if (entry.getFrom().equalsIgnoreCase("24:00"))
    setFrom("00:00");
  else setFrom(entry.getFrom());
  if (entry.getTo().equalsIgnoreCase("24:00"))
    setTo("00:00");
  else setTo(entry.getTo());
  setPeriodNo(entry.getPeriodNo());
}

}
