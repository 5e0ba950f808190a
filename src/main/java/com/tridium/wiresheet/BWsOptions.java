package com.tridium.wiresheet;

import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

/**
 * BWsOptions
 *
 */
public class BWsOptions 
  extends BUserOptions
  implements WsConst 
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // +------------------------------------------------------------------------
  // | Properties
  // +------------------------------------------------------------------------

//region Property "showGrid"

  /**
   * Slot for the {@code showGrid} property.
   * @see #getShowGrid
   * @see #setShowGrid
   */
  public static final Property showGrid = newProperty(0, true, null);

  /**
   * Get the {@code showGrid} property.
   * @see #showGrid
   */
  public boolean getShowGrid() { return getBoolean(showGrid); }

  /**
   * Set the {@code showGrid} property.
   * @see #showGrid
   */
  public void setShowGrid(boolean v) { setBoolean(showGrid, v, null); }

//endregion Property "showGrid"

//region Property "showStatusColors"

  /**
   * Slot for the {@code showStatusColors} property.
   * @see #getShowStatusColors
   * @see #setShowStatusColors
   */
  public static final Property showStatusColors = newProperty(0, true, null);

  /**
   * Get the {@code showStatusColors} property.
   * @see #showStatusColors
   */
  public boolean getShowStatusColors() { return getBoolean(showStatusColors); }

  /**
   * Set the {@code showStatusColors} property.
   * @see #showStatusColors
   */
  public void setShowStatusColors(boolean v) { setBoolean(showStatusColors, v, null); }

//endregion Property "showStatusColors"

//region Property "showThumbnail"

  /**
   * Slot for the {@code showThumbnail} property.
   * @see #getShowThumbnail
   * @see #setShowThumbnail
   */
  public static final Property showThumbnail = newProperty(0, true, null);

  /**
   * Get the {@code showThumbnail} property.
   * @see #showThumbnail
   */
  public boolean getShowThumbnail() { return getBoolean(showThumbnail); }

  /**
   * Set the {@code showThumbnail} property.
   * @see #showThumbnail
   */
  public void setShowThumbnail(boolean v) { setBoolean(showThumbnail, v, null); }

//endregion Property "showThumbnail"

//region Property "showLinks"

  /**
   * Slot for the {@code showLinks} property.
   * @see #getShowLinks
   * @see #setShowLinks
   */
  public static final Property showLinks = newProperty(0, true, null);

  /**
   * Get the {@code showLinks} property.
   * @see #showLinks
   */
  public boolean getShowLinks() { return getBoolean(showLinks); }

  /**
   * Set the {@code showLinks} property.
   * @see #showLinks
   */
  public void setShowLinks(boolean v) { setBoolean(showLinks, v, null); }

//endregion Property "showLinks"

//region Property "showRelations"

  /**
   * Slot for the {@code showRelations} property.
   * @see #getShowRelations
   * @see #setShowRelations
   */
  public static final Property showRelations = newProperty(0, true, null);

  /**
   * Get the {@code showRelations} property.
   * @see #showRelations
   */
  public boolean getShowRelations() { return getBoolean(showRelations); }

  /**
   * Set the {@code showRelations} property.
   * @see #showRelations
   */
  public void setShowRelations(boolean v) { setBoolean(showRelations, v, null); }

//endregion Property "showRelations"

//region Property "thumbnailX"

  /**
   * Slot for the {@code thumbnailX} property.
   * @see #getThumbnailX
   * @see #setThumbnailX
   */
  public static final Property thumbnailX = newProperty(0, -5, null);

  /**
   * Get the {@code thumbnailX} property.
   * @see #thumbnailX
   */
  public int getThumbnailX() { return getInt(thumbnailX); }

  /**
   * Set the {@code thumbnailX} property.
   * @see #thumbnailX
   */
  public void setThumbnailX(int v) { setInt(thumbnailX, v, null); }

//endregion Property "thumbnailX"

//region Property "thumbnailY"

  /**
   * Slot for the {@code thumbnailY} property.
   * @see #getThumbnailY
   * @see #setThumbnailY
   */
  public static final Property thumbnailY = newProperty(0, 5, null);

  /**
   * Get the {@code thumbnailY} property.
   * @see #thumbnailY
   */
  public int getThumbnailY() { return getInt(thumbnailY); }

  /**
   * Set the {@code thumbnailY} property.
   * @see #thumbnailY
   */
  public void setThumbnailY(int v) { setInt(thumbnailY, v, null); }

//endregion Property "thumbnailY"

//region Property "linkHighlighting"

  /**
   * Slot for the {@code linkHighlighting} property.
   * @see #getLinkHighlighting
   * @see #setLinkHighlighting
   */
  public static final Property linkHighlighting = newProperty(0, true, null);

  /**
   * Get the {@code linkHighlighting} property.
   * @see #linkHighlighting
   */
  public boolean getLinkHighlighting() { return getBoolean(linkHighlighting); }

  /**
   * Set the {@code linkHighlighting} property.
   * @see #linkHighlighting
   */
  public void setLinkHighlighting(boolean v) { setBoolean(linkHighlighting, v, null); }

//endregion Property "linkHighlighting"

//region Property "maxWidth"
  
  /**
   * Slot for the {@code maxWidth} property.
   */
  public static final Property maxWidth = newProperty(0, 600, BFacets.make("min", 120));
  
  /**
   * Get the {@code maxWidth} property.
   * @see #maxWidth
   */
  public int getMaxWidth() { return getInt(maxWidth); }
  
  /**
   * Set the {@code maxWidth} property.
   * @see #maxWidth
   */
  public void setMaxWidth(int v) { setInt(maxWidth, v, null); }
  
//endregion Property "maxWidth"

//region Property "maxHeight"
  
  /**
   * Slot for the {@code maxHeight} property.
   */
  public static final Property maxHeight = newProperty(0, 600, BFacets.make("min", 120));
  
  /**
   * Get the {@code maxHeight} property.
   * @see #maxHeight
   */
  public int getMaxHeight() { return getInt(maxHeight); }
  
  /**
   * Set the {@code maxHeight} property.
   * @see #maxHeight
   */
  public void setMaxHeight(int v) { setInt(maxHeight, v, null); }
  
//endregion Property "maxHeight"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWsOptions.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////////////

  public static BWsOptions make()
  {
    // The options are loaded once and cached in a static field; later calls return the same
    // instance, so changes made through it are seen by all callers.
    if (options == null) options = (BWsOptions)load(TYPE);
    return options;
  }

  public int toLinkColorCode(BLink link)
  {
    if (link!=null)
    {
      Type type = link.getType();
      // The check is by type name only, so any link type named LonLink gets code 1 whatever module
      // defines it.
      if (type.getTypeName().equals("LonLink")) return 1;
    }
    // A null link and every other link type fall back to code 0.
    return 0;
  }

  public int toLinkColorCode(BRelation relation)
  {
    // Every relation gets code 2, keeping relations visually apart from plain links (0) and
    // LonLink links (1).
    return 2;
  }

  public int toLinkColorCode(Knob knob)
  {
    // A knob always gets the plain link code; the more specific relation knob overload below gives
    // 2.
    return 0;
  }

  public int toLinkColorCode(RelationKnob knob)
  {
    // Chosen over the knob overload only when the static type is a relation knob; a relation knob
    // passed as a plain knob gets 0.
    return 2;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private static BWsOptions options;

}
