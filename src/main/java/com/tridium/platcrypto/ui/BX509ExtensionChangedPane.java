/*
 * Compares two arrays of certificate extensions, matched by OID, and lists them in a one-column
 * grid. Extensions of the old array come first in their order, each shown unchanged, as a
 * removed/added pair when its content differs, or as removed when no new extension has its OID;
 * new extensions with no old OID follow, marked as added. Only the two-array constructor builds
 * the pane.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * Class Extension details for two X509Certificates
 */
public class BX509ExtensionChangedPane
  extends BEdgePane
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BX509ExtensionChangedPane.class);

  /**
   * Empty Constructor
   */
  public BX509ExtensionChangedPane() {}

  /**
   * Constructor
   */
  public BX509ExtensionChangedPane(NX509Extension[] oldExtensions, NX509Extension[] extensions)
  {
    // Both arrays must be non-null; buildExtensions reads their lengths.
    this.oldExtensions = oldExtensions;
    this.extensions  = extensions;
    buildExtensions();
  }

    /**
   * Helper to create a mono-spaced, padded label for displaying the information.
   *
   * @param text label text
   * @param changed true to style the label as changed
   */
  protected BWidget createPaddedLabel(String text, boolean changed)
  {
    BLabel label = new BLabel(text, BHalign.left);
    label.setFont(Theme.label().getFixedWidthFont(label));
    // Changed text takes the warning style, used for "(+)" entries.
    if (changed) StyleUtils.addStyleClass(label, "warning emphasized");
    return new BBorderPane(label, 0, 5, 0, 5);
  }

  /**
   * Build the extensions pane
   */
  private void buildExtensions()
  {
    final BGridPane grid = new BGridPane(1);
    grid.setStretchColumn(0);
    grid.setColorRows(true);
    StyleUtils.addStyleClass(grid, "scrolled");
    grid.setColumnAlign(BHalign.fill);
    grid.setHalign(BHalign.left);

    for (int i = 0; i < oldExtensions.length; ++i)
    {
      boolean found = false;

      for (int j = 0; j < extensions.length; ++j)
      {
        // Extensions pair up by OID; the break stops at the first new extension with that OID.
        if (oldExtensions[i].getOid().equals(extensions[j].getOid()))
        {
          found = true;
          // Same OID and equal content gives one unprefixed entry; otherwise old is shown over
          // new, marked "(-)" and "(+)".
          if (oldExtensions[i].equals(extensions[j]))
          {
            grid.add(null, getExtensionWidget(oldExtensions[i], "", false));
          }
          else
          {
            BEdgePane pane = new BEdgePane();
            pane.setTop(getExtensionWidget(oldExtensions[i], "(-) ", false));
            pane.setBottom(getExtensionWidget(extensions[j], "(+) ", true));
            grid.add(null, pane);
          }
          break;
        }
      }
      // No new extension shares this OID, so it is shown as removed.
      if (!found)
      {
        grid.add(null, getExtensionWidget(oldExtensions[i], "(-) ", false));
      }
    }

    // This second pass only adds new extensions whose OID is absent from the old array; matched
    // ones were already shown.
    for (int i = 0; i < extensions.length; ++i)
    {
      boolean found = false;

      for (int j = 0; j < oldExtensions.length; ++j)
      {
        if (extensions[i].getOid().equals(oldExtensions[j].getOid()))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        grid.add(null, getExtensionWidget(extensions[i], "(+) ", true));
      }
    }

    setCenter(grid);
  }

  /**
   * Builds one entry: the identifier line on top, then criticality and the extension's text lines,
   * with a spacer at least 15 wide on the left.
   */
  private BWidget getExtensionWidget(NX509Extension ext, final String sym, boolean changed)
  {
    BEdgePane extDataPane = new BEdgePane();
    extDataPane.setTop(
      createPaddedLabel(sym + "Identifier: " + ext.getIdentifier(), changed));

    String[] data = ext.getExtensionText();
    // Text lines are joined with newlines after the criticality line, so two text lines give three
    // lines in one label.
    StringBuffer buf = new StringBuffer(
      "isCritical: " + (ext.isCritical() ? "true" : "false"));

    for (int j = 0; j < data.length; ++j)
    {
      buf.append("\n");
      buf.append(data[j]);
    }

    extDataPane.setCenter(
      createPaddedLabel(buf.toString(), changed));

    BConstrainedPane spacer = new BConstrainedPane();
    spacer.setMinWidth(15.d);
    extDataPane.setLeft(spacer);

    return extDataPane;
}

  
////////////////////////////////////////////////////////////////
// Attribute
//////////////////////////////////////////////////////////////// 
  private NX509Extension[] oldExtensions = null;
  private NX509Extension[] extensions = null;
}
