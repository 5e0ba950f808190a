package com.tridium.mbus.ui;

import com.tridium.mbus.enums.BMbusDeviceTypeId;
import com.tridium.mbus.types.BMbusSecondaryAddressFilters;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BMbusSecondaryAddressFE is a field editor to view the property and to edit the property if it
 * is writable. An UI element ({@code javax.baja.ui.BWidget}) is used to view or edit it's value.
 */
public class BMbusSecondaryAddressFE
  extends BWbFieldEditor
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMbusSecondaryAddressFE.class);

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BMbusSecondaryAddressFE()
  {
    // The no-argument constructor builds the full grid; subclasses pass false to lay out their own
    // pane.
    this(true);
  }

  /**
   * Constructor
   */
  public BMbusSecondaryAddressFE(boolean setupContent)
  {
    // The device type editor always starts at reserved, before any value is loaded.
    deviceIdEditor.loadValue(BMbusDeviceTypeId.reserved);

    if (setupContent == true)
    {
      // Labels and editors alternate, so each label is added just before the widget it names.
      BGridPane pane = new BGridPane();

      pane.setColumnAlign(BHalign.left);
      pane.setColumnGap(4);

      pane.add(null, manuText);
      pane.add(null, manuField);
      pane.add(null, devIdText);
      pane.add(null, deviceIdEditor);
      pane.add(null, versionText);
      pane.add(null, versionField);

      // Listen for changes and notify container we are modified
      linkTo(manuField, BTextEditor.textModified, setModified);
      linkTo(versionField, BTextEditor.textModified, setModified);

      // The device type editor may not publish textModified; linking is done only if that topic
      // exists.
      if (deviceIdEditor.getTopic(BTextEditor.textModified.getName()) != null)
      {
        linkTo(deviceIdEditor, BTextEditor.textModified, setModified);
      }

      setContent(pane);
    }
  }

  /**
   * Load the provided property into the UI
   *
   * @param value property being displayed
   * @param cx   context
   */
  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Update the properties being displayed
    manuField.setEditable(isReadonly() ? false : true);
    versionField.setEditable(isReadonly() ? false : true);

    // Device type is loaded from the filters here, along with the other fields.
    BMbusSecondaryAddressFilters filters = (BMbusSecondaryAddressFilters) value;

    deviceIdEditor.loadValue(filters.getDeviceTypeId());

    manuField.setText(filters.getManufacturer());
    versionField.setText(String.valueOf(filters.getVersionNumber()));
  }

  /**
   * Save the provided UI values
   *
   * @param value property being saved
   * @param cx    context
   * @return the property that was save
   */
  public BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    String manufacturer = "";
    BMbusDeviceTypeId deviceTypeId = BMbusDeviceTypeId.reserved;
    int versionNumber = 0;


    BMbusSecondaryAddressFilters r = (BMbusSecondaryAddressFilters) value;

    // Parsing happens only for a non-null value, but the setters below run regardless, so a null
    // value throws NullPointerException there.
    if (r != null)
    {
      // Ensure manufacturer code is 3 upper case letters
      if (manuField.getText().length() >= 3)
      {
        manufacturer = manuField.getText().substring(0, 3).toUpperCase();
      }

      deviceTypeId = (BMbusDeviceTypeId) deviceIdEditor.saveValue();

      try
      {
        versionNumber = Integer.parseInt(versionField.getText());
      }
      catch (NumberFormatException e)
      {
        MbusToolkit.error("Error parsing version number", e);

        // The lexicon key carries the primary address range prefix although it is used for the
        // version number.
        throw new CannotSaveException(lex.getText("mbusPrimaryAddressRangeFE.invalidVersionNumber"), e);
      }
    }

    r.setManufacturer(manufacturer);
    r.setDeviceTypeId(deviceTypeId);
    r.setVersionNumber(versionNumber);

    return r;
  }

  /**
   * Calls when readonly mode is changed
   *
   * @param readonly when TRUE, make the field editor not editable.
   */
  protected void doSetReadonly(boolean readonly)
  {
    manuField.setEditable(readonly ? false : true);
    versionField.setEditable(readonly ? false : true);
    deviceIdEditor.setReadonly(readonly);
  }


  protected BTextField manuField = new BTextField();
  /**
   * Only seeds the device type editor created below; it is not updated after edits.
   */
  protected BMbusDeviceTypeId deviceIdField = BMbusDeviceTypeId.reserved;
  protected BTextField versionField = new BTextField();

  /**
   * makeFor picks the field editor registered for the device type enum.
   */
  protected BWbFieldEditor deviceIdEditor = BWbFieldEditor.makeFor(deviceIdField);

  protected BLabel manuText = new BLabel(MbusToolkit.lex.get("SecondaryAddressWizard.ManId", "Manufacturer ID       "), BHalign.left);
  protected BLabel devIdText = new BLabel(MbusToolkit.lex.get("SecondaryAddressWizard.DevId", "Device ID or Medium   "), BHalign.left);
  protected BLabel versionText = new BLabel(MbusToolkit.lex.get("SecondaryAddressWizard.VerNo", "Version Number        "), BHalign.left);

  protected static final Lexicon lex = Lexicon.make(BMbusSecondaryAddressFE.class);

}
