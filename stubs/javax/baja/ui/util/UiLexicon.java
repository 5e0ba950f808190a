// Stand-in for the UI toolkit's lexicon (javax.baja.ui.util.UiLexicon): a module lexicon that also
// builds menus from its keys; "module" is the lexicon itself, for the commands made from it.
package javax.baja.ui.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Sys;
import javax.baja.ui.BMenu;
import javax.baja.util.Lexicon;

public class UiLexicon extends Lexicon
{
  public static UiLexicon bajaui() { return make("bajaui"); }
  public static UiLexicon make(String module) { return LEXICONS.computeIfAbsent(module, UiLexicon::new); }
  public static UiLexicon makeUiLexicon(String module) { return make(module); }
  public static UiLexicon makeUiLexicon(Class<?> cls) { return make(Sys.loadType(cls).getModuleName()); }
  public static UiLexicon makeUiLexicon(javax.baja.sys.BModule module) { return make(module.getModuleName()); }

  protected UiLexicon(String module)
  {
    super(module);
    this.module = this;
  }

  /** An empty menu labelled by the key's text. */
  public BMenu buildMenu(String key) { return new BMenu(getText(key)); }

  public final Lexicon module;

  private static final Map<String, UiLexicon> LEXICONS = new ConcurrentHashMap<>();
}
