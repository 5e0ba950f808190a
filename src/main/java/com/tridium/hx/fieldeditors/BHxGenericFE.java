/*
 * Embeds a field editor in a Px page by handing write, update, process and save to an hx field
 * editor chosen at run time. Each method looks up the widget's first BWbFieldEditorBinding. With
 * none, or with a null ord, it edits the widget's current value using an editor made for the
 * widget. Otherwise it resolves the ord against the web op's target, merges the target's facets
 * and edits the resolved value, after matchReadonlyAndEnabled aligns the readonly and enabled
 * state. Either way the child editor runs on a child op named "value", and in the bound case save
 * writes the edited value back through the binding's target.
 */
package com.tridium.hx.fieldeditors;

import java.util.logging.Level;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditorBinding;

public class BHxGenericFE
  extends BHxPxWidget
{
  public static final BHxGenericFE INSTANCE = new BHxGenericFE();

  public BHxGenericFE() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxGenericFE.class);

  @Override
  public BWidget[] getChildWidgets(BWidget widget, Context cx)
  {
    return new BWidget[0];
  }

  @Override
  public MouseEventCommand getMouseEventHandler()
  {
    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  // Write
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public void write(HxOp op)
    throws Exception
  {
    // write, process and save cast to BWbEditor, while update needs the narrower BWbFieldEditor.
    BWbEditor fieldEditor = (BWbEditor)op.get();
    BWbFieldEditorBinding bind = getBinding(fieldEditor);
    HtmlWriter out = op.getHtmlWriter();
    if (bind == null || bind.getOrd().isNull())
    {
      BObject value = fieldEditor.getCurrentValue();
      HxOp childOp = (HxOp)op.make("value", new OrdTarget(op, value));
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(fieldEditor, childOp);
      
      // At FINE logging, the chosen editor and value types are emitted as HTML comments ahead of
      // the editor output.
      if (log.isLoggable(Level.FINE))  
      {
        out.w("\n\n");
        if (editor != null)
          out.w("<!-- editor: ").w(editor.getType()).w(" -->\n");
        out.w("<!-- value: ").w(fieldEditor.getCurrentValue().getType()).w(" -->\n");
      }
      
      // now write the editor using the wrapped op
      out.w("<span id='" + childOp.getPath() + "'>");
      editor.write(childOp);
      out.w("</span>");
    }
    else
    {
      // resolve Ord to target
      OrdTarget target;
      try
      {
        // Any resolve failure, or a target the user cannot read, leaves this widget with no output
        // at all, not even the wrapping span.
        target = bind.getOrd().resolve(op.getWebOp().get(), op);
        if (!target.canRead()) return;
      }
      catch(Exception ue)
      {
        if (log.isLoggable(Level.FINE))
          out.w("\n<!-- generic field editor binding unresolved: ").w(bind.getOrd()).w(" -->\n");
        return;
      }

      // resolve an editor for target value
      HxOp childOp = (HxOp)op.make("value", target);
      // The returned op is kept so that facets of the target, such as a range, reach the editor
      // chosen next.
      childOp = childOp.mergeFacets(target.getFacets());
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(target.get(), childOp);
      // Runs before rendering so the child op already carries the readonly and enabled state.
      matchReadonlyAndEnabled(fieldEditor, target, editor, childOp);
      
      // now write the editor using the wrapped op
      
      if (log.isLoggable(Level.FINE))
      {
        out.w("\n\n");
        out.w("<!-- editor: ").w(editor.getType()).w(" -->\n");
        out.w("<!-- value: ").w(target.get().getType()).w(" -->\n");
      }

      out.w("<span id='" + childOp.getPath() + "'>");
      editor.write(childOp);
      out.w("</span>");
    }
  }

  /**
   * Bajaux editors get the widget's disabled state as an enabled=false config entry, and readonly
   * comes from the target's write permission alone; every other editor folds both into readonly.
   * Example: a disabled widget over a writable target gives a bajaux editor readonly false with
   * enabled false, but gives any other editor readonly true.
   */
  public static void matchReadonlyAndEnabled(BWidget fieldEditor, OrdTarget target, BHxFieldEditor editor, HxOp childOp)
  {
    if (editor instanceof BHxBajauxFE)
    {
      if (!fieldEditor.getEnabled())
        childOp.setConfig("enabled", BBoolean.FALSE);
      childOp.setReadonly(!target.canWrite());
    }
    else
    {
      childOp.setReadonly(!target.canWrite() || !fieldEditor.getEnabled());
    }
  }
  
  
  /**
   * Always true, so update runs on every cycle whatever the timestamps.
   */
  @Override
  public boolean needsUpdate(BAbsTime lastUpdate, BAbsTime lastModified)
  {
    return true;
  }

  @Override
  public void update(int width, int height, boolean forceUpdate, HxOp op) throws Exception
  {
    BWbFieldEditor fieldEditor = (BWbFieldEditor)op.get();
    BWbFieldEditorBinding bind  = getBinding(fieldEditor);
    HtmlWriter out = op.getHtmlWriter();
    if (bind == null || bind.getOrd().isNull())
    {
      BObject value = fieldEditor.getCurrentValue();
      HxOp childOp = (HxOp)op.make("value", new OrdTarget(op, value));
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(fieldEditor, childOp);
      
      // update emits script, so its FINE diagnostics are JavaScript line comments rather than HTML
      // comments.
      if (log.isLoggable(Level.FINE))
      {
        out.w("\n");
        out.w("// editor:").w(editor.getType()).w("\n");
        out.w("// value:").safe(fieldEditor.getCurrentValue().toString(op)).w("\n");
      }
      editor.update(childOp);
    }
    else
    {
      // resolve Ord to target
      OrdTarget target;
      try
      {
        target = bind.getOrd().resolve(op.getWebOp().get(), op);
      }
      catch(Exception ue)
      {
        if (log.isLoggable(Level.FINE))
          out.w("\n// generic field editor binding unresolved: ").w(bind.getOrd()).w(" -->\n");
        return;
      }

      // resolve an editor for target value
      HxOp childOp = (HxOp)op.make("value", target);
      childOp = childOp.mergeFacets(target.getFacets());
      // Unlike write, the readable check comes after the child op is built; an unreadable target
      // emits no update.
      if (!target.canRead())
        return;
      
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(target.get(), childOp);
      matchReadonlyAndEnabled(fieldEditor, target, editor, childOp);
      
      // now update the editor using the wrapped op
      
      if (log.isLoggable(Level.FINE))
      {
        out.w("\n");
        out.w("// editor:").w(editor.getType()).w("\n");
        out.w("// value:").w(target.get().toString(op)).w("\n");
      }

      editor.update(childOp);
    }
  }

  @Override
  public boolean process(HxOp op)
    throws Exception
  {
    BWbEditor fieldEditor = (BWbEditor)op.get();
    BWbFieldEditorBinding bind  = getBinding(fieldEditor);
    if (bind == null || bind.getOrd().isNull())
    {
      BObject value = fieldEditor.getCurrentValue();
      HxOp childOp = (HxOp)op.make("value", new OrdTarget(op, value));
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(fieldEditor, childOp);
      // The base widget's process runs only when the child editor does not handle the request.
      if(editor.process(childOp))
        return true;
      return super.process(op);
    }
    else
    {
      // resolve Ord to target
      OrdTarget target;
      try
      {
        target = bind.getOrd().resolve(op.getWebOp().get(), op);
      }
      catch(Exception ue)
      {
        // An unresolvable binding is reported as not handled.
        return false;
      }

      HxOp childOp = (HxOp)op.make("value", target);
      childOp = childOp.mergeFacets(target.getFacets());
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(target.get(), childOp);
      matchReadonlyAndEnabled(fieldEditor, target, editor, childOp);
      return editor.process(childOp) || super.process(op);
    }
  }
  
  ///////////////////////////////////////////////////////////////
  // Save
  ///////////////////////////////////////////////////////////////

  @Override
  public BObject save(HxOp op)
    throws Exception
  {
    BWbEditor fieldEditor = (BWbEditor)op.get();
    BWbFieldEditorBinding bind = getBinding(fieldEditor);
    if (bind == null || bind.getOrd().isNull())
    {
      BObject value = fieldEditor.getCurrentValue();
      HxOp childOp = (HxOp)op.make("value", new OrdTarget(op, value));
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(fieldEditor, childOp);
      // The unbound case returns the child editor's saved value, while the bound case writes the
      // value back and returns the widget itself.
      return editor.save(childOp);
    }
    else
    {
      // resolve Ord to target
      OrdTarget target;
      try
      {
        target = bind.getOrd().resolve(op.getWebOp().get(), op);
      }
      catch(Exception e)
      {
        // On resolve failure nothing is written and the widget is returned unchanged.
        return op.get();
      }

      HxOp childOp = (HxOp)op.make("value", target);
      childOp = childOp.mergeFacets(target.getFacets());
      BHxFieldEditor editor = BHxFieldEditor.makeForUx(target.get(), childOp);
      matchReadonlyAndEnabled(fieldEditor, target, editor, childOp);

      BObject newValue = editor.fwSave(childOp);
       
      // if the target isn't a component, walk the target prop path for our parent
      OrdTarget ord = bind.getTarget();
      // A component target is replaced in its parent under its own property.
      if (ord.get() instanceof BComponent)
      {
        // component.  set directly
        BComponent component = (BComponent)ord.get();
        BComplex parent = component.getParent();
        parent.set(component.getPropertyInParent(), (BValue)newValue, op);
        this.fw(2, BBinding.ord, null, null, null);
      }
      else
      {
        // not component.  find parent using target prop path
        BComplex parent = bind.getTarget().getComponent();
        // For any other target, every property but the last is followed from the owning component
        // to reach the direct parent, and then the last one is set. Example: path a, b, c sets c
        // on component.a.b.
        Property[] props = bind.getTarget().getPropertyPathInComponent();
        for(int i=0; i<props.length-1; ++i)
        {
          Property prop = props[i];
          parent = (BComplex)parent.get(prop);
        }
        Property prop = props[props.length-1];
        parent.set(prop, (BValue)newValue, op);
      }
    }
    return op.get();
  }
  //////////////////////////////////////////////////////////////////////////
  // Bindings
  //////////////////////////////////////////////////////////////////////////

  private BWbFieldEditorBinding getBinding(BWidget w)
  {
    // Returns the first field editor binding in binding order, or null when the widget has none.
    BBinding[] bind = w.getBindings();
    for(int i=0; i<bind.length; ++i)
      if (bind[i] instanceof BWbFieldEditorBinding)
        return (BWbFieldEditorBinding)bind[i];
    return null;
  }
  
}
