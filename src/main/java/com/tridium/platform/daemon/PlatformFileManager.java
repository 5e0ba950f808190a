/*
 * Runs file transfers between the local host and a remote daemon host over one BDaemonSession:
 * transfer dispatches on the operation code to get, put, delete or rename, then closes the
 * operation whatever the outcome. A get resolves every remote source store first, then copies
 * files down one at a time, skipping local files the overwrite policy protects. A put resolves
 * every local source, walks directories into a single FileTransferMessage and sends it in one
 * transfer at the end. The PlatformOperationListener serves as the cancel hint too, checked
 * between put steps, and one StoreCache per transfer call is shared by its store lookups.
 */
package com.tridium.platform.daemon;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.file.BDaemonFileStore;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocEncoder;
import javax.baja.platform.BOverwritePolicy;
import javax.baja.platform.FileManager;
import javax.baja.platform.FileTransferOperation;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.security.AuthenticationException;
import javax.baja.util.Lexicon;

public class PlatformFileManager
  implements FileManager
{

  /**
   * Private so that instances are only built through make.
   */
  private PlatformFileManager(BDaemonSession daemonSession)
  {
    this.daemonSession = daemonSession;
  }

////////////////////////////////////////////////////////////////
// Factory methods
////////////////////////////////////////////////////////////////

  public static PlatformFileManager make(BDaemonSession daemonSession)
  {
    return new PlatformFileManager(daemonSession);
  }

////////////////////////////////////////////////////////////////
// FileManager
////////////////////////////////////////////////////////////////

  public BFileSpace getFileSpace()
    throws ConnectException, AuthenticationException
  {
    return daemonSession.getFileSpace();
  }

  public void transfer(FileTransferOperation transferOperation,
                       IPlatformOperationListener listener)
    throws AuthenticationException, IOException
  {
    // Checked before the try, so a null operation throws without reaching the close in the finally
    // block.
    Objects.requireNonNull(transferOperation);
    try {
      // Shared by every findStore call made for this transfer; the rename and delete paths never
      // use it.
      StoreCache cache = new StoreCache();
      // operation codes: 0 = get, 1 = put, 2 = delete, 3 = rename
      switch (transferOperation.operation)
      {
        case 0:
          get(transferOperation.source,
              transferOperation.destinationDir,
              transferOperation.recurseDirs,
              transferOperation.overwritePolicy,
              new PlatformOperationListener(listener),
              cache);
          break;
        case 1:
          put(transferOperation,
              transferOperation.source,
              transferOperation.destinationDir,
              transferOperation.recurseDirs,
              transferOperation.overwritePolicy,
              new PlatformOperationListener(listener),
              cache);
          break;
        case 2:
          delete(transferOperation.source,
                 new PlatformOperationListener(listener));
          break;
        case 3:
          // Only the first source path is renamed, and the new name is the name part of
          // destinationDir rather than a full path.
          rename(transferOperation.source[0],
                 transferOperation.destinationDir.getName(),
                 new PlatformOperationListener(listener));
          break;
        default:
          // Codes outside 0 to 3 are rejected, and the finally block still closes the operation.
          throw new IllegalArgumentException("Invalid transfer operation");
      }
    } finally {
      // Runs after success, after any exception and after a cancel, so the operation is closed
      // once per transfer call.
      transferOperation.close();
    }

  }

////////////////////////////////////////////////////////////////
// FileOperations
////////////////////////////////////////////////////////////////

  private void checkCanceled(ICancelHint cancelHint)
  {
    // A null hint counts as never canceled; a cancel surfaces as the unchecked CanceledException,
    // which unwinds out of transfer.
    if (cancelHint != null && cancelHint.isCanceled())
    {
      throw new ICancelHint.CanceledException();
    }
  }
  
  private void rename(FilePath source, String newName,
                      PlatformOperationListener listener)
    throws ConnectException, AuthenticationException
  {
    // The rename goes out as a one-element message built against the session's file space.
    DaemonFileUtil.transfer(daemonSession,
        FileTransferMessage.makeRename(source, newName, daemonSession.getFileSpace()),
        null,
        listener);
  }

  private void get(FilePath[] sourceFilePaths, FilePath destinationDir,
                   boolean recurseDirs, BOverwritePolicy overwritePolicy,
                   PlatformOperationListener listener,
                   StoreCache cache)
    throws AuthenticationException, IOException
  {
    // All sources are resolved before anything is copied, so one missing path aborts the get with
    // nothing written locally.
    List<BIFileStore> sources = new ArrayList<>();
    for (FilePath sourceFilePath : sourceFilePaths)
    {
      // The fourth argument is true only under the different policy, the one case where getFile
      // compares CRCs.
      BIFileStore store = daemonSession.getFileSpace().findStore(cache, sourceFilePath, recurseDirs,
          overwritePolicy == BOverwritePolicy.different,
          BCacheAccessPolicy.lazyFetch);

      if (store == null)
        throw new FileNotFoundException(sourceFilePath.getBody() + " not found");

      sources.add(store);
    }

    for (BIFileStore store : sources)
    {
      // Stores that are neither directory nor file stores are skipped without error.
      if (store instanceof BDaemonDirectoryStore)
        getDir((BDaemonDirectoryStore)store, destinationDir.merge(store.getFileName()), recurseDirs, overwritePolicy, listener);
      else if (store instanceof BDaemonFileStore)
        getFile((BDaemonFileStore)store, destinationDir.merge(store.getFileName()), overwritePolicy, listener);
    }
  }
  
  private void getDir(BDaemonDirectoryStore store, FilePath localDest, boolean recurseDirs, BOverwritePolicy overwritePolicy, PlatformOperationListener listener)
    throws AuthenticationException, IOException {
    // With recurseDirs false only the directory's direct files are copied and its subdirectories
    // are skipped.
    for (BIFileStore kid : store.listChildren())
    {
      if (kid instanceof BDaemonFileStore)
        getFile((BDaemonFileStore)kid, localDest.merge(kid.getFileName()), overwritePolicy, listener);
      else if (kid instanceof BDaemonDirectoryStore && recurseDirs)
        getDir((BDaemonDirectoryStore)kid, localDest.merge(kid.getFileName()), true, overwritePolicy, listener);
    }
  }

  private void getFile(BDaemonFileStore store, FilePath localDest, BOverwritePolicy overwritePolicy, PlatformOperationListener listener)
    throws AuthenticationException, IOException {
    BIFile target = BFileSystem.INSTANCE.findFile(localDest);
    // Since && binds tighter than ||, an existing local file is kept under none, or under
    // different when both CRCs match; under all, or when no local file exists, the copy goes
    // ahead.
    if (target != null && (overwritePolicy == BOverwritePolicy.none || overwritePolicy == BOverwritePolicy.different && store.getCrc() == DaemonFileUtil.getCrc(target)))
    {
      if (listener != null)
      {
        // A kept file is still reported as a started and finished task, so the listener hears
        // about every file, copied or not.
        DaemonSessionTask task = new DaemonSessionTask(lex, "DaemonFileStore.copyToLocalHost.title", "DaemonFileStore.copyToLocalHost.notOverwritten", new Object[] { localDest.getBody() });
        listener.taskStarted(task);
        listener.taskFinished(task);
      }
      return;
    }

    store.copyToLocalHost(localDest, listener);
  }
  
  private void put(FileTransferOperation operation,
                   FilePath[] sourceFilePaths, FilePath destinationDir,
                   boolean recurseDirs, BOverwritePolicy overwritePolicy,
                   PlatformOperationListener listener,
                   StoreCache cache)
    throws AuthenticationException, IOException
  {
    // Checked before any lookup, and again before each source, so a cancel stops the put before
    // anything is sent.
    checkCanceled(listener);
    List<BIFile> sources = new ArrayList<>();
    for (FilePath sourceFilePath : sourceFilePaths)
    {
      checkCanceled(listener);
      BIFile file = BFileSystem.INSTANCE.findFile(sourceFilePath);

      if (file == null)
        throw new FileNotFoundException(sourceFilePath.getBody() + " not found");

      sources.add(file);
    }    
    
    // One message collects every file to send, so the whole put goes out in a single transfer.
    FileTransferMessage message = new FileTransferMessage(daemonSession.getFileSpace());
    for (BIFile sourceFile : sources)
    {
      checkCanceled(listener);
      if (sourceFile instanceof BDirectory)
        putDir(operation, (BDirectory)sourceFile, destinationDir.merge(sourceFile.getFileName()), recurseDirs, overwritePolicy, cache, message, listener);
      else
        putFile(operation, sourceFile, destinationDir.merge(sourceFile.getFileName()), recurseDirs, overwritePolicy, cache, message, listener);
    }
    
    // Called only after every file is added, since putFile may record bog encoding info on the
    // operation along the way.
    operation.initializeFileTransferMessage(daemonSession, message);
    DaemonFileUtil.transfer(daemonSession, message, listener, listener);
  }

  private void putDir(FileTransferOperation operation,
                      BDirectory localSource, FilePath remoteDest,
                      boolean recurseDirs, BOverwritePolicy overwritePolicy,
                      StoreCache cache,
                      FileTransferMessage message,
                      PlatformOperationListener listener)
    throws AuthenticationException, IOException {
    checkCanceled(listener);
    for (BIFile kid : localSource.listFiles())
    {
      checkCanceled(listener);
      // Subdirectories are followed only when recurseDirs is set, while plain files are always
      // considered.
      if (kid instanceof BDirectory)
      {
        if (recurseDirs)
          putDir(operation, (BDirectory)kid, remoteDest.merge(kid.getFileName()), true, overwritePolicy, cache, message, listener);
      }
      else
        putFile(operation, kid, remoteDest.merge(kid.getFileName()), recurseDirs, overwritePolicy, cache, message, listener);
    }
  }

  private void putFile(FileTransferOperation operation,
                       BIFile localSource, FilePath remoteDest,
                       boolean recurseDirs, BOverwritePolicy overwritePolicy,
                       StoreCache cache,
                       FileTransferMessage message,
                       PlatformOperationListener listener)
    throws AuthenticationException, IOException
  {
    checkCanceled(listener);
    // The lookup carries the same different-policy flag and lazy fetch policy as get, and reuses
    // the shared cache.
    BDaemonFileStore store = (BDaemonFileStore)daemonSession.getFileSpace()
      .findStore(cache, remoteDest, recurseDirs, 
                 overwritePolicy == BOverwritePolicy.different,
                 BCacheAccessPolicy.lazyFetch);

    // If the store doesn't exist, or the target file is different or
    // we don't care about overwriting, send the file
    if (store == null 
        || (overwritePolicy == BOverwritePolicy.different 
            && store.getCrc() != DaemonFileUtil.getCrc(localSource)) 
        || overwritePolicy == BOverwritePolicy.all)
    {
      // Record info about any BogFiles being sent
      if (localSource instanceof BBogFile)
      {
        // Only bog files being sent get this version check and encoding step; files that are
        // skipped are never opened.
        BBogFile localBog = (BBogFile) localSource;
        try
        {
          // A bog at version 4 or later is refused for a host that is not Niagara 4; older bogs
          // pass to any host.
          if (localBog.getBogVersion().compareTo(ValueDocEncoder.BOG_VERSION_4) >= 0)
             if (!daemonSession.getHostProperties().isNiagara4())
               throw new IOException("Cannot transfer Niagara 4 BOG file to AX host");
          // Stores the bog's PBE encoding info on the operation, ahead of
          // initializeFileTransferMessage in put.
          operation.setPBEEncodingInfo(localBog.getPBEEncodingInfo());
        }
        catch (IOException | AuthenticationException e)
        {
          // Rethrown unchanged so callers see the declared exception types.
          throw e;
        }
        catch (Exception e)
        {
          // Any other failure while reading the bog is wrapped so the method still throws only the
          // declared types.
          throw new IOException(e);
        }
      }
      // Reached only when the file should be sent; under none an existing remote file is left
      // alone and nothing is added.
      message.addFile(localSource, remoteDest);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Delete
//////////////////////////////////////////////////////////////////////////

  /**
   * Deletes the given files or directories on the remote host.
   */
  private void delete(FilePath[] pathsToDelete, PlatformOperationListener listener)
    throws AuthenticationException, IOException
  {
    // All deletes go into one message and one transfer; an empty path array still sends an empty
    // message.
    FileTransferMessage message = new FileTransferMessage(daemonSession.getFileSpace());
    for (FilePath pathToDelete : pathsToDelete)
      message.addElement(new DeleteFileTransferMessageElement(pathToDelete, daemonSession.getFileSpace()));
    DaemonFileUtil.transfer(daemonSession, message, listener, listener);
  }

////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////
  
  private BDaemonSession daemonSession;
  /**
   * Supplies the task title and not-overwritten text used when getFile keeps an existing local
   * file.
   */
  private static Lexicon lex = Lexicon.make("platform");
}
