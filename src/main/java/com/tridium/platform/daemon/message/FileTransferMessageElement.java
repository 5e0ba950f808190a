package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.file.BDaemonFileSpace;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Set;

import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

/**
 * A FileTransferMessageElement is an element of a larger FileTransferMessage. It
 *   performs a single POST, GET or DELETE. For example, in a larger POST of a directory tree,
 *   all the children would be instances of FileTransferMessageElement.
 *
 */
public class FileTransferMessageElement
{
  /**
   * Parameterized constructor
   */
  protected FileTransferMessageElement(final FilePath pPath, final BDaemonFileSpace space)
  {
    // The URI is computed once from the path, and getUri always returns this value.
    shortUri = space.filePathToUri(pPath);
    path = pPath;
    this.space = space;
  }

  /**
   * Parameterized constructor
   */
  public FileTransferMessageElement(final FilePath path, final InputStream pStream, final long pSize, final BDaemonFileSpace space)
  {
    this(path, space);
    stream = pStream;
    size = pSize;
  }

  /**
   * Get the request method for this element.  Subclasses
   *   should override this to return GET, DELETE or POST as appropriate
   *
   * @return the request method.
   */
  public String getRequestMethod()
  {
    return "POST";
  }

  /**
   * Get the full URI to use. Full simply means that it will include transactional related
   *   information to determine the context.
   *
   * @param msg the message
   * @param first true if it is the first element in the message.
   *
   * @return the full URI
   */
  public String getFullUri(final FileTransferMessage msg, final boolean first)
  {
    final StringBuilder result = new StringBuilder(getUri());

    // Auto-commit uses a standalone transaction and carries the PBE parameters. A known
    // transaction id joins that transaction without PBE parameters. Only the first element may
    // open a new one.
    if (msg.isAutoCommit())
    {
      result.append("?transaction=standalone");
      if (msg.getPBEEncodingInfo() != null)
      {
        result.append("&encodingValidator=").append(msg.getPBEEncodingInfo().getEncodedValidator());
        result.append("&encodingIterationCount=").append(String.valueOf(msg.getPBEEncodingInfo().getEncodingIterationCount()));
        result.append("&encodingSalt=").append(msg.getPBEEncodingInfo().getEncodingSaltHex());
      }
    }
    else if (msg.getTransactionId() != null)
    {
      // PBE parameters are not repeated once a transaction id exists.
      result.append("?transaction=current&transactionId=");
      result.append(msg.getTransactionId());
    }
    else if (first)
    {
      // first in the sequence
      result.append("?transaction=new");
      if (msg.getPBEEncodingInfo() != null)
      {
        result.append("&encodingValidator=").append(msg.getPBEEncodingInfo().getEncodedValidator());
        result.append("&encodingIterationCount=").append(String.valueOf(msg.getPBEEncodingInfo().getEncodingIterationCount()));
        result.append("&encodingSalt=").append(msg.getPBEEncodingInfo().getEncodingSaltHex());
      }
    }
    else
    {
      // A non-first element of a non-auto-commit message requires setTransactionId to have been
      // called.
      throw new IllegalStateException("program error: missing transaction id");
    }

    return result.toString();
  }

  /**
   * Get the (uri encoded) URI for this element without any
   *   query parameters.
   *
   * @return the uri
   */
  public String getUri()
  {
    return shortUri;
  }

  /**
   * Get the filepath
   *
   * @return the filePath
   */
  public FilePath getFilePath()
  {
    return path;
  }

  /**
   * Most subclasses of FileTransferMessageElement will need to override this
   *
   * @return an input stream for accessing the contents of the element.
   */
  public InputStream getStream()
    throws IOException
  {
    return stream;
  }

  protected BDaemonFileSpace getDaemonFileSpace()
  {
    return space;
  }

  /**
   * Get the size of the raw data associated with this element.
   *
   * @return the data size
   */
  public long getSize()
  {
    return size;
  }

  /**
   * Initialize the progress counter.
   *
   */
  public void initProgress()
  {
    transferComplete = 0;
    // The element total comes from getSize at this point. With size 0, getProgress reports 100.
    transferTotal = getSize();
  }

  /**
   * update the progress of this transfer.
   *
   */
  public void updateProgress(int nWritten)
  {
    transferComplete += nWritten;
  }

