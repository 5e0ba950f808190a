package com.tridium.alarm.ui;

import com.tridium.alarm.ui.portal.BAlarmPortalOptions;
import com.tridium.alarm.ui.portal.BAlarmPortalTool;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BPoint;
import javax.baja.gx.Point;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BFrame;
import javax.baja.ui.BHyperlinkLabel;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;

/**
 * BAlarmDialog
 */
public class BAlarmDialog
        extends BFrame 
{

    /*<class>*/
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    /**
     * Default constructor for persistance.
     */
    public BAlarmDialog()
        { throw new IllegalStateException(); }

    /**
     * Dialog constructor.
     */
    public BAlarmDialog(final BAlarmPortalTool tool, String title, BImage icon,
                        BAlarmRecord newAlarm, int acked, int unacked,
                        boolean alwaysOnTop, boolean uncloseable)
    {
        super(title);
        this.acked  = acked;
        this.unacked = unacked;
        this.title = title;
        this.alwaysOnTop = alwaysOnTop;
        this.uncloseable = uncloseable;
        this.tool = tool;

        // Get alarm options
        BAlarmPortalOptions options = BAlarmPortalOptions.getDefault();
        BPoint pos = options.getPopupPosition();

        // Made visible before sizing and the native calls, which look up the window by its title.
        setVisible(true);
        setIconImage(icon);

        String lastAlarmText     = lexicon.getText("portal.popup.lastAlarm") + ": ";
        String lastAlarmSrcText  = lexicon.getText("portal.popup.source") + ": ";
        String lastAlarmMsgText  = lexicon.getText("portal.popup.message") + ": ";
        String lastAlarmHyperlinkText  = lexicon.getText("portal.popup.hyperlink") + ": ";

        // Pane containers
        BEdgePane mainPane = new BEdgePane();
        BGridPane leftPane = new BGridPane(1);
        leftPane.setValign(BValign.top);
        leftPane.setHalign(BHalign.center);
        leftPane.setColumnAlign(BHalign.center);

        // Added alarm hyperlink pane to the left pane
        imgLabel = new BHyperlinkLabel();
        imgLabel.setImage(ALARM_GRAY);
        imgLabel.setBackground(BColor.white.toBrush());
        BBorderPane imgBorder = new BBorderPane(imgLabel);
        imgBorder.setBorder(BBorder.make(1.0, 1, BColor.black.toBrush()));
        imgBorder.setMargin(BInsets.make(15, 20, 10, 20));
        imgBorder.setPadding(BInsets.NULL);
        leftPane.add(null, imgBorder);
        linkTo(imgLabel, BWidget.mouseEvent, handleHyperlink);

        // Status text
        status = new BLabel();
        status.setHalign(BHalign.center);
        status.setPadding(BInsets.make(0, 10, 0, 10));
        leftPane.add(null, status);

        // Center Pane
        BGridPane centerPane = new BGridPane(2);
        centerPane.setRowAlign(BValign.top);
        centerPane.setColumnAlign(BHalign.left);

        // Last alarm date/time
        BLabel label = new BLabel(lastAlarmText);
        label.setPadding(BInsets.make(10, 0, 0, 0));
        label.setHalign(BHalign.left);
        centerPane.add(null, label);
        lastAlarm = new BLabel();
        lastAlarm.setPadding(BInsets.make(10, 0, 0, 0));
        lastAlarm.setHalign(BHalign.left);
        centerPane.add(null, lastAlarm);

        // Last alarm source
        label = new BLabel(lastAlarmSrcText);
        label.setHalign(BHalign.left);
        centerPane.add(null, label);
        lastAlarmSrc = new BLabel();
        lastAlarmSrc.setHalign(BHalign.left);
        centerPane.add(null, lastAlarmSrc);

        // Last alarm message
        label = new BLabel(lastAlarmMsgText);
        label.setHalign(BHalign.left);
        centerPane.add(null, label);
        lastAlarmMsg = new BLabel();
        lastAlarmMsg.setHalign(BHalign.left);
        centerPane.add(null, lastAlarmMsg);

        // Added last alarm hyperlink pane
        label = new BLabel(lastAlarmHyperlinkText);
        label.setHalign(BHalign.left);
        label.setPadding(BInsets.make(0, 0, 10, 0));
        centerPane.add(null, label);
        lastAlarmHyperlink = new BHyperlinkLabel();
        lastAlarmHyperlink.setHalign(BHalign.left);
        lastAlarmHyperlink.setPadding(BInsets.make(0, 0, 10, 0));
        centerPane.add(null, lastAlarmHyperlink);
        linkTo(lastAlarmHyperlink, BWidget.mouseEvent, handleHyperlink);

        mainPane.setLeft(leftPane);
        mainPane.setCenter(centerPane);
        mainPane.computePreferredSize();
        // The frame is sized from the content's preferred size plus 50 pixels of slack in each
        // direction, at the position from the portal options.
        setScreenBounds(pos.x(), pos.y(),
                        mainPane.getPreferredWidth() + 50,
                        mainPane.getPreferredHeight() + 50);
        setContent(mainPane);

        // A null initial alarm leaves the detail labels empty until updateLastAlarm is called.
        if (newAlarm != null)
            updateLastAlarm(newAlarm);

        try {
            // The native library must be loaded before the first native call; a load failure is
            // only printed, and the native call on the next line would then fail with an
            // UnsatisfiedLinkError.
            doLoad();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        setAlwaysOnTop(title, alwaysOnTop);

        Thread updateThread = new Thread() {
              public void run() {
                  // Runs until close() sets closed; the frame is opened before the thread starts.
                  while (!closed) {
                      // Goes through the update action rather than calling doUpdate() directly, so
                      // the refresh runs on the framework's action dispatch instead of on this
                      // background thread.
                      update();
                      try {
                          Thread.sleep(1000);
                      } catch (InterruptedException e) {
                      }
                  }
              }
        };

        open();
        updateThread.start();
    }

    /**
     * Loads the native library backing this dialog.
     */
    protected void doLoad()
        throws Exception
    {
        // Loading a native library needs permission that calling code may lack, so the load runs
        // with this class's own privileges.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                System.loadLibrary("alarmDialog");
                return null;
            }
        });
    }

