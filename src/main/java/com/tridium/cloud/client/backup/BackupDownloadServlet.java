/*
 * Serves backups held in the cloud backup store to the browser, for the backup id given in the
 * request path. GET requests either render a localized "invalid passphrase" page or return only
 * the key-derivation fields from the encrypted file's header as JSON. POST streams the whole file
 * from the cloud straight into the response, decrypting it with the posted key when asked to, and
 * writes audit records before and after. Both download paths share the same steps: get the id from
 * the path, check admin-read permission, then build the cloud URI from the backup service URL and
 * the connector id. Checked exceptions raised inside the stream callbacks are wrapped and then
 * unwrapped again, so that a wrong key becomes a redirect to the GET error page and any other
 * failure becomes a logged 500.
 */
package com.tridium.cloud.client.backup;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BIBearerTokenProvider;
import com.tridium.cloud.client.backup.crypto.CipherStreams;
import com.tridium.cloud.client.backup.file.BEncryptedDistributionFile;
import com.tridium.cloud.util.HttpUtils;
import com.tridium.cloud.util.StandardHttpUtils;
import com.tridium.history.audit.BAuditHistoryService;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.baja.backup.BBackupService;
import javax.baja.nre.util.FileUtil;
import javax.baja.security.AuditEvent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("sonarsource:S1166")
public final class BackupDownloadServlet
  extends HttpServlet
{
////////////////////////////////////////////////////////////////
// GET
////////////////////////////////////////////////////////////////

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // The constant is the receiver, so a missing parameter (null) just fails the test. The error
    // check is made before the filter check, so it wins if both are present.
    if (invalidKey.equals(request.getParameter(error)))
    {
      showInvalidKeyError(request, response);
    }
    else if (keyinfo.equals(request.getParameter(filter)))
    {
      downloadKeyInfo(request, response);
    }
    else
    {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

////////////////////////////////////////////////////////////////
// Key Info
////////////////////////////////////////////////////////////////

  /**
   * Writes the page shown when a passphrase is incorrect when downloading a backup.
   */
  private void showInvalidKeyError(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();

    // The request's Niagara context is passed to the lexicon so the page text is localized for
    // that user.
    Context cx = (Context)request.getAttribute("niagara.context");
    Lexicon lex = Lexicon.make(BCloudBackupService.TYPE.getModule(), cx);

    out.write("<!DOCTYPE html>");
    out.write(String.format("<html><head><title>%s</title></head>", lex.get("invalidPassphrase")));
    out.write(String.format("<body><h2>%s</h2>", lex.get("invalidPassphraseTryAgain")));
    out.write(String.format("<button onclick='window.history.back();'>%s</button>", lex.get("goBack")));
    out.write("</body></html>");
  }

  /**
   * Reads the header of the backup file from the cloud and writes its key metadata info
   * (salt, iterationCount, keySize, keyFactory) to the response as JSON.
   */
  private void downloadKeyInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // This is thrown before the try block, so it leaves the method rather than going through the
    // log-and-500 handler below.
    if (!request.isSecure())
    {
      throw new ServletException("Unencrypted backups can only be downloaded over a secure connection!");
    }

    String backupId = getBackupId(request, response);

    // getBackupId has already sent a 404, so the method only needs to stop here.
    if (backupId.isEmpty())
    {
      return;
    }

    BCloudBackupService backupSrv = (BCloudBackupService)Sys.getService(BCloudBackupService.TYPE);

    // A failed check has already sent 401.
    if (!userHasPermission(backupSrv, response)) return;

    // If there is no cloud connector, the ServletException is thrown outside the try, so the
    // caller gets it.
    String downloadUri = makeDownloadUri(backupSrv, backupId);

    try
    {
      try
      {
        final CipherStreams.Decrypter decrypter = CipherStreams.makeDecrypter();

        // Read only the header of the backup file
        JSONObject header = (JSONObject)
          StandardHttpUtils
            .getInstance()
            .get(
              downloadUri,
              HttpUtils.makeAuthHeaderMap(backupSrv.getBearerToken()),
              Optional.of(
                (Function<InputStream, JSONObject>) (InputStream in) -> {
                  // Only the header is parsed and the stream is then closed, so the rest of the
                  // backup body is never read. IOException has to be wrapped because a Function
                  // cannot throw checked exceptions.
                  try (DataInputStream dataIn = new DataInputStream(in))
                  {
                    return decrypter.readHeader(dataIn);
                  }
                  catch (IOException ex)
                  {
                    throw new RuntimeException(ex);
                  }
                }),
              Optional.empty()
            );

        // The content type is set only after the header has been read, so a failed fetch can still
        // fall through to sendError.
        response.setContentType("application/json; charset=utf-8");
        try (Writer writer = response.getWriter())
        {
          JSONWriter out = new JSONWriter(writer);
          out.object()
            .key("salt").value(header.getString("salt"))
            .key("iterationCount").value(header.getInt("iterationCount"))
            .key("keySize").value(header.getInt("keySize"))
            .key("keyFactory").value(header.getString("keyFactory"))
          .endObject();
        }
      }
      catch (RuntimeException e)
      {
        // Unwraps the IOException from the lambda so the real cause is logged. Any other
        // RuntimeException is rethrown and also ends in the 500 handler.
        Throwable cause = e.getCause();
        if(cause != null && cause instanceof IOException)
        {
          throw (Exception) cause;
        }

        throw e;
      }
    }
    catch (Exception e)
    {
      log("Error reading backup", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Query names and values: GET ?error=invalidkey shows the error page, GET ?filter=keyinfo
   * returns key info. The redirect after a bad passphrase uses the first pair.
   */
  private static final String error = "error";
  private static final String invalidKey = "invalidkey";
  private static final String keyinfo = "keyinfo";
  private static final String filter = "filter";

////////////////////////////////////////////////////////////////
// POST
////////////////////////////////////////////////////////////////

  /**
   * Downloads the backup file, optionally decrypts it, and forwards it to output stream.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Only the first value of each parameter is used. If "process" is absent it reads as "", so
    // decrypt is false, and the match is case-insensitive ("TRUE" also decrypts).
    String key = decodeValue(request.getParameterValues("value"));
    boolean decrypt = decodeValue(request.getParameterValues("process")).equalsIgnoreCase("true");

    // Only a decrypting download needs a secure connection; passing the encrypted file through is
    // allowed over plain HTTP.
    if (decrypt && !request.isSecure())
    {
      throw new ServletException("Unencrypted backups can only be downloaded over a secure connection!");
    }

    // This will output an edist file
    response.setContentType("application/vnd.tridium.baja.v0+edist");

    String backupId = getBackupId(request, response);

    if (backupId.isEmpty())
    {
      return;
    }

    BCloudBackupService backupSrv = (BCloudBackupService)Sys.getService(BCloudBackupService.TYPE);

    if (!userHasPermission(backupSrv, response)) return;

    String downloadUri = makeDownloadUri(backupSrv, backupId);
    BAuditHistoryService auditHistorySrv = (BAuditHistoryService)Sys.getService(BAuditHistoryService.TYPE);
    // "Invoked" is recorded before the fetch, so a download that fails still leaves this entry;
    // "Completed" below is written only if get returns without throwing.
    auditHistorySrv.audit(
      new AuditEvent(
                      "Invoked",
                      backupSrv.getSlotPath().toDisplayString(),
                      "download",
                      "",
                      downloadUri,
                      request.getRemoteUser()));

    try
    {
      try
      {
        final CipherStreams.Decrypter decrypter = CipherStreams.makeDecrypter();

        StandardHttpUtils
          .getInstance()
          .get(
            downloadUri,
            HttpUtils.makeAuthHeaderMap(backupSrv.getBearerToken()),
            Optional.of(
              (Function<InputStream, Object>) (InputStream in) -> {
                // Without decryption, the cloud stream is piped unchanged. Both streams are closed
                // by try-with-resources, and a wrong key surfaces here as InvalidKeyException,
                // wrapped like the IOException.
                try (InputStream newIn = (decrypt) ? decrypter.makeInputStreamFromEncodedEncryptedKey(in, key) : in;
                     OutputStream out = response.getOutputStream())
                {
                  FileUtil.pipe(newIn, out);
                }
                catch (IOException | InvalidKeyException ex)
                {
                  throw new RuntimeException(ex);
                }
                // The return value of get is not used, so the reader returns nothing.
                return null;
              }),
            Optional.of(
              (Consumer<Map>) (Map headers) -> {
                // Copies each Content-Disposition value from the cloud response. When decrypting,
                // the file name is mapped through toDistFileName.
                for (String headerVal : (List<String>) headers.get(contentDisposition))
                {
                  response.setHeader(contentDisposition, (decrypt) ? BEncryptedDistributionFile.toDistFileName(headerVal) : headerVal);
                }
              }
            )
          );
        auditHistorySrv.audit(
          new AuditEvent(
                          "Completed",
                          backupSrv.getSlotPath().toDisplayString(),
                          "download",
                          "",
                          downloadUri,
                          request.getRemoteUser()));
      }
      catch (RuntimeException e)
      {
        // The cause must be unwrapped here, or the InvalidKeyException catch below could never
        // match the wrapped exception.
        Throwable cause = e.getCause();
        if(cause != null && (cause instanceof IOException || cause instanceof InvalidKeyException))
        {
          throw (Exception) cause;
        }

        throw e;
      }
    }
    catch (InvalidKeyException e)
    {
      log("Invalid passphrase entered", e);
      // getRequestURI keeps the path, so for example /download/abc redirects to
      // /download/abc?error=invalidkey, which doGet renders as the invalid-passphrase page.
      response.sendRedirect(String.format("%s?%s=%s", request.getRequestURI(), error, invalidKey));
    }
    catch (Exception e)
    {
      log("Error reading backup", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  private boolean userHasPermission(BBackupService backupSrv, HttpServletResponse response) throws IOException
  {
    BUser user = BUser.getCurrentAuthenticatedUser();

    // 16 = admin read
    boolean access = (user != null && user.getPermissionsFor(backupSrv).has(16));

    // Access needs an authenticated user holding permission bit 16 on the backup service.
    if (!access)
    {
      log("User must have admin read privileges to download back up");
      // Sends 401 and returns false, so the caller returns without writing anything more.
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
    return access;
  }

  private static String makeDownloadUri(final BCloudBackupService backupSrv, final String backupId)
    throws ServletException
  {
    // The connector's id goes into the URI as the system id, so for example
    // base/api/v1/systems/S1/backups/abc.
    Optional<BCloudConnector> connectorSrv = BIBearerTokenProvider.getCloudConnector();

    if (!connectorSrv.isPresent())
    {
      throw new ServletException("Cannot find Bearer Token Cloud Connector");
    }

    // backupUrl/api/v1/systems/systemId/backups/backupId
    return String.format(
      "%s/api/v1/systems/%s/backups/%s",
      backupSrv.getBackupUrl(),
      connectorSrv.get().getId(),
      backupId);
  }

  private String getBackupId(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // A missing path info becomes "/", so after the leading slash is dropped the empty check
    // below catches both a missing and an empty id.
    String backupId = Objects.toString(request.getPathInfo(), "/").substring(1);
    if (backupId.isEmpty())
    {
      log("Invalid back up id: " + backupId);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    // An empty id is still returned after the 404 has been sent; callers must check isEmpty and
    // stop.
    return backupId;
  }

  private static String decodeValue(String[] values)
  {
    // Returns the first value or "", for example {"true","x"} gives "true", and null or an empty
    // array gives "", so callers never see null.
    return (values != null && values.length > 0) ? values[0] : "";
  }

  /**
   * The same header name is used to read the cloud response headers and to set the header on this
   * response.
   */
  private static final String contentDisposition = "Content-Disposition";
}