  /**
   * Get the progress of this transfer.
   *
   */
  public int getProgress()
  {
    // For example, 30 of 120 bytes gives 25. A zero total reports 100.
    return transferTotal == 0 ? 100 : (int)(100.0 * transferComplete / transferTotal);
  }

  /**
   * Update transferTo and transferFrom information about this item
   *
   * @param removed - set of files that will be removed in this transfer
   * @param transferred - files that will be transferred in this operation
   */
  public void updateTransferInfo(final Set<FilePath> removed, final Set<FilePath> transferred)
  {
    // A path being transferred is no longer counted as removed.
    removed.remove(getFilePath());
    transferred.add(getFilePath());
  }

  /**
   * Get an icon for this type of element.
   *
   */
  public BIcon getIcon()
  {
    return icon;
  }

  @Override
  public String toString()
  {
    return getRequestMethod() + ' ' + getUri();
  }

  protected String getProgressLexiconKey()
  {
    return "FileTransferMessageElement.progress";
  }

  public String getProgressText()
  {
    // The URI is decoded for display, since getUri returns it URL-encoded.
    return lex.getText(getProgressLexiconKey(), new Object[] { HttpUtil.decodeUrl(getUri())});
  }

  /**
   * Get the difference between the size of this element and the size of the
   *   existing file on the daemon.
   *
   * @throws AuthenticationException when authentication fails
   * @throws ConnectException if unable to connect
   */
  public long getSizeDelta(final BDaemonSession session, final FileTransferMessage msg)
    throws AuthenticationException, ConnectException
  {
    // Positive when this element is larger than the daemon's copy. A missing file counts as 0, so
    // the delta is the full size.
    return getSize() - getExistingSize(session, msg);
  }

  /**
   * Get the size of the existing file on the daemon.
   *
   * @throws AuthenticationException when authentication fials
   * @throws ConnectException if unable to connect
   */
  public long getExistingSize(final BDaemonSession session, final FileTransferMessage msg)
    throws AuthenticationException, ConnectException
  {
    // -1 marks "not looked up yet". Once set, the value is reused, so each element looks up its
    // size at most once.
    if (existingSize == -1)
    {
      // first check to see if we've got the current one cached
      int cacheStatus = msg.getCache().getCacheStatus(getFilePath());
      // For status 0 the size comes from the cached store, with a directory counting as 0.
      if (cacheStatus == 0)
      {
        BIFileStore existingStore = msg.getCache().getStore(getFilePath());
        if (existingStore.isDirectory())
        {
          existingSize = 0;
        }
        else
        {
          existingSize = existingStore.getSize();
        }
      }
      else if (cacheStatus == 1)
      {
        existingSize = 0;
      }

      // if existingSize still less than zero, then cache is not authoritative
      // check further up the hierarchy and if cache is not authorative there, then
      //   go look for it.
      for (FilePath parent = getFilePath().getParent(); parent != null; parent = parent.getParent())
      {
        // This loop runs even if a size was found above. An ancestor with status 1 forces 0 and
        // records this path with cacheNotFound.
        if (msg.getCache().getCacheStatus(parent) == 1)
        {
          // if the file got deleted or wasn't there, if we do anything like a get
          //   to it we've got a problem so long as auto-putting is off.
          existingSize = 0;
          msg.getCache().cacheNotFound(getFilePath());
          break;
        }
      }

      if (existingSize < 0)
      {
        // not cached - remote daemon will have to be polled.
        // get the parent file store
        BDaemonDirectoryStore existingParent = BDaemonDirectoryStore.make(session.getFileSpace(), getFilePath().getParent(), msg.getCache());

        if (existingParent == null)
        {
          // no parent, so we don't have any operation here because it will be a no-op
          msg.getCache().cacheNotFound(getFilePath());
          existingSize = 0;
        }
        else
        {
          BIFileStore existingStore = existingParent.getChild(getFilePath().getName());

          // A child the parent does not list counts as size 0.
          if (existingStore == null)
          {
            existingSize = 0;
          }
          else
          {
            existingSize = existingStore.getSize();
          }
        }
      }
    }
    return existingSize;
  }

  private static final Lexicon lex = Sys.loadModule("platform").getLexicon();

  private InputStream stream;
  private long size;
  /**
   * -1 until getExistingSize first runs.
   */
  private long existingSize = -1;
  private String shortUri;
  private long transferTotal;
  private long transferComplete;

  private FilePath path;
  private BDaemonFileSpace space;

  private static final BIcon icon = BIcon.std("file.png");
}
