/*
 * Drives tab switching for a tabbed pane in the browser. write runs inside an onload writer and
 * seeds the polled field selectedTab with -1. It defines a global function named showTab plus a
 * hash of the widget path. That function stores the chosen index, fires the change-tab command and
 * toggles each label-pane tab's class, content visibility and label cursor. update attaches
 * onclick calls to that function on enabled tabs' labels and sets their cursors. The command
 * handler reads the posted index and selects that label pane on the server.
 */
package com.tridium.hx.px;

import java.io.Writer;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;

public class BHxPxTabbedPane
extends BHxPxWidget
{
  public static final BHxPxTabbedPane INSTANCE = new BHxPxTabbedPane();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxTabbedPane.class);
  
  protected BHxPxTabbedPane()
  {
    super();
    // The command is registered at construction, so its id exists before write emits it into the
    // script.
    registerEvent(changeTabCommand = new ChangeTabCommand(this));
  }

  @Override
  public void write(HxOp op) throws Exception
  {
    // The finally block below finishes the onload writer even if writing the script throws.
    Writer writer = HxUtil.startOnloadWriter(op);
    
    try
    {
      HtmlWriter out = op.getHtmlWriter();

      // The hash makes the function name distinct per widget path; update computes the same value,
      // so its onclick calls match this name.
      int hash = Math.abs(op.getPath().hashCode());

      // -1 means no tab chosen, and the command handler ignores it.
      out.w("hx.setFormValue('").w(op.scope("selectedTab")).w("', -1);");
      out.w("hx.addFormElementToPoll('").w(op.scope("selectedTab")).w("');");
  
      out.w("window.showTab").w(hash).w(" = function(tabIndex) {");
      out.w("hx.setFormValue('" + op.scope("selectedTab") + "', tabIndex);");

      String quote = HxUtil.getOuterQuote(op);
      out.w("hx.fireEvent(");
          out.w(quote).append(op.getPath()).append(quote);
          out.w(",");
          // The command id is embedded so the client fire reaches ChangeTabCommand for this path.
          out.w(quote).append(changeTabCommand.getId()).append(quote);
      out.w(");");
  
      BTabbedPane tabPane = (BTabbedPane) op.get();
      BWidget[] tabs = tabPane.getChildWidgets();
      // i is the index among all child widgets, not just label panes, so the index posted by the
      // client maps straight back to the same array in the handler.
      for (int i = 0; i < tabs.length; i++)
      {
        if (tabs[i] instanceof BLabelPane)
        {
          BLabelPane pane = (BLabelPane) tabs[i];
          
          HxOp paneOp = op.make(new OrdTarget(op, pane));
          
          HxOp paneLabelOp = paneOp.make(new OrdTarget(paneOp, pane.getLabel()));
          
          HxOp paneContentOp = paneOp.make(new OrdTarget(paneOp, pane.getContent()));

          // Each tab's branch tests its own index, so only the clicked tab becomes tabSelected and
          // shows its content; all others are hidden.
          out.w("if(tabIndex==").w(i).w(") {");
          
          // show the tab for i
          out.w("hx.$('" + paneOp.getPath() + ".tab').className='tabSelected';");
          out.w("hx.$('" + paneContentOp.getPath() + "').style.visibility='inherit';");
          out.w("hx.$('" + paneLabelOp.getPath() + "').style.cursor='default';");
          
          out.w("} else {");
          
          // hide tab for i
          out.w("hx.$('" + paneOp.getPath() + ".tab').className='tabUnselected';");
          out.w("hx.$('" + paneContentOp.getPath() + "').style.visibility='hidden';");
          out.w("hx.$('" + paneLabelOp.getPath() + "').style.cursor='pointer';");
          out.w("}");
        }
      }
  
      out.w("};");
    }
    finally
    {
      HxUtil.finishOnloadWriter(writer, op);
    }
  }

  @Override
  public void update(int width, int height, boolean forcedUpdate, HxOp op) throws Exception
  {
    int hash = Math.abs(op.getPath().hashCode());
    
    BTabbedPane tabPane = (BTabbedPane) op.get();

    BWidget[] tabs = tabPane.getChildWidgets();
    
    for (int i = 0; i < tabs.length; i++)
    {
      if (tabs[i] instanceof BLabelPane)
      {
        BLabelPane pane = (BLabelPane) tabs[i];
        
        HxOp paneOp = op.make(new OrdTarget(op, pane));

        HxOp paneLabelOp = paneOp.make(new OrdTarget(paneOp, pane.getLabel()));
        
        PropertiesCollection labelEvents   = new PropertiesCollection.Events();
        PropertiesCollection labelStyle    = new PropertiesCollection.Styles();

        
        // The selected tab and disabled tabs get the default cursor; only other enabled tabs show
        // a pointer.
        if (!tabPane.getSelectedLabelPane().equals(pane) && pane.getEnabled())
        {
          labelStyle.add("cursor", "pointer");
        }
        else
        {
          labelStyle.add("cursor", "default");
        }
        labelStyle.write(paneLabelOp);
        
        // Disabled tabs get no onclick, so clicking them sends nothing.
        if (pane.getEnabled())
        {
          labelEvents.add("onclick", "showTab" + hash + "(" + i + ")");
          labelEvents.write(paneLabelOp);
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Command
  ///////////////////////////////////////////////////////////////////////////////////////////////

  private class ChangeTabCommand
  extends Command
  {
    public ChangeTabCommand(BHxView view)
    {
      super(view);
    }

    @Override
    public void handle(HxOp op) throws Exception
    {
      BTabbedPane tabPane = (BTabbedPane) op.get();
      BWidget tabs[] = tabPane.getChildWidgets();

      if (op.getFormValue("selectedTab") != null)
      {
        // A non-numeric value makes parseInt throw NumberFormatException out of handle.
        int selected = Integer.parseInt(op.getFormValue("selectedTab"));
        if (selected != -1)
        {
          // The index is into getChildWidgets, the same order write used when generating showTab.
          tabPane.selectLabelPane((BLabelPane) tabs[selected]);
        }
      }
    }
  }
  private ChangeTabCommand changeTabCommand;
}
