package com.tridium.platform.daemon.message;

import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.PBEEncodingKey;
import com.tridium.nre.security.io.PBEEncryptingOutputStream;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.file.FilePathComparator;
import com.tridium.platform.daemon.file.StoreCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.FileUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;

/**
 * A FileTransferMessage may have several sub-messages which
 * could be POST, GET or DELETE.
 *
 */
public class FileTransferMessage
{

  ////////////////////////////////////////////////
  //static factory methods
  ////////////////////////////////////////////////

  /**
   * Make a single file file transfer message using the files own file path.
   *
   */
  public static FileTransferMessage make(final BIFile file, final BDaemonFileSpace space) throws IOException
  {
    // Built with autoCommit false, so a transaction id is needed before any element but the first
    // can build its full URI.
    final FileTransferMessage result = new FileTransferMessage(space);
    result.addFile(file);
    return result;
  }

  /**
   * Make a single file file transfer message using the specified file path.
   *
   */
  public static FileTransferMessage make(final BIFile file, final FilePath path, final BDaemonFileSpace space)
    throws IOException
  {
    final FileTransferMessage result = new FileTransferMessage(space);
    result.addFile(file, path);
    return result;
  }

  /**
   * Make a file file transfer message which deletes the specified path.
   *
   */
  public static FileTransferMessage makeDelete(final FilePath path, final BDaemonFileSpace space)
  {
    final FileTransferMessage result = new FileTransferMessage(space);
    result.addElement(new DeleteFileTransferMessageElement(path, space));
    return result;
  }

  /**
   * Make a file file transfer message which creates a directory at the specified path.
   *
   */
  public static FileTransferMessage makeMkDir(final FilePath path, final BDaemonFileSpace space)
  {
    final FileTransferMessage result = new FileTransferMessage(space);
    result.addElement(new MkDirFileTransferMessageElement(path, space));
    return result;
  }

  /**
   * MAke a file transfer message which renames a specified path.
   *
   */
  public static FileTransferMessage makeRename(final FilePath currentPath, final String newName, final BDaemonFileSpace space)
  {
    final FileTransferMessage result = new FileTransferMessage(space);
    result.addElement(new RenameFileTransferMessageElement(currentPath, newName, space));
    return result;
  }

  /**
   * Construct a message with the specified StoreCache filled in
   *
   */
  public FileTransferMessage(final StoreCache cache, final BDaemonFileSpace space)
  {
    // Not auto-committed.
    this(false, cache, space);
  }

  /**
   * Construct a message with the specified BDaemonFileSpace
   *
   */
  public FileTransferMessage(final BDaemonFileSpace space)
  {
    this(false, space);
  }

  /**
   * Get the cache
   *
   */
  public StoreCache getCache()
  {
    return cache;
  }

  /**
   * Construct a file transfer message with the specified autoCommit setting.
   *
   */
  public FileTransferMessage(final boolean pAutoCommit, final BDaemonFileSpace space)
  {
    // Each message gets a new, empty cache.
    this(pAutoCommit, new StoreCache(), space);
  }

  /**
   * Constructor
   */
  public FileTransferMessage(final boolean pAutoCommit, final StoreCache pCache, final BDaemonFileSpace pFileSpace)
  {
    autoCommit = pAutoCommit;
    // Keyed and sorted by path, so a repeated delete of the same path collapses to one entry.
    deletesByFilePath = new TreeMap<>(FilePathComparator.INSTANCE);
    postsAndMkDirs = new ArrayList<>();
    cache = pCache;
    fileSpace = pFileSpace;
  }

  /**
   * Add an element to the message.
   *
   */
  public void addElement(final InputStream pStream, final FilePath pPath, final long pSize)
  {
    addElement(new FileTransferMessageElement(pPath, pStream, pSize, fileSpace));
  }

  /**
   * Add a file to the message using the specified file path to be used
   * as the name.
   *
   */
  public void addFile(final BIFile pFile, final FilePath pPath)
    throws IOException
  {
    addElement(new FileFileTransferElement(pPath, pFile, fileSpace));
  }

