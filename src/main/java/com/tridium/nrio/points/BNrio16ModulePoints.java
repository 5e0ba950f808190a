package com.tridium.nrio.points;

import com.tridium.nrio.components.BUIPointEntry;
import com.tridium.nrio.enums.BNrioIoTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BNrio16ModulePoints is a component used to change point properties
 *  on a device module for all IO channels of a particular IO type (universal input, relay output or analog output)
 *
 */
public class BNrio16ModulePoints extends BComponent {

//region Property "ui1"

  /**
   * Slot for the {@code ui1} property.
   * @see #getUi1
   * @see #setUi1
   */
  public static final Property ui1 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 1), null);

  /**
   * Each accessor casts the slot value, so a slot holding anything other than a BUIPointEntry
   * makes the getter throw ClassCastException.
   */
  public BUIPointEntry getUi1()                    { return (BUIPointEntry)get(ui1); }

  /**
   * Passes a null context, so the change goes through normal property-change handling, just like
   * an edit made by a user.
   */
  public void setUi1(BUIPointEntry v)
  {
    set(ui1, v, null);
  }
//endregion
//region Property "ui2"

  /**
   * Slot for the {@code ui2} property.
   * @see #getUi2
   * @see #setUi2
   */
  public static final Property ui2 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 2), null);

  /**
   * Default entry pairs the universal-input type with channel 2; the channel number in each
   * default matches the slot name's suffix.
   */
  public BUIPointEntry getUi2()           { return (BUIPointEntry)get(ui2); }

  public void setUi2(BUIPointEntry v)
  {
    set(ui2, v, null);
  }
//endregion
//region Property "ui3"

  /**
   * Slot for the {@code ui3} property.
   * @see #getUi3
   * @see #setUi3
   */
  public static final Property ui3 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 3), null);

  public BUIPointEntry getUi3()           { return (BUIPointEntry)get(ui3); }

  public void setUi3(BUIPointEntry v)
  {
    set(ui3, v, null);
  }
//endregion
//region Property "ui4"

  /**
   * Slot for the {@code ui4} property.
   * @see #getUi4
   * @see #setUi4
   */
  public static final Property ui4 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 4), null);

  public BUIPointEntry getUi4()           { return (BUIPointEntry)get(ui4); }

  public void setUi4(BUIPointEntry v)
  {
    set(ui4, v, null);
  }
//endregion
//region Property "ui5"

  /**
   * Slot for the {@code ui5} property.
   * @see #getUi5
   * @see #setUi5
   */
  public static final Property ui5 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 5), null);

  /**
   * Universal inputs run from ui1 through ui8; adding a channel means adding a slot, getter and
   * setter together.
   */
  public BUIPointEntry getUi5()           { return (BUIPointEntry)get(ui5); }

  public void setUi5(BUIPointEntry v)
  {
    set(ui5, v, null);
  }
//endregion
//region Property "ui6"

  /**
   * Slot for the {@code ui6} property.
   * @see #getUi6
   * @see #setUi6
   */
  public static final Property ui6 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 6), null);

  public BUIPointEntry getUi6()           { return (BUIPointEntry)get(ui6); }

  public void setUi6(BUIPointEntry v)
  {
    set(ui6, v, null);
  }
//endregion
//region Property "ui7"

  /**
   * Slot for the {@code ui7} property.
   * @see #getUi7
   * @see #setUi7
   */
  public static final Property ui7 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 7), null);

  public BUIPointEntry getUi7()           { return (BUIPointEntry)get(ui7); }

  public void setUi7(BUIPointEntry v)
  {
    set(ui7, v, null);
  }
//endregion
//region Property "ui8"

  /**
   * Slot for the {@code ui8} property.
   * @see #getUi8
   * @see #setUi8
   */
  public static final Property ui8 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 8), null);

  public BUIPointEntry getUi8()           { return (BUIPointEntry)get(ui8); }

  public void setUi8(BUIPointEntry v)
  {
    set(ui8, v, null);
  }
//endregion

//region Property "ro1"

  /**
   * Slot for the {@code ro1} property.
   * @see #getRo1
   * @see #setRo1
   */
  public static final Property ro1 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 1), null);

  /**
   * Relay outputs use their own numbering, starting again at 1, so ro1 and ui1 are different
   * channels of different IO types.
   */
  public BUIPointEntry getRo1()              { return (BUIPointEntry)get(ro1); }

  public void setRo1(BUIPointEntry v)
  {
    set(ro1, v, null);
  }
//endregion
//region Property "ro2"

  /**
   * Slot for the {@code ro2} property.
   * @see #getRo2
   * @see #setRo2
   */
  public static final Property ro2 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 2), null);

  public BUIPointEntry getRo2()           { return (BUIPointEntry)get(ro2); }

  public void setRo2(BUIPointEntry v)
  {
    set(ro2, v, null);
  }
//endregion
//region Property "ro3"

  /**
   * Slot for the {@code ro3} property.
   * @see #getRo3
   * @see #setRo3
   */
  public static final Property ro3 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 3), null);

  public BUIPointEntry getRo3()           { return (BUIPointEntry)get(ro3); }

  public void setRo3(BUIPointEntry v)
  {
    set(ro3, v, null);
  }
//endregion
//region Property "ro4"

  /**
   * Slot for the {@code ro4} property.
   * @see #getRo4
   * @see #setRo4
   */
  public static final Property ro4 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 4), null);

  /**
   * Relay outputs stop at ro4; there is no ro5 slot on this component.
   */
  public BUIPointEntry getRo4()            { return (BUIPointEntry)get(ro4); }

  public void setRo4(BUIPointEntry v)
  {
    set(ro4, v, null);
  }
//endregion

//region Property "ao1"

  /**
   * Slot for the {@code ao1} property.
   * @see #getAo1
   * @see #setAo1
   */
  public static final Property ao1 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 1), null);

  /**
   * Analog outputs also restart at 1 and run through ao4, giving sixteen entries in total with the
   * eight inputs and four relays.
   */
  public BUIPointEntry getAo1()              { return (BUIPointEntry)get(ao1); }

  public void setAo1(BUIPointEntry v)
  {
    set(ao1, v, null);
  }
//endregion
//region Property "ao2"

  /**
   * Slot for the {@code ao2} property.
   * @see #getAo2
   * @see #setAo2
   */
  public static final Property ao2 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 2), null);

  public BUIPointEntry getAo2()           { return (BUIPointEntry)get(ao2); }

  public void setAo2(BUIPointEntry v)
  {
    set(ao2, v, null);
  }
//endregion
//region Property "ao3"

  /**
   * Slot for the {@code ao3} property.
   * @see #getAo3
   * @see #setAo3
   */
  public static final Property ao3 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 3), null);

  public BUIPointEntry getAo3()           { return (BUIPointEntry)get(ao3); }

  public void setAo3(BUIPointEntry v)
  {
    set(ao3, v, null);
  }
//endregion
//region Property "ao4"

  /**
   * Slot for the {@code ao4} property.
   * @see #getAo4
   * @see #setAo4
   */
  public static final Property ao4 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 4), null);

  public BUIPointEntry getAo4()            { return (BUIPointEntry)get(ao4); }

  public void setAo4(BUIPointEntry v)
  {
    set(ao4, v, null);
  }

//endregion

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * TYPE must stay the last static, so every property slot above it is already created when the
   * type is loaded.
   */
  public static final Type TYPE = Sys.loadType(BNrio16ModulePoints.class);

}
