package com.tridium.platform.ui.util;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * BCommandDialog is a BDialog made up of a series of Commands acting as buttons
 * for the closure of the dialog.
 */
public class BCommandDialog
  extends BDialog
{
  /**
   * Construct with default button and content insets.
   */
  protected BCommandDialog(BWidget pOwner, String pTitle, boolean pModal,
    BWidget pContent, DialogCommand[] pCommands, BImage icon)
  {
    this(pOwner, pTitle, pModal, pContent, pCommands, icon, null, null);
  }

  protected BCommandDialog(BWidget pOwner, String pTitle, boolean pModal,
    BWidget pContent, DialogCommand[] pCommands, BImage icon,
    BInsets buttonInsets, BInsets contentInsets)
  {
    super(pOwner, pTitle, pModal);
    // When an icon is given it is shown in a label to the left of the content.
    BWidget contentWithIcon = pContent;
    if(icon != null)
    {
      contentWithIcon = new BEdgePane(null, null, new BLabel(icon), null, pContent);
    }

    // One column for each command keeps all buttons in one row with equal widths.
    BGridPane buttonPane = new BGridPane(pCommands.length);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.setColumnAlign(BHalign.fill);
    commands = pCommands;
    BButton def = null;
    buttons = new BButton[pCommands.length];
    for (int i=0; i<commands.length; ++i)
    {
      // Each command is pointed at this dialog so firing it can call close(DialogCommand) and set
      // the result.
      commands[i].setDialog(this);

      // add button to layout
      buttonPane.add("button?", buttons[i]=new BButton(commands[i]));

      // link button to this dialog
      linkTo("lkButton?", buttons[i], BButton.actionPerformed, buttonPressed);

      // choose the default button by result code: 1 first, then 16, then 2
      if (commands[i].getResult() == 1)
      {
        // Result 1 always becomes the default, even if an earlier button was picked; 16 and 2 are
        // used only while no default has been chosen.
        def = buttons[i];
      }
      else if (def == null &&
        commands[i].getResult() == 16)
      {
        def = buttons[i];
      }
      else if (def == null &&
        commands[i].getResult() == 2)
      {
        def = buttons[i];
      }
    }

    // set content
    setContent(
      new BEdgePane(
        null,
        new BBorderPane(buttonPane,
          buttonInsets != null ? buttonInsets : BInsets.make(0, 4, 4, 4)
        ),
        null, null,
        new BBorderPane(contentWithIcon,
          contentInsets != null ? contentInsets : BInsets.make(4, 4, 4, 4)
        )
      ));
    // With none of the results 1, 16 or 2 there is no default button.
    if (def != null) setDefaultButton(def);
  }

  public BCommandDialog() {}

  /**
   * Open a modal BCommandDialog with the buttons built by
   * DialogCommand.make() from the given button flags.
   */
  public static int open(BWidget b, String title, Object content, int buttons)
  {
    return open(b, title, content, DialogCommand.make(b, buttons));
  }

  /**
   * Open a modal BCommandDialog whose buttons are the given
   * DialogCommands.
   */
   public static int open(BWidget b, String title, Object content,
    DialogCommand[] commands)
   {
     return open(b,title,content,commands,null,null,null);
   }

  /**
   * Open a modal BCommandDialog with an icon and the buttons built by
   * DialogCommand.make() from the given button flags.
   */
  public static int open(BWidget b, String title, Object content,int buttons, 
    BImage icon)
  {
    return open(b, title, content, DialogCommand.make(b, buttons), icon, null, null);
  }

  /**
   * Open a modal BCommandDialog with an icon whose buttons are the given
   * DialogCommands.
   */
   public static int open(BWidget b, String title, Object content,
    DialogCommand[] commands, BImage buttonBarIcon)
   {
     return open(b,title,content,commands,buttonBarIcon,null, null);
   }

   public static int open(BWidget b, String title, Object content, 
    DialogCommand[] commands, BImage icon,
    BInsets buttonInsets, BInsets contentInsets) 
   {
    // The dialog is always modal, so open() blocks until it closes and the result can be read
    // right after.
    BCommandDialog dialog = make(b, title, true, content, commands, icon, buttonInsets, contentInsets);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();

    // detach the content widget from the dialog so it can be reused
    if (content instanceof BWidget) 
    {
      BWidget w = (BWidget)content;
      // The content is replaced with a BNullWidget in its parent so the same widget can be placed
      // in another dialog.
      if (w.getPropertyInParent() != null && w.getParentWidget() != null)
      {
        BWidget wp = w.getParentWidget();
        wp.set(w.getPropertyInParent(), new BNullWidget());
      }
    }
    // -1 when the window closed without any command firing.
    return dialog.getResult();
  }

  /**
   * Factory helper method with default button and content insets.
   * Content that is not a BWidget is shown as a label.
   */
  public static BCommandDialog make(BWidget b, String title, boolean modal,
    Object o, DialogCommand[] commands, BImage icon)
  {
    return make(b, title, modal, o, commands, icon, null, null);
  }

  /**
   * Make a BCommandDialog with the given parameters. Content that is not
   * a BWidget is shown as a left aligned label of its string value.
   */
  public static BCommandDialog make(BWidget b, String title, 
    boolean modal, Object o, DialogCommand[] commands, BImage icon, 
    BInsets buttonInsets, BInsets contentInsets)
  {
    BWidget c;
    if (o instanceof BWidget) 
      c = (BWidget)o;
    else 
      c = new BLabel(String.valueOf(o), BHalign.left);
    return new BCommandDialog(b, title, modal, c, commands, icon, buttonInsets, contentInsets);
  }

  /**
   * Return the result of the command which closed the dialog,
   * or -1 if the dialog was not closed by a command.
   */
  public int getResult()
  {
    // -1 means no DialogCommand closed the dialog.
    return closingCommand == null ? -1 : closingCommand.getResult();
  }

  /**
   * Replace the command at the given index, set it on the
   * corresponding button and point it to this dialog.
   */
  public void replaceCommand(int buttonIndex, DialogCommand c)
  {
    // The index must be within the range of the original command array, otherwise an
    // ArrayIndexOutOfBoundsException is thrown.
    commands[buttonIndex] = c;
    // replace command for this button
    buttons[buttonIndex].setCommand(c, true, false);
    commands[buttonIndex].setDialog(this);
  }
  
  /**
   * This is called by a DialogCommand when it has been fired.
   * The closing command is remembered and the dialog is closed.
   */
  public void close(DialogCommand c)
  {
    closingCommand = c;
    close();
  }

  public Command getButtonCommand(int button)
  {
    // The first command with a matching result wins; null when none matches.
    for (DialogCommand command : commands)
    {
      if (command.getResult() == button)
        return command;
    }
    return null;
  }
  
  /**
   * When the user closes the window, invoke the first command found
   * among the results 2, 1, 16, 8 and 4, in that order.
   */
  public void windowClosing(BWindowEvent event)
  {
    // Closing the window fires a command so the dialog always ends with a result, preferring 2,
    // then 1, 16, 8 and 4; if none exists, nothing is invoked.
    Command c = getButtonCommand(2);
    if (c == null) c = getButtonCommand(1);
    if (c == null) c = getButtonCommand(16);
    if (c == null) c = getButtonCommand(8);
    if (c == null) c = getButtonCommand(4);
    if (c != null) c.invoke();
  }
  
  //////////////////////////////////////////////////////////////////
  // Topic: buttonPressed
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <tt>buttonPressed</tt> topic.
   */
  public static final Topic buttonPressed = newTopic(0, null);
  
  /**
   * Fire the <tt>buttonPressed</tt> topic.
   */
  public void fireButtonPressed(BValue value) { fire(buttonPressed, value, null); }
  
  private BButton[] buttons; 
  private DialogCommand[] commands;
  private DialogCommand closingCommand = null;

  /**
   * The <tt>CLOSE</tt> result code.
   */
  public static final int CLOSE = 16;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BCommandDialog.class);
  public Type getType() { return TYPE; }
}
