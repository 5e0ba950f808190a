/*
 * Fox channel named "license" that lets a remote client list, read, write and delete files in the
 * certificates and licenses directories. Each operation has a client half, traced with "c:", that
 * sends a request or opens a circuit. Its server half, traced with "s:", is reached through
 * process for the two list requests and through circuitOpened for the read, write and delete
 * circuits. Server halves do their file access inside AccessController.doPrivileged and unwrap the
 * exception on failure. Write and delete first demand admin-invoke on the license platform
 * service, and the three circuit handlers act only on paths accepted by isLicenseFilePath.
 */
package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.fox.sys.file.BFoxFileStore;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.license.BLicensePlatformService;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

public class BLicenseChannel
  extends BFoxChannel
{       
  /**
   * Server entry for circuit commands. The name the client passed to openCircuit picks the
   * handler, and any other name raises InvalidCommandException.
   */
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String command = circuit.command;

    if (command.equals("read")) read(circuit);
    else
    if (command.equals("write")) write(circuit);
    else
    if (command.equals("delete")) delete(circuit);
    else
      throw new InvalidCommandException(command);  
  }

  public BLicenseChannel()
  {
    super("license");
  }

  /**
   * Server entry for request/response commands. Only the two list commands are answered here,
   * matching the names the client-side list methods give to makeRequest.
   */
  public FoxResponse process(FoxRequest request) throws Exception
  {
    String command = request.command;
  
    if (command.equals("listcertificates")) return listcertificates(request);
    else
    if (command.equals("listlicenses")) return listlicenses(request);
    else
      throw new InvalidCommandException(command);
  }

////////////////////////////////////////////////////////////////
// File System Access
////////////////////////////////////////////////////////////////

  public BIFile[] listcertificates(BFoxFileSpace space)
    throws Exception
  {
    if (isTraceOn()) trace("c:listcertificates");

    // Client side: one synchronous round trip whose response holds one "file" message per entry,
    // built by the server-side listcertificates below.
    FoxRequest req = makeRequest("listcertificates");
    FoxResponse resp = sendSync(req);
    FoxTuple[] messages = resp.list("file");
    BFoxFileStore[] stores = new BFoxFileStore[messages.length];
    for (int i = 0; i < stores.length; i++)
    {
      FoxMessage msg = (FoxMessage)messages[i];
      String name = msg.getString("name");
      // The server sends bare file names, so each name is merged onto the local certificates
      // directory path to give the store its full path.
      stores[i] = BFileChannel.msgToStore(space, SystemFilePaths.getCertificatesDirPath(true).merge(name), msg);
    }

    // The second pass walks the same indices, so files[i] always corresponds to messages[i].
    BIFile[] files = new BIFile[stores.length];
    for (int i = 0; i < files.length; i++)
      files[i] = space.makeFile(stores[i]);

    return files;
  }

  /**
   * Server side. The response stays empty when the certificates path does not resolve to a
   * directory, because the message loop runs only inside the instanceof check.
   */
  public FoxResponse listcertificates(final FoxRequest req)
    throws Exception
  {
    if (isTraceOn()) trace("s:listcertificates");

    final FoxResponse resp = new FoxResponse(req);
    final FilePath path = SystemFilePaths.getCertificatesDirPath(true);

    try
    {
      // The listing runs with this code's own privileges instead of the calling context's. A
      // checked exception thrown inside comes back wrapped in PrivilegedActionException.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {
        public Void run() throws Exception
        {
          BIFile file = BFileSystem.INSTANCE.resolveFile(path);
          if (file instanceof BIDirectory)
          {
            BIFile[] files = ((BIDirectory)file).listFiles();
            for (int i = 0; i < files.length; i++)
            {      
              BPermissions permissions = getPermissionsFor(files[i]);

              FoxMessage msg = new FoxMessage("file");        
              msg.add("name", files[i].getStore().getFileName());
              msg.add("dir", files[i].getStore().isDirectory());
              // A file is reported read-only when its store is read-only or when the permissions
              // for it lack operatorWrite, so the client sees it as unwritable in both cases.
              msg.add("readonly", files[i].getStore().isReadonly() || !permissions.has(BPermissions.operatorWrite));
              msg.add("modified", files[i].getStore().getLastModified().getMillis());
              msg.add("size", String.valueOf(files[i].getStore().getSize()));   
              msg.add("permissions", permissions.encodeToString());
              
              resp.add(msg);
            }
          }
          return null;
        }
      });
    
      return resp;
    }
    catch (PrivilegedActionException pae)
    {
      // Rethrowing getException hands the caller the exception thrown inside run, for example one
      // from listFiles, instead of the wrapper.
      throw pae.getException();
    }
  }

  /**
   * Same flow as the client-side listcertificates, except that names are merged onto the licenses
   * directory path.
   */
  public BIFile[] listlicenses(BFoxFileSpace space)
    throws Exception
  {
    if (isTraceOn()) trace("c:listlicenses");

    FoxRequest req = makeRequest("listlicenses");
    FoxResponse resp = sendSync(req);
    FoxTuple[] messages = resp.list("file");
    BFoxFileStore[] stores = new BFoxFileStore[messages.length];
    for (int i = 0; i < stores.length; i++)
    {
      FoxMessage msg = (FoxMessage)messages[i];
      String name = msg.getString("name");
      stores[i] = BFileChannel.msgToStore(space, SystemFilePaths.getLicensesDirPath(true).merge(name), msg);
    }

    BIFile[] files = new BIFile[stores.length];
    for (int i = 0; i < files.length; i++)
      files[i] = space.makeFile(stores[i]);

    return files;
  }

  /**
   * Server side for the licenses directory. It uses the same read-only rule and returns the same
   * empty response when the path is not a directory.
   */
  public FoxResponse listlicenses(final FoxRequest req)
    throws Exception
  {
    if (isTraceOn()) trace("s:listlicenses");

    final FoxResponse resp = new FoxResponse(req);
    final FilePath path = SystemFilePaths.getLicensesDirPath(true);

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {
        public Void run() throws Exception
        {
          BIFile file = BFileSystem.INSTANCE.resolveFile(path);      
          if (file instanceof BIDirectory)
          {
            BIFile[] files = ((BIDirectory)file).listFiles();
            for (int i = 0; i < files.length; i++)
            {        
              BPermissions permissions = getPermissionsFor(files[i]);

              FoxMessage msg = new FoxMessage("file");        
              msg.add("name", files[i].getStore().getFileName());
              msg.add("dir", files[i].getStore().isDirectory());
              msg.add("readonly", files[i].getStore().isReadonly() || !permissions.has(BPermissions.operatorWrite));
              msg.add("modified", files[i].getStore().getLastModified().getMillis());
              msg.add("size", String.valueOf(files[i].getStore().getSize()));   
              msg.add("permissions", permissions.encodeToString());
              
              resp.add(msg);
            }
          }
          
          return null;
        }
      });
      
      return resp;
    }
    catch (PrivilegedActionException pae)
    {
      throw pae.getException();
    }
  }

