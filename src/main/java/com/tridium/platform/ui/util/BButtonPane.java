/*
 * Lays out a row of buttons of equal width, one grid column per button or widget. Each add grows
 * the column count by one before adding. Buttons are built from Commands and take the pane's
 * buttonStyle at the moment they are added, so the style has to be set before the buttons are
 * added. Two helpers fill the pane with the refresh and save commands of the owner's workbench
 * shell.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;

/**
 * BButtonPane is a convenience class for making and holding a
 * set of buttons, with several convenience methods for adding
 * dilaogs or buttons 
 */

public class BButtonPane extends BGridPane
{

////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////
  public BButtonPane()
  {
    // Starts with zero columns; each add raises the count by one, so all children sit in a single
    // row.
    super(0);
    // Uniform widths plus fill alignment make every button as wide as the widest one.
    setUniformColumnWidth(true);
    setColumnAlign(BHalign.fill); 
  }

  /**
   * Construct with array of commands
   */
  public BButtonPane(Command[] commands)
  {
    // Short labels and icons are both on by default, matching add(Command).
    this(BButtonStyle.normal,commands,true,true);
  }

  /**
   * Construct with array of commands
   */
  public BButtonPane(Command[] commands, boolean useShortLabels,boolean useShortIcons)
  {
    this(BButtonStyle.normal,commands,useShortLabels,useShortIcons);
  }

  public BButtonPane(BButtonStyle pButtonStyle, Command[] commands, boolean useShortLabels,boolean useShortIcons)
  {
    this();
    // The style is set before the loop because add reads it for each new button; changing it later
    // does not restyle buttons already added.
    setButtonStyle(pButtonStyle);
    for (int i = 0; i<commands.length; i++)
    {
      add(commands[i],useShortLabels,useShortIcons);
    }
  }
    //////////////////////////////////////////////////////////////////
  // Property: Button style
  //////////////////////////////////////////////////////////////////

  /**
   * Slot for the buttonStyle property.
   */
  public static final Property buttonStyle = newProperty(0, BButtonStyle.normal, null);

  /**
   * Get the buttonStyle property.
   * Style of buttons.
   * @see BAbstractButton#setButtonStyle
   */
  public BButtonStyle getButtonStyle() { return (BButtonStyle)get(buttonStyle); }

  /**
   * Set the buttonStyle property.
   * Style of buttons.
   * @see BAbstractButton#setButtonStyle
   */
  public void setButtonStyle(BButtonStyle v) { set(buttonStyle,v,null); }


////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////
  public void add(Command command) { add(command, true, true); }
  public void add(Command c, boolean useShortLabel, boolean showIcon) 
  {
    // Adds a column first so the new button gets its own cell: with two buttons present, the count
    // goes from 2 to 3 and the button lands in column 3.
    setColumnCount(getColumnCount()+1);
    BAbstractButton btn = BAbstractButton.make(c, useShortLabel, showIcon);
    // Only a non-normal style is pushed onto the button; with normal, the button keeps the style
    // that make gave it.
    if (getButtonStyle() != BButtonStyle.normal) btn.setButtonStyle(getButtonStyle());
    add(null, btn); 
  }
  public void add(BWidget w) { 
    setColumnCount(getColumnCount()+1);
    add(null, w); 
  }
  
  public void addWorkbenchButtons( BWidget owner )
  {
    BWbShell shell = BWbShell.getWbShell(owner);
    // When the owner is not inside a workbench shell, the pane is left unchanged.
    if( shell == null )
      return;
    add(shell.getRefreshCommand());
    add(shell.getSaveCommand());
  }
  
  public static BButtonPane makeWorkbenchButtonPane( BWidget owner )
  {
    BWbShell shell = BWbShell.getWbShell(owner);
    // Returns null rather than an empty pane when there is no workbench shell, so callers must
    // check the result.
    if( shell == null )
      return null;
    return new BButtonPane( 
      new Command[]{
        shell.getRefreshCommand(),
        shell.getSaveCommand()
      } );
  }
  
  public static final Type TYPE = Sys.loadType(BButtonPane.class);
  public Type getType() { return TYPE; }

}
