package javax.baja.event;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * An event carrying a unique id, a timestamp, its source and a value.
 * 
 */
public class BEvent extends BComponent
{
    /**
     * Uuid
     */
    public static final Property uuid = newProperty(0, BUuid.make(), null);

    /**
     * @see #uuid
     */
    public BUuid getUuid() { return (BUuid)get(uuid); }

    /**
     * @see #uuid
     */
    public void setUuid(BUuid v) { set(uuid,v,null); }

    /**
     * Timestamp
     */
    public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);

    /**
     * @see #timestamp
     */
    public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }

    /**
     * @see #timestamp
     */
    public void setTimestamp(BAbsTime v) { set(timestamp,v,null); }

    /**
     * Source
     */
    public static final Property source = newProperty(0, BOrdList.DEFAULT, null);

    /**
     * @see #source
     */
    public BOrdList getSource() { return (BOrdList)get(source); }

    /**
     * @see #source
     */
    public void setSource(BOrdList v) { set(source,v,null); }

    /**
     * Value
     */
    public static final Property value = newProperty(0, new BStruct(), null);

    /**
     * @see #value
     */
    public BValue getValue() { return get(value); }

    /**
     * @see #value
     */
    public void setValue(BValue v) { set(value,v,null); }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEvent.class);
    
    /**
     * Constructor - Generates unique id and setups Timestamp.
     */
    public BEvent()
    {
      // Every instance gets a new uuid and the creation time, replacing the property defaults.
      setUuid(BUuid.make());
      setTimestamp(BAbsTime.now() );
    }
    
    /**
     * Create a Event with a given value.
     */
    public static BEvent make(BStruct value)
    { 
      // The given struct becomes the value as passed; the uuid and timestamp come from the
      // constructor.
      BEvent se = new BEvent();
      se.setValue(value);
      return se; 
    }

    public String toString(Context cx) {
      // Text form is the value's text, so events with equal values print the same.
      return getValue().toString(cx);
    }
    
}
