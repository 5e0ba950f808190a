package com.tridium.workbench.util;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WidgetTheme;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BLabelPaneContainer;

/**
 * A BMiniTabbedPane shows a strip of compact tabs and the content of
 * the selected label pane. The tab strip scrolls with arrows when the
 * labels are wider than the pane.
 */
public class BMiniTabbedPane extends BLabelPaneContainer
{
  public BMiniTabbedPane() {}
  public BMiniTabbedPane(BValign placement) { setTabPlacement(placement); }
  
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ <code>
  @NiagaraProperty(
    name = "tabPlacement",
    type = "BValign",
    defaultValue = "BValign.top"
  )
</code>*/
/*+ begin property block - DO NOT EDIT! +*/

  /**
   * Slot for the <code>tabPlacement</code> property.
   * @see #getTabPlacement
   * @see #setTabPlacement
   */
  public static final Property tabPlacement = newProperty(0, BValign.top, null);
  
  /**
   * Get the <code>tabPlacement</code> property.
   * @see #tabPlacement
   */
  public BValign getTabPlacement() { return (BValign)get(tabPlacement); }
  
  /**
   * Set the <code>tabPlacement</code> property.
   * @see #tabPlacement
   */
  public void setTabPlacement(BValign v) { set(tabPlacement, v, null); }

/*+ end property block +*/
  
/*+ <code>
  @NiagaraTopic(
    name = "selectionModified",
    eventType = "BWidgetEvent"
    )
  </code>*/
/*+------ BEGIN TOPIC BLOCK - DO NOT EDIT! -----+*/

  /**
   * Slot for the <code>selectionModified</code> topic.
   */
  public static final Topic selectionModified = newTopic(0, null);
  
