package javax.baja.platform;

import java.io.IOException;
import java.net.ConnectException;

import javax.baja.file.BFileSpace;
import javax.baja.security.AuthenticationException;

/**
 * Provides a configuration interface for file management operations
 * exposed by the platform.
 */
public interface FileManager
{

   /**
    * @return the File Space for this station.  The "files"
    *         directory defines the top of the hierarchy.
    */
   BFileSpace getFileSpace()
      throws ConnectException,
             AuthenticationException;

   /**
    * Transfers file or files to or from the remote platform.
    * 
    * @param oper
    *           the file operation
    * @param listener
    *           the operation listener
    */
   void transfer(FileTransferOperation oper, IPlatformOperationListener listener)
      throws AuthenticationException,
             IOException;

}
