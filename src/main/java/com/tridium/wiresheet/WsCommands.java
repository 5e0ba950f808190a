/*
 * Builds the wire sheet pane's view menu and toolbar commands and keeps them in public fields. The
 * constructor only stores the pane, so `init` must run before `getViewMenus` or `getViewToolBar`;
 * until then every command field is null. `init` first captures the shell and the options object,
 * because the inner command constructors read both. Each `OptionToggle` ties a boolean property of
 * `BWsOptions` to a toggle command, so selecting it writes the option and repaints the pane. The
 * menu and the toolbar add the same command objects, so their state stays in step across both.
 */
package com.tridium.wiresheet;

import com.tridium.wiresheet.commands.ArrangeCommand;
import com.tridium.wiresheet.commands.DeleteRelationsCommand;
import com.tridium.wiresheet.commands.EditRelationCommand;
import com.tridium.wiresheet.commands.EditRelationTagsCommand;
import com.tridium.wiresheet.commands.SelectAllCommand;
import com.tridium.wiresheet.commands.ZoomInCommand;
import com.tridium.wiresheet.commands.ZoomOutCommand;
import com.tridium.wiresheet.commands.ZoomResetCommand;

import javax.baja.sys.Property;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.util.UiLexicon;

/**
 * Wire Sheet commands.
 *
 */
public class WsCommands implements WsConst
{
  /**
   * Creates no commands; the command fields stay null until init runs.
   */
  public WsCommands(BWireSheetPane ws)
  {
    this.ws = ws;
  }

  public void init()
  {
    // Must be assigned before any command below is built, because the WsCommand and
    // WsToggleCommand constructors read wsShell to choose the command owner.
    wsShell = ws.getShell();
    // Must be set before the OptionToggle lines, since each OptionToggle constructor reads its
    // starting value from wsOptions.
    wsOptions = BWsOptions.make();

    // build commands
    arrange             = new ArrangeCommand(ws);

    selectAll           = new SelectAllCommand(ws);
    deleteRelations     = new DeleteRelationsCommand(ws);
    editRelation        = new EditRelationCommand(ws);
    editRelationTags    = new EditRelationTagsCommand(ws);

    zoomIn              = new ZoomInCommand(ws);
    zoomOut             = new ZoomOutCommand(ws);
    zoomReset           = new ZoomResetCommand(ws);

    // Each toggle's constructor calls setSelected with the stored option value, which writes the
    // same value back to wsOptions and repaints the pane.
    showThumbnail       = new OptionToggle(BWsOptions.showThumbnail);
    showGrid            = new OptionToggle(BWsOptions.showGrid);
    showStatusColors    = new OptionToggle(BWsOptions.showStatusColors);
    showRelations       = new OptionToggle(BWsOptions.showRelations);
    showLinks           = new OptionToggle(BWsOptions.showLinks);

    // Called only after every command field has been assigned.
    ws.controller.updateTransferStates();
  }

  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus()
  {
    // The menu label comes from the bajaui lexicon; items appear in the order they are added, with
    // named separators between the groups.
    BMenu menu = UiLexicon.bajaui().buildMenu("menu.wireSheet.label");
    // This is the same DeleteRelationsCommand instance that the toolbar adds, so both share one
    // command object.
    menu.add("deleteLinks", deleteRelations);
    menu.add("sep1", new BSeparator());
    menu.add("arrange", arrange);
    menu.add("selectAll", selectAll);

    menu.add("sep2", new BSeparator());
    menu.add("showThumbnail", showThumbnail);
    menu.add("showGrid", showGrid);
    menu.add("showStatusColors", showStatusColors);
    menu.add("showRelations", showRelations);
    menu.add("showLinks", showLinks);

    // The single wire sheet menu is returned in a one-element array.
    return new BMenu[] { menu };
  }

  /**
   * Returns a fresh toolbar on each call, but it holds the shared command objects built in init.
   */
  public BToolBar getViewToolBar()
  {
    BToolBar bar = new BToolBar();

    // zoom
    bar.add("zoomIn", zoomIn);
    bar.add("zoomOut", zoomOut);
    bar.add("zoomReset", zoomReset);

    bar.add("sep1", new BSeparator());

    // edit
    bar.add("delLinks", deleteRelations);

    // This is the same toggle object used in the menu, so its selected state shows identically in
    // both places.
    bar.add("showRelations", showRelations);

    return bar;
  }


  ////////////////////////////////////////////////////////////////
  // WsToggleCommand
  ////////////////////////////////////////////////////////////////

  public class WsCommand extends Command
  {
    /**
     * Passes wsShell as it stands, so this constructor depends on init having already run.
     */
    public WsCommand(String keyBase)
    {
      super(wsShell , UiLexicon.bajaui().module, keyBase);
    }
  }

  public class WsToggleCommand extends ToggleCommand
  {
    public WsToggleCommand(String keyBase)
    {
      // When the pane has no shell yet, the pane itself becomes the command owner.
      super(wsShell!=null ? wsShell : ws, UiLexicon.bajaui().module, keyBase);
    }
  }

////////////////////////////////////////////////////////////////
// OptionToggle
////////////////////////////////////////////////////////////////

  public class OptionToggle extends WsToggleCommand
  {
    public OptionToggle(Property prop)
    {
      // The lexicon key is built from the property name; for example, the property showGrid gives
      // the key "commands.showGrid".
      super("commands." + prop.getName());
      // Must be assigned before the next line, because the overridden setSelected reads prop.
      this.prop = prop;
      setSelected(wsOptions.getBoolean(prop));
    }

    /**
     * Every state change persists to wsOptions and triggers a repaint, including the first call
     * made from the constructor.
     */
    public void setSelected(boolean s)
    {
      // The toggle's own state is updated before the option is written and the pane repainted.
      super.setSelected(s);
      wsOptions.setBoolean(prop, s);
      ws.repaint();
    }

    Property prop;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final BWireSheetPane   ws;
  /**
   * Null until init runs.
   */
  public BWidgetShell    wsShell;
  /**
   * Shared by every OptionToggle of this instance.
   */
  public BWsOptions      wsOptions;

  // Edit / Selection commands
  public SelectAllCommand        selectAll;
  public DeleteRelationsCommand  deleteRelations;
  public EditRelationCommand     editRelation;

  public EditRelationTagsCommand editRelationTags;

  // View commands
  public ZoomInCommand           zoomIn;
  public ZoomOutCommand          zoomOut;
  public ZoomResetCommand        zoomReset;

  public OptionToggle            showThumbnail;
  public OptionToggle            showGrid;
  public OptionToggle            showStatusColors;
  static boolean                       lastThumbnailVisible = true;

  // Arrange Commands
  public ArrangeCommand          arrange;

  public OptionToggle            showRelations;

  public OptionToggle            showLinks;

}
