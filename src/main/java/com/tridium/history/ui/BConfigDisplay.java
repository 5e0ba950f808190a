/*
 * Shows the properties of a BHistoryConfig as a read-only form, in which each row is a label with
 * a property's display name and a read-only field editor for its value. doLoadValue rebuilds every
 * row each time it is called and then relays out the widget.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistoryConfig;
import javax.baja.security.AccessSlotCursor;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BFormat;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * A WbEditor that displays the slots
 * of a BHistoryConfig as read-only editors.
 */
public class BConfigDisplay
    extends BWbEditor
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfigDisplay.class);
  
  /**
   * Construct a new ConfigDisplay.
   */
  public BConfigDisplay()
  {
    grid.setHalign(BHalign.left);
    grid.setValign(BValign.top);
    grid.setColumnAlign(BHalign.left);
    grid.setColumnGap(15);
    setContent(grid);
  }

  /**
   * Load a historyConfig object.  For each slot, display its value as
   * a read-only editor.
   */
  protected void doLoadValue(BObject newCfg, Context context)
  {
    // Removes the rows of any earlier load, so reloading does not add duplicates.
    grid.removeAll();
    BHistoryConfig cfg = (BHistoryConfig)newCfg;
    try
    {
      Property prop = cfg.getProperty("historyDisplayName");
      // historyDisplayName gets its own first row only when it exists and is flagged hidden; any
      // exception in this step is ignored, so the remaining properties are still listed.
      if(prop!=null && Flags.isHidden(cfg, prop))
      {
        BFormat displayName = (BFormat)cfg.get(prop);
        if(displayName != null)
        {
          BWbFieldEditor editor = BWbFieldEditor.makeFor(displayName, cfg.getSlotFacets(prop));
          editor.loadValue(displayName, BFacets.NULL);
          editor.setReadonly(true);
          grid.add(null, new BLabel(cfg.getDisplayName(prop, context)));
          grid.add(null, editor);
        }
      }
    }
    catch(Exception e){}

    // The cursor walks the config's properties using the caller's context, and each property it
    // returns becomes one row.
    AccessSlotCursor cursor = AccessSlotCursor.make(cfg.getProperties(), context);
    while(((SlotCursor)cursor).next())
    {
      Property prop = ((SlotCursor)cursor).property();
      // skip schema, but nothing else (including collectionInterval)
      if (prop==BHistoryConfig.schema)
        continue;
      BValue value = ((SlotCursor)cursor).get();
      BWbFieldEditor editor = BWbFieldEditor.makeFor(value, cfg.getSlotFacets(prop));
      BFacets facets = BFacets.NULL;
      // recordType is loaded with allowNull set to false and every other property with empty
      // facets, while the slot's own facets still choose the editor type.
      if (prop==BHistoryConfig.recordType)
      {
        facets = BFacets.make("allowNull", BBoolean.FALSE);
      }
      editor.loadValue(value, facets);
      editor.setReadonly(true);
      grid.add(null, new BLabel(cfg.getDisplayName(prop, context)));
      // The grid has two columns, so adding a label and then an editor fills exactly one row;
      // reversing this order would swap names and values.
      grid.add(null, editor);
    }

    relayout();
  }

  /**
   * Two columns: display names on the left, editors on the right.
   */
  private BGridPane grid = new BGridPane(2);
}
