package com.tridium.wiresheet;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.ui.MouseCursor;
import javax.baja.util.Lexicon;

/**
 * Wire Sheet constants.
 *
 */
public interface WsConst
{
/////////////////////////////////////////////////////////////////  
// WireSheet
/////////////////////////////////////////////////////////////////  

  BColor  hatchFg                  = BColor.make(0x808080);

  BColor  componentFg              = BColor.make(0x000000);
  BColor  selectionFg              = BColor.make(0xff0000);
  BColor  cutComponentFg           = BColor.make(110, 110, 110);

  /**
   * Alpha fades from 220 at the start, through 160 at 70, to fully clear at 100; linkOverSource is
   * the same ramp reversed.
   */
  BBrush  linkOverTarget       = BBrush.makeLinearGradient(new BBrush.Stop[] { BBrush.stop(  0, BColor.make(255, 255, 255, 220)),
                                                                               BBrush.stop( 70, BColor.make(255, 255, 255, 160)),
                                                                               BBrush.stop(100, BColor.make(255, 255, 255, 0  ))
                                                                             });
  BBrush  linkOverSource       = BBrush.makeLinearGradient(new BBrush.Stop[] { BBrush.stop(  0, BColor.make(255, 255, 255, 0  )),
                                                                               BBrush.stop( 30, BColor.make(255, 255, 255, 160)),
                                                                               BBrush.stop(100, BColor.make(255, 255, 255, 220))
                                                                             });

/////////////////////////////////////////////////////////////////  
// Gubbins
/////////////////////////////////////////////////////////////////  

  // mini-gesture sensitivity in pixels when dragging & resizing elements with the mouse
  public static final int dragSensitivity = 8;
  /**
   * Pixel tolerance for grabbing a resize edge of a selected element.
   */
  public static final int resizeSensitivity = 3;


////////////////////////////////////////////////////////////////////// Cursors

  MouseCursor normalCursor       = MouseCursor.normal;                 // left pointer
  MouseCursor moveCursor         = MouseCursor.move;                   // move/drag cursor
  MouseCursor magnifyCursor      = MouseCursor.magnify;                // magnify tool cursor
  MouseCursor rubberBandCursor   = MouseCursor.crosshair;
  MouseCursor grabCursor         = MouseCursor.grabHand;
  MouseCursor linkSourceCursor   = MouseCursor.linkRight;              // link cursor when source component
  MouseCursor linkTargetCursor   = MouseCursor.linkLeft;               // link cursor when target component
  MouseCursor linkInvalidCursor  = MouseCursor.doNotEnter;             // link cursor when target is invalid


////////////////////////////////////////////////////////////////////// Wixel tiles

// these are the ordinal values for all the wixel types when performing links on the canvas
  int LINK_H    = 1;
  int LINK_V    = 2;
  int LINK_STUB_T = 3;
  int LINK_STUB_S = 4;
  int LINK_HX   = 5;
  int LINK_VX   = 6;
  int LINK_L2U  = 7;
  int LINK_L2D  = 8;
  int LINK_R2U  = 9;
  int LINK_R2D  = 10;
  
// these are the ordinal values for link wixel types
  int COMPONENT_OUT  = 11;
  int COMPONENT_IN   = 12;
  /**
   * Counts ordinals 0 to 10, which is why the two component tiles, 11 and 12, fall outside it.
   */
  int LINK_TILE_COUNT = 11;             // COMPONENT_OUT & COMPONENT_IN excluded
  /**
   * LINK_* and RELATE_* states share the same values 0 to 2, so a bare int cannot tell which kind
   * of tile it belongs to.
   */
  int LINK_NOT      = 0;                // when link tile not active
  int LINK_SOURCE   = 1;                // starting tile for a link
  int LINK_TARGET   = 2;                // ending tile for a link
  int RELATE_NOT    = 0;                // when relate tile not active
  int RELATE_SOURCE = 1;                // starting tile for a relation
  int RELATE_TARGET = 2;                // ending tile for a relation

// link colors
  int LINK_COLOR_NORMAL = 0;            // normal link color
  int LINK_COLOR_LON = 1;               // LON link color
  int LINK_COLOR_RELATION = 2;          // Relation color

  BImage objectIcon = BImage.make("module://icons/x16/object.png");

/**
 * Handle name for nav query
 */
  public String navSourceHandle = "sHandle";
/**
 * Slot name for nav query
 */
  public String navSourceSlot   = "sSlot";
/**
 * Handle name for nav query
 */
  public String navTargetHandle = "tHandle";
/**
 * Slot name for nav query
 */
  public String navTargetSlot =   "tSlot";

/////////////////////////////////////////////////////////////////
// Lexicon stuff
/////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("wiresheet");

////////////////////////////////////////////////////////////////////// Wires

// this is the width and height + padding (in pixels) of each wixel square tile
  int wixelWidth   = 120;
  int wixelHeight  = 120;
  int wixelPadding = 60;

  String wsAnnotationName = "wsAnnotation";
}
