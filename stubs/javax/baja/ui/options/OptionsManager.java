// Stand-in for the UI toolkit's options store contract (javax.baja.ui.options.OptionsManager): the
// application loads and saves user options through it.
package javax.baja.ui.options;

import javax.baja.sys.Type;

public interface OptionsManager
{
  BOptions load(Type type);
  void save(BOptions options);
}
