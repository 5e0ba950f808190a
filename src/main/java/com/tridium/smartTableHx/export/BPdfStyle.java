package com.tridium.smartTableHx.export;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

public class BPdfStyle extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.smartTableHx.export.BPdfStyle(2979906276)1.0$ @*/

  //region Property "image"

  /**
   * Slot for the {@code image} property.
   * @see #getImage
   * @see #setImage
   */
  public static final Property image = newProperty(8, BImage.make("module://icons/x16/blank.png"), null);
  
  /**
   * Get the {@code image} property.
   * @see #image
   */
  public BImage getImage() { return (BImage)get(image); }
  
  /**
   * Set the {@code image} property.
   * @see #image
   */
  public void setImage(BImage v) { set(image, v, null); }

  //endregion Property "image"

  //region Property "title"

  /**
   * Slot for the {@code title} property.
   * @see #getTitle
   * @see #setTitle
   */
  public static final Property title = newProperty(8, BColoredFont.make(BFont.make("bold 20pt Arial")), null);
  
  /**
   * Get the {@code title} property.
   * @see #title
   */
  public BColoredFont getTitle() { return (BColoredFont)get(title); }
  
  /**
   * Set the {@code title} property.
   * @see #title
   */
  public void setTitle(BColoredFont v) { set(title, v, null); }

  //endregion Property "title"

  //region Property "clock"

  /**
   * Slot for the {@code clock} property.
   * @see #getClock
   * @see #setClock
   */
  public static final Property clock = newProperty(0, BColoredFont.make(BFont.make("12pt Arial")), null);
  
  /**
   * Get the {@code clock} property.
   * @see #clock
   */
  public BColoredFont getClock() { return (BColoredFont)get(clock); }
  
  /**
   * Set the {@code clock} property.
   * @see #clock
   */
  public void setClock(BColoredFont v) { set(clock, v, null); }

  //endregion Property "clock"

  //region Property "pageWidth"

  /**
   * Slot for the {@code pageWidth} property.
   * Default Page Size
   * @see #getPageWidth
   * @see #setPageWidth
   */
  public static final Property pageWidth = newProperty(0, 8.5, BFacets.make("units", UnitDatabase.getUnit("inch")));
  
  /**
   * Get the {@code pageWidth} property.
   * Default Page Size
   * @see #pageWidth
   */
  public double getPageWidth() { return getDouble(pageWidth); }
  
  /**
   * Set the {@code pageWidth} property.
   * Default Page Size
   * @see #pageWidth
   */
  public void setPageWidth(double v) { setDouble(pageWidth, v, null); }

  //endregion Property "pageWidth"

  //region Property "pageHeight"

  /**
   * Slot for the {@code pageHeight} property.
   * @see #getPageHeight
   * @see #setPageHeight
   */
  public static final Property pageHeight = newProperty(0, 11.0, BFacets.make("units", UnitDatabase.getUnit("inch")));
  
  /**
   * Get the {@code pageHeight} property.
   * @see #pageHeight
   */
  public double getPageHeight() { return getDouble(pageHeight); }
  
  /**
   * Set the {@code pageHeight} property.
   * @see #pageHeight
   */
  public void setPageHeight(double v) { setDouble(pageHeight, v, null); }

  //endregion Property "pageHeight"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  @SuppressWarnings("hiding")
  public static final Type TYPE = Sys.loadType(BPdfStyle.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void started()
  {
    if (get("tableHeader") != null)
    {
      remove("tableHeader");
    }
  }

  public BIcon getIcon()
  {
    return ICON;
  }

  public static BIcon ICON = BIcon.std("files/pdf.png");
}
