// Stand-in for the framework's security dashboard (javax.baja.security.dashboard): a lexicon key of
// a type's module with its format arguments, made into text when shown.
package javax.baja.security.dashboard;

import java.text.MessageFormat;

import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class LexiconFormatInfo
{
  public static LexiconFormatInfo make(Type type, String key, Object... args)
  {
    return new LexiconFormatInfo(type.getModuleName(), key, args);
  }

  private LexiconFormatInfo(String module, String key, Object[] args)
  {
    this.module = module;
    this.key = key;
    this.args = args.clone();
  }

  public String getKey() { return key; }

  /** The lexicon text of the key (the key itself when the lexicon has none), formatted with the arguments. */
  public String format(Context cx)
  {
    return MessageFormat.format(Lexicon.make(module).getText(key, key), args);
  }

  private final String module;
  private final String key;
  private final Object[] args;
}
