/*
 * Lays out a list of X.509 certificate extensions as a striped grid with one row per extension,
 * showing its identifier, its critical flag and its text lines. When built as selectable, each row
 * also gets a checkbox in an extra first column. The checkboxes are kept in order in the selected
 * array, so isSelected(i) lines up with getExtension(i). Checkboxes start ticked and are disabled
 * for extensions that checkReadOnlyExtension flags, so those stay selected. The constructors that
 * take extensions, and setExtensions, each rebuild the whole grid and replace the center child.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class BX509ExtensionPane
  extends BEdgePane
{
  public Type getType()     
  { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BX509ExtensionPane.class);
  
  /**
   * Leaves extensions null, so no grid is built and getExtensionCount returns 0 until
   * setExtensions is called.
   */
  public BX509ExtensionPane()
  {
  }
  
  public BX509ExtensionPane(NX509Extension[] extensions)
  {
    this.extensions = extensions;
    
    buildExtensions();
  }
  
  public BX509ExtensionPane(NX509Extension[] extensions, boolean selectable)
  {
    this.extensions = extensions;
    this.selectable = selectable;
    
    buildExtensions();
  }
  
  /**
   * Returns true if we have checkboxes next to each extension.  
   * 
   * @return boolean
   */
  public boolean isSelectable()
  {
    return selectable;
  }
  
  /**
   * Returns the number of available extensions since the 
   * selected array will be the same size.  If there are no
   * extensions, return 0.
   * 
   * @return int
   */
  public int getExtensionCount()
  {
    if (extensions == null)
    {
      return 0;
    }
    
    return extensions.length;
  }
  
  /**
   * Returns true if this extension is selected.  
   * 
   * @param index
   * @return boolean
   */
  public boolean isSelected(int index)
  {
    if (extensions == null)
    {
      return false;
    }
    
    // An index past the end of either array gives false rather than throwing; when the pane is not
    // selectable, selected is empty, so every index gives false.
    if (index > extensions.length - 1)
    {
      return false;
    }
    
    // selected is null only before the first build.
    if (selected == null)
    {
      return false;
    }
    
    if (index > selected.length - 1)
    {
      return false;
    }
    
    return selected[index].getSelected();
  }
  
  /**
   * There is no bounds or null check here, so the index must be below getExtensionCount().
   */
  public NX509Extension getExtension(int index)
  {
    return extensions[index];
  }
  
  /**
   * Rebuilding creates fresh, ticked checkboxes, so any earlier checkbox states are discarded.
   */
  public void setExtensions(NX509Extension[] extensions, boolean selectable)
  {
    this.extensions = extensions;
    this.selectable = selectable; 
    
    buildExtensions();
  }
  
  /**
   * The fixed-width font keeps the multi-line extension text in columns, and the border pane adds
   * 0, 5, 0, 5 insets around the label.
   */
  protected BWidget createPaddedLabel(String text)
  {
    BLabel label = new BLabel(text, BHalign.left);
    label.setFont(Theme.label().getFixedWidthFont(label));
    
    return new BBorderPane(label, 0, 5, 0, 5);
  }
  
  private void buildExtensions()
  {
    BGridPane grid;
    // With checkboxes the grid has two columns and the text column (1) stretches; otherwise it has
    // a single stretching column.
    if (selectable)
    {
      grid = new BGridPane(2);
      grid.setStretchColumn(1);
    }
    else
    {
      grid = new BGridPane(1);
      grid.setStretchColumn(0);
    }
    grid.setColorRows(true);
    StyleUtils.addStyleClass(grid, "scrolled");
    grid.setColumnAlign(BHalign.fill);
    grid.setHalign(BHalign.left);

    ArrayList<BCheckBox> checks = new ArrayList<>();
    
    // extensions must be non-null here; each pass adds one cell per column, so with checkboxes the
    // cells fill each row as checkbox then details.
    for(NX509Extension extension : extensions)
    {
      if (selectable)
      {
        // build the checkbox
        BCheckBox checkbox = new BCheckBox("", true);
        if (checkReadOnlyExtension(extension))
        {
          checkbox.setEnabled(false);
        }
        checks.add(checkbox);
        BBorderPane paddedCheck = new BBorderPane(checkbox, 0,10,0,10);
        
        grid.add(null, paddedCheck);
      }
        
      // Build our extension info panel
      BEdgePane extDataPane = new BEdgePane();
      extDataPane.setTop(createPaddedLabel("Identifier: " + extension.getIdentifier()));
      
      String[] extData = extension.getExtensionText();
      
      // The critical flag leads the text and each extension text line follows on its own line,
      // e.g. isCritical: false, then one line per array element.
      StringBuilder buf = new StringBuilder("isCritical: " + (extension.isCritical() ? "true" : "false"));
      
      for(String data : extData)
      {
        buf.append("\n");
        buf.append(data);
      }
      
      extDataPane.setCenter(createPaddedLabel(buf.toString()));
      
      // A spacer with a minimum width of 15 indents the details under the identifier label.
      BConstrainedPane spacer = new BConstrainedPane();
      spacer.setMinWidth(15.0d);
      extDataPane.setLeft(spacer);
      
      grid.add(null, extDataPane); // just one extension per row
    }
    
    // When not selectable, checks is empty, so selected becomes a zero-length array rather than
    // null.
    selected = checks.toArray(new BCheckBox[checks.size()]);    // save reference to checkboxes
    setCenter(grid);
  }
  
  /**
   * Returns true for any OID in OID_READONLY_LIST, and for one further OID only when its ASN.1
   * value, or any nested child, equals the host-id marker string. Any exception while inspecting
   * the value is printed and the extension is treated as editable.
   */
  private boolean checkReadOnlyExtension(NX509Extension ext)
  {
    if (OID_READONLY_LIST.contains(ext.getOid().getId()))
    {
      return true;
    }
    
    try
    {
      if (!ext.getOid().getId().equals("2.5.29.18"))
      {
        return false;
      }
      
      // A top-level object identifier whose value equals the marker is accepted without walking
      // the tree.
      if (ext.getObject().getType() == ASN1ObjectIdentifier.class)
      {
        if (ext.getObject().getValue().equals("tridiumHostId"))
        {
          return true;
        }
      }
      
      if (!checkForTridiumHostId(ext.getObject()))
      {
        return false;
      }
    }
    catch (Exception ee)
    {
      ee.printStackTrace();
      return false;
    }
    
    return true;
  }
  
  /**
   * Searches the ASN.1 tree depth first and stops at the first node whose value equals the marker.
   */
  private boolean checkForTridiumHostId(NX509Extension.NASN1Primitive child)
  {
    if ("tridiumHostId".equals(child.getValue()))
    {
      return true;
    }
    
    NX509Extension.NASN1Primitive[] objs = child.getChildren();
    
    for(NX509Extension.NASN1Primitive obj : objs)
    {
      if (checkForTridiumHostId(obj))
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * These are fixed-size lists backed by the array; extensions with these OIDs get disabled
   * checkboxes.
   */
  private static final List<String> OID_READONLY_LIST = Arrays.asList( new String[] {
    "2.5.29.19",  // Basic Constraints
    "2.5.29.37",  // X509v3 Ext Key Usage
    "2.5.29.15",  // X509v3 KeyUsage
    "2.5.29.14",  // X509v3 Subject Key Id
    "1.3.6.1.4.1.4131.2"// Tridium CA Info OID
  });
  
  /**
   * Parallel to extensions when selectable, empty otherwise.
   */
  private BCheckBox[] selected;
  private NX509Extension[] extensions = null;
  private boolean selectable = false;
}
