package com.tridium.mbus.ui;

import com.tridium.mbus.enums.BMbusDeviceTypeId;
import com.tridium.mbus.types.BMbusSecondaryAddressFilters;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.CannotSaveException;

/**
 * BMbusSecondaryKnownAddressFE is a field editor to view the property and to edit the property if it
 * is writable. An UI element ({@code javax.baja.ui.BWidget}) is used to view or edit it's value.
 */
public final class BMbusSecondaryKnownAddressFE
  extends BMbusSecondaryAddressFE
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMbusSecondaryKnownAddressFE.class);

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BMbusSecondaryKnownAddressFE()
  {
    // Passing false skips the parent layout so this class can add the secondary address and speed
    // rows around the inherited fields.
    super(false);  // we don't want the pane in super created

    // Repeats the parent's reset of the device type editor to reserved.
    deviceIdEditor.loadValue(BMbusDeviceTypeId.reserved);

    BGridPane pane = new BGridPane();

    pane.setColumnAlign(BHalign.left);
    pane.setColumnGap(4);

    pane.add(null, addressText);
    pane.add(null, secondaryAddress);

    pane.add(null, manuText);
    pane.add(null, manuField);
    pane.add(null, devIdText);
    pane.add(null, deviceIdEditor);
    pane.add(null, versionText);
    pane.add(null, versionField);

    pane.add(null, optimiseSpeeds);
    pane.add(null, optimiseSpeedsChkbox);
    // The required-field note is added last, after the checkbox, so it follows the speed row in
    // the grid.
    pane.add(null, requiredLabel);


    // Listen for changes and notify container we are modified
    linkTo(secondaryAddress, BTextEditor.textModified, setModified);

    linkTo(manuField, BTextEditor.textModified, setModified);
    linkTo(versionField, BTextEditor.textModified, setModified);

    // Same guard as the parent: link only when the device type editor publishes textModified.
    if (deviceIdEditor.getTopic(BTextEditor.textModified.getName()) != null)
    {
      linkTo(deviceIdEditor, BTextEditor.textModified, setModified);
    }

    setContent(pane);
  }

  /**
   * Load the provided property into the UI
   */
  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Update the properties being displayed
    secondaryAddress.setEditable(isReadonly() ? false : true);

    BMbusSecondaryAddressFilters filters = (BMbusSecondaryAddressFilters) value;

    secondaryAddress.setText(filters.getSecondaryAddresses());
    optimiseSpeedsChkbox.setSelected(filters.getOptimiseSpeeds());

    // The parent then loads manufacturer and version and sets their editable state.
    super.doLoadValue(value, cx);
  }

  /**
   * Validates the secondary address entries
   *
   * @throws CannotSaveException when a valid address is not entered
   */
  private void validateAddressEntries()
    throws CannotSaveException
  {
    String enteredText = secondaryAddress.getText();

    char delimeter = ',';

    // Entries are comma separated and trimmed, e.g. "12345678, 1000-2000" gives two entries.
    String addressesEntered[] = TextUtil.splitAndTrim(enteredText, delimeter);

    boolean validatedAddress = false;

    for (int i = 0; i < addressesEntered.length; i++)
    {
      String currentStr = addressesEntered[i];

      int rangeMarkerIndex = -1;

      rangeMarkerIndex = currentStr.indexOf('-');

      // An entry with no dash is a single address and may contain the wildcard F.
      if (rangeMarkerIndex == -1)
      {
        validSecondaryAddress(currentStr, true);
      }
      else
      {
        // A range needs exactly two parts; "1-2-3" or a trailing dash is rejected.
        String addressRange[] = TextUtil.splitAndTrim(currentStr, '-');

        if (addressRange.length != 2)
        {
          throw new CannotSaveException(lex.getText("mbusSecondaryKnownAddressFE.RangeAddressInvalid", new Object[]{currentStr}));
        }

        // Range ends must be pure digits, so Long.parseLong below can rely on that check.
        // Wildcards are not allowed in ranges.
        validSecondaryAddress(addressRange[0], false);
        validSecondaryAddress(addressRange[1], false);

        // Check the range is valid
        long addr1 = Long.parseLong(addressRange[0]);
        long addr2 = Long.parseLong(addressRange[1]);

        // Equal ends are accepted as a one-address range.
        if (addr2 < addr1)
        {
          throw new CannotSaveException(lex.getText("mbusSecondaryKnownAddressFE.StartAfterEndInRange", new Object[]{currentStr}));
        }
      }

      // Set after any entry passes, so the check below fails only when the text split into no
      // entries.
      validatedAddress = true;
    } // i

    if (validatedAddress == false)
    {
      // At least one address must be entered
      throw new CannotSaveException(lex.getText("mbusSecondaryKnownAddressFE.NoValidAddressEntered"));
    }

  }

  /**
   * Checks that the supplied address has at least 8 characters and only contains digits
   * (or the wildcard 'F' where allowed)
   *
   * @param address required address to check
   * @param wildCardsAllowed true when wildcards are allowed in the supplied address
   * @throws CannotSaveException when the address is invalid
   */
  private void validSecondaryAddress(String address, boolean wildCardsAllowed)
    throws CannotSaveException
  {
    // Only a minimum length is enforced; longer addresses pass if their characters are valid.
    if (address.length() < 8)
    {
      throw new CannotSaveException(lex.getText("mbusSecondaryKnownAddressFE.SecondaryAddressReqCharsWrong",
                                                new Object[]{String.valueOf(address.length()), address}));
    }

    for (int charNo = 0; charNo < address.length(); charNo++)
    {
      char ch = address.charAt(charNo);

      // Rejects a character that is not a digit, unless wildcards are allowed and it is upper-case
      // F; lower-case f always fails.
      if (((ch < '0') || (ch > '9')) // char must be a number
          &&
          ((wildCardsAllowed == false) || (ch != 'F'))) // F is a wildcard in this context
      {
        throw new CannotSaveException(lex.getText("mbusSecondaryKnownAddressFE.InvalidCharacterForAddress",
                                                  new Object[]{String.valueOf(ch), address}));
      }
    } // for charNo

  }

  /**
   * Save the provided UI values
   */
  public BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    // Validation runs first so a bad address blocks the save before the parent changes the value.
    validateAddressEntries();

    BMbusSecondaryAddressFilters r = (BMbusSecondaryAddressFilters) super.doSaveValue(value, cx);

    // The raw text is stored as typed, not the trimmed entries that were validated.
    r.setSecondaryAddresses(secondaryAddress.getText());
    r.setOptimiseSpeeds(optimiseSpeedsChkbox.getSelected());

    return r;
  }

  /**
   * Calls when readonly mode is changed
   */
  protected void doSetReadonly(boolean readonly)
  {
    secondaryAddress.setEditable(readonly ? false : true);
    optimiseSpeedsChkbox.setEnabled(readonly ? false : true);

    // The parent then toggles manufacturer and version.
    super.doSetReadonly(readonly);
  }

  private BTextField secondaryAddress = new BTextField();
  private BLabel addressText = new BLabel(MbusToolkit.lex.get("SecondaryAddressWizard.SecondaryAddressRequired", "Secondary Address (*): "), BHalign.left);
  private BLabel optimiseSpeeds = new BLabel(MbusToolkit.lex.get("SecondaryAddressWizard.SecondaryOptimiseCommSpeed", "Optimise Comm Speed"), BHalign.left);
  private BCheckBox optimiseSpeedsChkbox = new BCheckBox();

  private BLabel requiredLabel = new BLabel(MbusToolkit.lex.get("SecondaryAddressWizard.RequiredField", "(*) REQUIRED FIELD"), BHalign.left);

}
