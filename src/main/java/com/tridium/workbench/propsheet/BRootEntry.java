package com.tridium.workbench.propsheet;

import com.tridium.ui.theme.PropertySheetTreeTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BRootEntry is the root of the property widget tree
 * and is used to display the target object we are wrapping.
 */
public class BRootEntry
  extends BComplexEntry
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRootEntry.class);

  /**
   * Default constructor.
   */
  public BRootEntry()
  {
  }
  
  public BRootEntry(BFieldEditorSheet sheet, BObject value)
  {
    super(sheet, null, null, value);

    // use the type display name as name if there is no
    // display name, otherwise show it as summary
    String type = target.getTypeDisplayName(null);
    summary = "";
    // With no display name the type name becomes the label; otherwise the type is shown as a
    // summary such as "(Folder)".
    if (displayName.equals(""))
    {
      displayName = type;
    }
    else if (type.length() > 0)
    {
      summary = "(" + type + ")";
    }

    // auto expand root
    this.expand();
  }

  @Override
  public void computePreferredSize()
  {
    // compute label size
    computeLabelSize();
    // The label is placed 2 pixels from the top, matching the summary baseline in paintSummary.
    label.y = 2;
    
    // The summary starts 8 pixels to the right of the label.
    content.x = label.x + label.width + 8;
    
    // children layout
    layoutEntries(0);
  }
  
  public void doLayout(BWidget[] kids)
  {
    // children layout
    layoutEntries(0);
  }
  
  ///////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////
  
  @Override
  boolean isExpandable()
  {
    return false;
  }
  
  @Override
  boolean isHyperlinkSupported()
  {
    return false;
  }
  
  @Override
  void paintExpander(Graphics g)
  {
    // override to do nothing
  }
  
  @Override
  void paintContent(Graphics g)
  {
    paintSummary(g);
    paintChildren(g);
  }
  
  void paintSummary(Graphics g)
  {
    // cache theme
    PropertySheetTreeTheme theme = Theme.propertySheetTree();
    boolean isRoot = isRoot();

    g.setFont(font);
    g.setBrush(isRoot ? theme.getHeaderColor(this) : theme.getTextBrush(this));
    g.drawString(summary, content.x, 2+textBaseline);
  }
  
  @Override
  void paintDivider(Graphics g)
  {
    g.setBrush(Theme.propertySheetTree().getDividerColor(this));
    // The root divider sits 3 pixels below the row height, under the header band.
    double divY = computeHeight() + 3;
    g.strokeLine(0, divY, getWidth(), divY);
  }  
  
  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////
  
  String summary;
}
