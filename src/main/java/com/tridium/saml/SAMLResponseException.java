package com.tridium.saml;

import javax.baja.util.Lexicon;

/**
 * Wrapper Exception for errors encountered during retrieving of SAML Responses.
 */
public class SAMLResponseException extends SAMLException
{
  private static final String GENERIC_ERROR_MSG =
    "saml.exception.message.generic.response";
  
  /**
   * Creates the exception with the given error message
   * @param message The error message
   */
  public SAMLResponseException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with the given error message and cause.
   * @param message The error message
   * @param cause The original cause
   */
  public SAMLResponseException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  /**
   * Fixed generic text for response errors, independent of the constructor message.
   */
  @Override
  public String getGenericErrorMessage()
  {
    // The key is resolved in the SAMLException lexicon.
    Lexicon lex = Lexicon.make(SAMLException.class);
    return lex.get(GENERIC_ERROR_MSG);
  }
}
