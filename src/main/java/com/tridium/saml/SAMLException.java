package com.tridium.saml;

import javax.baja.util.Lexicon;

/**
 * Base of the SAML module's exceptions: an error met while building, sending or checking a SAML
 * message. Its message holds the details (logged); the generic error message is the fixed text
 * shown to the user.
 */
public class SAMLException extends Exception
{
  private static final String GENERIC_ERROR_MSG =
    "saml.exception.message.generic";

  /**
   * Creates the exception with the given error message
   * @param message The error message
   */
  public SAMLException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with the given error message and cause.
   * @param message The error message
   * @param cause The original cause
   */
  public SAMLException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Fixed generic text for SAML errors, independent of the constructor message.
   */
  public String getGenericErrorMessage()
  {
    Lexicon lex = Lexicon.make(SAMLException.class);
    return lex.get(GENERIC_ERROR_MSG);
  }
}
