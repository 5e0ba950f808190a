package com.tridium.alarm.print.ui;

import com.tridium.alarm.print.BLinePrinterRecipient;
import com.tridium.workbench.fieldeditors.BDynamicEnumFE;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * We use a special field editor for Line Printers.
 */
public class BLinePrinterFE extends BWbFieldEditor
{
  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLinePrinterFE.class);
  //endregion Type

  //region Constructor
  /**
   * No-arg constructor.
   */
  public BLinePrinterFE()
  {
    setContent(printerFE = new BDynamicEnumFE());

    // Link events
    linkTo("l1", printerFE, BDynamicEnumFE.pluginModified, setModified);
  }
  //endregion Constructor

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // Kept so doSaveValue can rebuild the range from it.
    printersEnum = (BDynamicEnum) value;

    // Find printer recipient
    BLinePrinterRecipient printerRecip = null;
    // This editor must sit under a BWbEditor whose current value is a BLinePrinterRecipient.
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BWbEditor))
      parent = parent.getParent();
    if (parent != null)
      printerRecip = (BLinePrinterRecipient) ((BWbEditor) parent).getCurrentValue();

    // Load (just the 1st time) list of printers available
    if (!loaded)
    {
      printerRecip.loadPrinters();
      loaded = true;
    }

    // Load the printer FE
    printerFE.loadValue(value, cx);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    try
    {
      return printerFE.saveValue(value, cx);
    }
    catch (NumberFormatException e)
    {
      // Add new printer name to the enum we are modifying
      String newPrinter = ((BTextDropDown) printerFE.getContent()).getText();
      int[] ordinals = printersEnum.getRange().getOrdinals();
      String[] newRange = new String[ordinals.length+1];
      for (int i=0; i<ordinals.length; ++i)
      {
        newRange[i] = printersEnum.getRange().getTag(ordinals[i]);
      }

      // Escaped so any typed name is a legal tag.
      newRange[ordinals.length] = SlotPath.escape(newPrinter);
      BEnumRange range = BEnumRange.make(newRange);
      // The appended tag is the last of ordinals.length+1 tags, so its index is the new selected
      // ordinal; with three printers listed, the new one becomes ordinal 3.
      return BDynamicEnum.make(ordinals.length, range);
    }
  }

  private boolean loaded = false;
  private BDynamicEnumFE printerFE;
  private BDynamicEnum printersEnum;
}
