/*
 * Static helpers that move files between this host and a remote daemon over HTTP, plus local
 * lookups, CRC reads and zip-entry access. The main path is transfer. It walks a
 * FileTransferMessage's elements and opens one connection per element, handing the previous
 * connection back to the session. It streams POST bodies while feeding progress to a
 * CancelableDaemonSessionTask and its listener. It then either notifies the session's file space
 * after each element or, once a transaction id is seen, sends a single commit and notifies
 * afterwards. deleteFile, sendAbort and sendCommit all go through the same CSRF-token step, and
 * the shared static lexicon, formats and logger serve every method.
 */
package com.tridium.platform.daemon;

import com.tridium.net.HttpUtil;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.file.BDaemonFileStore;
import com.tridium.platform.daemon.file.FileCache;
import com.tridium.platform.daemon.file.FileHeaderInfo;
import com.tridium.platform.daemon.file.FilePathComparator;
import com.tridium.platform.daemon.message.FileHeaderMessage;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.message.FilesystemAttributesMessage;
import com.tridium.platform.daemon.message.GetJarContentMessage;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipFile;
import javax.baja.file.zip.BZipSpace;
import javax.baja.net.HttpConnection;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Utility for performing file operations across the network
 *
 */
public class DaemonFileUtil
{
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // File Operations
  ///////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Delete the specified file.  This will attempt to create a DELETE file
   * transfer message when the file space protocol is daemon.
   */
  public static void deleteFile(BIFile file)
    throws Exception
  {
    // The file's space is cast to BFileSpace before testing its kind, so a space of another class
    // fails here with a ClassCastException.
    BFileSpace space = (BFileSpace)file.getSpace();
    // Daemon-space files are removed by a DELETE transfer message, which runs through the
    // synchronized transfer method with a null cancel hint, so the deletion cannot be canceled up
    // front.
    if (space instanceof BDaemonFileSpace)
    {
      BDaemonFileSpace daemonSpace = (BDaemonFileSpace)space;
      transfer(daemonSpace.getDaemonSession(),
               FileTransferMessage.makeDelete(file.getFilePath(), daemonSpace), null);
    }
    else
    {
      // Any other space deletes the file directly through its own implementation.
      file.delete();
    }
  }

  /**
   * Negative sizes give an empty string. Sizes below 1024 go through the byte pattern, and larger
   * ones through the kilobyte pattern after dividing by 1024, e.g. 1536 is formatted as 1.5. Both
   * patterns come from the platform lexicon.
   */
  public static String fileSize(long size)
  {
    if (size < 0) return "";
    if (size < 1024) return byteFormat.format(size);
    return kbFormat.format((double)size / 1024.0);
  }
    
//////////////////////////////////////////////////////////////////
// Utilities
//////////////////////////////////////////////////////////////////
  
  /**
   * Pipe the in stream to the out stream.
   * @throws java.io.IOException
   */
  public static void pipe(InputStream in, OutputStream out, TransferStatus status)
    throws IOException
  {
    // Copies in fixed 4096-byte chunks until read returns -1, and closes neither stream.
    // Cancellation is checked before each read, so a cancel takes effect only between chunks. The
    // status receives the running total, e.g. reads of 4096 and then 100 bytes report 4096 and
    // then 4196.
    int len = 4096;
    byte[] buf = new byte[len];
    long transferred = 0;
    while(true)
    {
      if (status.isCanceled())
        throw new ICancelHint.CanceledException();
      int n = in.read(buf, 0, len);
      if (n < 0) break;
      out.write(buf, 0, n);
      transferred += n;
      status.updateBytesWritten(transferred);
    }    
  }
  
