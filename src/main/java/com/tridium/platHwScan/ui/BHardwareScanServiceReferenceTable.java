package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.enums.BWifiModeEnum;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.ports.BWifiPort;
import com.tridium.platHwScan.util.BHardwareRef;

import java.util.Enumeration;
import java.util.Vector;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;

/**
 * BHardwareScanServiceReferenceTable is responsible for displaying a BGridPane
 * which represents all of the references which have been found on the station.
 */

public class BHardwareScanServiceReferenceTable
  extends BGridPane
{

/*- BHardwareScanServiceReferenceTable Properties -*/

/**
 * Slot for the formatPalette property.
 * @see BHardwareScanFormatPalette
 */
public static final Property formatPalette = newProperty(0, new BHardwareScanFormatPalette(), null);

/**
 * Get the formatPalette property. Contains the format information used
 * to render this table.
 */
public BHardwareScanFormatPalette getFormatPalette() { return (BHardwareScanFormatPalette)get(formatPalette); }
 
/**
 * Set the formatPalette property. Contains the format information used
 * to render this table.
 */
public void setFormatPalette(BHardwareScanFormatPalette v) { set(formatPalette, v, null); }
 
/*-End BHardwareScanServiceReferenceTable Properties -*/

//////////////////////////////////////////////////////////////////////////
// Constructors/Initialization
//////////////////////////////////////////////////////////////////////////

/*- BHardwareScanServiceReferenceTable(s) -*/
/**
 * Type for BHardwareScanServiceReferenceTable.
 */
public Type getType() { return TYPE; }

public final static Type TYPE = Sys.loadType(BHardwareScanServiceReferenceTable.class);
/*-End BHardwareScanServiceReferenceTable(s) -*/

/**
 * Start callout. Sets up the grid columns and binds the table to the
 * hardware scan service.
 */
public void started()
{
  // There are five columns, one for each header. Each row must add exactly five children, or the
  // cells will shift into the wrong columns.
  this.setColumnCount(colHdrs.length);
  this.setColumnAlign(BHalign.fill);
  this.setValign(BValign.top);
  for (int i=0; i<colHdrs.length; ++i)
  {
    // Only the description column stretches to fill the extra width.
    if (colHdrs[i].endsWith(".description"))
    {
      this.setStretchColumn(i);
    }
  }

  BWbShell shell = (BWbShell) BWbShell.getWbShell(this);
  // With no workbench shell there is no active ord, so no binding is added and the table stays
  // empty.
  if (shell == null) return;
  BBinding binding = new BHardwareScanReferenceTableBinding();
  // The service is found through the active ord of the shell that hosts this table.
  binding.setOrd(BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService"));
  add(null, binding);
}

/**
 * This method formats the reference table and gets it displayed.
 */
public void addLabels()
{
  BWbShell shell = (BWbShell) BWbShell.getWbShell(this);
  if (shell == null) return;
  BHardwareScanFormatPalette palette = getFormatPalette();

  // write the labels
  formatHeaders(palette);
  BHardwareScanService scanService = (BHardwareScanService) BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService").get();
  // The service is leased so that its properties are read fresh from the station before they are
  // used.
  scanService.lease(3);
  Vector refs = scanService.getBaseBoardType().getHardwareRefs();
  Enumeration elems = refs.elements();
  while (elems.hasMoreElements())
  {
    BHardwareRef ref = (BHardwareRef) elems.nextElement();
    // References with an unknown port type are skipped completely and get no row.
    if (ref.getPortType().equals(BPortTypeEnum.unknown)) continue;
    BHardwareScanService.log.fine(BHardwareScanService.lex.getText("HardwareRefTable.formatting", new Object[] {ref}));
    BLabel refLabel         = makeRefLabel(ref.getReference(), palette);
    BLabel locationLabel    = makeLabel(ref.getLocation(), palette);
    BLabel descriptionLabel = makeLabel(ref.getDescription(), palette);

    add(null, refLabel);
    add(null, locationLabel);
    add(null, descriptionLabel);

    // An invalid configuration fills only three cells with text. The two empty labels pad the row
    // out to five columns.
    if (ref.getDescription().equals("Invalid Configuration"))
    {
      // show an invalid configuration in red and leave the port type
      // and status columns blank
      refLabel.setForeground(BBrush.makeSolid(BColor.red));
      locationLabel.setForeground(BBrush.makeSolid(BColor.red));
      descriptionLabel.setForeground(BBrush.makeSolid(BColor.red));

      add(null, new BLabel(""));
      add(null, new BLabel(""));
      continue;
    }

    // have the description label do word wrapping at a third of the grid width
    double width = this.getWidth();
    // The wrap width is a third of the table's current width. On a 900 pixel table that is 300. If
    // the table has not been laid out yet, the width is 0.
    descriptionLabel.setWordWrapEnabled(true, width / 3);

    BPortTypeEnum portType = ref.getPortType();
    if (portType.equals(BPortTypeEnum.noPort))
    {
      // A single space keeps the cell and its padding, so the grid stays aligned.
      add(null, makeLabel(" ", palette));
    }
    else
    {
      add(null, makeLabel(BHardwareScanService.lex.getText(portType.getTag()), palette));
    }

    // read the port's status and if necessary, the port's configuration
    BHwScanStatusEnum status = ref.getStatus();
    if (status.equals(BHwScanStatusEnum.none))
    {
      add(null, makeLabel(" ", palette));
    }
    else
    {
      String statusString = BHardwareScanService.lex.getText(status.getTag());
      // This covers a port that is in use, or a serial shell on a row that has a real port. The
      // owner name is looked up in the lexicon before it is shown.
      if (status.equals(BHwScanStatusEnum.inUse) ||
        (status.equals(BHwScanStatusEnum.serialShell) && !portType.equals(BPortTypeEnum.noPort)))
      {
        // serial port in use or a busy serial port shell?
        BPort port = scanService.getPort(ref.getDescription());
        // The port is leased before its owner is read, so the value is current.
        port.lease();
        statusString = BHardwareScanService.
                       lex.getText("HardwareRefTable.ownedByStatus", new Object[] {BHardwareScanService.lex.getText(port.getOwner().trim())});
      }
      if (portType.equals(BPortTypeEnum.wifi))
      {
        // add the wifi mode unless wifi is disabled
        BWifiPort port = (BWifiPort) scanService.getPort(ref.getDescription());
        port.lease();
        BWifiModeEnum mode = port.getMode();
        // A disabled wifi port shows only its plain status.
        if (mode != BWifiModeEnum.disabled)
        {
          String modeString = BHardwareScanService.lex.getText(port.getMode().getTag());
          statusString = BHardwareScanService.
                         lex.getText("HardwareRefTable.wifiStatus", new Object[] {statusString, modeString});
        }
      }
      BLabel statusLabel = makeLabel(statusString, palette);
      add(null, statusLabel);
    }
  }
}

/**
 * Header cells use callout labels with a solid border. The reference header is coloured like the
 * reference cells, and the other headers use the data colour.
 */
private void formatHeaders(BHardwareScanFormatPalette palette)
{
  for (String colHdr : colHdrs)
  {
    BCalloutLabel label = new BCalloutLabel(BHardwareScanService.lex.getText(colHdr));
    label.setBorder(BBorder.solid);
    label.setPadding(palette.getHeaderPadding());
    label.setFont(palette.getBoldFont());
    if (colHdr.equals("HardwareRefTable.reference"))
    {
      label.setForeground(palette.getReferenceColor());
    }
    else
    {
      label.setForeground(palette.getDataColor());
    }
    add(null, label);
  }
}

private BLabel makeLabel(String s, BHardwareScanFormatPalette palette)
{
  return makeLabel(s, palette.getNormalFont(), palette.getDataColor(),
                   palette.getDataBackgroundColor(), palette.getTablePadding());
}

private BLabel makeLabel(String s, BFont font, BBrush foreground, BBrush background, BInsets padding)
{
  BLabel label = new BLabel(s, font);
  label.setPadding(padding);
  label.setForeground(foreground);
  label.setBackground(background);
  return label;
}

private BLabel makeRefLabel(String s, BHardwareScanFormatPalette palette)
{
  return makeLabel(s, palette.getBoldFont(), palette.getReferenceColor(),
                   palette.getReferenceBackgroundColor(), palette.getTablePadding());
}

/**
 * This method clears the table of labels and calls {@link #addLabels}
 * to repopulate the table of labels.
 */
public void reload()
{
  // All children are removed, including the binding that started() added.
  for (BWidget widget : this.getChildWidgets())
  {
    this.remove(widget);
  }
  addLabels();
  // The preferred size is computed again because the number of rows may have changed.
  computePreferredSize();
}

/**
 * These are lexicon keys. The ".description" suffix marks which column stretches, and the
 * reference key picks out the reference colour.
 */
private final static String[] colHdrs = {
                                          "HardwareRefTable.reference",
                                          "HardwareRefTable.location",
                                          "HardwareRefTable.description",
                                          "HardwareRefTable.portType",
                                          "HardwareRefTable.status"
};
}
