// Stand-in for the UI toolkit's options component (javax.baja.ui.options.BOptions): load() asks the
// application's options manager, else makes a fresh instance; save() hands it back.
package javax.baja.ui.options;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BOptions extends BComponent
{
  public static final Topic optionsSaved = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptions.class);

  public static BOptions load(Type type)
  {
    OptionsManager m = BWidget.getApplication() == null ? null : BWidget.getApplication().getOptionsManager();
    return m != null ? m.load(type) : (BOptions)type.getInstance();
  }

  /** The options kept under the key (a file of their own), of the type. */
  public static BOptions load(String key, Type type)
  {
    OptionsManager m = BWidget.getApplication() == null ? null : BWidget.getApplication().getOptionsManager();
    return m != null ? m.load(key, type) : (BOptions)type.getInstance();
  }

  /** Called once the options are decoded from their file. */
  public void loaded() {}

  public void save()
  {
    OptionsManager m = BWidget.getApplication() == null ? null : BWidget.getApplication().getOptionsManager();
    if (m != null) m.save(this);
  }
}
