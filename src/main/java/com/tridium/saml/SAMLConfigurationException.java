package com.tridium.saml;

import javax.baja.util.Lexicon;

/**
 * Wrapper Exception for anything that should be the result of a human configuration error.
 */
public class SAMLConfigurationException extends SAMLException
{
  private static final String GENERIC_ERROR_MSG =
    "saml.exception.message.generic.config";
  
  /**
   * Creates the exception with the given error message
   * @param message The error message
   */
  public SAMLConfigurationException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with the given error message and cause.
   * @param message The error message
   * @param cause The original cause
   */
  public SAMLConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  /**
   * Returns a fixed generic text for configuration errors, independent of the specific message
   * given to the constructor.
   */
  @Override
  public String getGenericErrorMessage()
  {
    // Looked up in the SAMLException lexicon, so the key must be defined there.
    Lexicon lex = Lexicon.make(SAMLException.class);
    return lex.get(GENERIC_ERROR_MSG);
  }
}
