package com.tridium.platDaemon.ui.commissioningwizard;

/**
 * A lexicon locale the commissioning wizard can install on the host; two are the same when their
 * locales are.
 */
public class LexiconSourceModel
{
  public LexiconSourceModel(String locale)
  {
    this.locale = locale;
  }

  public boolean equals(Object o)
  {
    return o instanceof LexiconSourceModel && ((LexiconSourceModel)o).locale.equals(locale);
  }

  public int hashCode() { return locale.hashCode(); }

  public String toString() { return locale; }

  final String locale;
}