  /**
   * Add an element for delete.
   *
   */
  public void addElement(FileTransferMessageElement elem)
  {
    // Only DELETE elements are deduplicated. Every other element is appended in arrival order,
    // duplicates included.
    if (elem.getRequestMethod().equals("DELETE"))
    {
      FilePath elemPath = elem.getFilePath();
      // If this path or any ancestor is already queued for delete, the new delete is redundant and
      // dropped. For example, with /a/b queued, deleting /a/b/c returns here.
      while (elemPath != null)
      {
        if (deletesByFilePath.containsKey(elemPath))
        {
          return;
        }
        elemPath = elemPath.getParent();
      }
      List<FilePath> toRemove = new ArrayList<>();
      // Queued deletes under the new path become redundant and are removed. Adding /a/b drops
      // /a/b/c but not /a/bc, because the prefix ends in '/'.
      String elemPathString = elem.getFilePath().getBody() + '/';
      toRemove.addAll(
        deletesByFilePath.keySet()
                         .stream()
                         .filter(path -> path.getBody().startsWith(elemPathString))
                         .collect(Collectors.toList()));
      toRemove.forEach(deletesByFilePath::remove);
      deletesByFilePath.put(elem.getFilePath(), elem);
    }
    else
    {
      postsAndMkDirs.add(elem);
    }
  }

  /**
   * Add a delete operation to the message.
   *
   */
  public void addDelete(final FilePath path)
  {
    addElement(new DeleteFileTransferMessageElement(path, fileSpace));
  }

  /**
   * Add a mkdir operation to the message.
   *
   */
  public void addMkDir(final FilePath path)
  {
    addElement(new MkDirFileTransferMessageElement(path, fileSpace));
  }

  /**
   * Add a file to the message using the files filepath to be used
   * as the name.
   *
   */
  public void addFile(BIFile pFile)
    throws IOException
  {
    addFile(pFile, pFile.getFilePath());
  }

  /**
   * Get the commit URI for the transaction involving this
   * message. If a message was autocommitted, returns null;
   *
   */
  public String getCommitUri()
  {
    // Null when auto-committed or before setTransactionId has been called.
    if (!autoCommit && (transactionId != null))
    {
      return "/niagara/?transaction=commit&transactionId=" + transactionId;
    }
    return null;
  }

  /**
   * Get the abort URI for the transaction involving this
   * message. If a message was autocommitted, returns null;
   *
   */
  public String getAbortUri()
  {
    if (!autoCommit && (transactionId != null))
    {
      return "/niagara/?transaction=abort&transactionId=" + transactionId;
    }
    return null;
  }

  /**
   * File transfer messages can be autocommited, meaning that they
   * will manage their own transactions or they can be committed by the
   * user in which case the controller which creates them must issue the
   * appropriate commit or abort when all work related to the message is
   * complete.
   *
   */
  public boolean isAutoCommit()
  {
    return autoCommit;
  }

  public BDaemonFileSpace getTargetFileSpace()
  {
    return fileSpace;
  }

  /**
   * Get the sub messages, sorted in the order they are to be processed.
   *
   * @return a list of FileTaransferMesageElement to be processed.
   *
   * @throws ConnectException if unable to establish a connection
   * @throws AuthenticationException - for most daemons, if authentication fails
   */
  public List<FileTransferMessageElement> getElements(final BDaemonSession session)
    throws ConnectException, AuthenticationException
  {
    try
    {
      final List<FileTransferMessageElement> result = new ArrayList<>();
      result.addAll(deletesByFilePath.values());
      result.addAll(postsAndMkDirs);
      // Parents sort before children. That way each element's existing-size lookup runs after its
      // ancestors' lookups, and it can use whatever they stored in the shared StoreCache.
      result.sort(new PathDepthComparator());
      for (FileTransferMessageElement element : result)
      {
        // Fills every element's cached existing size now, so the comparator below only reads
        // stored values.
        element.getExistingSize(session, this);
      }
      // Final order is DELETE, GET, then POST. Within a method, the smaller size delta goes first.
      result.sort(new ElementComparator(session));
      return result;
    }
    catch (BajaRuntimeException e)
    {
      // Comparators and size lookups wrap checked exceptions in BajaRuntimeException. Connection
      // and authentication causes are unwrapped here into the checked types this method declares.
      final Throwable t = e.getCause();
      if (t instanceof ConnectException)
      {
        throw (ConnectException)t;
      }
      if (t instanceof AuthenticationException)
      {
        throw (AuthenticationException)t;
      }
      throw e;
    }
  }

