/*
 * Edits an array of gradient stops through a gradient bar with upward-pointing markers beneath it
 * and a side panel holding an offset field, a color swatch and a remove button. A press on a
 * marker selects it, and a press elsewhere inserts a stop at that percentage. Dragging moves the
 * selected stop and re-sorts the array by offset, then finds the moved stop again by identity so
 * focus follows it. The stops array, the focus index and a marker cache are shared by all
 * handlers; the cache is set to null whenever geometry or stops change and is rebuilt lazily in
 * paint. Edits end by firing setModified, whose callback repaints, while typing in the offset
 * field fires offsetChanged.
 */
package com.tridium.workbench.colorchooser;

import com.tridium.ui.theme.Theme;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BStopEditor is an editor for an array of BBrush.Stops. It allows
 * the user to insert/remove/move/edit stops.
 */
public class BStopEditor
  extends BWidget
{

////////////////////////////////////////////////////////////////
//  Actions
////////////////////////////////////////////////////////////////

  public static final Action setModified = newAction(0, null);

  /**
   * Invoking the action runs doSetModified, which repaints.
   */
  public void setModified() { invoke(setModified, null, null); }

  public static final Action offsetChanged = newAction(0, null);

  /**
   * Linked to the offset field's textModified topic at the end of the constructor, and handled by
   * doOffsetChanged.
   */
  public void offsetChanged() { invoke(offsetChanged, null, null); }

////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStopEditor.class);

////////////////////////////////////////////////////////////////
//  Constructor
////////////////////////////////////////////////////////////////

/**
 * Do not use, just a stub for deserialization.
 */
  public BStopEditor()
  {
    // Throwing here means a usable editor can only be built through the constructor that takes a
    // stops array.
    throw new IllegalStateException();
  }
  public BStopEditor(BBrush.Stop[] stops)
  {
    this.colorSwatch = new BBrushSwatch();
    // The Controller turns presses on the swatch into a color-chooser dialog for the focused stop.
    colorSwatch.setController(new Controller());

    BGridPane fieldGrid = new BGridPane(3);
    fieldGrid.add(null, new BLabel(getText("offset")));
    fieldGrid.add(null, this.offsetField = new BTextField("", 6));
    fieldGrid.add(null, new BLabel("%"));
    fieldGrid.add(null, new BLabel(getText("color")));
    fieldGrid.add(null, new BBorderPane(colorSwatch, BBorder.inset, BInsets.make(0, 0, 0, 0)));
    // Fills the third column of the color row so the three-column grid stays aligned.
    fieldGrid.add(null, new BNullWidget());

    BButton removeButton = new BButton(this.removeCommand = new RemoveCommand(this));
    removeButton.setButtonStyle(BButtonStyle.toolBar);    

    BGridPane sideGrid = new BGridPane(1);
    sideGrid.add(null, fieldGrid);
    sideGrid.add(null, removeButton);

    add(null, this.bar = new BBrushSwatch());
    add(null, (this.controls = sideGrid));
    // Must run after offsetField and colorSwatch exist, because updateControls writes to both;
    // focus starts at 0, so the first stop is shown.
    setStops(stops);

    linkTo(this.offsetField, BTextField.textModified, offsetChanged);
  }

////////////////////////////////////////////////////////////////
//  BWidget
////////////////////////////////////////////////////////////////

  /**
   * Preferred size is 320 plus the width of the side controls.
   */
  public void computePreferredSize()
  {
    this.offsetField.computePreferredSize();
    // The color swatch is kept 2 units narrower and shorter than the offset field so the two rows
    // line up.
    this.colorSwatch.setPreferredSize(
      this.offsetField.getPreferredWidth()  - 2,
      this.offsetField.getPreferredHeight() - 2
    );
    this.controls.computePreferredSize();
    // The bar gets a fixed 320 units, so controls 150 wide give a preferred width of 470.
    double pw =  320.0 + controls.getPreferredWidth();
    double ph =  Math.max(40.0, controls.getPreferredHeight());

    setPreferredSize(pw, ph);
  }
  
/**
 * Layout children
 * 
 * @param children children array to layout
 */
  public void doLayout(BWidget[] children)
  {
    double w = getWidth();
    double h = getHeight();

    this.offsetField.computePreferredSize();
    this.colorSwatch.setPreferredSize(
      this.offsetField.getPreferredWidth()  - 2,
      this.offsetField.getPreferredHeight() - 2
    );

    BWidget panel = this.controls;
    panel.computePreferredSize();    
    // The side panel is pinned to the top right at its preferred size.
    panel.setBounds(w-panel.getPreferredWidth(), 0, panel.getPreferredWidth(), panel.getPreferredHeight());
    // What remains left of the panel, less a 20-unit gap, is the space for the bar.
    w = w-panel.getPreferredWidth()-20;

    // The bar is inset 5 units and leaves 21 units below it for the 15-unit-tall markers drawn 2
    // units under it; a width of 470 with a 150 panel gives a bar 289 wide starting at x=5.
    this.bar.setBounds(5, 0, w-11, h-21);
    // Marker positions depend on the bar's bounds, so they are rebuilt on the next paint.
    this.markers = null;
  }

  public void paint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();

    // paint the gradient bar
    this.bar.setBrush(BBrush.makeLinearGradient(this.stops));
    // The gradient brush is rebuilt from the current stops on every paint, so in-place edits to
    // the array show up.
    paintChild(g, this.bar);

    // paint the markers
    if (markers == null) makeMarkers();
    for (int i=0; i<markers.length; ++i)
    {
      // While a drag is outside the widget's vertical bounds, the focused marker is hidden to show
      // it will be removed on release.
      if (i == this.focus && out) continue;

      g.setBrush(this.stops[i].getColor());
      g.fill(markers[i]);

      g.setBrush(Theme.widget().getControlForeground());
      g.stroke(markers[i]);

      // draw shading
      double x[] = markers[i].x();
      double y[] = markers[i].y();

      g.setBrush(Theme.widget().getControlHighlight());
      // Points run tip, right shoulder, bottom right, bottom left, left shoulder; highlight goes
      // on the upper-left edges and shadow on the bottom and right edges.
      g.strokeLine(x[0],   y[0]+1, x[4]+1, y[4]);
      g.strokeLine(x[4]+1, y[4],   x[3]+1, y[3]-1);

      g.setBrush(Theme.widget().getControlShadow());
      g.strokeLine(x[3]+1, y[3]-1, x[2]-1, y[2]-1);
      g.strokeLine(x[2]-1, y[2]-1, x[1]-1, y[1]);
      g.strokeLine(x[1]-1, y[1],   x[0],   y[0]+1);

      // draw selection
      if (i==this.focus)
      { 
        // Moves each point of a copy of the marker's coordinate arrays outward by one pixel so the
        // selection outline surrounds the marker.
        x = x.clone();
        y = y.clone();
        y[0]-=1; 
        x[1]+=1; x[2]+=1;
        y[2]+=1; 
        x[3]-=1; y[3]+=1;
        x[4]-=1;
        // One shared polygon is reused for the selection outline instead of allocating one per
        // paint.
        selection.set(x, y, 5);
        g.setBrush(selectionBrush);
        g.stroke(selection);
      }
    }

    // paint the buttons
    paintChild(g, this.controls);
  }

  private void makeMarkers()
  {
    // Each marker is a pentagon 10 wide and 15 tall whose tip sits 2 units below the bar at the
    // stop's screen x.
    markers = new PolygonGeom[this.stops.length];
    for (int i=0; i<stops.length; ++i)
    {
      BBrush.Stop stop = stops[i];    
      double x = toScreen(stop.getOffset());
      double y = bar.getHeight()+2;
      double[] px = {x, x+5, x+5, x-5, x-5};
      double[] py = {y, y+5, y+15, y+15, y+5};
      markers[i] = new PolygonGeom(px, py, 5);
    }
  }
                                                        