  /**
   * Find the specified file.
   */
  public static BIFile findFile(BFileSpace fs, FilePath filePath, FileCache cache)
  {
    // Without a cache every call goes straight to the file space.
    if (cache == null) return fs.findFile(filePath);
    switch (cache.getCacheStatus(filePath))
    {
      case 0:  // cached as found
      {
        return cache.getFile(filePath);
      }
      case 1:  // cached as not found
      {
        return null;
      }
      default:
      {
        // Status not yet recorded: look the path up once and store either outcome, so later calls
        // for the same path are answered by the cases above without touching the space.
        BIFile result = fs.findFile(filePath);
        if (result == null) 
          cache.cacheNotFound(filePath);
        else
          cache.cacheResult(result);
        return result;
      }
    }
  }
  
  /**
   * Get CRC32 file checksum.  Throw LocalizableRuntimeException if cannot
   * read.  Return -1 if the function is not supported.
   */
  public static long getCrc(BIFile file)
  {
    // Only BAbstractFile exposes a CRC, so every other BIFile yields -1; an IOException while
    // reading becomes a localized runtime exception rather than a checked one.
    try
    {
      if (!(file instanceof BAbstractFile))
        return -1;
      else
        return ((BAbstractFile)file).getCrc();
    }
    catch(IOException ioe)
    {
      throw new LocalizableRuntimeException("platform", "FileUtilities.exception.readCrc", ioe);
    }
  } 
  
  public static FileHeaderInfo getFileHeaderInfo(BDaemonSession session, FileHeaderMessage msg)
    throws ConnectException, AuthenticationException
  {
    // Sends the header message as an HTTP HEAD request, so only response headers are read; a null
    // connection from the session gives a null result.
    String uri = session.prepareMessageUri(msg);
    HttpConnection conn =
      session.getConnection(uri, "HEAD", BDaemonSession.DEFAULT_TIMEOUT);
    if (conn == null) return null;
    FileHeaderInfo result = new FileHeaderInfo();
    
    // Each header is optional; an absent one leaves the matching FileHeaderInfo field at its
    // default. Content-Length and File-CRC must parse as longs, and Last-Modified is used only
    // when it yields a positive time.
    String s = conn.getResponseHeader("Content-Type");
    if (s != null) result.setContentType(s);
    
    s = conn.getResponseHeader("Content-Length");
    if (s != null) result.setContentLength(Long.parseLong(s));
    
    long date = conn.getResponseHeaderDate("Last-Modified");
    if (date > 0) result.setLastModified(BAbsTime.make(date));

    s = conn.getResponseHeader("File-CRC");
    if (s != null) result.setCrc(Long.parseLong(s));
    
    conn.close();
    return result;  
  }
  
  /**
   * Get the optional filesystem attributes for a Daemon file system message 
   * path that contains the folder
   */
  public static BFilesystemAttributes getFilesystemAttributes(BDaemonSession session, FilePath folderPath)
    throws Exception
  {
    // Asks the daemon for the folder's filesystem attributes and parses the XML reply into an
    // element tree.
    FilesystemAttributesMessage msg = new FilesystemAttributesMessage(session.getFileSpace(), folderPath);
  
    InputStream in =  session.getInputStream(msg);
    XElem elem = XParser.make(in).parse();
    
    // Each of the four counts falls back to -1 when its attribute is missing from the reply root.
    return new BFilesystemAttributes(elem.getl("totalKb", -1L), elem.getl("freeKb", -1L),
                                     elem.getl("maxFileCount", -1L), elem.getl("currentFileCount", -1L));
  }
  
  /**
   * Get file path of file, converting any alt path to absolute and
   * local path to absolute.
   */
  public static FilePath getNormalizedFilePath(BIFileStore file)
  {
    // Resolution order: a local absolute path is kept as is. A daemon space may map the path to an
    // alternate path, and the original is used when it has none. A local file store is converted
    // from its local file. Everything else keeps its own path.
    if (file.getFilePath().isLocalAbsolute()) return file.getFilePath();
    if (file.getFileSpace() instanceof BDaemonFileSpace)
    {
      FilePath p = ((BDaemonFileSpace)file.getFileSpace()).getAltPath(file.getFilePath());
      if (p != null) return p;
    }
    else if (file instanceof BLocalFileStore)
    {
      return BFileSystem.INSTANCE.localFileToPath(((BLocalFileStore)file).getLocalFile());
    }

    return file.getFilePath();
  }
  
