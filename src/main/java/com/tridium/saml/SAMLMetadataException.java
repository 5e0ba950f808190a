package com.tridium.saml;

import javax.baja.util.Lexicon;

/**
 * Represents an error related to accessing the SAML Metadata.
 */
public class SAMLMetadataException extends SAMLException
{
  private static final String GENERIC_ERROR_MSG =
    "saml.exception.message.generic.metadata";
  
  /**
   * Creates the exception with the given error message.
   * @param message The error message
   */
  public SAMLMetadataException(String message)
  {
    super(message);
  }

  /**
   * Creates the exception with the given error message and cause.
   * @param message The error message
   * @param cause The original cause
   */
  public SAMLMetadataException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  /**
   * Fixed generic text for metadata errors, independent of the constructor message.
   */
  @Override
  public String getGenericErrorMessage()
  {
    // The key is resolved in the SAMLException lexicon.
    Lexicon lex = Lexicon.make(SAMLException.class);
    return lex.get(GENERIC_ERROR_MSG);
  }
}
