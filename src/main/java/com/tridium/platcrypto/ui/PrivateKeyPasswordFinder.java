package com.tridium.platcrypto.ui;

import com.tridium.workbench.util.BPasswordPromptDialog;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.security.BPassword;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * PrivateKeyPasswordFinder - When reading a PEM file that contains a private key
 * and the password is required to decode the key then the parser needs to ask 
 * the user for a password. This implementation prompts with a password dialog.
 *
 */
public class PrivateKeyPasswordFinder
{
  /**
   * The owner is the parent widget of the password dialog.
   */
  public PrivateKeyPasswordFinder(BWidget owner)
  {
    this.owner = owner;
  }
  
  /**
   * Ask the user for the password and return it as a char[].
   * @return char[] - User password, or null if the prompt was cancelled
   */
  public char[] getPassword()
  {
    BPassword response = BPasswordPromptDialog.open(owner,
                                                    lex.get("pem.prompt.password.title"),
                                                    lex.get("pem.prompt.password.description")
                                                   );
    if(response == null)
    {
      return null;
    }
    
    // Reading the password value needs privileges that callers of this finder may not have.
    String password = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      public String run()
      {
        return response.getValue();
      }
    });
    
    // A new char array is built from the String, and the String itself cannot be cleared
    // afterwards.
    return password.toCharArray();
  }

  protected static Lexicon lex = Lexicon.make("platCrypto");
  private BWidget owner;
}
