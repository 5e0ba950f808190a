// Stand-in for the UI toolkit's most-recently-used button (javax.baja.ui.options.BMruButton): a button
// with a history of the values used, kept per name for the process; picking one goes to the controller.
package javax.baja.ui.options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;

public class BMruButton extends BButton
{
  /** Told when the user picks a value of the history. */
  public static class MruController
  {
    public void select(String value) {}
    public String toDisplayString(String value) { return value; }
  }

  /** The history of one name: the most recent value first. */
  public static class MruOptions
  {
    public void save(String value) { values.remove(value); values.add(0, value); while (values.size() > 10) values.remove(10); }
    public String[] getHistory(Object filter) { return values.toArray(new String[0]); }
    final List<String> values = new ArrayList<>();
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMruButton.class);

  public BMruButton() { this(""); }
  public BMruButton(String name) { this.name = name; }

  public MruOptions getMruOptions() { return HISTORY.computeIfAbsent(name, n -> new MruOptions()); }
  public MruController getMruController() { return controller; }
  public void setMruController(MruController c) { controller = c; }
  public Object getFilter() { return null; }

  /** Pick a value of the history, as a user does from the button's menu. */
  public void pick(String value) { if (controller != null) controller.select(value); }

  private static final Map<String, MruOptions> HISTORY = new HashMap<>();
  private final String name;
  private MruController controller = new MruController();
}