  public void fireSelectionModified(BWidgetEvent event) { fire(selectionModified, event, null); }
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMiniTabbedPane.class);

  
////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public Point translateToChild(BWidget child, Point pt)
  {
    return super.translateToChild(child, getTabPlacement().equals(BValign.bottom)?pt:new Point(pt.x, pt.y + getTabHeight()));
  }
  
  public void paint(Graphics g)
  {
    BWidget[] children = getChildWidgets();
    if (children.length == 0) return;
    if (idx >= children.length) idx = children.length - 1;

    paintChild(g, ((BLabelPane)children[idx]).getContent());
    
    BValign placement = getTabPlacement();

    if (placement.equals(BValign.center)) placement = BValign.top;

    g.translate(0.0, tabListY);
    try
    {
      g.translate(-xOffset, 0.0);
      try
      {
        paintLabels(g, children, placement);
      }
      catch (Exception e) { e.printStackTrace(); }

      g.translate(xOffset, 0.0);
      
      if (tooLong) paintArrows(g, getWidth() - 18.0, placement.equals(BValign.top)?9.0:8.0);
    }
    catch (Exception e) { e.printStackTrace(); }
    g.translate(0.0, -tabListY);
  }
  
  private void paintLabels(Graphics g, BWidget[] children, BValign placement)
  {
    double tabHeight = getTabHeight();
    double x = 3.0;
    
    g.setBrush(BColor.black);
    g.setFont(textFont);
    
    for (int i=0; i<children.length; ++i)
    {
      String text = ((BLabelPane)children[i]).getLabel().getText();
      double n = textFont.width(text) + 12.0;

      if (placement.equals(BValign.top))
      {
        if (i == idx)
        {
          g.setBrush(theme.getControlHighlight());
          g.fillRect(x, 3.0, n, tabHeight-3.0);

          g.setBrush(BColor.black);
          g.strokeLine(x, 3.0, x, tabHeight);
          g.strokeLine(x+n, 3.0, x+n, tabHeight);
          g.strokeLine(x, 3.0, x+n, 3.0);
        }
        else
        {
          g.setBrush(theme.getControlShadow());
          g.strokeLine(x+n, 4.0, x+n, textFont.getHeight()+2.0);
        }
        g.setBrush(textBrush);
        g.drawString(text, x+6.0, textFont.getAscent()+4.0);

      }
      else
      {
        if (i == idx)
        {
          g.setBrush(theme.getControlHighlight());
          g.fillRect(x, 1.0, n, tabHeight-3.0);

          g.setBrush(BColor.black);
          g.strokeLine(x, 1.0, x, tabHeight-3.0);
          g.strokeLine(x+n, 1.0, x+n, tabHeight-3.0);
          g.strokeLine(x, tabHeight-3.0, x+n, tabHeight-3.0);
        }
        else
        {
          g.setBrush(theme.getControlShadow());
          g.strokeLine(x+n, 3.0, x+n, textFont.getHeight());
        }
        g.setBrush(textBrush);
        g.drawString(text, x+6.0, textFont.getAscent()+1.0);
      }
      x += n;
    }
  }
  
  private void paintArrows(Graphics g, double x, double y)
  {
    double tabHeight = getTabHeight();
  
    g.setBrush(theme.getControlBackground());
    g.fillRect(x, 1.0, 18.0, tabHeight - 1.0);

    g.setBrush(theme.getControlShadow());
    if (leftEnabled)
    {
      g.strokeLine(x+3.0, y, x+3.0, y);
      g.strokeLine(x+4.0, y-1, x+4.0, y+1);
      g.strokeLine(x+5.0, y-2, x+5.0, y+2);
      g.strokeLine(x+6.0, y-3, x+6.0, y+3);
      g.strokeLine(x+7.0, y-4, x+7.0, y+4);
    }
    else
    {
      g.strokeLine(x+3.0, y, x+3.0, y);
      g.strokeLine(x+3.0, y, x+3.0, y);
      g.strokeLine(x+4.0, y-1, x+4.0, y-1);
      g.strokeLine(x+4.0, y+1, x+4.0, y+1);
      g.strokeLine(x+5.0, y-2, x+5.0, y-2);
      g.strokeLine(x+5.0, y+2, x+5.0, y+2);
      g.strokeLine(x+6.0, y-3, x+6.0, y-3);
      g.strokeLine(x+6.0, y+3, x+6.0, y+3);
      g.strokeLine(x+7.0, y-4, x+7.0, y+4);
    }
    if (rightEnabled)
    {
      g.strokeLine(x+14.0, y, x+14.0, y);
      g.strokeLine(x+13.0, y-1, x+13.0, y+1);
      g.strokeLine(x+12.0, y-2, x+12.0, y+2);
      g.strokeLine(x+11.0, y-3, x+11.0, y+3);
      g.strokeLine(x+10.0, y-4, x+10.0, y+4);
    }
    else
    {
      g.strokeLine(x+14.0, y, x+14.0, y);
      g.strokeLine(x+14.0, y, x+14.0, y);
      g.strokeLine(x+13.0, y-1, x+13.0, y-1);
      g.strokeLine(x+13.0, y+1, x+13.0, y+1);
      g.strokeLine(x+12.0, y-2, x+12.0, y-2);
      g.strokeLine(x+12.0, y+2, x+12.0, y+2);
      g.strokeLine(x+11.0, y-3, x+11.0, y-3);
      g.strokeLine(x+11.0, y+3, x+11.0, y+3);
      g.strokeLine(x+10.0, y-4, x+10.0, y+4);
    }
  }
   
////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mousePulsed(BMouseEvent event)
  {
    double x = event.getX();
    event.getY();
    if (tooLong && x >= getWidth()-18)
    {
      if (x >= getWidth()-9)
      {
        if (rightEnabled)
        {
          xOffset += 20;
          if (xOffset > getMaxOffset()) xOffset = getMaxOffset();
          leftEnabled = xOffset > 0.0;
          rightEnabled = xOffset < getMaxOffset();
          repaint();
        }
      }
      else
      {
        if (leftEnabled)
        {
          xOffset -= 20;
          if (xOffset < 0.0) xOffset = 0.0;
          leftEnabled = xOffset > 0.0;
          rightEnabled = xOffset < getMaxOffset();
          repaint();
        }
      }
    }
  }

  public void mousePressed(BMouseEvent event)
  {
    double x = event.getX();
    double y = event.getY();
    if (tooLong && x >= getWidth()-18) return;
    for (int i=0; i<mousingRectGeoms.size(); ++i)
    {
      RectGeom rect = mousingRectGeoms.get(i);
      if (rect.contains(x + xOffset, y) && idx != i)
      {
        idx = i;
        fireSelectionModified(new BWidgetEvent(1, this));
        relayout();
        break;
      }
    }
  }
  
  private double getMaxOffset() { return totalWidth - getWidth() + 24.0; }
  
