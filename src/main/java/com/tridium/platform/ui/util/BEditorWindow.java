/*
 * Opens a window that hosts a workbench editor for one object, with a close button along the
 * bottom. The editor sits in a scroll pane limited to 350 pixels high and at least 350 wide. The
 * window is sized from its preferred size and centred on the screen.
 */
package com.tridium.platform.ui.util;

import com.tridium.ui.theme.Theme;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.baja.agent.AgentFilter;
import javax.baja.gx.BImage;
import javax.baja.gx.RectGeom;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BFrame;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.BWbEditor;

public class BEditorWindow
extends BFrame
{
  
////////////////////////////////////////////////////////////////       
// Type
//////////////////////////////////////////////////////////////// 
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEditorWindow.class);
  
  public BEditorWindow()
  {
    // A window needs an object to view, so the no-argument form is refused.
    throw new UnsupportedOperationException();
  }
  
  public BEditorWindow(BObject toView, Type editorType)
  {
    // editorType must create a BWbEditor, or the cast fails.
    init((BWbEditor) editorType.getInstance(), toView);
  }
  
  public BEditorWindow(BObject toView)
  {
    // Uses the default agent among the object's BWbEditor agents.
    BWbEditor editor = (BWbEditor) toView.getAgents()
      .filter(AgentFilter.is(BWbEditor.TYPE)).getDefault().getInstance();
    init(editor, toView);
  }
   
  private void init(BWbEditor editor, BObject toView)
  {
    // The value is loaded before the editor is wrapped, so the layout measures its real content.
    editor.loadValue(toView);
    
    BButtonPane buttons = new BButtonPane();
    
    buttons.add(new CloseCommand(), true, true);
    
    BScrollPane scroll;
    BConstrainedPane boundedPane = new BConstrainedPane(scroll = new BScrollPane(editor));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.never);
    boundedPane.setMaxHeight(350);
    boundedPane.setMinWidth(350);
    
    setContent(new BEdgePane(null, buttons, null, null, boundedPane));
    // Only nav nodes get a title; other objects leave the window untitled.
    if(toView instanceof BINavNode)
    {
      setTitle(((BINavNode)toView).getNavDescription(null));
    }
    
    setIconImage(BImage.make(toView.getIcon()));
    setBoundsCenteredOnScreen();
  }

  
  public void setBoundsCenteredOnScreen()
  {
    Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
    setBoundsCenteredOn(new RectGeom(0, 0, sd.width, sd.height));
  }
  
  public void setBoundsCenteredOn(RectGeom screenRect)
  {
    // choose x, y, w, h so the window comes up
    // in the middle of the given rectangle
    computePreferredSize();
    // Preferred size plus fixed margins of 8 and 27. On a 1920×1080 screen, a 400×300 preference
    // gives w=408 and h=327, so x=756 and y=376.5.
    double w = getPreferredWidth()  + 8;
    double h = getPreferredHeight() + 27;
    double x = screenRect.x + (screenRect.width  - w)/2;
    double y = screenRect.y + (screenRect.height - h)/2;

    // check against actual physical screen size to avoid
    // popping off right hand side
    Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
    double sw = ss.width;
    double sh = ss.height;
    // Clamps to the physical screen first, then to zero. A window wider than the screen therefore
    // starts at 0 and runs off the right side.
    if (x+w > sw) x = sw - w;
    if (y+h > sh) y = sh - h;

    // make sure x,y >= 0
    if (x < 0) x = 0;
    if (y < 0) y = 0;

    setScreenBounds(x, y, w, h);
  }

////////////////////////////////////////////////////////////////
//Commands
////////////////////////////////////////////////////////////////
  
  private class CloseCommand 
  extends Command
  {
    public CloseCommand() 
    {
      super(BEditorWindow.this, BEditorWindow.TYPE.getModule(), "EditorWindow.command.close");
    }
    
    public CommandArtifact doInvoke()
    {
      BEditorWindow.this.close();
      // Closing produces no artifact, so there is nothing to undo.
      return null; 
    }
  }
}
