package javax.baja.platform;

import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.PBEEncodingKey;
import com.tridium.nre.security.SecretChars;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonClientEncodingInfo;
import com.tridium.platform.daemon.message.FileTransferMessage;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.baja.file.FilePath;

/**
 * FileTransferOperation is a parameters for a requested file transfer
 * operation.  The requested operation will be done only if input parameters
 * and security permissions allow it.  Otherwise, an error will be reported.
 */
public final class FileTransferOperation
{

   /**
    * Creates a file rename operation.
    * 
    * @param source
    *        The file or directory to be renamed.
    * @param newName
    *        The new file or directory name.  The rename operation will fail if
    *        a sibling with the same name does already exists.
    */
   public static FileTransferOperation makeRename(FilePath source, String newName)
   {
      // The destination is the new name merged onto the source's parent, so source must have a
      // parent.
      return new FileTransferOperation(FILE_TRANSFER_OPER_RENAME,
         new FilePath[] { source },
         source.getParent().merge(newName),
         false,
         null);
   }

   /**
    * Creates a file get operation with default options.
    * 
    * @param remoteSource
    *        The remote file or directory to copy to local storage.
    * @param localDestDir
    *        The local directory into which the file will be copied.
    */
   public static FileTransferOperation makeGet(FilePath remoteSource, FilePath localDestDir)
   {
      return makeGet(new FilePath[] { remoteSource }, localDestDir);
   }

   /**
    * Creates a file get operation with default options.
    * 
    * @param remoteSource
    *        The remote files or directories to copy to local storage.
    * @param localDestDir
    *        The local directory into which the files and directories
    *        will be copied.
    */
   public static FileTransferOperation makeGet(FilePath[] remoteSource, FilePath localDestDir)
   {
      // By default directories are recursed and only files that differ are overwritten.
      return makeGet(remoteSource, localDestDir, true, BOverwritePolicy.different);
   }
   
   /**
    * Creates a file get operation.
    * 
    * @param remoteSource
    *        The remote files or directories to copy to local storage.
    * @param localDestDir
    *        The local directory into which the files and directories
    *        will be copied.
    */
   public static FileTransferOperation makeGet(
      FilePath       remoteSource,
      FilePath       localDestDir,
      boolean        recurseDirs,
      BOverwritePolicy overwritePolicy)
   {
      return makeGet(new FilePath[] { remoteSource }, localDestDir, recurseDirs, overwritePolicy);
   }
   
   /**
    * Creates a file get operation.
    * 
    * @param remoteSource
    *        The remote files or directories to copy to local storage.
    * @param localDestDir
    *        The local directory into which the files and directories
    *        will be copied.
    */
   public static FileTransferOperation makeGet(
      FilePath[]     remoteSource,
      FilePath       localDestDir,
      boolean        recurseDirs,
      BOverwritePolicy overwritePolicy)
   {
      return new FileTransferOperation(FILE_TRANSFER_OPER_GET,
                                       remoteSource,
                                       localDestDir,
                                       recurseDirs,
                                       overwritePolicy);
   }
   
   /**
    * Create a file put operation with default options.
    * 
    * @param localSource
    *        The local file or directory to copy to the remote platform.
    * @param remoteDestDir
    *        The remote directory into which the files will be copied.
    */
   public static FileTransferOperation makePut(FilePath localSource, FilePath remoteDestDir)
   {
      return makePut(new FilePath[] { localSource }, remoteDestDir);
   }
   
   /**
    * Create a file put operation with default options.
    * 
    * @param localSource
    *        The local files or directories to copy to the remote platform.
    * @param remoteDestDir
    *        The remote directory into which the files will be copied.
    */
   public static FileTransferOperation makePut(FilePath[] localSource, FilePath remoteDestDir)
   {
      // Same defaults as makeGet: recurse and overwrite only differing files.
      return makePut(localSource, remoteDestDir, true, BOverwritePolicy.different);
   }
   
   /**
    * Create a file put operation.
    * 
    * @param localSource
    *        The local file or directory to copy to the remote platform.
    * @param remoteDestDir
    *        The remote directory into which the files will be copied.
    */
   public static FileTransferOperation makePut(
      FilePath       localSource,
      FilePath       remoteDestDir,
      boolean        recurseDirs,
      BOverwritePolicy overwritePolicy)
   {
      return makePut(new FilePath[] { localSource }, remoteDestDir, recurseDirs, overwritePolicy);
   }
   
   /**
    * Create a file put operation.
    * 
    * @param localSource
    *        The local files or directories to copy to the remote platform.
    * @param remoteDestDir
    *        The remote directory into which the files will be copied.
    */
   public static FileTransferOperation makePut(
      FilePath[]     localSource,
      FilePath       remoteDestDir,
      boolean        recurseDirs,
      BOverwritePolicy overwritePolicy)
   {
      return new FileTransferOperation(FILE_TRANSFER_OPER_PUT, localSource, remoteDestDir, recurseDirs, overwritePolicy);
   }
   
