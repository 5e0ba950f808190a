package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BLeftRightBottomTopEnum;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BCardWidget is the abstract base class for BWidget's that represent expansion
 * card drawings.
 */
public abstract class BCardWidget
  extends BWidget
{

/*- BCardWidget Properties -*/

/**
 * Slot for the topView property.
 * @see com.tridium.platHwScan.ui.BCardWidget#getTopView()
 * @see com.tridium.platHwScan.ui.BCardWidget#setTopView(boolean)
 */
public static final Property topView = newProperty(0, true, null);

/**
 * Get the topView property.
 * @see com.tridium.platHwScan.ui.BCardWidget#topView
 */
public boolean getTopView() { return getBoolean(topView); }
 
/**
 * Set the topView property.
 * @see com.tridium.platHwScan.ui.BCardWidget#topView
 */
public void setTopView(boolean v) { setBoolean(topView, v, null); }
/**
 * Slot for the pinsPosition property.
 * @see com.tridium.platHwScan.ui.BCardWidget#getPinsPosition()
 * @see com.tridium.platHwScan.ui.BCardWidget#setPinsPosition(BLeftRightBottomTopEnum)
 */
public static final Property pinsPosition = newProperty(0, BLeftRightBottomTopEnum.bottom, null);

/**
 * Get the pinsPosition property.
 * @see com.tridium.platHwScan.ui.BCardWidget#pinsPosition
 */
public BLeftRightBottomTopEnum getPinsPosition() { return (BLeftRightBottomTopEnum)get(pinsPosition); }
 
/**
 * Set the pinsPosition property.
 * @see com.tridium.platHwScan.ui.BCardWidget#pinsPosition
 */
public void setPinsPosition(BLeftRightBottomTopEnum v) { set(pinsPosition, v, null); }

/*-End BCardWidget Properties -*/

//////////////////////////////////////////////////////////////////////////
// Constructor/Initialization
//////////////////////////////////////////////////////////////////////////

/*- BCardWidget(s) -*/
/**
 * Type for BCardWidget.
 */
public Type getType() { return TYPE; }

public final static Type TYPE = Sys.loadType(BCardWidget.class);
/*-End BCardWidget(s) -*/

//////////////////////////////////////////////////////////////////////////
// Painting
//////////////////////////////////////////////////////////////////////////

/**
 * Paint method for the contents of this widget.
 */
public void paint(Graphics g)
{
  super.paint(g);
  // The image is painted after super.paint, so it sits on top of whatever the base widget draws.
  paintImage(g);
}

/**
 * Returns the BImage found from the string.
 */
protected BImage makeImage(String imageString, BBaseBoard baseBoard)
{
  // Up to three ords are tried, in order. The first is the string as given, the second is the base
  // board's images directory plus the string, and the third is this module's images folder plus
  // the string. The first one that resolves wins.
  String ref = imageString;
  for (int i=0; i<3; ++i)
  {
    BOrd ord = BOrd.make(ref);
    try
    {
      // resolve() is called only to see whether the ord can be reached. Any exception counts as a
      // miss, and the next form of the string is tried.
      ord.resolve();
      return BImage.make(ord);
    }
    catch (Exception namingEx)
    {
      // no-op - try the next one
    }
    // try different modifications to the image string
    switch (i)
    {
      case 0 : // base board
        ref = baseBoard.getImagesDirectory() + imageString;
        break;
      // There is no case for i == 2, because the loop ends after the third attempt.
      case 1 : // module images
        ref = new StringBuffer("module://").
                  append(BHardwareScanService.TYPE.getModule().getModuleName()).
                  append("/images/").append(imageString).toString();
    }
  }
  // When no form of the string resolves, the result is BImage.NULL, and paintImage then draws
  // nothing.
  return BImage.NULL;
}

/**
 * This method handles the paintImage component of the paint method.
 */
protected void paintImage(Graphics g)
{
  // The image is BImage.NULL until a subclass sets it, normally in started().
  if (image.isNull()) return;
  // This centres the image horizontally. If the image is wider than the widget, x is clamped to 0
  // so the image stays left aligned instead of being cut off on the left.
  int x = (int) (this.getWidth() - image.getWidth()) / 2;
  if (x < 0) x = 0;
  g.drawImage(image, x, 0);
}

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

protected BImage image = BImage.NULL;

}
