package javax.baja.workbench.fieldeditor;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;

/**
 * BWbFieldEditorBinding binds a field editor widget to the value its ord resolves to: the editor
 * shows the target's value each time it changes.
 */
public class BWbFieldEditorBinding
  extends BBinding
{
  public BWbFieldEditorBinding() {}

  @Override
  public void targetChanged()
  {
    super.targetChanged();
    OrdTarget target = getTarget();
    BObject value = target == null ? null : target.get();
    if (value != null && getWidget() instanceof BWbFieldEditor)
      ((BWbFieldEditor)getWidget()).loadValue(value, target);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFieldEditorBinding.class);
}