////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
  
  public BBrush.Stop[] getStops()           { return this.stops; }

  /**
   * The array is kept as given and later changed in place by drags and offset edits; callers set
   * markers to null themselves.
   */
  public void setStops(BBrush.Stop[] stops) { this.stops = stops; updateControls(); }

////////////////////////////////////////////////////////////////
//  RemoveCommand
////////////////////////////////////////////////////////////////
  
  class RemoveCommand extends Command
  {
    RemoveCommand(BWidget owner) { super(owner, BStopEditor.getText("remove")); }
    
    public BImage getIcon() { return removeIcon; }
    
    public CommandArtifact doInvoke()
    {
      // At least two stops are always kept, and a focus of -1 makes removal a no-op.
      if (focus == -1 || BStopEditor.this.stops.length <= 2) return null;
      removeStop(focus);
      // Focus moves to the previous stop, clamped to 0 when the first stop was removed.
      --focus; if (focus < 0) focus = 0;
      updateControls();
      setModified();
      return null;
    }
  }

////////////////////////////////////////////////////////////////
//  Event Handling
////////////////////////////////////////////////////////////////
  private static BImage removeIcon = BImage.make("module://icons/x16/delete.png");

  public void mousePressed(BMouseEvent event)
  {
    this.focus = indexOf(event.getX(), event.getY());
    // A press that hits no marker inserts a stop at the pressed percentage and focuses it.
    if (this.focus == -1) this.focus = addStop(toPercent(event.getX()));
    updateControls();
    repaint();
  }
  
  public void mouseReleased(BMouseEvent event)
  {
    out=false;
    // contains is tested with x=0, so only the vertical position decides whether the release
    // counts as dragged out.
    if (drag && !contains(0, event.getY()))
    {
      drag = false;
      // RemoveCommand still refuses when only two stops remain, matching the out rule in
      // mouseDragged.
      removeCommand.invoke();
    }
    else setModified();
  }

  public void mouseDragged(BMouseEvent event)
  {
    if (this.focus == -1) return;
    out = this.stops.length > 2 && !contains(0,event.getY());
    drag=true;
    // The stable sort keeps the order of stops with equal offsets, and the moved stop is then
    // found by reference rather than by value.
    stops[focus] = BBrush.stop(toPercent(event.getX()), stops[focus].getColor());
    
    // Get the moved stop out
    BBrush.Stop temp = stops[this.focus];

    // Sort to keep sorted
    Arrays.sort(stops, sorter);
    
    // get focus for moved stop
    for (int i=0; i<stops.length; ++i) if (stops[i]==temp) this.focus = i;

    this.markers = null;
    updateControls();
    repaint();
  }

  private void updateControls()
  {
    // Guards against a focus of -1 or one left past the end after a removal.
    if (this.focus == -1 || this.focus >= stops.length) return;
    this.offsetField.setText(Double.toString(stops[this.focus].getOffset()));
    this.colorSwatch.setBrush(stops[this.focus].getColor().toBrush());
  }

  private int addStop(double offset)
  {
    // Red is a placeholder; the loop below replaces it with a neighbor's color.
    BBrush.Stop newStop = BBrush.stop(offset, BColor.red);
    BBrush.Stop[] s = new BBrush.Stop[this.stops.length+1];
    for (int i=0; i<this.stops.length; ++i) s[i] = this.stops[i];
    s[s.length-1] = newStop;
    // Being appended last, the new stop sorts after any existing stop with the same offset.
    Arrays.sort(s, sorter);
    setStops(s);
    
    // establish a color
    this.markers = null;
    for (int i=0; i<s.length; ++i)
    {
      if (this.stops[i] == newStop)
      {
        // The color is copied from the left neighbor, or from the right one when the new stop is
        // first; with stops at 0 and 100, a click at 40 gives index 1 the color of the stop at 0.
        BBrush.Stop prev = i>0 ? this.stops[i-1] : this.stops[i+1];
        this.stops[i] = BBrush.stop(this.stops[i].getOffset(), prev.getColor());
        return i;
      }
    }
    return -1;
  }
  
  private void removeStop(int index)
  {
    BBrush.Stop[] s = new BBrush.Stop[this.stops.length-1];
    for (int i=0; i<this.stops.length; ++i)
    {
      if (i < index) s[i] = this.stops[i];
      else if (i > index) s[i-1] = this.stops[i];
    }
    setStops(s);
    this.markers = null;
  }

  /**
   * @return index of stop that contains x,y or -1
   */
  private int indexOf(double x, double y)
  {
    // The first marker containing the point wins when markers overlap.
    for (int i=0; i<markers.length; ++i) 
      if (markers[i].contains(x, y)) return i;    
    return -1;
  }

  /**
   * @return percent that x-pos corresponds to
   */
  private double toPercent(double screenX)
  {
    if (screenX < this.bar.getX()) return 0;
    if (screenX > this.bar.getX() + this.bar.getWidth()) return 100;
    // With the bar at x=5 and width 289, screenX 149.5 gives (144.5/289)*100 = 50, which is then
    // passed to BGradientEditor.round.
    screenX = ((screenX - this.bar.getX()) / this.bar.getWidth()) * 100;
    return BGradientEditor.round(screenX);
  }

  private double toScreen(double percent)
  {
    // Inverse of toPercent without clamping: 50 percent on that bar maps to 5 + 144.5 = 149.5.
    return bar.getX() + (percent / 100.0)*bar.getWidth();
  }

