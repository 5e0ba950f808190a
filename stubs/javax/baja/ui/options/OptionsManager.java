// Stand-in for the UI toolkit's options store contract (javax.baja.ui.options.OptionsManager): the
// application loads and saves user options through it.
package javax.baja.ui.options;

import javax.baja.sys.Type;

public interface OptionsManager
{
  BOptions load(Type type);
  /** The options of the key (a file of their own), of the type. */
  default BOptions load(String key, Type type) { return load(type); }
  void save(BOptions options);
}
