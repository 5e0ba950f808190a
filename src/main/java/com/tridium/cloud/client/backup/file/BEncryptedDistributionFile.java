/*
 * Represents an encrypted distribution file in the Niagara file space and exposes secure,
 * box-transport RPCs for inspecting and decrypting it. getKeyInfo reads only the cipher header to
 * report key-derivation parameters. The two decrypt RPCs build a key from either a passphrase or
 * an encoded key and hand it to decryptToDist. decryptToDist writes a sibling file whose name
 * swaps the edist suffix for dist, replacing any existing one. isDistFileAvailable checks whether
 * that sibling already exists in the same directory.
 */
package com.tridium.cloud.client.backup.file;

import com.tridium.cloud.client.backup.crypto.CipherStreams;
import com.tridium.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.agent.AgentList;
import javax.baja.file.BDataFile;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.nre.annotations.FileExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(
    ext = @FileExt(
        name = "edist"
    )
)
public final class BEncryptedDistributionFile
    extends BDataFile
{
  public BEncryptedDistributionFile(BIFileStore fileStore)
  {
    super(fileStore);
  }

  public BEncryptedDistributionFile()
  {
    super();
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // Pushes the web download view to the end of the agent list, so other views come before it.
    list.toBottom("web:FileDownloadView");

    return list;
  }

  @NiagaraRpc(
      permissions = "R",
      isSecure = true,
      transports = {
          @Transport(type = TransportType.box)
      }
  )
  public boolean isDistFileAvailable(Context cx)
  {
    String distFileName = getDistFilePath().getName();
    // Scans the containing directory's children by name, so the check matches the dist name
    // derived from this file's own name.
    BIDirectory parent = (BIDirectory)getFileSpace().findFile(getFilePath().getParent());
    return Arrays.stream(parent.listFiles()).anyMatch(file -> file.getFileName().equals(distFileName));
  }

  @NiagaraRpc(
      permissions = "R",
      isSecure = true,
      transports = {
          @Transport(type = TransportType.box)
      }
  )
  public Map<String, Object> getKeyInfo(Context cx)
      throws IOException
  {
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Getting key information");
    }
    Map<String, Object> info = new HashMap<>();
    try (DataInputStream in = new DataInputStream(getInputStream()))
    {
      // Only the header is read; the encrypted body is left unread and the stream is closed by the
      // try block.
      JSONObject header = CipherStreams.makeDecrypter().readHeader(in);

      info.put("salt", header.getString("salt"));
      info.put("iterationCount", header.getInt("iterationCount"));
      info.put("keySize", header.getInt("keySize"));
      info.put("keyFactory", header.getString("keyFactory"));

    }
    return info;
  }


  @NiagaraRpc(
      permissions = "R",
      isSecure = true,
      transports = {
          @Transport(type = TransportType.box)
      }
  )
  public String decryptToDistUsingPassphrase(String passphrase, Context cx)
      throws IOException
  {
    // A running station makes Sys.getStation non-null, so passphrase decryption only proceeds
    // outside a station.
    if (Sys.getStation() != null)
    {
      throw new IOException("Cannot decrypt using passphrase from a Station!");
    }

    return decryptToDist(CipherStreams.makePassphraseKeyBuilder(passphrase.toCharArray()));
  }

  @NiagaraRpc(
      permissions = "R",
      isSecure = true,
      transports = {
          @Transport(type = TransportType.box)
      }
  )
  public String decryptToDistUsingKey(String key, Context cx)
  {
    // Unlike the passphrase path, this path has no station check.
    return decryptToDist(CipherStreams.makeEncodedEncryptedKeyBuilder(key));
  }

  private String decryptToDist(CipherStreams.KeyBuilder keyBuilder)
  {
    BIFile newFile = null;
    try
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Attempting to decrypt a DIST file");
      }
      // The old dist file is deleted first so makeFile can create a fresh file at the same path.
      FilePath distFilePath = getDistFilePath();
      BIFile oldDistFile = getFileSpace().findFile(distFilePath);
      if (oldDistFile != null)
      {
        if (log.isLoggable(Level.FINE))
        {
          log.fine("Attempting to delete old DIST file");
        }
        oldDistFile.delete();
      }

      newFile = getFileSpace().makeFile(distFilePath);

      // The nested try blocks close the output before the input, so the new file is fully written
      // before success is logged and its ord returned.
      try (InputStream in = CipherStreams.makeDecrypter().makeInputStream(getInputStream(), keyBuilder))
      {
        try (OutputStream out = new BufferedOutputStream(newFile.getOutputStream()))
        {
          FileUtil.pipe(in, out);
        }
      }

      if (log.isLoggable(Level.FINE))
      {
        log.fine("Successfully decrypted to DIST file: " + newFile.getNavOrd());
      }

      return newFile.getOrdInSession().toString();
    }
    catch (Exception e)
    {
      // Any failure, including a wrong key or passphrase, lands here and is logged rather than
      // thrown to the RPC caller.
      log.log(Level.INFO, "Unable to decrypt backup", e);
      try
      {
        //if an exception gets thrown after newFile is made, we should delete it
        if (newFile != null)
        {
          newFile.delete();
        }
      }
      catch (Exception ex)
      {
        //nothing to do here.
      }
      // An empty string tells the caller decryption failed, in place of an ord.
      return "";
    }
  }

  private FilePath getDistFilePath()
  {
    // For example, a file named site.edist in /backups gives /backups/site.dist.
    return getFilePath().getParent().merge(toDistFileName(getFilePath().getName()));
  }

  public static String toDistFileName(String eDistFileName)
  {
    // The name is trimmed, then only a trailing edist suffix is replaced in any letter case, e.g.
    // "a.EDist " becomes "a.dist". A name without that suffix comes back trimmed but otherwise
    // unchanged.
    return edistPattern.matcher(eDistFileName.trim()).replaceFirst(".dist");
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  @Override
  public String getMimeType()
  {
    return mimeType;
  }

  private static final Logger log = Logger.getLogger("cloudBackup");
  /**
   * Anchored with $ so only the suffix matches, not an edist occurring earlier in the name.
   */
  private static final Pattern edistPattern = Pattern.compile("\\.edist$", Pattern.CASE_INSENSITIVE);
  private static final BIcon icon = BIcon.std("modules.png");
  public static final String mimeType = "application/vnd.tridium.baja.v0+edist";
  public static final Type TYPE = Sys.loadType(BEncryptedDistributionFile.class);
}