////////////////////////////////////////////////////////////////
// File System Read
////////////////////////////////////////////////////////////////

  public InputStream read(BFoxFileStore store)
    throws Exception
  {
    final FilePath path = store.getFilePath();
    if (isTraceOn()) trace("c:read \"" + path.getBody() + "\"");
    
    // Only paths under the certificates or licenses directory are requested. For any other path no
    // circuit is opened and the method returns null, which callers have to handle.
    if (path.getBody().startsWith(SystemFilePaths.getCertificatesDirPath(true).getBody()) ||
        path.getBody().startsWith(SystemFilePaths.getLicensesDirPath(true).getBody()))
    {
      // Opening a "read" circuit makes the server run read(FoxCircuit). The request message
      // carries only the path, and the file bytes then arrive on the circuit's input stream.
      FoxCircuit circuit = openCircuit("read");

      FoxMessage messageOut = new FoxMessage();
      messageOut.add("path", store.getFilePath().getBody());
      circuit.writeMessage(messageOut);
      circuit.flush();

      return circuit.getInputStream();
    }
    else return null;
  }

  /**
   * Server side of read. The path is checked again with isLicenseFilePath, which also refuses ".."
   * segments; for a refused path nothing is read or sent.
   */
  public void read(final FoxCircuit circuit)
    throws Exception
  {
    FoxMessage messageIn = circuit.readMessage();
    final FilePath path = new FilePath(messageIn.getString("path"));
    
    if (isLicenseFilePath(path))
    {
      if (isTraceOn()) trace("s:read \"" + path.getBody() + "\"");
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() throws Exception
          {
            BIFile file = BFileSystem.INSTANCE.resolveFile(path);
            long size = file.getSize();
            InputStream in = file.getInputStream();
            OutputStream out = circuit.getOutputStream();
      
            try
            {
              // Exactly the size taken before the stream was opened is piped. The finally block
              // closes both the file stream and the circuit, even when piping fails.
              BajaFileUtil.pipe(in, size, out);
            }
            finally
            {
              try { in.close(); } catch (Exception e) {}
              try { circuit.close(); } catch (Exception e) {}
            }

            return null;      
          }
        });
      }
      catch (PrivilegedActionException pae)
      {
        throw pae.getException();
      }
    }
  }

