/*
 * Downloads the cloud backup files listed in a workbench notification into a directory the user
 * picks. When every download URL is https, the user can keep the encrypted distribution file or
 * have the server decrypt it with a key derived from a passphrase. handle drives the flow: makeUri
 * seeds the JVM default cookie store with the fox session's super session id, and getCookieValue
 * later reads that id back for the key info request. Files download one after another inside an
 * indeterminate progress dialog, and BytesWrittenOutputStream refreshes the dialog text as bytes
 * arrive. The first failure shows an error and stops the remaining files; the confirmation appears
 * only after every file succeeds.
 */
package com.tridium.cloud.client.backup.ui;

import com.tridium.cloud.client.backup.BCloudBackupDownloadInfo;
import com.tridium.cloud.client.backup.crypto.CipherStreams;
import com.tridium.cloud.client.backup.file.BEncryptedDistributionFile;
import com.tridium.cloud.util.HttpUtils;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.IRectGeom;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.BNotification;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotificationHandler;

/**
 * Download notifications for cloud backup files
 */
@NiagaraType(
  agent = @AgentOn(types = "cloudBackup:CloudBackupDownloadNotification")
)
public final class BCloudBackupDownloadNotificationHandler extends BNotificationHandler {

  /*
  ----------------------------------------------------------------
  Type
  ----------------------------------------------------------------
  */

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCloudBackupDownloadNotificationHandler.class);

  ///////////////////////////////////////////////////////////
  // BNotificationHandler
  ///////////////////////////////////////////////////////////

  /**
   * Prompt a {@link BDirectoryChooser} and download all {@link BCloudBackupDownloadInfo} children of the
   * notification. After downloading all files, show a confirmation prompt.
   */
  public void handle(BWbShell shell, BNotification notify, Context cx)
  {
    final BDirectoryChooser chooser = BDirectoryChooser.make(shell);
    chooser.setTitle(lex.get("backupDownload.title"));
    final BOrd directoryOrd = chooser.show();
    // A dismissed chooser returns a null or null-valued ord, and the handler then ends without
    // showing anything else.
    if (directoryOrd == null || directoryOrd.isNull()) return;
    
    // These defaults apply when the URLs are not all https or the user keeps the encrypted file,
    // so the POST then sends an empty key with process=false.
    String enteredPassphrase = "";
    boolean decryptFlag = false;

    // The order of the children sets the download order and the counts shown in the progress text.
    List<BCloudBackupDownloadInfo> downloadList = Arrays.asList(notify.getChildren(BCloudBackupDownloadInfo.class));

    // open secure download options if disti is downloaded over https
    if (isSecure(downloadList))
    {
      // isSecure is true for an empty list because allMatch holds vacuously, so the option dialog
      // appears even with no children.
      BCloudBackupDownloadNotificationHandler.DownloadOption option = downloadOption(shell);

      if (option == BCloudBackupDownloadNotificationHandler.DownloadOption.cancelled) return;
      if (option == BCloudBackupDownloadNotificationHandler.DownloadOption.decrypted)
      {
        decryptFlag = true;
        Optional<String> pp = enterPassphrase(shell);
        // Cancelling the passphrase dialog aborts the whole download, not just decryption.
        if (!pp.isPresent()) return;
        enteredPassphrase = pp.get();
      }
    }
    // Copied into final locals so the progress lambda below can capture them.
    final String passphrase = enteredPassphrase;
    final boolean decrypt = decryptFlag;

    // The result is unwrapped with orElse(false), so a missing result counts as failure and
    // suppresses the success message.
    Boolean success = BProgressDialog
      .openIndeterminate(shell, lex.get("backupDownload.downloading"), dlg -> {
        final IRectGeom rect = dlg.getScreenBounds();
        final double wi = 200;
        // Widens the dialog by 200 and shifts it left by half that to keep it centred, e.g. x=300,
        // width=400 becomes x=200, width=600, leaving room for the longer per-file text.
        dlg.setScreenBounds(rect.x() - wi / 2, rect.y(), rect.width() + wi, rect.height());
        final BIFile dir = (BIFile) directoryOrd.get();

        for (int i = 0; i < downloadList.size(); i++)
        {
          BCloudBackupDownloadInfo info = downloadList.get(i);
          // 1-based position; with three files the second shows count 2 and 1 remaining.
          int count = i + 1;
          java.util.function.Consumer<Long> listener = totalBytes -> {
            // Integer division, so anything under 1024 bytes displays as 0 KB.
            String message = lex.getText("backupDownload.downloadingFile",
              new Object[] { Long.toString(totalBytes / 1024), count, downloadList.size() - count });
            dlg.getMessageLabel().setText(message);
            dlg.getMessageLabel().relayout();
            dlg.relayout();
          };
          // Resets the label to 0 KB for each file before its connection opens.
          listener.accept(0L);

          try
          {
            // Called per file, so the cookie check runs again for every URL.
            URI downloadUri = makeUri(shell, info);

            String key = "";
            // create key data
            if (decrypt)
            {
              // The key parameters come from the same URI with filter=keyinfo appended, fetched
              // before the download itself.
              HttpURLConnection keyInfoConn = AccessController.doPrivileged((PrivilegedExceptionAction<HttpURLConnection>)
                () -> HttpUtils.makeConnection(new URI(downloadUri + "?filter=keyinfo")));
              // Redirects are not followed, so any redirect comes back as a non-200 code and fails
              // this file.
              keyInfoConn.setInstanceFollowRedirects(false);
              keyInfoConn.setRequestMethod("GET");
              keyInfoConn.setDoOutput(false);
              AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                log.fine("super session id for uri '" + downloadUri + "' present in cookieMgr: " +
                  getCookieValue(downloadUri, "super_session_id").isPresent());
                // The stored super session id is sent as a request header named JSESSIONID, not as
                // a cookie; if makeUri added no cookie, get() throws and the catch below ends the
                // loop.
                keyInfoConn.setRequestProperty("JSESSIONID", getCookieValue(downloadUri, "super_session_id").get());
                return null;
              });

              // getResponseCode sends the request and blocks until the server replies.
              final int keyInfoRespCode = keyInfoConn.getResponseCode();
              if (keyInfoRespCode != HttpURLConnection.HTTP_OK)
              {
                throw new IOException(lex.getText("invalidResponse", new Object[] { keyInfoRespCode }));
              }
              try (InputStreamReader reader = new InputStreamReader(new BufferedInputStream(keyInfoConn.getInputStream())))
              {
                // The response must hold salt (Base64), iterationCount, keySize and keyFactory; a
                // missing field throws and is reported like any other failure.
                JSONObject obj = new JSONObject(new JSONTokener(reader));
                byte[] salt = Base64.getDecoder().decode(obj.getString("salt"));
                int iterationCount = obj.getInt("iterationCount");
                int keySize = obj.getInt("keySize");
                String keyFactory = obj.getString("keyFactory");
                // The derived key bytes are Base64 encoded here and URL-encoded again in the POST
                // body.
                key = Base64.getEncoder().encodeToString(
                  CipherStreams.createPasskey(passphrase.toCharArray(), salt, iterationCount, keySize, keyFactory));
              }
            }

            HttpURLConnection downloadConn = AccessController.doPrivileged((PrivilegedExceptionAction<HttpURLConnection>)
              () -> HttpUtils.makeConnection(downloadUri));
            downloadConn.setInstanceFollowRedirects(false);
            // The POST carries the derived key and the decrypt choice as a form body.
            downloadConn.setRequestMethod("POST");
            downloadConn.setDoOutput(true);

            try (OutputStream out = downloadConn.getOutputStream())
            {
              // Example bodies: encrypted gives "value=&process=false"; decrypted gives the
              // encoded key followed by "&process=true".
              String s = String.format("value=%s&process=%s",
                URLEncoder.encode(key, "UTF-8"), decrypt);
              // Closing the stream at the end of this block completes the body before
              // getResponseCode is called.
              out.write(s.getBytes("UTF-8"));
            }

            final int downloadRespCode = downloadConn.getResponseCode();
            if (downloadRespCode != HttpURLConnection.HTTP_OK)
            {
              // With redirects off, a 302 is read as the server rejecting the passphrase.
              if (downloadRespCode == HttpURLConnection.HTTP_MOVED_TEMP)
              {
                throw new IOException(lex.getText("invalidPassphraseTryAgain"));
              }
              throw new IOException(lex.getText("invalidResponse", new Object[] { downloadRespCode }));
            }
            try (InputStream in = new BufferedInputStream(downloadConn.getInputStream()))
            {
              // Decrypted output is renamed through toDistFileName; an encrypted download keeps
              // the name the server reported.
              String distFileName = decrypt ? BEncryptedDistributionFile.toDistFileName(info.getFileName()) : info.getFileName();
              FilePath distFilePath = dir.getFilePath().merge(distFileName);
              BIFile newDistFile = dir.getFileSpace().makeFile(distFilePath);
              try (OutputStream out = new BytesWrittenOutputStream(listener, new BufferedOutputStream(newDistFile.getOutputStream())))
              {
                // Copies until end of stream, while the wrapper reports progress to the listener.
                FileUtil.pipe(in, out);
              }
            }
          }
          catch (Exception th)
          {
            // Shows the exception message, or "Unknown error" when it has none; returning false
            // skips the remaining files, and files already written stay on disk.
            BDialog.error(shell, lex.get("backupDownload.error"),
              Objects.toString(th.getMessage(), "Unknown error"), th);
            return false;
          }
        }
        // Reached only after every file in the list has downloaded without an exception.
        return true;
      })
      .orElse(false);

    if (success)
    {
      BDialog.message(shell, lex.get("backupDownload.success"),
        lex.getText("backupDownload.successfullyDownloaded", new Object[] { downloadList.size() }));
    }
  }

  private URI makeUri(BWbShell shell, BCloudBackupDownloadInfo info) throws Exception
  {
    // A malformed URL throws here and is caught by handle's per-file catch.
    URI downloadUri = new URI(info.getDownloadUrl());

    // Only a fox session gets cookie seeding; any other session leaves the cookie store untouched.
    BISession session = shell.getActiveView().getCurrentValueSession();
    BFoxSession foxSession = session instanceof BFoxSession ? (BFoxSession) session : null;
    if (foxSession != null)
    {
      try
      {
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {

          FoxSession sess = foxSession.getConnection().session();

          // cache the super session id against the session
          if (sess != null)
          {
            Optional<String> expectedSessionId = sess.getFromCache("jsession");
            // Reseeds when no jsession id is cached, or when the store lacks a JSESSIONID cookie
            // with that cached value for this URI.
            if (!expectedSessionId.isPresent() || !isCookiePresent(downloadUri, "JSESSIONID", expectedSessionId.get()))
            {
              // The remote super session id replaces any JSESSIONID cookie for this URI, so the
              // store holds the id that later requests will use.
              String superSessionId = sess.getRemoteSuperId();
              // remove the JSESSIONID cookie for the specified URI in the cookie store
              removeCookie(downloadUri, "JSESSIONID");
              // add super_session_id cookie for the specified URI in the cookie store
              addCookie(downloadUri, "super_session_id", superSessionId);
              // Passes a function yielding the super session id for the LAST_SUPER_SESSION_ADD
              // cache key.
              sess.getFromCache(LAST_SUPER_SESSION_ADD, v -> superSessionId);
            }
          }
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        // Unwraps the privileged-action wrapper so handle's catch receives and shows the original
        // exception.
        throw e.getException();
      }
    }
    return downloadUri;
  }

  /**
   * Return true if all urls in list are secure
   */
  private static boolean isSecure(List<BCloudBackupDownloadInfo> downloadList)
  {
    return downloadList.stream()
      .map(BCloudBackupDownloadInfo::getDownloadUrl)
      .allMatch(url -> securePattern.matcher(url).find());
  }

  private static Optional<String> enterPassphrase(BWidget parent)
  {
    final BPasswordFE passwordFe = new BPasswordFE();
    // Starts from BPassword.DEFAULT; the typed text is read back from the field's text editor once
    // the dialog closes.
    passwordFe.loadValue(BPassword.DEFAULT);
    BEdgePane content = new BEdgePane();
    content.setTop(makeMessageWidget("enterPassphrase.description"));
    content.setCenter(new BBorderPane(passwordFe));
    // 3 = ok/cancel buttons, 2 = cancel
    if (BDialog.open(parent, lex.get("enterPassphrase.title"), content, 3) == 2)
    {
      return Optional.empty();
    }
    else
    {
      // Relies on the field's content being a BTextEditor and returns its text as typed.
      return Optional.of(((BTextEditor)passwordFe.getContent()).getText());
    }
  }

  /**
   * Result of the secure-download dialog; cancelled stops handle before any download.
   */
  enum DownloadOption { encrypted, decrypted, cancelled }

  /**
   * Show a dialog asking to download the encrypted or decrypted distribution file
   */
  private static DownloadOption downloadOption(BWidget parent)
  {
    BEdgePane content = new BEdgePane();
    content.setTop(makeMessageWidget("downloadDecrypted.message"));

    ToggleCommandGroup<ToggleCommand> group = new ToggleCommandGroup<>();
    // The encrypted option starts selected, so OK without a change keeps the file encrypted.
    BRadioButton encryptedButton = new BRadioButton(group, lex.get("downloadDecrypted.edist"), true);
    BRadioButton decryptedButton = new BRadioButton(group, lex.get("downloadDecrypted.dist"), false);
    BGridPane buttonPane = new BGridPane(1, new BWidget[]{encryptedButton, decryptedButton});
    buttonPane.setRowGap(10);
    content.setCenter(new BBorderPane(buttonPane));

    // 3 = ok/cancel buttons, 2 = cancel
    int res = BDialog.open(parent, lex.get("downloadDecrypted.title"), content, 3);
    if (res == 2) return DownloadOption.cancelled;
    // Any result other than cancel reads the radio group; a selection other than the encrypted
    // button's command means decrypted.
    return group.getSelected().equals(encryptedButton.getCommand())
         ? BCloudBackupDownloadNotificationHandler.DownloadOption.encrypted
         : BCloudBackupDownloadNotificationHandler.DownloadOption.decrypted;
  }

  private static BWidget makeMessageWidget(String lexKey)
  {
    // The label goes on the left of an edge pane inside a border pane, so the message sits
    // left-aligned above the dialog content.
    BLabel label = new BLabel(lex.get(lexKey));
    BEdgePane edgePane = new BEdgePane();
    edgePane.setLeft(label);
    return new BBorderPane(edgePane);
  }

  /*
  ----------------------------------------------------------------
  Private fields
  ----------------------------------------------------------------
  */

  /**
   * Writes to the given output stream and notifies updates with the total bytes written
   */
  private static final class BytesWrittenOutputStream extends FilterOutputStream
  {
    private BytesWrittenOutputStream(Consumer<Long> listener, OutputStream out)
    {
      super(out);
      this.listener = listener;
      // Both totals start at zero, so this initial call never notifies.
      update();
    }

    @Override public void write(int b) throws IOException
    {
      out.write(b);
      totalBytes++;
      update();
    }

    @Override public void write(byte[] b) throws IOException
    {
      out.write(b);
      totalBytes += b.length;
      update();
    }

    @Override public void write(byte[] b, int off, int len) throws IOException
    {
      out.write(b, off, len);
      totalBytes += len;
      update();
    }

    private void update()
    {
      // Notifies only after more than 1024 new bytes; with 512-byte writes it reports at 1536,
      // then 3072, since 2560 is exactly 1024 past and does not qualify.
      if (totalBytes > lastUpdate && totalBytes - lastUpdate > updateIncrement)
      {
        listener.accept(lastUpdate = totalBytes);
      }
    }

    private long totalBytes;
    private long lastUpdate;
    private final Consumer<Long> listener;
    /**
     * The step between progress notifications; progress smaller than this is never reported for
     * the file's final bytes.
     */
    private static final long updateIncrement = 1024L;
  }

  /**
   * Matches "https" at the very start of a download URL, ignoring case.
   */
  private static final Pattern securePattern = Pattern.compile("^https", Pattern.CASE_INSENSITIVE);
  private static final Lexicon lex = Lexicon.make(BCloudBackupDownloadNotificationHandler.class);
  private static final Logger log = Logger.getLogger("cloudBackup");
  private static final String JSESSIONID = "JSESSIONID";
  private static final String LAST_SUPER_SESSION_ADD = "lastSuperSessionAdd";

  public boolean isCookiePresent(URI uri, String name, String value)
  {
    // The store returns cookies that apply to this URI, and both the name and the value must
    // match.
    return getCookieManager().getCookieStore()
      .get(uri)
      .stream()
      .anyMatch(cookie -> cookie.getName().equals(name) && cookie.getValue().equals(value));
  }

  /**
   * Returns the first cookie with this name that applies to the URI, or empty if none is stored.
   */
  public Optional<String> getCookieValue(URI uri, String name)
  {
    return getCookieManager().getCookieStore()
      .get(uri)
      .stream()
      .filter(cookie -> cookie.getName().equals(name))
      .map(HttpCookie::getValue)
      .findFirst();
  }

  public void removeCookie(URI uri, String name)
  {
    // Removes every stored cookie with this name that applies to the URI, using the URI as the
    // removal key.
    CookieStore store = getCookieManager().getCookieStore();
    store.get(uri)
      .stream()
      .filter(cookie -> cookie.getName().equals(name))
      .forEach(cookie -> store.remove(uri, cookie));
  }

  public void addCookie(URI uri, String name, String value) throws IOException
  {
    // Goes through CookieManager.put with a built Set-Cookie header, so the manager's policy and
    // its URI-based domain and path defaults apply.
    HttpCookie cookie = new HttpCookie(name, value);
    Map<String, List<String>> headers = new LinkedHashMap<>();
    headers.put("Set-Cookie", Collections.singletonList(cookie.toString()));
    getCookieManager().put(uri, headers);
  }

  private static CookieManager getCookieManager()
  {
    CookieHandler handler = CookieHandler.getDefault();
    // When no default handler exists or it is not a CookieManager, an accept-all manager becomes
    // the JVM default, which HttpURLConnection then uses for all later requests.
    if (handler == null || !(handler instanceof CookieManager))
    {
      handler = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
      CookieHandler.setDefault(handler);
    }
    return (CookieManager) handler;
  }
}