   /**
    * Create a delete operation to remove remote files.
    * 
    * @param remoteFiles
    *        The files or directories of files to be deleted from the remote
    *        platform.
    */
   public static FileTransferOperation makeDelete(FilePath[] remoteFiles)
   {
      // A delete has no destination and no overwrite policy; recurseDirs is always true.
      return new FileTransferOperation(FILE_TRANSFER_OPER_DELETE, remoteFiles, null, true, null);
   }
   
   /**
    * Creates a file transfer operation.
    */
   private FileTransferOperation(
      int               operation,
      FilePath[]        source,
      FilePath          destinationDir,
      boolean           recurseDirs,
      BOverwritePolicy  overwritePolicy)
   {
      this.operation       = operation;
      this.source          = source;
      this.destinationDir  = destinationDir;
      this.recurseDirs     = recurseDirs;
      this.overwritePolicy = overwritePolicy;
   }
   
   /**
    * Close the resources held by this object.  Does nothing if close
    * has already been called.
    * <p>
    * The the file transfer operation is done with all of the its encoded
    * files (if any), the file transfer operation should be closed.
    */
   public void close()
   {
      // Dropping both references ends the use of the pass phrase and key; calling again has no
      // further effect.
      passPhraseSupplier = null;
      pbeKey = null;
   }
   
   /**
    * Set the pass phrase supplier.
    * 
    * @param passPhraseSupplier
    *        The pass phrase supplier.  A {@code null} is allowed to clear the
    *        pass phrase supplier.
    */
   public void setPassPhraseSupplier(Supplier<char[]> passPhraseSupplier)
   {
      this.passPhraseSupplier = passPhraseSupplier;
   }
   
   /**
    * Set the password-based encryption information.  If the password-based
    * encryption information is not compatible with a prior call to
    * {@code setPBEEncodingInfo}, an exception is thrown.
    * 
    * @param pbeEncodingInfo
    *        The compatible encoding information.
    * 
    * @throws NullPointerException if the pass phrase supplier is not set.
    * @throws IllegalStateException
    *         if the password-based encoding info object is not compatible with
    *         a prior call to {@code setPBEEncodingInfo}.
    */
   public void setPBEEncodingInfo(PBEEncodingInfo pbeEncodingInfo)
         throws IOException
   {
      // The supplier must be set first because the key is derived from its pass phrase on first
      // use.
      Objects.requireNonNull(passPhraseSupplier);
      Objects.requireNonNull(pbeEncodingInfo);
      
      // Every encoded file in one transfer must share one key, so later infos are only checked
      // against it.
      if (pbeKey != null)
      {
         // already initialized; verify that values are consistent
         if ((pbeKey.getEncodingIterationCount()
                  == pbeEncodingInfo.getEncodingIterationCount())
               && pbeKey.getEncodingSaltHex()
                        .equals(pbeEncodingInfo.getEncodingSaltHex()))
         {
            return;  // ok, compatible parameters
         }
         else
         {
            throw new IllegalStateException(
               "Transfer has multiple encoded files, but encodings are incompatible");
         }
      }
      else  // first use; initializing
      {
         // The SecretChars wrapper is closed as soon as the key is made, so the pass phrase is
         // held only briefly.
         try (SecretChars passPhrase =
                  new SecretChars(passPhraseSupplier.get(), true))
         {
            pbeKey = pbeEncodingInfo.makePBEKey(passPhrase);
         }
      }
      
   }
   
   /**
    * Initialize a {@code FileTransferMessage} object with this object's
    * encoding information before transmission to the remote system.
    * 
    * @param daemonSession
    *        The daemon session for the target station.
    * @param fileTransferMessage
    *        The file transfer RPC message object to be initialized.
    * 
    * @throws IOException
    * @throws NullPointerException if any argument is {@code null}.
    */
   public void initializeFileTransferMessage(
      BDaemonSession daemonSession, FileTransferMessage fileTransferMessage)
         throws IOException
   {
      Objects.requireNonNull(daemonSession);
      Objects.requireNonNull(fileTransferMessage);

      // With no key set, no encoded files are in the transfer and the message is left unchanged.
      if (pbeKey == null)
         return;  // nothing to do; no encoded files
          
      try
      {
         DaemonClientEncodingInfo.makeMessageInitializer(
            daemonSession, Optional.of(pbeKey), Optional.empty())
               .accept(fileTransferMessage);
      }
      catch (IOException e)
      {
         // IOException passes through as is; any other exception is wrapped as an IOException.
         throw e;
      }
      catch (Exception e)
      {
         throw new IOException(e);
      }
   }

   public int                     operation;
   public FilePath[]              source;
   public FilePath                destinationDir;
   public boolean                 recurseDirs;
   public BOverwritePolicy          overwritePolicy;

   private Supplier<char[]>       passPhraseSupplier = null;
   private PBEEncodingKey         pbeKey = null;

   /**
    * Operation codes held in the operation field; one of these is chosen by each factory method.
    */
   public static final int FILE_TRANSFER_OPER_GET    = 0;
   public static final int FILE_TRANSFER_OPER_PUT    = 1;
   public static final int FILE_TRANSFER_OPER_DELETE = 2;
   public static final int FILE_TRANSFER_OPER_RENAME = 3;
}