  /**
   * Return the InputStream for the specified zip entry.  If the 
   * entry doesn't exist, then return null.
   */
  public static InputStream getZipStream(BIFile zipFile, FilePath path)
    throws IOException
  {
    // Three strategies chosen by the store type. A local store opens the file as a zip space. A
    // daemon store asks the daemon for the entry directly. Any other store scans the raw stream.
    if (zipFile.getStore() instanceof BLocalFileStore)        
    {
      BZipFile z;
      // An object that is already a BZipFile is opened directly; otherwise a BZipFile is wrapped
      // around the same store.
      if (zipFile instanceof BZipFile)
        z = (BZipFile)zipFile;
      else
        z = new BZipFile(zipFile.getStore());
      BZipSpace zs = (BZipSpace)z.open();
      BIFile zf = zs.findFile(path);
      if (zf == null)
      {
        // With no entry the zip opened above is closed before returning null, and a failure while
        // closing is ignored.
        try { z.close(); } catch(Exception e) {}
        return null;
      }
      else
      {
        // The wrapper keeps the zip open while the entry is read and closes it together with the
        // entry stream.
        return new ZipEntryInputStream(z, zf);
      }
    }
    else if (zipFile.getStore() instanceof BDaemonFileStore)
    {
      BDaemonFileStore fileStore = (BDaemonFileStore)zipFile.getStore();
      return fileStore.getDaemonSession().getInputStream(new GetJarContentMessage(zipFile.getFilePath(), path)); 
    }
    else
    {
      // Entries are read in order and compared case-insensitively with the path body. The
      // ZipInputStream itself is returned while positioned on the match, so reading it yields only
      // that entry's bytes; the caller must close it.
      ZipInputStream in = new ZipInputStream(zipFile.getInputStream());
      ZipEntry entry;
      while((entry = in.getNextEntry()) != null)
      { 
        if (entry.getName().equalsIgnoreCase(path.getBody()))
          return in;
      }
      // No entry matched, so the stream is closed and null is returned.
      in.close();
      return null;
    }
  } 
  
  /**
   * Forwards every read to the entry stream and also owns the enclosing BZipFile, so one close
   * from the caller releases both.
   */
  public static class ZipEntryInputStream extends InputStream
  {    
    public ZipEntryInputStream(BZipFile pZipFile, BIFile pZipEntryFile)
      throws IOException
    {
      this.zipFile   = pZipFile;
      this.stream = pZipEntryFile.getInputStream();
    }
    
    public int read() throws IOException
    {
      return stream.read();
    }
    
    public int read(byte[] b) throws IOException
    {
      return stream.read(b);
    }
    
    public int read(byte[] b, int offset, int len) throws IOException
    {
      return stream.read(b, offset, len);
    }
    
    public void close() throws IOException
    {
      // The entry stream is closed before the zip file that supplies it.
      stream.close();
      zipFile.close();
    }
    
    final private InputStream stream;
    final private BZipFile zipFile;
  }  
  
  /**
   * Return if subPath is under basePath.
   */
  public static boolean isSubPath(FilePath subPath, FilePath basePath)
  {
    // Compares only the first basePath.depth() names, so a path equal to basePath also counts,
    // e.g. /a/b/c against /a/b matches on a and b and returns true.
    return pathsMatch(subPath, basePath, basePath.depth());
  } 

  /**
   * List the files in the directory, and optionally cache the result.
   */
  public static BIFile[] listFiles(BDirectory dir, FileCache cache)
  {
    // Each listed file is recorded as found in the cache; the directory itself is not cached.
    BIFile[] result = dir.listFiles();
    if (cache != null)
      for(int i=0; i<result.length; i++)
        cache.cacheResult(result[i]);
    return result;
  }

