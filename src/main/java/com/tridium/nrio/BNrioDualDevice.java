/*
 * Nrio device type that holds a second BNrioDevice in its io34Sec property, read and replaced
 * through getIo34Sec and setIo34Sec. It overrides the inherited address, identity, version, wink,
 * points and ioStatus properties with its own defaults and facets. It also declares the inherited
 * device actions again, plus download and upload. The annotations and the static Property and
 * Action fields state the same slots with matching flags, defaults and facets, so both need the
 * same edit when a slot changes.
 */
package com.tridium.nrio;

import com.tridium.nrio.components.BIoStatus;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.points.BNrioPointDeviceExt;

import javax.baja.driver.loadable.BDownloadParameters;
import javax.baja.driver.loadable.BUploadParameters;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
Nrio device that holds a secondary device in its io34Sec property. */

@NiagaraType
@NiagaraProperties({
// address defaults to 0, and its facets limit it to 0 through 15, the same range passed to BFacets
// at the matching field.
@NiagaraProperty(
name = "address",
type = "int",
defaultValue = "0",
flags = 65,
facets = {
@Facet(
name = "BFacets.MIN",
value = "0"
),
@Facet(
name = "BFacets.MAX",
value = "15"
)
},
override = true
),

@NiagaraProperty(
name = "deviceType",
type = "BNrioDeviceTypeEnum",
defaultValue = "BNrioDeviceTypeEnum.none",
override = true,
flags = Flags.READONLY
),

@NiagaraProperty(
name = "uid",
type = "BBlob",
defaultValue = "BBlob.make( defaultUid )",
override = true,
facets = @Facet(
name = "BFacets.FIELD_EDITOR",
value = "BString.make(\"nrio:FlexBlobFE\")"
), 
flags = 65
),

@NiagaraProperty(
name = "installedVersion",
type = "String",
defaultValue = "",
flags = 65,
override = true
),

@NiagaraProperty(
name = "availableVersion",
type = "String",
defaultValue = "",
flags = Flags.READONLY,
override = true
),

@NiagaraProperty(
name = "winkOutput",
type = "int",
defaultValue = "1",
override = true,
facets = {
@Facet(
name = "BFacets.MIN",
value = "1"
),

@Facet(
name = "BFacets.MAX",
value = "8"
)
}
), 
@NiagaraProperty(
name = "winkDuration",
type = "BRelTime",
defaultValue = "BRelTime.makeSeconds(10)",
override = true,
facets = {
@Facet(
name = "BFacets.MAX",
value = "BRelTime.makeSeconds(60)"
),
@Facet(
name = "BFacets.MIN",
value = "BRelTime.makeSeconds(5)"
)
}
), 
@NiagaraProperty(
name = "points",
type = "BNrioPointDeviceExt",
defaultValue = "new BNrioPointDeviceExt()",
override = true
), 
@NiagaraProperty(
name = "ioStatus",
type = "BStruct",
defaultValue = "new BIoStatus()",
override = true,
flags = 65
),

@NiagaraProperty(
name = "io34Sec",
type = "BNrioDevice",
defaultValue = "new BNrioDevice()"
)
})
@NiagaraActions({
// Each listed action overrides an inherited one and uses flags 4, matching the no-argument Action
// fields declared below.
@NiagaraAction(
override = true,
name = "winkDevice",
flags = 4 

),

@NiagaraAction(
override = true,
name = "winkTimeout",
flags = 4 
),

@NiagaraAction(
override = true,
name = "winkCancel",
flags = 4 
),

@NiagaraAction(
override = true,
name = "enablePolling",
flags = 4 
),

@NiagaraAction(
override = true,
name = "disablePolling",
flags = 4 
),

@NiagaraAction(
override = true,
name = "setPingOk",
flags = 4 
),

@NiagaraAction(
override = true,
name = "setAddressAndPing",
flags = 4 
),

@NiagaraAction(
override = true,
name = "dumpIoMap",
flags = 4 
),

@NiagaraAction(
override = true,
name = "readInfoMemory",
flags = 4 
),

@NiagaraAction(
override = true,
name = "clearInfoMemory",
flags = 4 

)
})
public class BNrioDualDevice
  extends BNrioDevice
{
    // Six-byte array whose contents become the default uid blob when the uid property is created.
    static byte[] defaultUid = {0,0,0,0,0,0};

////////////////////////////////////////////////////////////////
// Action "download"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>download</code> action.
   */
  public static final Action download = newAction(20, new BDownloadParameters(), null);
  
////////////////////////////////////////////////////////////////
// Action "upload"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>upload</code> action.
   */
  public static final Action upload = newAction(20, new BUploadParameters(),  null);

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property address = newProperty(65, 0,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, 15)));
  // deviceType is read-only and stays none here, while BNrio34SecModule sets it to io34sec.
  public static final Property deviceType = newProperty(Flags.READONLY, BNrioDeviceTypeEnum.none, null);
  // uid is edited through the nrio:FlexBlobFE field editor named in its facets.
  public static final Property uid = newProperty(65, BBlob.make(defaultUid),
    BFacets.make(BFacets.FIELD_EDITOR, BString.make("nrio:FlexBlobFE")));
  public static final Property installedVersion = newProperty(65, "", null);
  public static final Property availableVersion = newProperty(Flags.READONLY, "", null);
  // winkOutput defaults to 1 within 1 to 8, and winkDuration defaults to 10 seconds within 5 to 60
  // seconds; the winkDuration facets list MAX before MIN, as the annotation does.
  public static final Property winkOutput = newProperty(0, 1,
    BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 8)));
  public static final Property winkDuration = newProperty(0, BRelTime.makeSeconds(10),
    BFacets.make(BFacets.make(BFacets.MAX, BRelTime.makeSeconds(60)), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(5))));
  public static final Property points = newProperty(0, new BNrioPointDeviceExt(), null);
  public static final Property ioStatus = newProperty(65, new BIoStatus(), null);
  // io34Sec starts as a plain new BNrioDevice with flags 0, so the held device is whatever is
  // later set through setIo34Sec.
  public static final Property io34Sec = newProperty(0, new BNrioDevice(), null);

    public BNrioDevice getIo34Sec()
    {
     // The stored value is cast to BNrioDevice, so a value of another type in this slot would
     // throw ClassCastException.
     return (BNrioDevice)get( io34Sec );	
    }
    // Sets io34Sec with a null Context.
    public void setIo34Sec(BNrioDevice newValue)
    {
        set(io34Sec, newValue, null); 
    }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action winkDevice = newAction(4, null);
  // These actions, like winkDevice, take no argument and carry flags 4, unlike download and
  // upload, which take parameter objects and flags 20.
  public static final Action winkTimeout = newAction(4, null);
  public static final Action winkCancel = newAction(4, null);
  public static final Action enablePolling = newAction(4, null);
  public static final Action disablePolling = newAction(4, null);
  public static final Action setPingOk = newAction(4, null);
  public static final Action setAddressAndPing = newAction(4, null);
  public static final Action dumpIoMap = newAction(4, null);
  public static final Action readInfoMemory = newAction(4, null);
  public static final Action clearInfoMemory = newAction(4, null);
    
  @Override
public Type getType() { return TYPE; }
  // TYPE is loaded through Sys.loadType and returned by getType.
  public static final Type TYPE = Sys.loadType(BNrioDualDevice.class);
}