////////////////////////////////////////////////////////////////
// Event Handling
////////////////////////////////////////////////////////////////

    /** Prevents user from closing an uncloseable popup window. */
    public void windowClosing(BWindowEvent event)
    {
        // When uncloseable, the close request is swallowed and the window stays.
        if (!uncloseable)
            close();
    }
    
    /** Opens the popup if it is currently closed. */
    @Override public void open()
    {
        // Guards against opening twice; closed is true from construction, so the first call always
        // opens.
        if (closed)
        {
            closed = false;
            super.open();
        }
    }

    @Override public void close()
    {
        // The tool is told before the closed flag is set and native resources are released, so it
        // still sees a live dialog.
        tool.onAlarmDialogClosed(this);
        closed = true;

        // Releases the native state keyed by the window title; the native calls all take the
        // title, so it must not change after construction.
        releaseNativeResources(title);
        setVisible(false);
        super.close();
    }
    
    /** Forces JDK window to stay on top when some other app window gets focus. */
    public void windowDeactivated(BWindowEvent event)
    {
        // Forces an always-on-top popup window to stay on top.
        if (!closed)
            setAlwaysOnTop(title, alwaysOnTop);
    }
    
    /** Reapplies the always-on-top state when the window is activated. */
    public void windowActivated(BWindowEvent event)
    {
        // Forces an always-on-top popup window to stay on top.
        if (!closed)
            setAlwaysOnTop(title, alwaysOnTop);
    }
    
    /** Reapplies the always-on-top state when the window is restored. */
    public void windowDeiconified(BWindowEvent event)
    {
        // Forces an always-on-top popup window to stay on top.
        if (!closed)
            setAlwaysOnTop(title, alwaysOnTop);
    }
    
    /** Reapplies the always-on-top state when the window is minimized. */
    public void windowIconified(BWindowEvent event)
    {
        // Forces an always-on-top popup window to stay on top.
        if (!closed)
        {
            setAlwaysOnTop(title, alwaysOnTop);
            if (alwaysOnTop)
                toTop(title);
        }
    }
    
    public int getPixel(BWidget c, int x, int y)
    {
        // Starts from the parent, so the widget's own position is not added; the root container's
        // position is also excluded because the loop stops when it has no parent.
        c = (BWidget)c.getParent();
        while (c.getParent() != null)
        {
            Point p = new Point(c.getX(), c.getY());
            x += p.x;
            y += p.y;
            c = (BWidget)c.getParent();
        }

        // Integer adjustments to get pixels in dialog to be correct
        x = x - 3;
        y = y - 22;

        return getPixel(x, y);

    }
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

    
    /**
     * Refreshes the dialog contents; invoked once a second
     * through the update action.
     */ 
    public void doUpdate()
    {
        // Update the last alarm record if something has changed
        if (lastAlarmRecord != null && lastAlarmRecordChanged)
        {
            // Clear the changed flag
            lastAlarmRecordChanged = false;
            
            // Last alarm source
            String source = lastAlarmRecord.getSource().toString();
            // A non-empty sourceName facet is a format pattern resolved against the record and
            // replaces the plain source ord text.
            Object sourceName = lastAlarmRecord.getAlarmData().get("sourceName");
            if (sourceName != null && !sourceName.toString().equals(""))
                source = BFormat.make(lastAlarmRecord.getAlarmData().get("sourceName").toString()).format(lastAlarmRecord);
            lastAlarmSrc.setText(source);
            
            // Last alarm date/time
            lastAlarm.setText(lastAlarmRecord.getTimestamp().toString());
            lastAlarm.setImage(alarmImg);
            
            // Last alarm message text
            String msgText = "";
            if (lastAlarmRecord.getAlarmData().get("msgText") != null)
                msgText = lastAlarmRecord.getAlarmData().get("msgText").toString();
            msgText = BFormat.make(msgText).format(lastAlarmRecord);
            // The formatted message is looked up as a lexicon key; lexicon text not found for it
            // is expected to fall back to the key itself.
            lastAlarmMsg.setText(lexicon.getText(msgText));
            
            // Last alarm hyperlink ord
            String ord = "";
            // The ord string is shown formatted against the record, but the raw unformatted string
            // becomes the navigation target.
            if (lastAlarmRecord.getAlarmData().get("hyperlinkOrd") != null)
            {
                ord = lastAlarmRecord.getAlarmData().get("hyperlinkOrd").toString();
                lastAlarmHyperlink.setText(BFormat.make(ord).format(lastAlarmRecord));
                lastAlarmHyperlink.setOrd(BOrd.make(ord));
                lastAlarmHyperlink.setVisible(true);
                imgLabel.setOrd(BOrd.make(ord));
            }
            else
            {
                // Without a hyperlinkOrd both links are cleared to BOrd.NULL, which fireHyperlink
                // ignores.
                lastAlarmHyperlink.setVisible(false);
                lastAlarmHyperlink.setOrd(BOrd.NULL);
                imgLabel.setOrd(BOrd.NULL);
            }
        }
        
        // Update status text
        Object[] statusStr = {new Integer(acked), new Integer(unacked)};
        status.setText(lexicon.getText("portal.popup.unackedAlarms", statusStr));
        
        // Update image on dialog
        updateImage(sourcesInAlarm);
        
        // Resize window based on new content
        BWidget content = this.getContent();
        content.computePreferredSize();
        // Keeps the current screen position and only resizes, with the same 50 pixel margin used
        // at construction.
        setScreenBounds(getScreenBounds().x(), 
                        getScreenBounds().y(),
                        content.getPreferredWidth() + 50,
                        content.getPreferredHeight() + 50);
        
        // Repaint screen and force the popup to be on top
        repaint();
        // Raised on every one-second cycle, not only when the alarm changes.
        toTop(title);
    }
    
    /**
     * Updates the last alarm received from a subscription.
     */
    public void updateLastAlarm(BAlarmRecord rec)
    {
        // Only records the alarm; the widgets are touched on the next update cycle, so callers on
        // other threads do not update the UI directly.
        lastAlarmRecord = rec;

        // Flag the last alarm as changed.  It will be picked up the
        // next update cycle.
        lastAlarmRecordChanged = true;
    }
    
    /**
     * Updates acked/unacked alarm counts for the portal.
     */
     public void updateAlarmCounts(int totalAcked, int totalUnacked, 
                                  boolean sourcesInAlarm)
    {
        // This flag is computed but never read; the new counts take effect on the next update
        // cycle regardless.
        boolean updateFlag = (totalAcked != acked);
        updateFlag |= (totalUnacked != unacked);
        updateFlag |= (sourcesInAlarm != this.sourcesInAlarm);

        // Variable storage for acked/unacked alarm counts if
        // needed elsewhere
        unacked = totalUnacked;
        acked = totalAcked;
        this.sourcesInAlarm = sourcesInAlarm;
    }
    
    /**
     * Update the image on the dialog if it is not set already
     */
    private void updateImage(BImage img)
    {
        // Skips setImage when unchanged to avoid repainting every second.
        if (!imgLabel.getImage().equals(img))
            imgLabel.setImage(img);
    }
    
    /**
     * Update the image on the dialog based on the alarm count
     * update callback
     */
    private void updateImage(boolean sourcesInAlarm)
    {
        // Gray while disconnected overrides all counts. Red means unacked alarms with sources
        // still in alarm, green unacked but returned to normal, yellow only acked ones, white
        // none. Negative counts match no branch and leave the image as is.
        if (!fullyConnected)
        {
            updateImage(ALARM_GRAY);
        }
        else if (unacked > 0)
        {
            if (sourcesInAlarm)
                updateImage(ALARM_RED);
            else
                updateImage(ALARM_GREEN);
        }
        else if (unacked == 0 && acked > 0)
        {
            updateImage(ALARM_YELLOW);
        }
        else if (acked == 0 && unacked == 0)
        {
            updateImage(ALARM_WHITE);
        }
    }