  /**
   * Helper method to add CSRF token to secured message
   *
   * @param uri        - The URI of the message request
   * @param ds - Daemon Session
   * @return the updated URI including the CSRF token
   */
  public static String addSessionCSRFToken(String uri, BDaemonSession ds)
  {
    // When the session holds a token, a csrfToken query parameter is appended with ? or &,
    // depending on whether the URI already has a query, e.g. /x?y=1 becomes
    // /x?y=1&csrfToken=<encoded token>. The token is URL-encoded first.
    StringBuilder sb = new StringBuilder(uri);
    if(ds.getSessionCSRFToken() != null)
    {
      if (log.isLoggable(Level.FINEST))
        log.finest("Adding CSRF token to File Transfer Message '" + TextUtil.truncate(uri, 25) + "...'");
      if (!uri.contains("?"))
        sb.append("?");
      else
        sb.append("&");

      sb.append("csrfToken")
        .append("=")
        .append(HttpUtil.encodeUrl(ds.getSessionCSRFToken()));
    }
    // 4.4.62.0 or later remotes
    else if(ds.getHostProperties().isNiagara4() && new Version(ds.getHostProperties().getDaemonVersion()).compareTo(new Version("4.4.62.0")) >= 0)
    {
      // Without a token the URI is returned unchanged. A stack trace is dumped only when the
      // logger is set to Level.ALL.
      log.severe("Sending Daemon Message '" + TextUtil.truncate(uri, 15) + "...' that changes state without CSRF token, failure likely!");
      if (log.isLoggable(Level.ALL))
        Thread.dumpStack();
    }
    return sb.toString();
  }
  
  /**
   * Compare paths to specified depth.
   */
  public static boolean pathsMatch(FilePath p1, FilePath p2, int depth)
  {
    // check absolute mode
    if (p1.getAbsoluteMode() != p2.getAbsoluteMode()) return false;

    // check depth
    if (p1.depth() < depth) return false;
    if (p2.depth() < depth) return false;
    
    // check each name at array
    for(int i=0; i<depth; i++)
      if (!p1.nameAt(i).equals(p2.nameAt(i))) return false;
    
    // Reached only when every compared name is equal, using case-sensitive equals. With depth 0
    // the loop is skipped, so any two paths with the same absolute mode match.
    return true;
  }
  
  public static boolean transfer(BDaemonSession session, FileTransferMessage message, ICancelHint hint)
    throws ConnectException, AuthenticationException
  {
    // Same transfer with a listener that ignores every event.
    return transfer(session, message, hint, DaemonSessionTaskListener.NULL_TASK_LISTENER);
  }
  
