package com.tridium.saml;

import javax.baja.util.Lexicon;

/**
 * Represents an error related to the SAML configuration of an IdP.
 */
public class SAMLIdPConfigurationException extends SAMLException
{
  private static final long serialVersionUID = 8890394659590286563L;
  // Lexicon key for the generic error message.
  private static final String GENERIC_ERROR_MSG =
    "saml.exception.message.generic.idpconfig";
  
  /**
   * Creates the exception with the given error message.
   * @param message The error message
   */
  public SAMLIdPConfigurationException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with the given error message and cause.
   * @param message The error message
   * @param cause The original cause
   */
  public SAMLIdPConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Gives a fixed generic text for IdP configuration errors, separate from the detailed message
   * passed at construction.
   */
  @Override
  public String getGenericErrorMessage()
  {
    // Uses the SAMLException lexicon rather than one for this subclass.
    Lexicon lex = Lexicon.make(SAMLException.class);
    return lex.get(GENERIC_ERROR_MSG);
  }
}