////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  private void layoutRects(BWidget[] children, double tabHeight, BValign placement)
  {
      totalWidth = 3.0;

      mousingRectGeoms.clear();
      for (int i=0; i<children.length; ++i)
      {
        String text = ((BLabelPane)children[i]).getLabel().getText();
        double n = textFont.width(text) + 12.0;

        if (placement.equals(BValign.top))
        {
          mousingRectGeoms.add(new RectGeom(totalWidth, 3.0, n, tabHeight-3.0));
        }
        else
        {
          mousingRectGeoms.add(new RectGeom(totalWidth, tabListY + 1.0, n, tabHeight-3.0));
        }
        totalWidth += n;
      }

      if (totalWidth > getWidth())
      {
        if (xOffset > getMaxOffset()) xOffset = getMaxOffset();
        tooLong = true;
        leftEnabled = xOffset > 0.0;
        rightEnabled = xOffset < getMaxOffset();
      }
      else
      {
        tooLong = false;
        xOffset = 0.0;
      }
  }

  public void computePreferredSize()
  {
    BWidget[] kids = getChildWidgets();
    if (kids.length == 0)
    {
      setPreferredSize(10.0, getTabHeight());
      return;
    }
    
    double w = 0, h = 0;
    for (int i=0; i<kids.length; i++)
    {
      BLabelPane kid = (BLabelPane)kids[i];
      BWidget c = kid.getContent();
      c.computePreferredSize();
      w = Math.max(w, c.getPreferredWidth());
      h = Math.max(h, c.getPreferredHeight());
    }
    h += getTabHeight();
      
    setPreferredSize(w, h);
  }
  
  public void doLayout(BWidget[] children)
  {
    double tabHeight = getTabHeight();
    BValign placement = getTabPlacement();

    if (placement.equals(BValign.center))
    {
      System.out.println("WARNING: BMiniTabbedPane.aligment cannot be set to 'center'");
      placement = BValign.top;
    }

    tabListY = placement.equals(BValign.top)?0.0:getHeight()-tabHeight;
  
    if (idx >= children.length) idx = Math.max(0, children.length - 1);
    layoutRects(children, tabHeight, placement);
    
    for (int i=0; i<children.length; i++)
    {
      BLabelPane kid = (BLabelPane)children[i];
      BWidget content = kid.getContent();
  
      if (i == idx)
      {
        double x = 0.0;
        double y = placement.equals(BValign.top)?tabHeight:0.0;
        double w = getWidth();
        double h = getHeight() - tabHeight - 0.0;
  
        kid.setBounds(x, y, w, h);
        kid.setVisible(true);
  
        content.setBounds(x, y, w, h);
        content.setVisible(true);
      }
      else
      {
        kid.setBounds(0.0, 0.0, 0.0, 0.0);
        kid.setVisible(false);
  
        content.setBounds(0.0, 0.0, 0.0, 0.0);
        content.setVisible(false);
      }
    }
  }


////////////////////////////////////////////////////////////////
//  Access
////////////////////////////////////////////////////////////////
  
  /**
   * @return the BLabelPane for the currently selected pane
   */
  public BLabelPane getSelectedLabelPane()
  {
    BWidget[] children = getChildWidgets();
    if (children.length == 0) return null;
    if (idx >= children.length) idx = children.length - 1;
    return (BLabelPane)children[idx];
  }
  
  public void selectPane(BWidget content)
  {
    System.out.println("BMiniTabbedPane.selectPane: aaa " + content);
    BWidget[] children = getChildWidgets();
    if (children.length == 0) throw new IllegalStateException();
    for (int i=0; i<children.length; ++i)
    {
      System.out.println("BMiniTabbedPane.selectPane: bbb " + i + ", " + ((BLabelPane)children[i]).getContent());
      if (((BLabelPane)children[i]).getContent() == content)
      {
        idx = i;
        return;
      }
    }
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static WidgetTheme theme = Theme.widget();
  private static BFont textFont = theme.getTextFont();
  private static BBrush textBrush = theme.getTextBrush();
  private static double getTabHeight() { return textFont.getHeight() + 4.0; }

  private ArrayList<RectGeom> mousingRectGeoms = new ArrayList<RectGeom>();
  private int idx = 0;
  private double totalWidth = 0.0;
  private double tabListY = 0.0;
  private double xOffset = 0.0;
  private boolean tooLong = false;
  private boolean leftEnabled = false;
  private boolean rightEnabled = false;

}