  /**
   * Synchronized on the class, so at most one transfer runs at a time for all callers. Returns
   * true on success and false when no connection can be obtained or the commit reports failure.
   * Cancellation throws CanceledException.
   */
  public static synchronized boolean transfer(BDaemonSession session, FileTransferMessage message, ICancelHint hint, 
                                              DaemonSessionTaskListener dstl)
    throws ConnectException, AuthenticationException
  {
    // don't even try if canceled already
    if (canceled(hint))
      throw new ICancelHint.CanceledException();
    
    // create the task to monitor progress
    CancelableDaemonSessionTask task = 
      new CancelableDaemonSessionTask(
        lex,
        "DaemonSession.transferFiles.taskTitle",
        "DaemonSession.transferFiles.taskMessage",
        100,
        hint);
    
    // A null listener is swapped for the no-op one so later listener calls need no null checks.
    if (dstl == null)
      dstl = DaemonSessionTaskListener.NULL_TASK_LISTENER;
  
    // A message that already carries a transaction id must be committed at the end, and
    // per-element file-space notifications are then deferred until after that commit.
    String cachedTransactionId = message.getTransactionId();
    boolean mustCommit = (cachedTransactionId != null);
    // Only the first element's URI is built with first set to true.
    boolean first = true;
    // Progress is initialized and the listener is told the task started before any network work;
    // the outer finally always reports the task finished.
    message.initProgress();
    task.setProgress(message.getProgress());
    dstl.taskStarted(task);
      
    // The start time and byte count feed the throughput line logged in the outer finally.
    final Instant startTransfer = Instant.now();
    long bytesTransferred = 0;

    try
    {
      // iterate all elements in the message
      HttpConnection conn = null;
      List<FileTransferMessageElement> messageElements = message.getElements(session);

      for (FileTransferMessageElement elem : messageElements)
      {
        // Before each element: on cancel, the abort URI is sent if the message has one, the
        // message cache is cleared, and CanceledException is thrown.
        if (canceled(task)) { sendAbort(session, message, conn, task, dstl); message.getCache().clear(); throw new ICancelHint.CanceledException(); }

        String uri = elem.getFullUri(message, first);
        first = false;

        if (elem.getRequestMethod().equals("POST"))
        {
          task.setMessage(lex.getText("FileTransferMessageElement.progress", new Object[]{elem.getFilePath().getBody()}));
        }
        else if (elem.getRequestMethod().equals("DELETE"))
        {
          task.setMessage(lex.getText("DeleteFileTransferMessageElement.progress", new Object[]{elem.getFilePath().getBody()}));
        }

        dstl.taskUpdated(task);


        // connect to daemon
        int flags = elem.getRequestMethod().equals("POST") ? 32 : 0;
        long fileSize = elem.getSize();

        // scale the timeout with the size of bog files
        int timeout = BDaemonSession.DEFAULT_TIMEOUT;
        // Bog files get a size-scaled timeout of 15 s per full 10 KB, with a 60 s floor, e.g.
        // 200,000 bytes gives floor(19.5)=19, so 285,000 ms; 50,000 bytes gives 4, so 60,000 ms,
        // which is raised to the floor.
        if("bog".equalsIgnoreCase(FileUtil.getExtension(elem.getFilePath().getName())))
        {
          int multiplier = (int) Math.floor(elem.getSize()/(10*1024));
          timeout = multiplier*(15*1000);
          if (timeout < (60*1000))
          {
            timeout = 60*1000;
          }

          if (log.isLoggable(Level.FINEST))
          {
              log.finest("transferring bog file, overriding default session timeout of " + BDaemonSession.DEFAULT_TIMEOUT + " with " + timeout);
          }
        }

        // The CSRF token is added to each element's URI individually.
        uri = addSessionCSRFToken(uri, session);

        // obtain connection
        conn = session.getConnection(uri, elem.getRequestMethod(), fileSize, timeout, conn, flags);

        // A missing connection is treated as a soft failure: abort, clear the cache and return
        // false without throwing.
        if (conn == null)  // no connection, abort the transfer
        {
          sendAbort(session, message, conn, task, dstl);
          message.getCache().clear();
          return false;
        }

        // a message that allows transactions may return its id in the response header
        if (cachedTransactionId == null)
        {
          // The first response that carries a transactionId header switches the whole transfer
          // into commit mode.
          cachedTransactionId = conn.getResponseHeader("transactionId");
          if (cachedTransactionId != null)
          {
            message.setTransactionId(cachedTransactionId);
            mustCommit = true;
          }
        }

        // write the POST element data
        if (elem.getRequestMethod().equals("POST"))
        {
          // The buffer size is chosen by FileUtil from the element's size.
          byte[] buf = new byte[FileUtil.getFileBufferSize(elem.getSize())];
          InputStream in;
          int n;
          try
          {
            in  = elem.getStream();

            // A zero-byte update marks the start of this element in the message's progress before
            // any data is sent.
            message.updateProgress(elem, 0);
            task.setProgress(message.getProgress());
            dstl.taskUpdated(task);

            // The connection is closed and nulled before sendAbort, so the abort request is not
            // given a connection that has just been closed.
            if( canceled(task) )
            {
              try
              {
                conn.close();
              }
              catch(Exception ignore)
              {
              }
              finally
              {
                conn = null;
              }

              sendAbort(session, message, conn, task, dstl);
              message.getCache().clear();
              in.close();
              throw new ICancelHint.CanceledException();
            }

            // Streams until read returns 0 or less. Each chunk is written to the connection, added
            // to the logged total and reported as a delta of n to the message's progress.
            while ((n = in.read(buf, 0, buf.length)) > 0)
            {
              if( canceled(task))
              {
                try
                {
                  conn.close();
                }
                catch(Exception ignore)
                {
                }
                finally
                {
                  conn = null;
                }

                sendAbort(session, message, conn, task, dstl);
                message.getCache().clear();
                in.close();
                throw new ICancelHint.CanceledException();
              }

              conn.getOutputStream().write(buf, 0, n);
              bytesTransferred += n;
              message.updateProgress(elem, n);
              task.setProgress(message.getProgress());
              dstl.taskUpdated(task);
            }
            in.close();

            // check response
            XElem err;
            // postComplete yields the HTTP status; only 201 counts as success, and its body is
            // drained. Any other status has its body parsed as a daemon XML error and raised as
            // DaemonResponseException, or as a generic write error if the body does not parse.
            int rc = conn.postComplete();
            if (rc == 201)
            {
              BDaemonSession.readFully(conn);
            }
            else
            {
              try
              {
                err = XParser.make(conn.getInputStream()).parse();
              }
              catch(Exception e)
              {
                throw new LocalizableRuntimeException("platform", "DaemonSession.exception.write",
                  new Object[]{session.getAddressString(), elem.getRequestMethod(), uri});
              }
              throw new DaemonResponseException(rc, session.getAddressString(), new DaemonText(err).message);
            }

            // if a transaction id was not in the initial headers, check the response headers
            if (cachedTransactionId == null)
            {
              // A transaction id may appear only after the POST completes, so the headers are
              // checked a second time.
              cachedTransactionId = conn.getResponseHeader("transactionId");
              if (cachedTransactionId != null)
              {
                message.setTransactionId(cachedTransactionId);
                mustCommit = true;
              }
            }
          }
          catch (IOException e)
          {
            // Only IOExceptions reach here; the localized and daemon-response exceptions thrown
            // above pass through unchanged. The connection is closed and the error is rewrapped
            // with the address, method and URI.
            log.fine("transfer(FileTransferMessage) closes connection");
            if (conn != null) conn.close();
            throw new LocalizableRuntimeException("platform", "DaemonSession.exception.write",
              new Object[]{session.getAddressString(), elem.getRequestMethod(), uri}, e);
          }
        }

        // update bytes transferred, this resets progress for the next file
        else
        {
          // Non-POST elements, such as DELETE, send no body: progress gets a zero update and the
          // response body is drained.
          message.updateProgress(elem, 0);
          task.setProgress(message.getProgress());
          dstl.taskUpdated(task);
          BDaemonSession.readFully(conn);
        }

        // notify of transfer if not within a transaction
        if (!mustCommit)
        {
          // Outside a transaction the file space is told at once which paths this element removed
          // and added. The sets are ordered, and duplicate paths are merged by FilePathComparator.
          Set<FilePath> removed = new TreeSet<>(FilePathComparator.INSTANCE);
          Set<FilePath> added   = new TreeSet<>(FilePathComparator.INSTANCE);
          elem.updateTransferInfo(removed, added);
          session.getFileSpace().notify(removed, added);
        }
      }

      // The message cache is cleared only after every element has been sent.
      message.getCache().clear();

      try
      {
        // if we not working within a transaction then there is nothing to do
        if (!mustCommit) return true;

        // kind of its own task so disable the task's cancel methods
        task.setIsCancelEnabled(false);
        // The commit runs as its own phase: cancel is disabled and the listener is told so.
        dstl.taskUpdated(task);

        // After a successful commit, the removals and additions of all elements are gathered into
        // one notification, since none were sent per element in this mode.
        if (sendCommit(session, message, conn, task, dstl))
        {
          // notify of deleted files
          Set<FilePath> removed = new TreeSet<>(FilePathComparator.INSTANCE);
          Set<FilePath> added   = new TreeSet<>(FilePathComparator.INSTANCE);
          for (FileTransferMessageElement elem : messageElements) elem.updateTransferInfo(removed, added);
          session.getFileSpace().notify(removed, added);

          return true;
        }
        else
        {
          // the method hasn't thrown an IO exception but it still may have an open connection
          return false;
        }
      }
      finally
      {
        // close the connection even if the commit did not succeed
        if (conn != null) conn.close();
      }
    }
    finally
    {
      // Runs even when an exception is thrown. The rate is bits per second from milliseconds, e.g.
      // 1,000,000 bytes in 2000 ms gives 4,000,000 bps, and it is skipped for zero bytes or zero
      // elapsed milliseconds so the division is safe.
      dstl.taskFinished(task);
      Logger transferLogger = Logger.getLogger("platform.daemonSession.transfer");
      if (transferLogger.isLoggable(Level.INFO))
      {
        Duration transferDuration = Duration.between(startTransfer, Instant.now());

        if (bytesTransferred > 0 && transferDuration.toMillis() > 0)
        {
          transferLogger.log(Level.INFO,
                             String.format("%,d bytes transferred, Transfer time: %s, Transfer Speed: %,.0f bps",
                                           bytesTransferred,
                                           transferDuration.toString(),
                                           bytesTransferred * 8000.0 / transferDuration.toMillis()));
        }
      }
    }
  }