////////////////////////////////////////////////////////////////
//  Sorter
////////////////////////////////////////////////////////////////

  class Sorter implements Comparator<BBrush.Stop>
  {
    public boolean equals(Object obj) { return false; }
    public int hashCode() { return System.identityHashCode(this); }
    /**
     * Orders stops by ascending offset, and equal offsets compare as 0.
     */
    public int compare(BBrush.Stop o1, BBrush.Stop o2)
    {
      double first = o1.getOffset();
      double second = o2.getOffset();
      if (first < second) return -1;
      if (first == second) return 0;
      return 1;
    }
  }
  
  private Sorter sorter = new Sorter();

////////////////////////////////////////////////////////////////
//  Actions
////////////////////////////////////////////////////////////////
  
  /**
  * Callback for the setModified action.
  */
  public void doSetModified() 
  { 
    repaint(); 
  }

/**
 * Offset has been modified 
 */
  public void doOffsetChanged()
  {
    try
    {
      // A value that does not parse throws and is swallowed below, leaving the stop unchanged;
      // parsed values are clamped, so 150 becomes 100.
      double offset = Double.parseDouble(this.offsetField.getText());
      if (offset < 0) offset = 0;
      if (offset > 100) offset = 100;
      // updateControls is not called here, so the field keeps the text exactly as typed.
      stops[this.focus] = BBrush.stop(offset, stops[this.focus].getColor());

      // Get the moved stop out
      BBrush.Stop temp = stops[this.focus];

      // Sort to keep sorted
      Arrays.sort(stops, sorter);

      // get focus for moved stop
      for (int i=0; i<stops.length; ++i) if (stops[i]==temp) this.focus = i;
      this.markers = null;
      setModified();
    }
    catch (Exception e) {}
  }