////////////////////////////////////////////////////////////////
// File System Write
////////////////////////////////////////////////////////////////

  public OutputStream write(final BFoxFileStore store)
    throws Exception
  {  
    final FilePath path = store.getFilePath();
    if (isTraceOn()) trace("c:write \"" + path.getBody() + "\"");
    
    // Same directory check as read: for any other path the method returns null and opens no
    // circuit.
    if (path.getBody().startsWith(SystemFilePaths.getCertificatesDirPath(true).getBody()) ||
        path.getBody().startsWith(SystemFilePaths.getLicensesDirPath(true).getBody()))
    {
      FoxCircuit circuit = openCircuit("write");

      FoxMessage messageOut = new FoxMessage();
      messageOut.add("path", path.getBody());
      // The size goes along as a decimal string, so the server knows how many bytes to pipe from
      // the circuit into the file.
      messageOut.add("size", String.valueOf(store.getSize()));
      circuit.writeMessage(messageOut);
      circuit.flush();

      // The caller writes the file contents to this stream after the header message has been
      // flushed.
      return circuit.getOutputStream();
    }
    else return null;
  }

  /**
   * Server side of write. The permission check runs before the request message is read, so an
   * unauthorized user gets a PermissionException and no file is touched.
   */
  public void write(final FoxCircuit circuit)
    throws Exception
  {
  	// Authorize write + delete calls as they permit privileged write/delete of file system
  	BLicensePlatformService lps = (BLicensePlatformService)Sys.getService(BLicensePlatformService.TYPE);
    // The current authenticated user must hold admin-invoke on the BLicensePlatformService
    // component. If not, the exception message shows the user's permissions against adminInvoke.
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor(lps);
  	if(!BUser.getCurrentAuthenticatedUser().getPermissionsFor(lps).hasAdminInvoke())
    {
      throw new PermissionException("insufficient permissions " + perms.toString(null) + " < " + BPermissions.adminInvoke.toString(null));
    }
    
    FoxMessage messageIn = circuit.readMessage();
    final FilePath path = new FilePath(messageIn.getString("path"));
    // A size field that is not a decimal number makes parseLong throw NumberFormatException before
    // any file is made.
    final long size = Long.parseLong(messageIn.getString("size"));
    
    if (isLicenseFilePath(path))
    {
      if (isTraceOn()) trace("s:write \"" + path.getBody() + "\"");
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() throws Exception
          {
            // The read handler resolves an existing file, but this handler gets its target through
            // makeFile. Exactly size bytes are then piped from the circuit into it.
            BIFile file = BFileSystem.INSTANCE.makeFile(path);
            InputStream in = circuit.getInputStream();
            OutputStream out = file.getOutputStream();
      
            try
            {
              BajaFileUtil.pipe(in, size, out);
            }
            finally
            {
              // The file stream is closed before the circuit, and both are closed whether the pipe
              // succeeded or failed.
              try { out.close(); } catch (Exception e) {}
              try { circuit.close(); } catch (Exception e) {}
            }

            return null;      
          }
        });
      }
      catch (PrivilegedActionException pae)
      {
        throw pae.getException();
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// File System Delete
////////////////////////////////////////////////////////////////

  public OutputStream delete(final BFoxFileStore store)
    throws Exception
  {
    final FilePath path = store.getFilePath();
    if (isTraceOn()) trace("c:delete \"" + path.getBody() + "\"");

    // Same directory check as read and write. Only the path is sent, and the circuit's output
    // stream is returned.
    if (path.getBody().startsWith(SystemFilePaths.getCertificatesDirPath(true).getBody()) ||
        path.getBody().startsWith(SystemFilePaths.getLicensesDirPath(true).getBody()))
    {
      FoxCircuit circuit = openCircuit("delete");

      FoxMessage msgout = new FoxMessage();
      msgout.add("path", path.getBody());
      circuit.writeMessage(msgout);
      circuit.flush();

      return circuit.getOutputStream();
    }
    else return null;
  }

  /**
   * Server side of delete, guarded by the same admin-invoke check as write. The check runs before
   * the path message is read.
   */
  public void delete(final FoxCircuit circuit)
    throws Exception
  {
  	// Authorize write + delete calls as they permit privileged write/delete of file system
  	BLicensePlatformService lps = (BLicensePlatformService)Sys.getService(BLicensePlatformService.TYPE);
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor(lps);
  	if(!BUser.getCurrentAuthenticatedUser().getPermissionsFor(lps).hasAdminInvoke())
    {
      throw new PermissionException("insufficient permissions " + perms.toString(null) + " < " + BPermissions.adminInvoke.toString(null));
    }
    
    FoxMessage messageIn = circuit.readMessage();
    final FilePath path = new FilePath(messageIn.getString("path"));
    
    if (isLicenseFilePath(path))
    {
      if (isTraceOn()) trace("s:delete \"" + path.getBody() + "\"");      
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() throws Exception
          {
            // The deletion runs privileged, and only once isLicenseFilePath has accepted the path.
            BFileSystem.INSTANCE.delete(path);
        
            return null;      
          }
        });
      }
      catch (PrivilegedActionException pae)
      {
        throw pae.getException();
      }
    }   
  }   

  /**
   * Return true if the path lies within the certificates or licenses directory.
   */
  private static boolean isLicenseFilePath(FilePath path)
  {
    // Splitting on both forward and back slashes catches ".." segments in either separator style.
    // For example, a body made of the certificates path, then "/../", then a name passes the
    // prefix test below but is refused here because one segment is "..".
    String body = path.getBody();
    for (String name : body.split("[/\\\\]"))
    {
      if (name.equals("..")) return false;
    }
    // Once no ".." segment is present, the body must start with the body of the certificates or
    // licenses directory path. The client-side checks use the same prefix test.
    return body.startsWith(SystemFilePaths.getCertificatesDirPath(true).getBody()) ||
           body.startsWith(SystemFilePaths.getLicensesDirPath(true).getBody());
  }

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseChannel.class);  
}
