/*
 * Runs one encrypted cloud backup of the station as a job: it checks the cloud connector, saves
 * the station, asks the backup service for a new backup id and key-wrapping parameters, then
 * streams the zipped station through an encrypter into fixed-size slices. Each slice is uploaded
 * with its own PUT, and the returned block ids are collected in order. Afterwards the passkey is
 * either wrapped with the server's public key or marked private. A final POST commits the block
 * list and metadata, and a backup record is appended to the service. The running flag and the
 * passkey are released in the finally block whatever the outcome.
 */
package com.tridium.cloud.client.backup;

import com.tridium.backup.BBackupRecord;
import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BIBearerTokenProvider;
import com.tridium.cloud.client.backup.crypto.CipherStreams;
import com.tridium.cloud.client.backup.crypto.CipherUtils;
import com.tridium.cloud.util.HttpUtils;
import com.tridium.cloud.util.StandardHttpUtils;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;
import com.tridium.sys.station.Station;
import com.tridium.util.TimeFormat;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public final class BCloudCreateBackupJob extends BCloudBackupJob
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudCreateBackupJob.class);

  
  /**
   * Public no-argument constructor; every string field keeps its empty-string default and the
   * timestamp stays BAbsTime.DEFAULT until run sets it.
   */
  public BCloudCreateBackupJob()
  {
  }
  
  /**
   * Stores the caller details that run later sends in the commit request and that failed reports
   * to the service.
   */
  BCloudCreateBackupJob(final String remoteAddr, final String userName,
                        final String notes, final String retention)
  {
    this.remoteAddr = remoteAddr;
    this.userName = userName;
    this.notes = notes;
    this.retention = retention;
  }

  
  @Override
  public void run(final Context cx)
    throws Exception
  {
    SecretBytes passkey = null;
    try
    {
      // Captured once at the start, so the committed timestamp and time zone reflect when the job
      // began, not when it committed.
      timestamp = BAbsTime.now();
      
      log("cloudBackupJob.runningBackup");
      log("cloudBackupJob.remoteAddr", remoteAddr);
      
      final BCloudBackupService backupSrv = BCloudBackupService.getBackupService();

      final Optional<BCloudConnector> connectorSrv = BIBearerTokenProvider.getCloudConnector();
      // An absent connector and a disconnected one raise different localized errors, so each can
      // be reported separately.
      if (!connectorSrv.isPresent())
      {
        throw new LocalizableException(getType().getModule().getModuleName(), "connectorNotAvailable");
      }
      if  (!connectorSrv.get().isConnected())
      {
        throw new LocalizableException(getType().getModule().getModuleName(), "notConnected");
      }
      

      log("cloudBackupJob.savingStation");
      // Saves the station before zipping, so the backup holds the current state rather than a
      // stale copy on disk.
      Station.saveSync(this, 10);
      
      
      log("cloudBackupJob.creatingBackupId");

      final String systemGuid = connectorSrv.get().getId();

      // Creates the backup entry on the server; the JSON reply supplies the backup id, the
      // key-encryption parameters and the host name used for the uploads.
      final JSONObject backupObj = (JSONObject)
        httpUtils.post(String.format("%s/api/v1/systems/%s/backups", backupSrv.getBackupUrl(), systemGuid),
                       "application/json; charset=UTF-8",
                       HttpUtils.makeAuthHeaderMap(backupSrv.getBearerToken()),
                       -1L,
                       Optional.empty(),
                       Optional.of((Function<InputStream, JSONObject>)HttpUtils::fromInputStreamToJsonObject),
                       Optional.empty());
      
      final String backupId = backupObj.getString("id");
      final String ncPubKey;
      String ncPubKeyAlg;
      String ncKeyId;
      // A missing kek, kekAlg or kekId key raises JSONException, which becomes the localized
      // invalidEncryptionParams error; a missing id at the line above is not caught here.
      try
      {
        ncPubKey = CipherUtils.validatePublicKey(backupObj.getString(KEY_ENCRYPTION_KEY));
        ncPubKeyAlg = CipherUtils.validateKekAlgorithm(backupObj.getString(KEK_ALG_KEY));
        ncKeyId = CipherUtils.validateKekId(backupObj.getString(KEK_ID_KEY));
      }
      catch (JSONException e)
      {
        throw new LocalizableException(getType().getModule().getModuleName(), "invalidEncryptionParams");
      }

      // Uploads go to the host the server named, so the service URL is kept but its host text is
      // replaced.
      final String baseBackupUri = convertUrlHostName(backupSrv.getBackupUrl(), backupObj.getString("hostName"));
      log("cloudBackupJob.backingUpTo", backupSrv.getBackupUrl(), baseBackupUri);

      log("cloudBackupJob.writingToBackupId", backupId);

      final String backupUri = String.format("%s/api/v1/systems/%s/backups/%s", baseBackupUri, systemGuid, backupId);


      final List<String> blockIds = new ArrayList<>();
      int blockSizeInBytes = defaultBlockSize;
      // A system property value above zero wins; otherwise the service setting is read in
      // megabytes, e.g. 4 gives 4 * 1024 * 1024 = 4194304 bytes, logged as 4096.
      if (blockSizeInBytes <= 0)
      {
        blockSizeInBytes = backupSrv.getBlockSize() * 1024 * 1024;
      }
      else
      {
        log("cloudBackupJob.usingSysPropBlockSize");
      }

      log("cloudBackupJob.blockSize", blockSizeInBytes / 1024);
      

      final CipherStreams.Encrypter encrypter = CipherStreams.makeEncrypter();
      // The platform system password is read under a privileged action, and try-with-resources
      // releases it once the zip has finished.
      try (final SecretChars passphrase =
           AccessController.doPrivileged((PrivilegedExceptionAction<SecretChars>)() -> PlatformUtil.getPlatformProvider().getSystemPassword()))
      {
        passkey = new SecretBytes(encrypter.makePasskey(passphrase.get()), false);
        // The data flows zip → buffer → encrypter → slicer; each time the slicer asks for a new
        // sink, the supplier below opens a fresh PUT connection to the backup URI.
        backupSrv
          .zip(
            this,
            new BufferedOutputStream(
              encrypter.makeOutputStream(
                new SlicedOutputStream(
                  blockSizeInBytes, 
                  ()->{
                    try
                    {
                      return AccessController.doPrivileged((PrivilegedExceptionAction<OutputStream>)()->{
                        final HttpURLConnection conn = HttpUtils.makeConnection(new URI(backupUri));
                        conn.setUseCaches(false);
                        conn.setDoOutput(true);

                        conn.setRequestMethod("PUT");
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        conn.setRequestProperty("Authorization",
                                                "Bearer " + backupSrv.getBearerToken());
                      
                        return
                          new FilterOutputStream(conn.getOutputStream())
                          {

                            private boolean closed;

                            @Override
                            public void write(byte[] b, int off, int len) throws IOException
                            {
                              // FilterOutputStream would otherwise write the array one byte at a
                              // time; this passes the whole range to the connection stream in one
                              // call.
                              out.write(b, off, len);
                            }

                            @Override
                            public void close() throws IOException
                            {
                              // The guard stops a second close from reading the response again and
                              // recording the same block twice.
                              if (closed) return;
                              // The request body must be closed before getInputStream, which
                              // completes the PUT and returns the server's reply with the new
                              // block id.
                              super.close();
                              closed = true;

                              try (final InputStreamReader reader = new InputStreamReader(conn.getInputStream()))
                              {
                                final JSONObject obj = new JSONObject(new JSONTokener(reader));
                                final String bid = obj.getString("id");
                                log("cloudBackupJob.writtenBlockId",bid);
                                // Block ids are added in the order the slices close, which is the
                                // order the commit request lists them.
                                blockIds.add(bid);
                              } 
                            }
                          };
                      });
                    }
                    catch (final PrivilegedActionException e)
                    {
                      final Exception te = e.getException();
                      // The supplier cannot throw checked exceptions, so runtime exceptions are
                      // rethrown as they are and any other exception is wrapped in a
                      // RuntimeException.
                      throw (te instanceof RuntimeException) ? (RuntimeException)te : new RuntimeException(e);
                    }
                  }
                ),
                passkey.get()
              )
            ),
            true
          );
      }
      log("cloudBackupJob.blocksWritten");


      final BEnum shareMode = backupSrv.getShareMode();
      final String dek;
      // Shared mode: wrap the passkey with the server-supplied public key
      if (shareMode.getOrdinal() == 0)
      {
        // The server key arrives as Base64 text; the decoded bytes are held in SecretBytes, and
        // the wrapped passkey is Base64-encoded again to form the dek value.
        try (final SecretBytes publicKeyBytes = new SecretBytes(Base64.getDecoder().decode(ncPubKey), true))
        {
          dek = Base64.getEncoder().encodeToString(
            CipherStreams.encryptPasskeyUsingPublicKey(
              publicKeyBytes.get(),
              ncPubKeyAlg,
              passkey.get()));
        }
      }
      else
      {
        // In the other share mode the dek, kekId and kekAlg fields all carry the private marker
        // instead of a wrapped key.
        dek = PRIVATE;
        ncKeyId = PRIVATE;
        ncPubKeyAlg = PRIVATE;
      }
      // The passkey is released here once wrapped; on an exception the finally block releases it.
      passkey.close();
      // Cleared so the finally block does not close the passkey a second time.
      passkey = null;

      final JSONObject commitInfo = new JSONObject();
      commitInfo.put(MIME_TYPE_KEY, "application/vnd.tridium.baja.v0+edist");
      commitInfo.put(REMOTE_USER_KEY, userName);
      commitInfo.put(NOTES_KEY, notes);
      commitInfo.put(RETENTION_KEY, retention);
      commitInfo.put(SYSTEM_GUID_KEY, systemGuid);
      // The file name uses the clock at commit time, while the timestamp field below holds the
      // start time captured at the top of run.
      commitInfo.put(FILE_NAME_KEY, createBackupFileName());
      commitInfo.put(TIMESTAMP_KEY, timestamp.encodeToString());
      commitInfo.put(TIME_ZONE_KEY, timestamp.getTimeZone().getId());
      commitInfo.put(ALG_KEY, encrypter.toString());
      commitInfo.put(ENCRYPTED_KEY_KEY, dek);
      commitInfo.put(KEK_ID_KEY, ncKeyId);
      commitInfo.put(KEK_ALG_KEY, ncPubKeyAlg);
      commitInfo.put(BLOCK_IDS_KEY, new JSONArray(blockIds));

      final JSONObject response = (JSONObject)
        httpUtils.post(backupUri,
                       "application/json; charset=UTF-8",
                       HttpUtils.makeAuthHeaderMap(backupSrv.getBearerToken()),
                       -1L,
                       Optional.of(HttpUtils.fromStringToOutputStreamFunc(commitInfo)),
                       Optional.of((Function<InputStream, JSONObject>)HttpUtils::fromInputStreamToJsonObject),
                       Optional.empty());

      log("cloudBackupJob.committedBackup");

      // The commit reply lists which backups were added and which were removed, e.g. older ones
      // dropped under the retention setting; both arrays are logged.
      final JSONArray addedBackups = response.getJSONArray(jsonKeyAdded);
      final JSONArray removedBackups = response.getJSONArray(jsonKeyRemoved);
      log("cloudBackupJob.addedBackups", addedBackups.length(), extractBackupInfo(addedBackups));
      log("cloudBackupJob.removedBackups", removedBackups.length(), extractBackupInfo(removedBackups));
      
      
      // The record gets its own current time, so it can differ from both the start timestamp and
      // the file name time.
      final BBackupRecord rec = new BBackupRecord();
      rec.setTimestamp(BAbsTime.make());
      rec.setHost(remoteAddr);
      rec.setPath("cloud:" + userName);
      rec.setUser(userName);
      rec.append(backupSrv);

      log("cloudBackupJob.encryptedBackup");
      log("cloudBackupJob.backupSuccess");
    }
    catch (final Exception e)
    {
      // Prints the stack trace and rethrows, so the caller still sees the failure.
      e.printStackTrace();
      throw e;
    }
    finally
    {
      // Cleared on every path, so a failed job does not leave the running flag set.
      backupRunning.set(false);
      if (passkey != null) passkey.close();
    }
  }
  
  public static String convertUrlHostName(final String url, final String newHostName)
    throws URISyntaxException, UnknownHostException
  {
    // String.replace swaps every occurrence of the host text, including any copy that appears
    // later in the path or query.
    return url.replace(new URI(url).getHost(), newHostName);
  }

  private static String createBackupFileName()
  {
    final String stationName = Sys.getStation().getStationName();
    final String timestamp = TimeFormat.format(Clock.time(), "YYYYMMDD_HHmmss");
    
    // Every character other than letters, digits, dot and dash becomes an underscore, so a station
    // named "my station" yields "backup_my_station_" followed by the formatted time and ".edist".
    return NOT_ALPHANUMERIC_DOT_DASH
      .matcher(String.format("backup_%s_%s.edist", stationName, timestamp))
      .replaceAll("_");
  }

  private static String extractBackupInfo(final JSONArray arr)
  {
    // Entries that are not JSON objects are skipped by optJSONObject; an empty array gives "[]"
    // and two entries are joined as "[{...}; {...}]".
    return IntStream.range(0, arr.length())
      .boxed()
      .map(arr::optJSONObject)
      .filter(Objects::nonNull)
      .map(jo -> String.format("{'id':'%s', 'notes':'%s', 'timestamp':'%s'}",
                               jo.getString(jsonKeyBackupId),
                               jo.getString(jsonKeyNotes),
                               jo.getString(jsonKeyTimestamp)))
      .collect(Collectors.joining("; ", "[", "]"));
  }

  @Override
  public void failed(Throwable cause)
  {
    super.failed(cause);

    // Objects.toString turns a missing message into the text "null", so the service always
    // receives a string.
    final String causeStr = Objects.toString(cause.getMessage());

    BCloudBackupService.getBackupService()
      .backupFailed(causeStr, remoteAddr, userName, timestamp);
  }
  

  /**
   * Reports the shared running flag that run clears in its finally block.
   */
  static boolean isBackupRunning()
  {
    return backupRunning.get();
  }


  private void log(final String lexKey, final Object ... args)
  {
    // Lexicon arguments must be strings, so each argument is turned into one with toString before
    // the message is logged under this module's name.
    final String[] lexArgs = new String[args.length];
    for (int i = 0; i < args.length; i++)
    {
      lexArgs[i] = args[i].toString();
    }
    final String moduleName = getType().getModule().getModuleName();
    log().message(moduleName, lexKey, lexArgs);
  }


  /**
   * Integer.getInteger returns 0 when the property is absent or not a number, and run treats 0 as
   * "use the service setting".
   */
  private static final int defaultBlockSize = Integer.getInteger("niagara.cloud.backup.blocksize",0);

  private static final String jsonKeyAdded = "added";
  private static final String jsonKeyRemoved = "removed";
  private static final String jsonKeyBackupId = "backupId";
  private static final String jsonKeyNotes = "notes";
  private static final String jsonKeyTimestamp = "timestamp";

  private String remoteAddr = "";
  private String userName = "";
  private String notes = "";
  private String retention = "";
  /**
   * Stays DEFAULT until run starts; failed passes whatever value is here to the service.
   */
  private BAbsTime timestamp = BAbsTime.DEFAULT;
  private static final Pattern NOT_ALPHANUMERIC_DOT_DASH = Pattern.compile("[^a-zA-Z0-9.-]");

  private final HttpUtils httpUtils = StandardHttpUtils.getInstance();

  private final static String NOT_SHARED = "private";
  private final static String PRIVATE = "private";

  private final static String MIME_TYPE_KEY = "mimeType";
  private final static String REMOTE_USER_KEY = "remoteUser";
  private final static String NOTES_KEY = "notes";
  private final static String RETENTION_KEY = "retention";
  private final static String SYSTEM_GUID_KEY = "systemGuid";
  private final static String FILE_NAME_KEY = "fileName";
  private final static String TIMESTAMP_KEY = "timestamp";
  private final static String TIME_ZONE_KEY = "timeZone";
  private final static String ALG_KEY = "alg";
  private final static String BLOCK_IDS_KEY = "blockIds";
  private final static String KEY_ENCRYPTION_KEY = "kek";
  private final static String KEK_ALG_KEY = "kekAlg";
  private final static String KEK_ID_KEY = "kekId";
  private final static String ENCRYPTED_KEY_KEY = "dek";
}
