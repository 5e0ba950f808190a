package com.tridium.platform.daemon;

import com.tridium.nre.security.NullAlgorithmBundle;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.PBEEncodingKey;
import com.tridium.nre.security.SecretChars;
import com.tridium.platform.daemon.message.AbortFileTransactionMessage;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.InitializePBEMessage;
import com.tridium.platform.daemon.message.StartPBETransactionMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * DaemonClientEncodingInfo is the client's view of a PBE encoding info object.
 *
 */
public class DaemonClientEncodingInfo
  extends PBEEncodingInfo
  implements AutoCloseable
{
/**
 * Constructor
 */
  private DaemonClientEncodingInfo(XElem elem, BDaemonSession session)
    throws IOException
  {
    // Validator, salt and iteration count come from the daemon's reply; a missing iteration count
    // attribute makes geti throw, so make fails.
    super(elem.get("encodingValidator"), elem.get("encodingSalt"), elem.geti("encodingIterationCount"));
    transactionId = elem.get("transactionId");
    this.session = session;
  }

  /**
   * Constructor
   */
  protected DaemonClientEncodingInfo(BDaemonSession session, String transactionId)
  throws IOException
  {
    // No algorithm parameters here; the instance only carries a transaction id so close can abort
    // it.
    super(NullAlgorithmBundle.getInstance());
    this.session = session;
    this.transactionId = transactionId;
  }

/**
 * Static builder which initializes a PBEEncodingInfo object
 * with data from the daemon.
 */
  public static DaemonClientEncodingInfo make(BDaemonSession session)
  {
    Objects.requireNonNull(session);
    // Both streams are closed on every path, including when parsing fails.
    try(InputStream inRaw = session.getInputStream(new InitializePBEMessage());
        BufferedInputStream in = new BufferedInputStream(inRaw))
    {
      // Parse the stream
      return new DaemonClientEncodingInfo(XParser.make(in).parse(), session);
    }
    catch(RuntimeException e)
    {
      // Runtime exceptions pass through unwrapped so callers see the original type.
      throw e;
    }
    catch(Exception e) 
    {
      // Checked exceptions such as IOException are wrapped so make needs no throws clause.
      throw new BajaRuntimeException(e);
    }
  }

/**
 * Static builder that returns a DaemonClientEncodingInfo configured
 * with the parameters of a supplied PBE key. Creates a PBE transaction
 * with the supplied key.
 */
  public static DaemonClientEncodingInfo make(BDaemonSession session, PBEEncodingKey encodingKey)
    throws IOException
  {
    Objects.requireNonNull(session);
    Objects.requireNonNull(encodingKey);

    // The message is closed with the streams once the reply is parsed; the returned object keeps
    // only the transaction id.
    try(StartPBETransactionMessage message = new StartPBETransactionMessage(encodingKey, false);
        InputStream inRaw = session.getInputStream(message);
        BufferedInputStream in = new BufferedInputStream(inRaw))
    {
      // Parse the stream
      return new DaemonClientEncodingInfo(XParser.make(in).parse(), session);
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e) 
    {
      throw new BajaRuntimeException(e);
    }
  }

/**
 * Create a {@link FileTransferMessage} for the session's file space, initialized
 * for an encrypted transfer using the supplied key.
 *
 */
  public static FileTransferMessage makeMessage(BDaemonSession session, PBEEncodingKey key)
    throws Exception
  {
    Objects.requireNonNull(session);
    Objects.requireNonNull(key);

    // Create the message
    FileTransferMessage result = new FileTransferMessage(session.getFileSpace());

    // Initialize for a secure transaction
    makeMessageInitializer(session, Optional.of(key), Optional.empty()).accept(result);

    // Return the message
    return result;
  }

/**
 * Return an initializer that configures a {@link FileTransferMessage} using the
 * supplied encoding info and/or pass phrase.
 */
  public static Consumer<FileTransferMessage> makeMessageInitializer(BDaemonSession session,
                                                                     Optional<PBEEncodingInfo> encodingInfoParam,
                                                                     Optional<SecretChars> passPhrase)
    throws Exception
  {
    Objects.requireNonNull(session);
    Objects.requireNonNull(encodingInfoParam);
    Objects.requireNonNull(passPhrase);

    // With neither encoding info nor pass phrase the transfer goes unencrypted.
    if(encodingInfoParam.isPresent() == false)
    {
      // If no pass phrase is active then return a no-op initializer
      if(passPhrase.isPresent() == false)
        return ftm -> {};

      // Set up initializer using a key made from the pass phrase
      PBEEncodingKey encodingKey = new PBEEncodingKey(passPhrase.get());

      try
      {
        // Passing true here starts a transaction whose message initializes later transfer
        // messages.
        StartPBETransactionMessage startTransaction = new StartPBETransactionMessage(encodingKey, true);
        // A non-null error text means the daemon refused the transaction; the message is closed
        // before throwing so it is not left open.
        String transactionError = session.getErrorText(startTransaction);
        if(transactionError != null)
        {
          startTransaction.close();
          throw new BajaRuntimeException(transactionError);
        }

        // The returned initializer holds the open transaction message; it is not closed here.
        return startTransaction::initializeMessage;
      }
      finally
      {
        // The key is closed on every path, including a refused transaction.
        encodingKey.close();
      }
    }
    else
    {
      // A key is supplied, or a pass phrase is available to make one
      if((encodingInfoParam.get() instanceof PBEEncodingKey) || (passPhrase.isPresent() == true))
      {
        PBEEncodingKey encodingKey;
        
        // if the supplied encoding info is a key already then use a copy of it
        if(encodingInfoParam.get() instanceof PBEEncodingKey)
        {
          // A copy is used so the caller's key is left open and unchanged.
          encodingKey = (PBEEncodingKey)((PBEEncodingKey)encodingInfoParam.get()).newCopy();
        }
        // Else if not then a pass phrase is required to generate a processing key
        else
        {
          // The pass phrase is only read here when the encoding info is not itself a key.
          encodingKey = encodingInfoParam.get().makePBEKey(passPhrase.get());
        }

        try
        {
          // Start a PBE transaction on the daemon
          StartPBETransactionMessage startTransaction = new StartPBETransactionMessage(encodingKey, true);
          String transactionError = session.getErrorText(startTransaction);
          if(transactionError != null)
          {
            startTransaction.close();
            throw new BajaRuntimeException(transactionError);
          }

          // The key made or copied above is closed on every path, including a refused transaction.
          return startTransaction::initializeMessage;
        }
        finally
        {
          encodingKey.close();
        }
      }
      else
      {
        // Otherwise just attach the supplied encoding info to the message
        return ftm -> ftm.setPBEEncodingInfo(encodingInfoParam.get());
      }
    }
  }

  /**
   * A lost connection is ignored so close never fails once the daemon is unreachable.
   */
  @Override
  public void close()
  {
    try
    {
      // Aborts the daemon transaction named by transactionId.
      session.sendMessage(new AbortFileTransactionMessage(transactionId));
    }
    catch(ConnectException ignore){}
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  private final String transactionId;
  private final BDaemonSession session;
}
