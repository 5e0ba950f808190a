package com.tridium.saml;

import javax.baja.util.Lexicon;

/**
 * Exception type for errors encountered during creating of AuthnRequests.
 */
public class SAMLAuthnRequestException extends SAMLException
{
  /**
   * Serialization id; keep it unchanged for serialized instances to remain readable.
   */
  private static final long serialVersionUID = -5362056426247924743L;
  private static final String GENERIC_ERROR_MSG =
    "saml.exception.message.generic.authnRequest";
  
  /**
   * Creates the exception with the given error message.
   * @param message The error message
   */
  public SAMLAuthnRequestException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with the given error message and cause.
   * @param message The error message
   * @param cause The original cause
   */
  public SAMLAuthnRequestException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  @Override
  public String getGenericErrorMessage()
  {
    // The lexicon is made from SAMLException, not this subclass, so this key must sit in the
    // shared SAML lexicon beside the other generic messages.
    Lexicon lex = Lexicon.make(SAMLException.class);
    return lex.get(GENERIC_ERROR_MSG);
  }
}
