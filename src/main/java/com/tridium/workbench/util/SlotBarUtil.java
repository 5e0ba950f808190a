/*
 * Builds and caches gradient-filled bar images that mark a slot by kind (property, action, topic
 * or relation), each in a normal and a highlighted style. getSlotBar and getHighlightSlotBar pick
 * the kind from the slot and then call one of eight getters. Each getter reads its own 256-entry
 * array at the given unit count and builds the image through makeBar only when that entry is still
 * empty. The arrays are static, so every caller shares the same images for the life of the class.
 */
package com.tridium.workbench.util;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class SlotBarUtil
{
  /**
   * Pixel width of one unit; makeBar multiplies the requested unit count by this.
   */
  public static final int wixel = 12;
  
  public static final BColor propertyBg1 = BColor.make(167, 167, 213);
  public static final BColor propertyBg2 = BColor.make(210, 210, 234);
  
  public static final BColor actionBg1 = BColor.make(30, 211, 30);
  public static final BColor actionBg2 = BColor.make(210, 254, 210);
  
  public static final BColor topicBg1 = BColor.make(181, 182, 59);
  public static final BColor topicBg2 = BColor.make(227, 227, 193);
  
  /**
   * Same colors as the topic pair, so relation bars look the same as topic bars.
   */
  public static final BColor relationBg1 = BColor.make(181, 182, 59);
  public static final BColor relationBg2 = BColor.make(227, 227, 193);
  
  public static final BBrush propertyGradient        = makeGradient(propertyBg2, propertyBg1);
  public static final BBrush actionGradient          = makeGradient(actionBg2, actionBg1);
  public static final BBrush topicGradient           = makeGradient(topicBg2, topicBg1);
  public static final BBrush relationGradient        = makeGradient(topicBg2, topicBg1);
  /**
   * Highlight brushes run from white to the lighter color of each kind, rather than from the light
   * color to the dark one.
   */
  public static final BBrush propertyHighlightGradient   = makeGradient(BColor.white, propertyBg2);
  public static final BBrush actionHighlightGradient     = makeGradient(BColor.white, actionBg2);
  public static final BBrush topicHighlightGradient      = makeGradient(BColor.white, topicBg2);
  public static final BBrush relationHighlightGradient   = makeGradient(BColor.white, relationBg2);
  
  private static BBrush makeGradient(BColor start, BColor end)
  {
    // The stops at 0.0 and 100.0 span the brush from the start color to the end color.
    BBrush.Stop[] stops = new BBrush.Stop[] { 
      BBrush.stop(0.0, start), BBrush.stop(100.0, end) 
    };
    return BBrush.makeLinearGradient(stops);
  }
  
  public static BImage getSlotBar(BWidget w, Slot s, int wixel)
  {
    // A null slot is drawn as a relation bar.
    if (s == null) return getRelationBar(w, wixel);
    if (s.isAction()) return getActionBar(w, wixel);
    if (s.isTopic()) return getTopicBar(w, wixel);
    Type type = s.asProperty().getType();
    // A property whose type is a BRelation but not a BLink gets a relation bar; every other
    // property, links included, gets the property bar.
    if (!type.is(BLink.TYPE) && type.is(BRelation.TYPE)) return getRelationBar(w, wixel);
    return getPropertyBar(w, wixel);
  }
  
  public static BImage getHighlightSlotBar(BWidget w, Slot s, int wixel)
  {
    if (s == null) return getHighlightRelationBar(w, wixel);
    if (s.isAction()) return getHighlightActionBar(w, wixel);
    if (s.isTopic()) return getHighlightTopicBar(w, wixel);
    Type type = s.asProperty().getType();
    if (!type.is(BLink.TYPE) && type.is(BRelation.TYPE)) return getHighlightRelationBar(w, wixel);
    return getHighlightPropertyBar(w, wixel);
  }
  
  public static BImage getPropertyBar(BWidget w, int wixel)
  {
    // The unit count indexes the cache directly, so it must be 0 to 255 or this access throws
    // ArrayIndexOutOfBoundsException.
    BImage b = propertyBars[wixel];
    if (b == null)
      b = propertyBars[wixel] = makeBar(w, wixel, propertyGradient);
    return b;
  }
  
  public static BImage getActionBar(BWidget w, int wixel)
  {
    BImage b = actionBars[wixel];
    if (b == null)
      b = actionBars[wixel] = makeBar(w, wixel, actionGradient);
    return b;
  }
  
  public static BImage getTopicBar(BWidget w, int wixel)
  {
    BImage b = topicBars[wixel];
    if (b == null)
      b = topicBars[wixel] = makeBar(w, wixel, topicGradient);
    return b;
  }
  
  public static BImage getRelationBar(BWidget w, int wixel)
  {
    BImage b = relationBars[wixel];
    if (b == null)
      b = relationBars[wixel] = makeBar(w, wixel, relationGradient);
    return b;
  }
  
  public static BImage getHighlightPropertyBar(BWidget w, int wixel)
  {
    BImage b = highlightPropertyBars[wixel];
    if (b == null)
      b = highlightPropertyBars[wixel] = makeBar(w, wixel, propertyHighlightGradient);
    return b;
  }
  
  public static BImage getHighlightActionBar(BWidget w, int wixel)
  {
    BImage b = highlightActionBars[wixel];
    if (b == null)
      b = highlightActionBars[wixel] = makeBar(w, wixel, actionHighlightGradient);
    return b;
  }
  
  public static BImage getHighlightTopicBar(BWidget w, int wixel)
  {
    BImage b = highlightTopicBars[wixel];
    if (b == null)
      b = highlightTopicBars[wixel] = makeBar(w, wixel, topicHighlightGradient);
    return b;
  }
  
  public static BImage getHighlightRelationBar(BWidget w, int wixel)
  {
    BImage b = highlightRelationBars[wixel];
    if (b == null)
      b = highlightRelationBars[wixel] = makeBar(w, wixel, relationHighlightGradient);
    return b;
  }

  private static BImage makeBar(BWidget w, int wixel, BBrush gradient)
  {
    // The parameter hides the field, hence the class prefix; for example, a count of 3 gives 3 *
    // 12 = 36 pixels, so the image is 36 by 24.
    int pw = wixel * SlotBarUtil.wixel;
    int ph = 24;
    BImage b = BImage.make(pw, ph);
    Graphics g = b.getGraphics();
    g.setBrush(gradient);
    g.fillRect(0, 0, pw, ph);
    // Disposes of the graphics once the single fill is drawn; the returned image keeps what was
    // painted.
    g.dispose();
    return b;
  }
  
  /**
   * Each array holds one image per unit count and stays empty at an index until that width is
   * first requested.
   */
  private static BImage[] propertyBars = new BImage[256];
  private static BImage[] actionBars   = new BImage[256];
  private static BImage[] topicBars    = new BImage[256];
  private static BImage[] relationBars = new BImage[256];
  private static BImage[] highlightPropertyBars = new BImage[256];
  private static BImage[] highlightActionBars   = new BImage[256];
  private static BImage[] highlightTopicBars    = new BImage[256];
  private static BImage[] highlightRelationBars = new BImage[256];
}
