/*
 * Edits a primary address range as two text fields, start and end, separated by an arrow icon.
 * Typing in either field fires setModified so the enclosing editor knows there are unsaved
 * changes. doLoadValue writes the range's start and end into the fields as decimal text.
 * doSaveValue parses them back, rejects bad input with a CannotSaveException, and writes both
 * numbers into the range it was given. Read-only state is applied to both fields on every load and
 * whenever doSetReadonly is called.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.types.BMbusPrimaryAddressRange;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BMbusPrimaryAddressRangeFE is a field editor to view the property and to edit the property if it
 * is writable. An UI element ({@code javax.baja.ui.BWidget}) is used to view or edit it's value.
 */
public final class BMbusPrimaryAddressRangeFE
  extends BWbFieldEditor
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMbusPrimaryAddressRangeFE.class);

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BMbusPrimaryAddressRangeFE()
  {
    // Left-aligned flow pane that holds the start field, the arrow label and the end field in that
    // order.
    BFlowPane wrapper = new BFlowPane(BHalign.left, 5, 0);
    // img is already set here because field initializers run before the constructor body, even
    // though the field is declared at the end of the class.
    BLabel sepLabel   = new BLabel (img);

    wrapper.add(null, startField);
    wrapper.add(null, sepLabel);
    wrapper.add(null, endField);

    // Listen for changes and notify container we are modifide
    linkTo(startField, BTextEditor.textModified, setModified);
    linkTo(endField,   BTextEditor.textModified, setModified);

    setContent(wrapper);
  }

  
  /**
   * Load the provided property into the UI
   */
  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Update the properties being displayed
    startField.setEditable(isReadonly() ? false : true);
    // Editability is set again on each load, so a read-only state that changed before loading
    // still takes effect.
    endField.setEditable(isReadonly() ? false : true);

    BMbusPrimaryAddressRange r = (BMbusPrimaryAddressRange) value;

    startField.setText(String.valueOf(r.getStart()));
    endField.setText(String.valueOf(r.getEnd()));
  }

  /**
   * Save the provided UI values
   */
  public BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    BMbusPrimaryAddressRange r = (BMbusPrimaryAddressRange) value;

    if (r != null)
    {
      // Both numbers are parsed before any range check, so with start "300" and end "x" the
      // invalidEnd message from parsing is shown, not the invalidStart range message.
      int start = 0, end = 0;

      try
      {
        start = Integer.parseInt(startField.getText());
      }
      catch (NumberFormatException e)
      {
        MbusToolkit.error("Error parsing start number", e);
        throw new CannotSaveException(lex.getText("mbusPrimaryAddressRangeFE.invalidStart"), e);
      }
      
      try
      {
        end = Integer.parseInt(endField.getText());
      }
      catch (NumberFormatException e)
      {
        MbusToolkit.error("Error parsing start number", e);
        throw new CannotSaveException(lex.getText("mbusPrimaryAddressRangeFE.invalidEnd"), e);
      }
      
      // Both bounds are inclusive: 0 and 250 are accepted, while -1 and 251 are rejected.
      if ((start < 0) || (start > 250))
      {
        throw new CannotSaveException(lex.getText("mbusPrimaryAddressRangeFE.invalidStart"));
      }
      
      if ((end < 0) || (end > 250))
      {
        throw new CannotSaveException(lex.getText("mbusPrimaryAddressRangeFE.invalidEnd"));
      }

      // An equal start and end, such as 5 and 5, passes and gives a range with one address.
      if (start > end)
      {
        throw new CannotSaveException(lex.getText("mbusPrimaryAddressRangeFE.startEndLessThan"));        
      }
      
      // The range passed in is updated and then returned as the saved value.
      r.setStart(start);
      r.setEnd(end);
    }
    
    // When value is null, nothing is parsed or checked, and null is returned.
    return r;
  }

  /**
   * Calls when readonly mode is changed
   */
  protected void doSetReadonly(boolean readonly)
  {
    startField.setEditable(readonly ? false : true);
    endField.setEditable(readonly ? false : true);
  }

  private BTextField startField = new BTextField();
  private BTextField endField   = new BTextField();
  private static final Lexicon lex = Lexicon.make(BMbusPrimaryAddressRangeFE.class);
  private BImage img = BImage.make("module://icons/x16/doubleArrowRight.png");

}
