// Stand-in for the framework core (javax.baja.sys): a checked exception whose message is a lexicon text.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableException extends BajaException
{
  public LocalizableException(Lexicon lexicon, String key)
  {
    super(lexicon.getText(key));
  }

  public LocalizableException(String module, String key) { this(Lexicon.make(module), key); }
}