  private static boolean canceled(ICancelHint hint)
  {
    // A null hint means the operation cannot be canceled.
    return hint != null && hint.isCanceled();
  }

  private static boolean sendAbort(BDaemonSession session, FileTransferMessage message, HttpConnection conn, 
                                   CancelableDaemonSessionTask task, DaemonSessionTaskListener dstl)
    throws ConnectException, AuthenticationException
  {
    // Messages without an abort URI need no abort, so true is returned without contacting the
    // daemon.
    String uri = message.getAbortUri();
    if (uri == null) return true;
  
    try
    {
      uri = addSessionCSRFToken(uri, session);
      // The abort is a GET on the CSRF-tagged abort URI, with the previous connection handed back
      // to the session. The result is kept only in the local parameter, so the caller's variable
      // is not changed.
      conn = session.getConnection(uri, "GET", -1L, BDaemonSession.DEFAULT_TIMEOUT, conn);
      return true;
    }
    catch (IOException e)
    { 
      // On IOException the given connection is closed and the error is rewrapped as a localized
      // write failure.
      log.fine("sendAbort closes connection");
      if (conn != null) conn.close();
      throw new LocalizableRuntimeException("platform", "DaemonSession.exception.write",
        new Object[]{session.getAddressString(), "GET", uri}, e);
    }
  }
  
