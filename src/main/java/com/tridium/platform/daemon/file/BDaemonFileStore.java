package com.tridium.platform.daemon.file;

import com.tridium.net.HttpDateFormat;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.BogFileHeaderMessage;
import com.tridium.platform.daemon.message.FileHeaderMessage;
import com.tridium.platform.daemon.message.GetBogFileMessage;
import com.tridium.platform.daemon.message.GetFileMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import javax.baja.file.BAbstractFileStore;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;

/**
 * A remote daemon file is a read-only wrapper used to access
 * files in a platform daemon's file store.
 */
public class BDaemonFileStore extends BAbstractFileStore
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /** The instance Type for this object. */
  @SuppressWarnings("hiding")
  public static final Type TYPE = Sys.loadType(BDaemonFileStore.class);

  public BDaemonFileStore(BDaemonFileSpace fileSpace, FilePath filePath)
  {
    // -1 marks size and crc as unknown; getCrc computes the crc on first use.
    this(fileSpace, filePath, -1L, -1L);
  }

  public BDaemonFileStore(BDaemonFileSpace fileSpace, FilePath filePath, long size, long crc)
  {
    super(fileSpace, filePath);
    // The URI is computed once here. Construction throws BajaRuntimeException for paths that are
    // not local absolute, home absolute or daemonuri.
    this.fileUri = fileSpace.filePathToUri(filePath);
    this.size = size;
    this.crc = crc;
  }
  
  public BDaemonFileStore(BDaemonFileSpace fileSpace, FilePath filePath, XElem attrs)
  {
    // Missing attributes default to -1. A value that is not numeric throws NumberFormatException.
    this(fileSpace, filePath, Long.parseLong(attrs.get("size", "-1")), Long.parseLong(attrs.get("crc", "-1")));
    
    String lastMod = attrs.get("lastModified", null);
    // Without the attribute, lastModified stays BAbsTime.NULL.
    if (lastMod != null)
    {
      lastModified = BAbsTime.make(HttpDateFormat.parse(lastMod));
    }
  }
  
  public String getFileUri()
  {
    return fileUri;
  }

  public BDaemonFileSpace getDaemonFileSpace()
  {
    return (BDaemonFileSpace)getFileSpace();
  }

  ////////////////////////////////////////////////////////////////
  // BIFileStore
  ////////////////////////////////////////////////////////////////

  @Override
  public BAbsTime getLastModified()
  {
    return lastModified;
  }
  
  @Override
  public long getSize()
  {
    return size;
  }

  public long getCrc()
    throws IOException
  {
    // -1 is the only value that triggers a lookup, so the crc is fetched at most once.
    if (crc == -1)
    {
      // After a failed lookup, later calls return 0 and do not retry.
      crc = 0;  // initialize in case crc fails
      FileHeaderMessage header;
      // A ".bog" path uses the bog header request, which honours transcodeBog.
      if (getFilePath().toString().endsWith(".bog"))
        header = new BogFileHeaderMessage(getFilePath(), getDaemonFileSpace(), true, transcodeBog);
      else
        header = new FileHeaderMessage(getFilePath(), getDaemonFileSpace(), true);
      
      FileHeaderInfo info = DaemonFileUtil.getFileHeaderInfo(getDaemonSession(), header);
      
      // if the daemon did not report a crc in the header,
      // get the crc by reading the entire file
      if ((info != null) && (info.getCrc() > -1))
      {
        crc = info.getCrc();
      }
      else
      {
        try
        {
          crc = BajaFileUtil.getCrc(getInputStream());
        }
        catch(IOException ioe)
        {
          // A read failure is rethrown as a runtime exception, not as the declared IOException.
          throw new LocalizableRuntimeException("platform", "LocalFile.exception.readCrc", ioe);
        }
      }
    }
    
    return crc;
  }
  
  @Override
  public boolean isReadonly()
  {
    // Always read-only, whatever the remote permissions.
    return true;
  }

  @Override
  public InputStream getInputStream()
    throws IOException
  {
    GetFileMessage request;
    
    if (getFilePath().toString().endsWith(".bog"))
      request = new GetBogFileMessage(getFilePath(), getDaemonFileSpace(), transcodeBog);
    else
      request = new GetFileMessage(getFilePath(), getDaemonFileSpace());
    
    return getDaemonSession().getInputStream(request, request.getMessageTimeout());
  }

  public BDaemonSession getDaemonSession()
  {
    return ((BDaemonFileSpace)getFileSpace()).getDaemonSession();
  }
  
  ////////////////////////////////////////////////////////////////
  // copyToLocal
  ////////////////////////////////////////////////////////////////  
  
  /**
   * Copies the contents of the remote file to the local file system
   * and returns true if the copy succeeded. Returns false if no input
   * stream could be opened for the remote file.
   */
  public boolean copyToLocalHost()
    throws ConnectException, AuthenticationException
  {
    return copyToLocalHost(getFilePath(), null);
  }
  
  /**
   * Copies the contents of the remote file to the local file system
   * and returns true if the copy succeeded. Returns false if no input
   * stream could be opened for the remote file.
   */
  public boolean copyToLocalHost(FilePath localFp)
    throws ConnectException, AuthenticationException
  {
    return copyToLocalHost(localFp, null);
  }
  
  
  /**
   * Copies the contents of the remote file to the local file system
   * and returns true if the copy succeeded. Returns false if no input
   * stream could be opened for the remote file.
   */
  public boolean copyToLocalHost(FilePath localFp, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {

    // Only sys home or user home absolute paths can be copied.
    if (!getFilePath().isSysHomeAbsolute() && !getFilePath().isUserHomeAbsolute()) 
    {
      throw new IllegalStateException("Only system and user absolute files can be copied to local host");
    }
    DaemonSessionTask task = null;
    if (listener != null) {
      // Progress counts bytes toward the size reported for this file.
      task = new DaemonSessionTask(lex, "DaemonFileStore.copyToLocalHost.title", 
          "DaemonFileStore.copyToLocalHost.message", new Object[]{localFp.getBody()}, (int)size);
      task.setProgress(0);
    }
    
    try
    {
      if (listener != null) {
        listener.taskStarted(task);
      }       
      BIFile localFile = BFileSystem.INSTANCE.makeFile(localFp);
      OutputStream out = localFile.getOutputStream();
      InputStream in;
      try
      {
        in = getInputStream();
      }
      catch (Exception ex)
      {
        try { out.close(); } catch (IOException e) {}
        throw ex;
      }
      
      if (in == null)
      {
        try { out.close(); } catch (IOException e) {}
        return false;
      }
      
      byte[] buf = new byte[8192];
      int nRead;
      
      try
      {
        // The loop ends when read returns 0 or -1.
        while((nRead = in.read(buf, 0, 8192)) > 0)
        {
          out.write(buf, 0, nRead);

          if (listener != null) {
            task.setProgress(task.getProgress()+nRead); 
            listener.taskUpdated(task);
          }
        }
      }
      catch(IOException ioe)
      {
        // Both streams are closed before the original failure is rethrown, and the catch below
        // wraps it.
        try { in.close(); } catch (IOException e) {}
        try { out.close(); } catch (IOException e) {}
        throw ioe;
      }
      
      try { in.close(); } catch (IOException e) {}
      try { out.close(); } catch (IOException e) {}
    }
    catch (ConnectException | AuthenticationException ce) {
        throw ce;
    }
    catch(Exception e)
    {
      throw new LocalizableRuntimeException("platform", "RemoteFile.exception.localCopy", new Object[]{getFilePath().getBody()}, e);
    }
    finally {
      // taskFinished runs on every exit once a listener was given, including the early false
      // return.
      if (listener != null) {
        listener.taskFinished(task);
      }
    }
    return true;
  }
  
  /**
   * When true, files with extension ".bog" are requested from the
   * daemon with transcoding enabled. The default is true.
   */
  public void setTranscodeBog(boolean b)
  {
    // This affects both getInputStream and the crc header request.
    transcodeBog = b;
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  private String fileUri;

  private long size;
  private long crc;
  private BAbsTime lastModified = BAbsTime.NULL;
  private boolean transcodeBog = true;
  
  private static Lexicon  lex   = Lexicon.make( "platform");
}
