/*
 * Supplies a passphrase fixed at construction: the string is wrapped once into a BPassword, and
 * every get call returns that same object.
 */
package com.tridium.migrator;

import java.util.Objects;
import java.util.function.Supplier;

import javax.baja.security.BPassword;

class InsecurePassPhraseSupplier implements Supplier<BPassword>
{
  public InsecurePassPhraseSupplier(String insecurePassPhrase)
  {
    // A null string is rejected here, before any password object is made.
    Objects.requireNonNull(insecurePassPhrase);
    this.insecurePassPhrase = BPassword.make(insecurePassPhrase);
  }

  /**
   * Returns the passphrase given at construction.
   *
   * @return the passphrase object
   */
  @Override
  public BPassword get()
  {
    return insecurePassPhrase;
  }

  private final BPassword insecurePassPhrase;
}
