/*
 * Workbench field editor for a BACnet calendar entry: collapsed, it shows a text summary;
 * expanded, it shows a drop-down for date, date range or week-n-day beside a nested field editor
 * for that form. Loading keeps the entry and selects its choice. Changing the drop-down fires
 * loadValueEditor, which rebuilds the nested editor from the kept entry. Saving writes the nested
 * editor's value back into the passed entry. Modified and action events from both child widgets
 * are linked up to this editor.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetCalendarEntry;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetCalendarEntryFE
 */
public class BBacnetCalendarEntryFE
  extends BWbFieldEditor
{

///////////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////////

  /*-
   class BacnetCalendarEntryFE {
   actions {
   loadValueEditor()
   }
   }
   -*/
/*-begin-BacnetCalendarEntryFE-*/

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public static final Action loadValueEditor = newAction(0, null);

  /**
   * Invoke the loadValueEditor action.
   */
  public void loadValueEditor() { invoke(loadValueEditor, null, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BBacnetCalendarEntryFE.class);

/*-end-BacnetCalendarEntryFE-*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBacnetCalendarEntryFE()
  {
    // Starts empty at 40 columns; loads and rebuilds resize it to the summary text's length.
    summary = new BTextField("", 40, false);
    editPane = new BGridPane(2);
    editPane.setHalign(BHalign.left);
    // Items must be added in this order, because position 0, 1, 2 is matched against the entry's
    // choice number and the rebuild switch.
    choiceEditor.getList().removeAllItems();
    choiceEditor.getList().addItem(lexDate);
    choiceEditor.getList().addItem(lexDateRange);
    choiceEditor.getList().addItem(lexWeekNDay);
    editPane.add("choice", choiceEditor);
    // The drop-down's valueModified feeds two links, so one change both marks this editor modified
    // and, through lk2, rebuilds the nested editor.
    linkTo("lk0", choiceEditor, BListDropDown.valueModified, setModified);
    linkTo("lk1", choiceEditor, BListDropDown.actionPerformed, actionPerformed);
    linkTo("lk2", choiceEditor, BListDropDown.valueModified, loadValueEditor);
    expander = new BExpandablePane(summary, editPane);
    setContent(expander);
  }

  @Override
  protected void doSetReadonly(boolean readonly)
  {
    // Hiding the expander keeps the edit pane closed, so a read-only editor shows only the
    // summary.
    expander.setExpanderVisible(!readonly);
  }

////////////////////////////////////////////////////////////////
// FieldEditor interface
////////////////////////////////////////////////////////////////
  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // Kept so doLoadValueEditor can read the date, range and week-n-day parts later.
    ce = (BBacnetCalendarEntry) value;
    choiceEditor.setSelectedIndex(ce.getChoice());
    // choice 2 is weekNDay
    if (ce.getChoice() == 2)
    {
      // Wraps the caller's context with a bacOctetStr facet of weekNDay, so the summary is
      // formatted as a week-n-day.
      cx = new BasicContext(cx, BFacets.make("bacOctetStr", BString.make("weekNDay")));
      summary.setText(ce.getCalendarEntry().toString(cx));
    }
    else
    {
      summary.setText(
        ce.getCalendarEntry().toString(cx));
    }
    summary.setVisibleColumns(summary.getText().length());

  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {

    BBacnetCalendarEntry ce = (BBacnetCalendarEntry) value;

    // The nested editor's value is saved with a null context and becomes the entry's new calendar
    // entry.
    BValue v = (BValue) valueEditor.saveValue(null);

    ce.setCalendarEntry(v, null);
    return ce;
  }

/*-begin-BacnetCalendarEntryFE-supplemental-*/

  public void doLoadValueEditor()
    throws Exception
  {

    // remove the old ValueEditor...
    try
    {
      // On the first rebuild these slots don't exist yet and NoSuchSlotException is ignored; lk3
      // and lk4 are always added together with the editor, so skipping their removal leaves
      // nothing behind.
      editPane.remove("editor");
      remove("lk3");
      remove("lk4");
    } catch (NoSuchSlotException x)
    {
    }
    // create a new valueEditor of the proper type
    Object o = null;
    switch (choiceEditor.getSelectedIndex())
    {
      case 0: // date
        o = ce.getDate();
        if (cx != null)
        {
          // Drops any fieldEditor facet set by an earlier week-n-day rebuild, so a date editor is
          // chosen by its value type again.
          cx = BFacets.makeRemove(cx.getFacets(), "fieldEditor");
        }
        break;
      case 1: // dateRange
        o = ce.getDateRange();
        if (cx != null)
        {
          cx = BFacets.makeRemove(cx.getFacets(), "fieldEditor");
        }
        break;
      case 2: // weekNDay
        o = ce.getWeekNDay();
        if (cx != null)
        {
          // Forces the week-n-day editor type through the fieldEditor facet, kept in the field for
          // later rebuilds.
          cx = BFacets.make(cx.getFacets(), "fieldEditor", BString.make("bacnet:BacnetWeekNDayFE"));
        }
        else
        {
          cx = BFacets.make("fieldEditor", BString.make("bacnet:BacnetWeekNDayFE"));
        }
        break;
    }
    // The editor type comes from the value and, for week-n-day, from the fieldEditor facet.
    valueEditor =
      BWbFieldEditor.makeFor((BObject) o, cx);
    // Links the nested editor's events up, so its edits mark this editor modified.
    linkTo("lk3", valueEditor, BWbPlugin.pluginModified, setModified);
    linkTo("lk4", valueEditor, BWbPlugin.actionPerformed, actionPerformed);
    editPane.add("editor", valueEditor);
    valueEditor.loadValue((BObject) o, cx);
    // Uses the same week-n-day formatting as doLoadValue, so the summary matches after a rebuild.
    String summaryStr = ((BObject) o).toString(choiceEditor.getSelectedIndex() == 2
      ? new BasicContext(cx, BFacets.make("bacOctetStr", BString.make("weekNDay"))) : cx);
    summary.setVisibleColumns(summaryStr.length());
    summary.setText(summaryStr);


  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  static Lexicon lex = UiLexicon.makeUiLexicon(BBacnetCalendarEntryFE.class);
  /**
   * Drop-down labels, read from the lexicon once when the class loads.
   */
  static String lexDate = lex.getText("bacnetCalendarEntry.date");
  static String lexDateRange = lex.getText("bacnetCalendarEntry.dateRange");
  static String lexWeekNDay = lex.getText("bacnetCalendarEntry.weekNDay");
  private BExpandablePane expander;
  private BTextField summary;
  private BGridPane editPane;
  /**
   * Created as a field initializer, so it exists before the constructor body fills it.
   */
  private BListDropDown choiceEditor = new BListDropDown();
  private BWbFieldEditor valueEditor;
  private BBacnetCalendarEntry ce;
  /**
   * Not the context passed to doLoadValue; it starts null and only doLoadValueEditor changes it,
   * so its facets carry over from one rebuild to the next.
   */
  private Context cx = null;

/*-end-BacnetCalendarEntryFE-supplemental-*/
}
