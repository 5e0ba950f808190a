// Stand-in for the BACnet driver's point descriptor: a station point exported as a BACnet object (javax.baja.bacnet.export).
package javax.baja.bacnet.export;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetPointDescriptor extends BComponent implements BIBacnetExportObject
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(0, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }

  public static final Property pointOrd = newProperty(0, BOrd.NULL, null);
  public static final Property description = newProperty(0, "", null);

  /** The priority levels writable over BACnet, as text ("" none). */
  public static final Property bacnetWritable = newProperty(0, "", null);
  public String getBacnetWritable() { return getString(bacnetWritable); }
  public void setBacnetWritable(String v) { setString(bacnetWritable, v, null); }

  /** Makes the levels in the value (text) writable over BACnet. */
  public void makeWritable(javax.baja.sys.BValue levels) { setBacnetWritable(levels.toString()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPointDescriptor.class);
}

