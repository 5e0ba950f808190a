/*
 * Prompts on the console for a passphrase, requires the same text to be entered twice and to pass
 * the default password strength check, then caches it as an AES-256 encoded BPassword. Later calls
 * return the cached value. Each entry is held in a SecretChars that is closed when its loop pass
 * ends.
 */
package com.tridium.migrator;

import com.tridium.nre.security.SecretChars;

import java.io.Console;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.sys.Localizable;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;

public class LazyConsolePassPhraseSupplier implements Supplier<BPassword>
{
  /**
   * Returns the cached passphrase or prompts for one on the console until a valid,
   * confirmed passphrase is entered. An empty entry returns null.
   *
   * @return the passphrase object
   */
  @Override
  public BPassword get()
  {
    // An empty entry is never cached, so a call after one that returned null prompts again.
    if (passPhrase != null)
    {
      return passPhrase;
    }

    // System.console() is null when there is no interactive console, so this fails here instead
    // of prompting.
    Console console = System.console();
    if (console == null)
    {
      throw new IllegalStateException("No interactive console is available to read the passphrase");
    }

    while (true)
    {
      System.out.println(LEXICON.getText("migrate.passphrase.header"));
      try (SecretChars passPhrase1 =
             new SecretChars(console.readPassword("%s ", LEXICON.getText("migrate.passphrase.enter")), true))
      {
        // An empty first entry ends the prompt at once, without asking for confirmation.
        if (passPhrase1.size() == 0)
        {
          return null;
        }

        try
        {
          try (SecretChars passPhrase2 =
                 new SecretChars(console.readPassword("%s ", LEXICON.getText("migrate.passphrase.confirm")), true))
          {
            if (Arrays.equals(passPhrase1.get(), passPhrase2.get()))
            {
              AtomicReference<Localizable> message = new AtomicReference<>();
              // When the check fails, the callback stores the reason in message, which is printed
              // below before the loop asks again.
              if (BPasswordStrength.DEFAULT.isPasswordValid(passPhrase1.get(), message::set))
              {
                // Built while passPhrase1 is still open, before try-with-resources closes it on
                // return.
                passPhrase = BPassword.make(passPhrase1.get(), BAes256PasswordEncoder.ENCODING_TYPE);
                return passPhrase;
              }
              else
              {
                System.out.println(message.get().toString(null));
              }
            }
            else
            {
              System.out.println(LEXICON.getText("migrate.passphrase.mismatch"));
            }
          }
        }
        finally
        {
          // Printed after every confirmation attempt, whether it was a mismatch, a rejected
          // passphrase or a success. On success it prints before the return completes.
          System.out.println(LEXICON.getText("migrate.passphrase.recorded"));
        }
      }
    }
  }

  /**
   * Stays null until a confirmed, valid passphrase is accepted.
   */
  private BPassword passPhrase = null;

  private static final Lexicon LEXICON = Lexicon.make("migrator");
}
