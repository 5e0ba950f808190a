package com.tridium.workbench.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BCompositeEditor picks which properties of a component are exposed
 * on its composite (the composite flag of the slot).
 */
public class BCompositeEditor
  extends BGridPane
{
  public BCompositeEditor() { this(null); }

  public BCompositeEditor(BComponent component)
  {
    super(1);
    this.component = component;
    if (component == null) return;
    props = component.getPropertiesArray();
    boxes = new BCheckBox[props.length];
    for (int i = 0; i < props.length; ++i)
    {
      boxes[i] = new BCheckBox(props[i].getName(), (component.getFlags(props[i]) & Flags.COMPOSITE) != 0);
      add("p" + i, boxes[i]);
    }
  }

  /** Set the composite flags as ticked. */
  public void save()
  {
    for (int i = 0; i < props.length; ++i)
    {
      int f = component.getFlags(props[i]);
      component.setFlags(props[i], boxes[i].isSelected() ? f | Flags.COMPOSITE : f & ~Flags.COMPOSITE, null);
    }
  }

  /** Edit the component's composite in a dialog and save on OK. */
  public static void openInDialog(BWidget owner, BComponent component)
  {
    BCompositeEditor ed = new BCompositeEditor(component);
    if (BDialog.open(owner, "Composite", ed, BDialog.OK_CANCEL) == BDialog.OK) ed.save();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompositeEditor.class);

  final BComponent component;
  Property[] props = new Property[0];
  BCheckBox[] boxes = new BCheckBox[0];
}
