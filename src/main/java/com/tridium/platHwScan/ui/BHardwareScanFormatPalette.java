package com.tridium.platHwScan.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHardwareScanFormatPalette contains format information that is used by
 * <code>BHardwareScanServiceReferenceTable</code> and
 * <code>BOptionCardWidget</code>.
 */
public class BHardwareScanFormatPalette
  extends BStruct
{

/*- BHardwareScanFormatPalette Properties -*/

/**
 * Slot for the boldFont property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getBoldFont()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setBoldFont(BFont)
 */
public static final Property boldFont = newProperty(0, BFont.make("bold 11pt SansSerif"), null);

/**
 * Get the boldFont property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#boldFont
 */
public BFont getBoldFont() { return (BFont)get(boldFont); }
 
/**
 * Set the boldFont property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#boldFont
 */
public void setBoldFont(BFont v) { set(boldFont, v, null); }
 
/**
 * Slot for the borderColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getBorderColor()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setBorderColor(BBrush)
 */
public static final Property borderColor = newProperty(0, BBrush.makeSolid(BColor.make(2, 204, 54)), null);

/**
 * Get the borderColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#borderColor
 */
public BBrush getBorderColor() { return (BBrush)get(borderColor); }
 
/**
 * Set the borderColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#borderColor
 */
public void setBorderColor(BBrush v) { set(borderColor, v, null); }
 
/**
 * Slot for the borderWidth property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getBorderWidth()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setBorderWidth(int)
 */
public static final Property borderWidth = newProperty(0, 2, null);

/**
 * Get the borderWidth property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#borderWidth
 */
public int getBorderWidth() { return getInt(borderWidth); }
 
/**
 * Set the borderWidth property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#borderWidth
 */
public void setBorderWidth(int v) { setInt(borderWidth, v, null); }
 
/**
 * Slot for the calloutGap property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getCalloutGap()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setCalloutGap(int)
 */
public static final Property calloutGap = newProperty(0, 5, null);

/**
 * Get the calloutGap property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#calloutGap
 */
public int getCalloutGap() { return getInt(calloutGap); }
 
/**
 * Set the calloutGap property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#calloutGap
 */
public void setCalloutGap(int v) { setInt(calloutGap, v, null); }
 
/**
 * Slot for the calloutPadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getCalloutPadding()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setCalloutPadding(BInsets)
 */
public static final Property calloutPadding = newProperty(0, BInsets.make("1 4 2 4"), null);

/**
 * Get the calloutPadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#calloutPadding
 */
public BInsets getCalloutPadding() { return (BInsets)get(calloutPadding); }
 
/**
 * Set the calloutPadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#calloutPadding
 */
public void setCalloutPadding(BInsets v) { set(calloutPadding, v, null); }
 
/**
 * Slot for the calloutProximity property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getCalloutProximity()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setCalloutProximity(int)
 */
public static final Property calloutProximity = newProperty(0, 5, null);

/**
 * Get the calloutProximity property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#calloutProximity
 */
public int getCalloutProximity() { return getInt(calloutProximity); }
 
/**
 * Set the calloutProximity property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#calloutProximity
 */
public void setCalloutProximity(int v) { setInt(calloutProximity, v, null); }
 
/**
 * Slot for the dataBackgroundColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getDataBackgroundColor()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setDataBackgroundColor(BBrush)
 */
public static final Property dataBackgroundColor = newProperty(0, BBrush.makeSolid(BColor.white), null);

/**
 * Get the dataBackgroundColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#dataBackgroundColor
 */
public BBrush getDataBackgroundColor() { return (BBrush)get(dataBackgroundColor); }
 
/**
 * Set the dataBackgroundColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#dataBackgroundColor
 */
public void setDataBackgroundColor(BBrush v) { set(dataBackgroundColor, v, null); }
 
/**
 * Slot for the dataColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getDataColor()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setDataColor(BBrush)
 */
public static final Property dataColor = newProperty(0, BBrush.makeSolid(BColor.black), null);

/**
 * Get the dataColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#dataColor
 */
public BBrush getDataColor() { return (BBrush)get(dataColor); }
 
/**
 * Set the dataColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#dataColor
 */
public void setDataColor(BBrush v) { set(dataColor, v, null); }
 
/**
 * Slot for the errorColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getErrorColor()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setErrorColor(BBrush)
 */
public static final Property errorColor = newProperty(0, BBrush.makeSolid(BColor.red), null);

/**
 * Get the errorColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#errorColor
 */
public BBrush getErrorColor() { return (BBrush)get(errorColor); }
 
/**
 * Set the errorColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#errorColor
 */
public void setErrorColor(BBrush v) { set(errorColor, v, null); }
 
/**
 * Slot for the headerPadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getHeaderPadding()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setHeaderPadding(BInsets)
 */
public static final Property headerPadding = newProperty(0, BInsets.make("1 15 1 15"), null);

/**
 * Get the headerPadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#headerPadding
 */
public BInsets getHeaderPadding() { return (BInsets)get(headerPadding); }
 
/**
 * Set the headerPadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#headerPadding
 */
public void setHeaderPadding(BInsets v) { set(headerPadding, v, null); }
 
/**
 * Slot for the normalFont property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getNormalFont()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setNormalFont(BFont)
 */
public static final Property normalFont = newProperty(0, BFont.make("11pt SansSerif"), null);

/**
 * Get the normalFont property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#normalFont
 */
public BFont getNormalFont() { return (BFont)get(normalFont); }
 
/**
 * Set the normalFont property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#normalFont
 */
public void setNormalFont(BFont v) { set(normalFont, v, null); }
 
/**
 * Slot for the referenceBackgroundColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getReferenceBackgroundColor()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setReferenceBackgroundColor(BBrush)
 */
public static final Property referenceBackgroundColor = newProperty(0, BBrush.makeSolid(BColor.white), null);

/**
 * Get the referenceBackgroundColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#referenceBackgroundColor
 */
public BBrush getReferenceBackgroundColor() { return (BBrush)get(referenceBackgroundColor); }
 
/**
 * Set the referenceBackgroundColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#referenceBackgroundColor
 */
public void setReferenceBackgroundColor(BBrush v) { set(referenceBackgroundColor, v, null); }
 
/**
 * Slot for the referenceColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getReferenceColor()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setReferenceColor(BBrush)
 */
public static final Property referenceColor = newProperty(0, BBrush.makeSolid(BColor.make(2, 204, 54)), null);

/**
 * Get the referenceColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#referenceColor
 */
public BBrush getReferenceColor() { return (BBrush)get(referenceColor); }
 
/**
 * Set the referenceColor property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#referenceColor
 */
public void setReferenceColor(BBrush v) { set(referenceColor, v, null); }
 
/**
 * Slot for the tablePadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#getTablePadding()
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#setTablePadding(BInsets)
 */
public static final Property tablePadding = newProperty(0, BInsets.make("1 5 1 5"), null);

/**
 * Get the tablePadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#tablePadding
 */
public BInsets getTablePadding() { return (BInsets)get(tablePadding); }
 
/**
 * Set the tablePadding property.
 * @see com.tridium.platHwScan.ui.BHardwareScanFormatPalette#tablePadding
 */
public void setTablePadding(BInsets v) { set(tablePadding, v, null); }
 
/*-End BHardwareScanFormatPalette Properties -*/

//////////////////////////////////////////////////////////////////////////
// Constructor/Initialization
//////////////////////////////////////////////////////////////////////////

/**
 * Default Constructor.
 */
public BHardwareScanFormatPalette()
{
}

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////

/*- BHardwareScanFormatPalette(s) -*/
/**
 * Type for BHardwareScanFormatPalette.
 */
public Type getType() { return TYPE; }

/**
 * The palette is a BStruct, so each widget or table holds its own copy of these format values. The
 * callout and table defaults are read by both BOptionCardWidget and
 * BHardwareScanServiceReferenceTable, so changing one here affects both.
 */
public final static Type TYPE = Sys.loadType(BHardwareScanFormatPalette.class);
/*-End BHardwareScanFormatPalette(s) -*/
}
