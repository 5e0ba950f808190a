package com.tridium.saml;

import javax.baja.util.Lexicon;

/**
 * Wrapper Exception for errors encountered during the login flow for SAML.
 */
public class SAMLLoginException extends SAMLException
{
  private static final String GENERIC_ERROR_MSG =
    "saml.exception.message.generic.login";
  
  /**
   * Creates the exception with the given error message
   * @param message The error message
   */
  public SAMLLoginException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with the given error message and cause.
   * @param message The error message
   * @param cause The original cause
   */
  public SAMLLoginException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  /**
   * Fixed generic text for login errors, independent of the constructor message.
   */
  @Override
  public String getGenericErrorMessage()
  {
    // The key is resolved in the SAMLException lexicon.
    Lexicon lex = Lexicon.make(SAMLException.class);
    return lex.get(GENERIC_ERROR_MSG);
  }
}