////////////////////////////////////////////////////////////////
// Hyperlinking
////////////////////////////////////////////////////////////////

    /**
     * Scan for and handle BMouseEvents on hyperlinks.
     */
    public void doHandleHyperlink(BMouseEvent event)
    {
        switch(event.getId())
        {
            // Mouse event id 501 is the AWT MOUSE_PRESSED value; both the image label and the text
            // hyperlink route here, but either way the text hyperlink's ord is fired, which
            // doubles as the image label's ord since the two are always set to the same value.
            case 501:
                fireHyperlink(lastAlarmHyperlink.getOrd());
                break;
        }
    }

    /**
     * Passes a non-null ord on to the portal tool.
     */
    public void fireHyperlink(BOrd ord)
    {
        // A null ord, from no hyperlink being set, is ignored instead of being passed to the tool.
        if (ord.isNull())
            return;
       
        tool.onAlarmDialogHyperlink(this, ord);
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    /**
     * Set the alarm dialog to be un-closeable or not.
     */
    public void setUncloseable(boolean b) { uncloseable = b; }
    
    /**
     * Set the alarm dialog to be "always on top" of the screen
     * or not.
     */
    public void setAlwaysOnTop(boolean alwaysOnTop) { 
    		// The field is stored before the native call so later window events reapply the new
    		// state.
    		this.alwaysOnTop = alwaysOnTop;
    		setAlwaysOnTop(title, alwaysOnTop);
    		if (alwaysOnTop)
    			toTop(title);
    }
    
    /**
     * Set whether the portal is fully connected; the dialog image
     * is gray while it is not.
     */
    public void setFullyConnected(boolean fullyConnected) {this.fullyConnected = fullyConnected;}
    

    // Dialog state, including the 'alwaysOnTop' and 'uncloseable' attributes.
    private boolean fullyConnected = false;
    private int acked;
    private int unacked;
    private boolean sourcesInAlarm;
    private boolean alwaysOnTop;
    private boolean uncloseable;
    /**
     * True until open() runs; it also ends the update thread and stops the window handlers from
     * reapplying always-on-top.
     */
    private boolean closed = true;

    // A tool to which we report on popup actions.
    private BAlarmPortalTool tool;

    /**
     * A native call to change the dialog frame's 'alwaysOnTop' behavior.
     */
    public native void setAlwaysOnTop(String title, boolean alwaysOnTop);
    
    /**
     * A native call to force the dialog frame to be the
     * topmost window on the desktop.
     */
    public native void toTop(String title);
    
    /**
     * A native call to get the pixel under the point (x,y);
     */
    public native int getPixel(int x, int y);
    
    /**
     * A native call to free up the native resources created by the JNI portion of this class.
     */
    public native void releaseNativeResources(String title);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
    
    // Widgets
    private BLabel lastAlarm;
    private BLabel lastAlarmSrc;
    private BLabel lastAlarmMsg;
    private BHyperlinkLabel lastAlarmHyperlink;
    private BLabel status;
    private BAlarmRecord lastAlarmRecord;
    private boolean lastAlarmRecordChanged;
    private BHyperlinkLabel imgLabel;
    private String title;

    // Images

    static BImage alarmImg = BImage.make("module://icons/x16/alarm.png");
    static BImage alarmRed = BImage.make("module://alarm/com/tridium/alarm/icons/alarmRed.png");
    static BImage alarmGreen = BImage.make("module://alarm/com/tridium/alarm/icons/alarmGreen.png");
    private static BImage ALARM_YELLOW = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarm.gif");
    private static BImage ALARM_GREEN  = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmGreen.gif");
    private static BImage ALARM_RED    = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmRed.gif");
    private static BImage ALARM_WHITE  = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmWhite.gif");
    private static BImage ALARM_GRAY = BImage.make("module://alarm/com/tridium/alarm/ui/images/alarmGray.gif");
    
    // UI Lexicon 
    public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmDialog.class);
    
    // Alarm options
    public BAlarmConsoleOptions options = BAlarmConsoleOptions.getDefault();

    // Facets
    public static final BFacets TIME_FACETS = BFacets.make("showTimeZone", BBoolean.FALSE,
                                                           "showSeconds", BBoolean.TRUE);

/*
 class BAlarmDialog
 {
   properties()
   {
   }

   actions()
   {
     update 
     {
         override: true; 
         flags:    hidden;
     }

     handleHyperlink
     {
         flags: hidden;
         parameter: BMouseEvent default {};
     }
   }
 }
 */

    public static final Action update = newAction(4, null);

    public void update() {
      invoke(update, null, null);
    }

    /**
     * Hidden action that lets mouse events from the hyperlink labels, wired with linkTo, reach
     * doHandleHyperlink.
     */
    public static final Action handleHyperlink = newAction(4, new BMouseEvent(), null);

    public void handleHyperlink(BMouseEvent parameter) {
      invoke(handleHyperlink, parameter, null);
    }

    public javax.baja.sys.Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAlarmDialog.class);
/*</class>*/

}