////////////////////////////////////////////////////////////////
//  Controller
////////////////////////////////////////////////////////////////

  class Controller extends BBrushSwatch.Controller
  {
    public void mousePressed(BMouseEvent event)
    {
      if (focus == -1) return;
      // A null result from the dialog leaves the stop unchanged.
      BColor chosen = BColorChooser.openInDialog(BStopEditor.this, stops[focus].getColor());
      if (chosen != null)
      {
        stops[focus] = BBrush.stop(stops[focus].getOffset(), chosen);
        colorSwatch.setBrush(chosen.toBrush());
        setModified();
      }
    }

    public void mouseEntered(BMouseEvent event)
    {
      // The swatch field comes from BBrushSwatch.Controller; the dropper cursor marks the swatch
      // as clickable.
      swatch.setMouseCursor(MouseCursor.dropper);
    }
    
    public void mouseExited(BMouseEvent event)
    {
      swatch.setMouseCursor(MouseCursor.normal);
    }

  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
  
  private static BBrush selectionBrush = BColor.make(0xff00).toBrush();
  /**
   * getText prefixes keys with gradientEditor., so getText("offset") looks up
   * gradientEditor.offset in the wbutil lexicon.
   */
  private static Lexicon lexicon = Lexicon.make("wbutil");
   
  private static String getText(String attr)
  {
    return lexicon.getText("gradientEditor."+attr);
  }

///////////////////////////////////////////////////////////////
// Private structures
////////////////////////////////////////////////////////////////

  private BBrush.Stop[] stops;
  /**
   * Null means stale; paint rebuilds it, and indexOf reads it.
   */
  private PolygonGeom[] markers = null;
  private PolygonGeom selection = new PolygonGeom();
  /**
   * Set on every drag and cleared only when a release outside the bounds removes the stop.
   */
  private boolean drag = false;
  /**
   * Index into stops of the selected stop, or -1 for none.
   */
  private int focus = 0;
  /**
   * True while a drag is outside the vertical bounds with more than two stops; paint uses it to
   * hide the focused marker.
   */
  private boolean out = false;
  private BBrushSwatch bar;
  private BWidget controls;
  private BTextField offsetField;
  private BBrushSwatch colorSwatch;
  private RemoveCommand removeCommand;  
}
