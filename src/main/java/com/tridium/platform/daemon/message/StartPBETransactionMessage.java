package com.tridium.platform.daemon.message;

import com.tridium.nre.security.PBEEncodingKey;

import java.io.IOException;
import java.util.Objects;

/**
 * StartPBETransactionMessage is a message to indicate that
 * the host will start a PBE update transaction.  This message
 * will return a transaction id.
 */
public final class StartPBETransactionMessage
    extends EncryptableXmlResponseMessage
    implements AutoCloseable
{
  /**
   * Create a StartPBETransactionMessage for a transaction
   * that will use the given PBEEncodingKey.
   * 
   * The message will make and own a copy of the given key.
   * If the given key is set to be closed after use,then the
   * key will be closed by this method.
   */
  public StartPBETransactionMessage(PBEEncodingKey encodingKey, boolean closeEncodingKey)
      throws IOException
  {
    // Runs the base constructor before the key is checked and copied.
    super();
    
    Objects.requireNonNull(encodingKey);
    
    // Holds a private copy so that closing the caller's key later cannot affect this message.
    this.encodingKey = (PBEEncodingKey)encodingKey.newCopy();
    // The caller's key is closed only after the copy is taken, so the copy stays usable.
    if (closeEncodingKey) encodingKey.close();
  }

  @Override
  public String getMessageString()
  {
    // Every key field goes into the query, and only the pass phrase passes through prepareMessage.
    return "/niagara/" + 
        "?transactioninfo=true&transaction=new"            + 
        "&encodingValidator="      + encodingKey.getEncodedValidator()             +
        "&encodingIterationCount=" + encodingKey.getEncodingIterationCount()       + 
        "&encodingSalt="           + encodingKey.getEncodingSaltHex()              + 
        "&encodingPassPhrase="     + prepareMessage(encodingKey.getPassPhrase())   + 
        "&" + "sharedKeyName" + "=" + sharedSecretKey.getName();
  }

  @Override
  public void close()
  {
    encodingKey.close();
  }

  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }
  
  /**
   * Hands the transaction id and a fresh key copy to the transfer message, then closes this
   * message's own key.
   */
  public void initializeMessage(FileTransferMessage fileTransferMessage)
  {
    Objects.requireNonNull(fileTransferMessage);
    // Stops a second call, because the key is closed at the end of the first.
    if (encodingKey.isClosed()) throw new IllegalStateException("Cannot use closed encoding key");
    
    fileTransferMessage.setTransactionId(getResponse().get("transactionId"));
    // The transfer message gets its own copy, so the close below leaves it intact.
    fileTransferMessage.setPBEEncodingInfo((PBEEncodingKey)encodingKey.newCopy());
    
    close();
  }

  private final PBEEncodingKey encodingKey;

}
