/*
 * Grid widget of brush swatches that lays them out in a fixed number of columns and reports
 * presses through a replaceable Controller. setList builds one BBrushSwatch per brush and gives
 * each a SubController. That SubController forwards the press, along with its swatch, to whichever
 * controller the list holds at that moment. Adjacent swatches overlap by one pixel so that their
 * borders share a line.
 */
package com.tridium.workbench.colorchooser;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BScrollPane;

public class BBrushList extends BWidget {

    // 
    //  Class API
    //

  /** 
   * Make a BBrushList wrapped inside a scrollable pane.  
   */
  public static BWidget makeScroll(BBrush[] list)
  {
    return makeScroll(list, null);  
  }  

  /** 
   * Make a BBrushList wrapped inside a scrollable pane 
   * with the specified controller.  
   */
  public static BWidget makeScroll(BBrush[] list, Controller c)
  {
    var bl = new BBrushList(list);

    // A null controller keeps the default one, whose swatchPressed does nothing.
    if (c != null) {
      bl.setController(c);
    }

    BScrollPane pane = new BScrollPane(bl);
    return new BBorderPane(pane, BBorder.inset, BInsets.make(0,0,0,0));
  }

    //
    //  Type
    //

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrushList.class);

  //endregion Type

    // 
    //  Constructors
    // 
  
  public BBrushList() {}

  public BBrushList(BBrush[] list)
  {  
    setList(list);
  }
   
    // 
    //  List Management
    // 
  
  public void setList(BBrush[] list)
  {  
    // Existing swatches are removed first, so each call replaces the list rather than appending to
    // it.
    removeAll();

    for (int i=0; i<list.length; ++i)
    {
      BBrushSwatch s = new BBrushSwatch(list[i]);  
      s.setController(new SubController(s));
      add(null, s);
    }
  }

    // 
    //  Attributes
    // 
     
  /** 
   * Set the number of columns to use in the grid  
   */
  public void setColumns(int cols)
  {
    // The value must be above zero, because computePreferredSize divides by it.
    this.cols = cols;
  }
  
  public void setSwatchSize(double w, double h)
  {
    swatchWidth = w;
    swatchHeight = h;
  }
  
    // 
    //  Controller
    // 

  public Controller getController() 
  { 
    return controller; 
  }
  
  public void setController(Controller c) 
  { 
    controller = c; 
  }
    
  public static class Controller
  {
    public void swatchPressed(BBrushSwatch swatch) {}
  }
  
  class SubController extends BBrushSwatch.Controller
  {   
    private BBrushSwatch swatch;
  
    public SubController(BBrushSwatch s)
    {
      swatch = s;  
    }  
      
    @Override
    public void mousePressed(BMouseEvent event)
    {   
      // The list's current controller is read at press time, so setController still takes effect
      // after the swatches exist.
      controller.swatchPressed(swatch);  
    }  
    
  }   

    // 
    //  BWidget Overrides
    // 
  
  @Override
  public void computePreferredSize()
  {
    BWidget[] kids = getChildWidgets();
    // For example, 20 swatches in 8 columns give 2 full rows plus a remainder of 4, so 3 rows. At
    // the default 15 by 15 size that is 8*14+1 = 113 wide and 3*14+1 = 43 high.
    int rows = kids.length / cols;
    
    if (kids.length % cols > 0) {
      ++rows;
    }
    
    double pw = cols * (swatchWidth-1) + 1;
    double ph = rows * (swatchHeight-1) + 1;
    
    setPreferredSize(pw, ph);  
  } 
  
  public void doLayout(BWidget[] kids)
  {    
    for(int j=0; j<kids.length; ++j)
    {
      // row is the index of the first swatch in grid row j; once it passes the end of the array,
      // the inner loop places nothing.
      int row = j*cols;
      for (int i=0; i<cols && row+i<kids.length; ++i)
      {
        kids[row+i].setBounds(
          i * (swatchWidth-1),
          j * (swatchHeight-1), 
          swatchWidth, 
          swatchHeight);
      }
    }
  }    

  @Override
  public boolean isChildLegal(BComponent child)
  {
    if (!super.isChildLegal(child)) {
      return false;
    }
  
    return child instanceof BBrushSwatch;
  }
  

  private Controller controller = new Controller();  
  private int cols = 8;
  private double swatchWidth = 15;
  private double swatchHeight = 15;
  
}