  /**
   * All operations related to a transfer message need to be in the context
   * of a transaction. Set this value to the id for the transaction that is
   * to contain this message.
   *
   */
  public void setTransactionId(final String value)
  {
    transactionId = value;
  }

  /**
   * Returns the transactionId.
   *
   */
  public String getTransactionId()
  {
    return transactionId;
  }

  /**
   * Sets the PBE encoding information
   *
   */
  public void setPBEEncodingInfo(final PBEEncodingInfo value)
  {
    // For an ISecretBytesSupplier, the result of newCopy() is stored instead of the caller's
    // instance. close() acts on whatever is stored.
    pbeEncodingInfo = value instanceof ISecretBytesSupplier ? (PBEEncodingInfo)((ISecretBytesSupplier)value).newCopy() : value;
  }

  /**
   * The PBE encoding information for encoding of the message.
   *
   */
  public PBEEncodingInfo getPBEEncodingInfo()
  {
    return pbeEncodingInfo;
  }

  /**
   * Encrypt the contents of the input stream with the message's PBE key and add
   * them as an element at the given path.
   *
   * @throws NullPointerException if tyhe inputStream or path is null
   */
  public void addPBEEncryptedElement(final InputStream inputStream, final FilePath path) throws IOException
  {
    Objects.requireNonNull(inputStream);
    Objects.requireNonNull(path);

    // Encryption needs a PBEEncodingKey. Other PBEEncodingInfo values only feed the URI parameters
    // in getFullUri.
    if ((pbeEncodingInfo == null) || !(pbeEncodingInfo instanceof PBEEncodingKey))
    {
      throw new IllegalStateException("Message has not been set up to use PBE encryption");
    }

    // The encrypted data is buffered in memory because the element needs its size up front, and
    // the size is only known after encryption.
    final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    final PBEEncryptingOutputStream out = new PBEEncryptingOutputStream(bytesOut, (PBEEncodingKey)pbeEncodingInfo);
    FileUtil.pipe(inputStream, out);
    // Closes so all encrypted bytes, including the final block, reach bytesOut before it is read.
    out.close();

    final ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytesOut.toByteArray());
    addElement(bytesIn, path, bytesOut.toByteArray().length);
  }

  /**
   * Close the message after use. This allows any resources held
   * by the managed key instance ot be released.
   */
  public void close()
  {
    if ((pbeEncodingInfo != null) && (pbeEncodingInfo instanceof AutoCloseable))
    {
      try
      {
        ((AutoCloseable)pbeEncodingInfo).close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Initialize progress counter.
   *
   */
  public void initProgress()
  {
    // Deletes are not part of the byte total. Only POSTs and mkdirs are counted.
    transferTotal = 0L;
    transferComplete = 0L;
    for (FileTransferMessageElement elem: postsAndMkDirs)
    {
      transferTotal += elem.getSize();
      elem.initProgress();
    }
  }

  /**
   * Update the progress of this transfer.
   *
   */
  public void updateProgress(FileTransferMessageElement elem, int nWritten)
  {
    elem.updateProgress(nWritten);
    transferComplete += nWritten;
  }

  /**
   * Get the progress of this transfer.
   *
   */
  public int getProgress()
  {
    // A zero total reports 100 and avoids dividing by zero. For example, 250 of 1000 bytes gives
    // 25.
    return transferTotal == 0 ? 100 : (int)(100.0 * transferComplete / transferTotal);
  }

  ////////////////////////////////////////////////
  //private
  ////////////////////////////////////////////////

  private class PathDepthComparator
    implements Comparator<FileTransferMessageElement>
  {

    /**
     * Compare two elements. Usually the files will be in different paths but
     *   sometimes an modification to a file can correspond to a delete or mkdir. Ensure that
     *   the delete or mkdir happens first and then the file
     *
     * @param e1 the first element
     * @param e2 the second element
     *
     * @return 1 if e1 > e2, -1 if e1 < e2 and0 if they are equal
     */
    @Override
    public int compare(final FileTransferMessageElement e1,
                       final FileTransferMessageElement e2)
    {
      try
      {
        // Elements on the same path are ordered by method, DELETE before GET before POST. A delete
        // of a file therefore runs before rewriting it.
        if (e1.getFilePath().equals(e2.getFilePath()))
        {
          return ORDINAL_OF_METHOD.get(e1.getRequestMethod()).compareTo(ORDINAL_OF_METHOD.get(e2.getRequestMethod()));
        }

        // Depth is measured on the daemon URI form of each path.
        FilePath uriPath1 = getTargetFileSpace().toDaemonUriPath(e1.getFilePath());
        FilePath uriPath2 = getTargetFileSpace().toDaemonUriPath(e2.getFilePath());

        // Shallower paths come first, so /a sorts before /a/b. Equal depths compare the path text,
        // which keeps the order total.
        if (uriPath1.depth() == uriPath2.depth())
        {
          // same depth - compare the paths
          return uriPath1.getBody().compareTo(uriPath2.getBody());
        }

        if (uriPath1.depth() >= uriPath2.depth())
        {
          return 1;
        }

        return -1;
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
  }

  /**
   * Ranks used by both comparators. Any two elements with different methods must both have their
   * method as a key here.
   */
  private static final Map<String, Integer> ORDINAL_OF_METHOD = new HashMap<>();
  static
  {
    ORDINAL_OF_METHOD.put("DELETE", 0);
    ORDINAL_OF_METHOD.put("GET", 1);
    ORDINAL_OF_METHOD.put("POST", 2);
  }

  private class ElementComparator
    implements Comparator<FileTransferMessageElement>
  {

    private BDaemonSession session;

    public ElementComparator(final BDaemonSession pSession)
    {
      session = pSession;
    }

    /**
     * Compare two elements. Order is first by method - deletes then posts
     *   then those with a lower size delta before those with a higher size delta. Use the
     *   URI of the target as a tie breaker. (Should never hit it though)
     *   for posts, smaller sizes come first.
     *
     * @param e1 the first element
     * @param e2 the second element
     *
     * @return 1 if e1 > e2, -1 if e1 < e2 and0 if they are equal
     */
    @Override
    public int compare(final FileTransferMessageElement e1,
                       final FileTransferMessageElement e2)
    {
      try
      {
        // Same method and same URI counts as equal. Otherwise the smaller size delta comes first.
        // A 10-byte file replacing 100 bytes (delta -90) goes before a new 5-byte file (delta 5).
        if (e1.getRequestMethod().equals(e2.getRequestMethod()))
        {
          if (e1.getUri().equals(e2.getUri()))
          {
            return 0;
          }

          long delta1 = e1.getSizeDelta(session, FileTransferMessage.this);
          long delta2 = e2.getSizeDelta(session, FileTransferMessage.this);

          // URI order keeps the comparison consistent when deltas match.
          if (delta1 == delta2)
          {
            // tie breaker  - should never hit
            return e1.getUri().compareTo(e2.getUri());
          }

          if (delta1 < delta2)
          {
            return -1;
          }

          return 1;
        }
        return ORDINAL_OF_METHOD.get(e1.getRequestMethod()).compareTo(ORDINAL_OF_METHOD.get(e2.getRequestMethod()));
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
  }

  /**
   * Any file space that is not an AX daemon file space counts as Niagara 4.
   */
  public boolean isNiagara4Space()
  {
    return !BDaemonFileSpace.isAxDaemonFileSpace(fileSpace);
  }

  /**
   * This map is used only for deletion. If one file transfer operation
   *   is going to blow away another, favor the parent one. For example,
   *   delete /a/b makes delete /a/b/c redundant.
   */
  private Map<FilePath, FileTransferMessageElement> deletesByFilePath;
  /**
   * Kept in add order. getElements sorts a separate list.
   */
  private List<FileTransferMessageElement> postsAndMkDirs;

  private boolean autoCommit;
  /**
   * Null until setTransactionId is called.
   */
  private String transactionId = null;

  /**
   * Byte counters for the whole message, reset by initProgress.
   */
  private long transferTotal = 0;
  private long transferComplete = 0;
  private StoreCache cache;

  private BDaemonFileSpace fileSpace;

  private PBEEncodingInfo pbeEncodingInfo = null;
}