  private static boolean sendCommit(BDaemonSession session, FileTransferMessage message, HttpConnection conn, 
                                    CancelableDaemonSessionTask task, DaemonSessionTaskListener dstl)
    throws ConnectException, AuthenticationException
  {
    // Without a commit URI the warning tells apart a message with no transaction id from one that
    // commits automatically, and false is returned.
    String uri = message.getCommitUri();
    InputStream in = null;
  
    if (uri == null)
    {
      if (message.getTransactionId() == null)
      {
        log.warning("attempt to commit file transfer that is not transacted");
      }
      else
      {
        log.warning("attempt to commit file transfer that is autocommit");
      }
      return false;
    }
    
    try
    {
      uri = addSessionCSRFToken(uri, session);
      in = session.getInputStream(uri, 0, "text/xml", conn);
      // The commit reply is read as text/xml; a null stream counts as success.
      if (in == null) return true;
      
      // parse the messages from the daemon
      XParser parser = XParser.make(in);
      while (parser.next() != -1)  // until end of document
      {
        if (parser.type() != 1)  // not an element start
        {
          // The parse ends successfully at the end tag of the root element, i.e. at depth 1 or
          // less.
          if (parser.type() == 2 && parser.depth() <= 1)  // end of the root element
            return true;
          continue;
        }
  
        // parse the element such we can process it
        XElem elem = null;
        switch(parser.elem().name())
        {
          case "message":
            elem = parser.parseCurrent(false);
            break;
          
          case "warning":
            elem = parser.parseCurrent(false);
            break;
            
          case "trace":
            elem = parser.parseCurrent(false);
            break;
            
          case "error":
            elem = parser.parseCurrent(false);
            // The error code defaults to 500 when absent.
            int code = elem.geti("code", 500);
            
            // check for lexiconized exception
            DaemonText lexText = new DaemonText(elem);
            // Lexicon-keyed errors throw from code 300 up, while plain-text errors throw only from
            // 400 up. Plain text falls back to address, GET and URI when the daemon sends no
            // message. Errors below these thresholds are only shown on the task like other
            // messages.
            if (lexText.lexModule != null)
            {
              // transaction has halted so report via exception
              if (code >= 300)
                throw new LocalizableRuntimeException(lexText.lexModule, lexText.lexKey, lexText.lexArgs);
            }
            else
            {
              String s = lexText.message;
              if (s == null) s = session.getAddressString() + " " + "GET" + " " + uri;
              if (code >= 400)
                throw new LocalizableRuntimeException("platform", "DaemonSession.exception.commit", 
                  new Object[] { s });
            }
            break;
            
          default:
            continue;
        }
  
        // report the message on the task
        if (elem != null)
        {
          // Message, warning, trace and non-fatal error elements all have their text set as the
          // task message and pushed to the listener.
          DaemonText lexText = new DaemonText(elem);
          task.setMessage(lexText.message);
          dstl.taskUpdated(task);
        }
      }
      
      // if we didn't get an error message assume success
      return true;
    }
    catch(IOException e)
    {
      // Closes the reply stream if one was obtained, otherwise the connection, ignoring close
      // failures, then rethrows as a localized commit error.
      log.fine("sendCommit closes connection");
      try
      {
        if (in != null) in.close();
        else if (conn != null) conn.close();
      }
      catch(Exception ignore) {}
      
      throw new LocalizableRuntimeException("platform", "DaemonSession.exception.commit",
        new Object[] { session.getAddressString(), "GET", uri }, e);
    }
    catch(RuntimeException e)
    {
      // Runtime exceptions, including the localized errors thrown above, pass through unwrapped;
      // any other checked exception is wrapped in BajaRuntimeException.
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Adds a running byte-count callback to the cancel check used by pipe.
   */
  public interface TransferStatus extends ICancelHint
  {
    /**
     * Update the number of bytes written.
     */
    void updateBytesWritten(long bytes);
  } 
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static Lexicon lex = Lexicon.make("platform");
    
  /**
   * Both number formats are built once when the class loads, from lexicon patterns, and are shared
   * by every call to fileSize.
   */
  public static DecimalFormat kbFormat   = new DecimalFormat(lex.getText("Formats.kb"));
  public static DecimalFormat byteFormat = new DecimalFormat(lex.getText("Formats.bytes"));

  /**
   * General daemon-session logger; transfer throughput goes to the separate
   * platform.daemonSession.transfer logger.
   */
  public static Logger          log   = Logger.getLogger("platform.daemonSession");
}
