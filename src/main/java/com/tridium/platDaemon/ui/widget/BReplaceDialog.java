/*
 * Shows a modal dialog asking whether an existing file or directory should be replaced by another.
 * The message gives names and sizes, plus CRCs when both are files small enough to checksum. All
 * five buttons feed one buttonPressed action, which doButtonPressed turns into a stored result
 * before closing. promptResult builds the message, opens the dialog and reads that result. Because
 * the result field outlives each call, a "yes all" or "no all" answer makes later promptResult
 * calls on the same instance return at once. computePreferredSize fills the rectangle fields that
 * doLayout and paint then read.
 */
package com.tridium.platDaemon.ui.widget;

import com.tridium.platform.daemon.DaemonFileUtil;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTabbedPane;

/**
 * BReplaceDialog asks the user whether an existing file or
 * directory should be replaced.
 *
 */
public class BReplaceDialog
  extends BDialog
{
  public BReplaceDialog(){ throw new UnsupportedOperationException(); }  

////////////////////////////////////////////////////////////////
// Child Widgets
////////////////////////////////////////////////////////////////

/*
  yes
*/

/*@ yes wiget @*/
public static final Property yesButton = newProperty(0, new BButton("yes"), null);

/**
* Slot for the yes button widget
* @see com.tridium.platDaemon.ui.widget.BReplaceDialog#yesButton
*/
public BButton getYesButton()                       { return (BButton)get(yesButton); }
public void setYesButton(BButton v)				      { set(yesButton, v, null); }

/*
  yesAll
*/

/*@ yesAll wiget @*/
public static final Property yesAllButton = newProperty(0, new BButton("yes all"), null);

/**
* Slot for the yesAll button widget
* @see com.tridium.platDaemon.ui.widget.BReplaceDialog#yesAllButton
*/
public BButton getYesAllButton()                       { return (BButton)get(yesAllButton); }
public void setYesAllButton(BButton v)				      { set(yesAllButton, v, null); }

/*
  no
*/

/*@ no wiget @*/
public static final Property noButton = newProperty(0, new BButton("no"), null);

/**
* Slot for the no button widget
* @see com.tridium.platDaemon.ui.widget.BReplaceDialog#noButton
*/
public BButton getNoButton()                       { return (BButton)get(noButton); }
public void setNoButton(BButton v)				      { set(noButton, v, null); }

/*
  noAll
*/

/*@ noAll widget @*/
public static final Property noAllButton = newProperty(0, new BButton("no all"), null);

/**
* Slot for the noAll button widget
* @see com.tridium.platDaemon.ui.widget.BReplaceDialog#noAllButton
*/
public BButton getNoAllButton()                       { return (BButton)get(noAllButton); }
public void setNoAllButton(BButton v)				      { set(noAllButton, v, null); }

/*
  cancel
*/

/*@ cancel widget @*/
public static final Property cancelButton = newProperty(0, new BButton("_cancel"), null);

/**
* Slot for the cancel button widget
* @see com.tridium.platDaemon.ui.widget.BReplaceDialog#cancelButton
*/
public BButton getCancelButton()                       { return (BButton)get(cancelButton); }
public void setCancelButton(BButton v)				      { set(cancelButton, v, null); }


/*
  buttonPressed
*/

/*@ button pressed action @*/
public static final Action buttonPressed =  newAction(0, new BWidgetEvent(), null);

   /**
   * Slot for the buttonPressed action
   * @see com.tridium.platDaemon.ui.widget.BReplaceDialog#buttonPressed
   */
   public void buttonPressed(BWidgetEvent event) { invoke(buttonPressed, event, null); }

   public Type getType() { return TYPE; }
   /**
    * Framework type for this class; the constructor also uses it to reach the module lexicon.
    */
   public static final Type TYPE = Sys.loadType(BReplaceDialog.class);
   /**
    * Lexicon button labels are shared by all instances and loaded once by initButtonText; a null
    * cancelText means they are not loaded yet.
    */
   private static String cancelText;
   private static String yesText, yesAllText;
   private static String noText, noAllText;
   
   /**
    * YES_ALL and NO_ALL are extra result codes beside BDialog.YES/NO/CANCEL; callers of
    * promptResult only ever get YES or NO for them.
    */
   public static final int YES_ALL = 0x10;
   public static final int NO_ALL  = 0x20;


   public BReplaceDialog(BWidget owner)
  {
    // The title comes from the lexicon, and the final true requests a modal dialog, which
    // promptResult depends on when it reads the result right after open().
    super(owner, TYPE.getModule().getLexicon().getText("ReplaceDialog.title"), true); 

    //callbacks 
    this.linkTo("linkA", getCancelButton(), BButton.actionPerformed, buttonPressed);
    // Every button is linked to the same buttonPressed action, so doButtonPressed must tell them
    // apart by the event's source widget.
    this.linkTo("linkB", getYesButton(),    BButton.actionPerformed, buttonPressed);
    this.linkTo("linkC", getYesAllButton(), BButton.actionPerformed, buttonPressed);
    this.linkTo("linkD", getNoButton(),     BButton.actionPerformed, buttonPressed);
    this.linkTo("linkE", getNoAllButton(),  BButton.actionPerformed, buttonPressed);

    // Must run before the setText calls below, because it fills the static strings they read.
    initButtonText();
    getYesButton().setText(yesText);
    getYesAllButton().setText(yesAllText);
    getNoButton().setText(noText);
    getNoAllButton().setText(noAllText);
    getCancelButton().setText(cancelText);
    
    setDefaultButton(getYesButton());
    // Placeholder until promptResult installs the message label; computeContentPrefSize needs some
    // content widget to measure.
    setContent(new BNullWidget());
  }

  /**
   * Ask whether currentFile should be replaced by newFile. Once the
   * user picked "yes all" or "no all" the dialog is not shown again
   * and YES or NO is returned directly.
   */
  public int promptResult(BIFile currentFile, BIFile newFile)
  {
    // result starts as YES, so the first call always prompts; once an answer of YES_ALL or NO_ALL
    // is stored, every later call skips the dialog.
    if (getResult() == YES_ALL)
      return BDialog.YES;
    if (getResult() == NO_ALL)
      return BDialog.NO;

    String labelText;
    // Four cases pick the message key: dir over dir, file over dir, dir over file, and file over
    // file.
    if (currentFile.isDirectory())
    {
      if (newFile.isDirectory())
        labelText = getLexicon().getText("ReplaceDialog.message.replaceDirWithDir", new Object[] { currentFile.getFileName() });
      else
        labelText = getLexicon().getText("ReplaceDialog.message.replaceDirWithFile", new Object[] { currentFile.getFileName() });
    }
    else if (newFile.isDirectory())
    {
      labelText = getLexicon().getText("ReplaceDialog.message.replaceFileWithDir", new Object[] { currentFile.getFileName() });
    }
    else if (!tooLargeForCRC(currentFile) && !tooLargeForCRC(newFile))
    {
      // Arguments in order are: name, current size, current CRC in hex, new size, new CRC in hex;
      // checksums are only computed when neither file exceeds the limit.
      Object[] args = { currentFile.getFileName(),
                        new Long(currentFile.getSize()), Long.toHexString(DaemonFileUtil.getCrc(currentFile)),
                        new Long(newFile.getSize()),     Long.toHexString(DaemonFileUtil.getCrc(newFile)) };
      labelText = getLexicon().getText("ReplaceDialog.message.replaceFileWithFile", args);
    }
    else
    {
      // files too large to checksum are compared by size only
      Object[] args = { currentFile.getFileName(), new Long(currentFile.getSize()), new Long(newFile.getSize()) };
      // For example, a 40,000,000-byte file exceeds the 33,554,432-byte limit, so only the two
      // sizes are shown.
      labelText = getLexicon().getText("ReplaceDialog.message.replaceFileWithFileNoCRC", args);
    }

    // A fresh left-aligned label replaces the previous content on every call.
    BLabel label = new BLabel(labelText);
    label.setHalign(BHalign.left);
    setContent(label);
    // Positioning must happen before open() so the dialog appears over its owner.
    setBoundsCenteredOnOwner();
    open();

    // Maps the sticky codes back to YES or NO; otherwise the stored YES, NO or CANCEL passes
    // through unchanged.
    if (getResult() == YES_ALL)
      return BDialog.YES;
    if (getResult() == NO_ALL)
      return BDialog.NO;
    return getResult();
  }


  /*
    @ Static Utility Methods and State Retentions
  */

  static void initButtonText()
  {
    // Loads the labels only on the first call; later calls return at once.
    if (cancelText != null)
      return;
    cancelText = TYPE.getModule().getLexicon().getText("ReplaceDialog.cancel");
    yesText    = TYPE.getModule().getLexicon().getText("ReplaceDialog.yes");
    yesAllText = TYPE.getModule().getLexicon().getText("ReplaceDialog.yesAll");
    noText     = TYPE.getModule().getLexicon().getText("ReplaceDialog.no");
    noAllText  = TYPE.getModule().getLexicon().getText("ReplaceDialog.noAll");      
  }
  
  
  /*
    @ BWidget overrides
  */
  
  public void computePreferredSize()
  { 
    // compute widget info
    computeIconPrefSize();
    // Fills iconRect, contentRect, buttonsRect and buttonDim, which the layout methods below read.
    computeContentPrefSize();
    computeButtonsPrefSize();

    // get what we really need
    double iw = iconRect.width;     // icon width
    double ih = iconRect.height;    // icon height
    double cw = contentRect.width;  // content width
    double ch = contentRect.height; // content height      
    double bw = buttonsRect.width;  // buttons width
    double bh = buttonsRect.height; // buttons height    

    // compute preferred size
    double w = Math.max(iw+cw, bw);
    // For example, icon 40x40, content 300x60, buttons 5 at 60x20 give a button row of 324x28, so
    // the size is w = max(340, 324) = 340 and h = max(40, 60) + 28 = 88.
    double h = Math.max(ih, ch) + bh;
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    // Recomputing first keeps buttonDim and buttonsRect.width current; layoutButtons then sets
    // buttonsRect.y, which layoutContentAndIcon reads, so this order must hold.
    computePreferredSize();  
    double w = getWidth();
    double h  = getHeight();
    layoutButtons(w, h);
    layoutContentAndIcon(w, h);
  }

  private void computeIconPrefSize()
  {
    // Adds 8 px padding around the image.
    iconRect.width   = icon.getWidth()  + 8.0;
    iconRect.height  = icon.getHeight() + 8.0;
  }

  private void computeContentPrefSize()
  {
    BWidget c = getContent();
    c.computePreferredSize();
    
    // Pads the content by 12 px horizontally and 8 px vertically.
    contentRect.width  = c.getPreferredWidth()  + 12.0;
    contentRect.height = c.getPreferredHeight() + 8.0;
    

    // hack so if user used a ScrollPane for content we
    // will allow content to scroll correctly
    // also, this applies to tabbed panes
    if ((c instanceof BScrollPane) || (c instanceof BTabbedPane))
    {
      // Scroll and tabbed panes get a fixed 400x300 preferred area instead of their own preferred
      // size, leaving the scrolling to the pane.
      contentRect.width = 400;
      contentRect.height = 300;
    }	    
  }

  private void computeButtonsPrefSize()
  {
    double bh = 0;
    double bw = 0;
    int count = 0;    

    //yesButton
    BButton b = getYesButton(); 
    b.computePreferredSize();
    bw = Math.max(bw, b.getPreferredWidth());
    bh = Math.max(bh, b.getPreferredHeight());	
    count++;	

    //yesAllButton
    b = getYesAllButton();
    b.computePreferredSize();
    bw = Math.max(bw, b.getPreferredWidth());
    bh = Math.max(bh, b.getPreferredHeight());	
    count++;	    

    //noButton
    b = getNoButton();
    b.computePreferredSize();
    bw = Math.max(bw, b.getPreferredWidth());
    bh = Math.max(bh, b.getPreferredHeight());	
    count++;	

    //noAllButton
    b = getNoAllButton();
    b.computePreferredSize();
    bw = Math.max(bw, b.getPreferredWidth());
    bh = Math.max(bh, b.getPreferredHeight());	
    count++;
    
    //cancelButton
    b = getCancelButton();
    b.computePreferredSize();
    bw = Math.max(bw, b.getPreferredWidth());
    bh = Math.max(bh, b.getPreferredHeight());	
    count++;	

    // Every button gets the widest preferred width and tallest preferred height, so the row is
    // uniform.
    buttonDim.width  = bw;
    buttonDim.height = bh;

    // With 5 buttons of width 60 this is 300 + 16 for four 4 px gaps + 8 margin = 324.
    buttonsRect.width  = bw*count + 4*(count - 1) + 8.0;
    buttonsRect.height = bh + 8.0;
  }


  private void layoutButtons(double w, double h)
  {
    // compute start x, y
    double bx = buttonsRect.x = (w - buttonsRect.width) / 2 + 4;
    // Centers the row horizontally and pins it 4 px above the bottom edge; with w = 340 and row
    // width 324, bx = 8 + 4 = 12.
    double by = buttonsRect.y = h - buttonDim.height - 4;
    double bw = buttonDim.width;
    double bh = buttonDim.height;	    

    BButton b = getYesButton(); 
    b.setBounds(bx, by, bw, bh);

    // Each button starts one button width plus a 4 px gap right of the previous one.
    bx += bw + 4;
    b = getYesAllButton();
    b.setBounds(bx, by, bw, bh);

    bx += bw + 4;
    b = getNoButton();
    b.setBounds(bx, by, bw, bh);


    bx += bw + 4;
    b = getNoAllButton();
    b.setBounds(bx, by, bw, bh);

    bx += bw + 4;    
    b = getCancelButton();
    b.setBounds(bx, by, bw, bh);

    bx += bw + 4;    
  }

  private void layoutContentAndIcon(double w, double h)
  {
    // are area avaliable (a*) not including title
    double ah  = buttonsRect.y - 8.0;
    
    iconRect.x = 4.0;
    // Centers the icon vertically in that area, offset 4 px from the top.
    iconRect.y = (ah - iconRect.height) / 2 + 4.0;

    // Content starts 4 px right of the icon and takes the remaining width; these actual bounds
    // overwrite the preferred values stored earlier in contentRect.
    double cx = iconRect.x + iconRect.width + 4.0;
    double cy = 4.0;
    double aw = w - cx - 4.0; 
    double cw = aw;
    double ch = ah;
    
    contentRect.x      = cx;
    contentRect.y      = cy;
    contentRect.width  = cw;
    contentRect.height = ch;
    
    getContent().setBounds(cx, cy, cw, ch);

  }

  public void paint(Graphics g)
  {
    // The icon is drawn after the children, so it is painted over them.
    paintChildren(g);

    // paint icon
    g.drawImage(icon, iconRect.x, iconRect.y);
  }
  
  /*
    @ Interface methods
  */
  
  public int getResult() { return result;}
  /**
   * Stores the code before closing, so getResult returns it after open() returns in promptResult.
   */
  public void close(int result) { this.result = result; close(); }




  /**
   * Handles the buttonPressed action; only a click on one of the five buttons sets a result and
   * closes the dialog.
   */
  public void doButtonPressed(BWidgetEvent evt)
  {
    BWidget src = evt.getWidget();
    
    if (src == getCancelButton())
      close(BDialog.CANCEL);
    
    if (src == getYesButton())
      close(BDialog.YES);
    
    if (src == getYesAllButton())
      close(YES_ALL);
    
    if (src == getNoButton())
      close(BDialog.NO);
    
    if (src == getNoAllButton())
      close(NO_ALL);
  }  

/**
* Callback when user has requested to close the window 
*/
public void windowClosing(  BWindowEvent event)
{
  // Closing the window is treated the same as pressing cancel.
  result = BDialog.CANCEL;
  close();
}  

  /*
    @ Implementation Properties and Methods
  */

  private BImage icon = BReplaceDialog.QUESTION_ICON;
  private RectGeom iconRect = new RectGeom();
  private RectGeom contentRect = new RectGeom();
  private RectGeom buttonsRect = new RectGeom();
  private Size buttonDim = new Size();
  /**
   * Starting at YES keeps the first promptResult call from short-circuiting.
   */
  private int result = BDialog.YES;
  
  /**
   * The limit is 0x2000000 bytes, that is 33,554,432.
   */
  private static final long MAX_FILE_SIZE_CRC = 0x2000000L;
  public static boolean tooLargeForCRC(BIFile file)
  {
    // The test is strictly greater, so a file of exactly the limit is still checksummed.
    return (file.getSize() > MAX_FILE_SIZE_CRC);
  }
  
}
