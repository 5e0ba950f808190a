package com.tridium.clientCertAuth;

/**
 * Custom exception to indicate errors related to Client Certificate Authentication.
 */
public class ClientCertAuthException
        extends Exception
{
  /**
   * Creates an exception with the provided detailed and user messages
   *
   * @param detailedMessage The message containing details about the error
   * @param userMessage     The message containing a friendlier error message, for rendering to users
   */
  public ClientCertAuthException(String detailedMessage, String userMessage)
  {
    // The detailed message goes to getMessage, and the user message is kept separately for
    // display.
    super(detailedMessage);
    this.userMessage = userMessage;
  }

  /**
   * Creates an exception with the provided message.
   *
   * @param message The message containing details about the error
   */
  public ClientCertAuthException(String message)
  {
    super(message);
    // With a single message, the detailed and user messages are the same text.
    this.userMessage = message;
  }

  /**
   * Creates an exception with the provided message and cause.
   *
   * @param detailedMessage The message containing details about the error
   * @param userMessage     The message containing a friendlier error message, for rendering to users
   * @param cause           A reference to the original error that was caught
   */
  public ClientCertAuthException(String detailedMessage, String userMessage, Throwable cause)
  {
    super(detailedMessage, cause);
    this.userMessage = userMessage;
  }

  /**
   * Creates an exception with the provided cause.
   *
   * @param message The message containing details about the error
   * @param cause   A reference to the original error that was caught
   */
  public ClientCertAuthException(String message, Throwable cause)
  {
    super(message, cause);
    // The user message equals the detailed message, so it should not contain internal detail.
    this.userMessage = message;
  }

  /**
   * Gets the detailed error message, as provided by the constructor.
   *
   * @return The detailed error message, as provided by the constructor.
   */
  public String getDetailedErrorMessage()
  {
    return getMessage();
  }

  /**
   * Gets the user-friendly error message, as provided by the constructor.
   *
   * @return The user-friendly error message, as provided by the constructor.
   */
  public String getUserErrorMessage()
  {
    return userMessage;
  }

  private final String userMessage;
}
