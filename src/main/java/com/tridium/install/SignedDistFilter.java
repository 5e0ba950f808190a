package com.tridium.install;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.nre.security.SecurityConstants;
import com.tridium.nre.security.SecurityInitializer;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;

/**
 * This class is used to ensure that dists that contain vms,
 * runtimes or os parts are signed correctly and contain a
 * trusted cert chain.
 * <p>
 * Signature verification is enforced by checking against the
 * java core TPK.
 *
 */
public class SignedDistFilter implements InstallableFilter
{
  public boolean acceptInstallable(BInstallable inst)
  {
    // When the TPK cannot be checked, every installable is accepted without verification.
    if (!SecurityConstants.canCheckTpk())
      return true;

    // Only distributions are verified; any other installable passes.
    if (!(inst instanceof BDistribution))
      return true;

    // check to see if this dist contains a runtime, vm, or os part
    boolean checkSignature = false;
    SlotCursor<Property> p = inst.getParts().getProperties();
    while(p.next())
    {
      BPart part = (BPart)p.get();
      Type type = part.getType();
      // Only dists carrying an OS, NRE or VM part need a signature check. Other dists are accepted
      // below.
      if (type.is(BOsPart.TYPE)  ||
          type.is(BNrePart.TYPE) ||
          type.is(BVmPart.TYPE))
      {
        checkSignature = true;
        break;
      }
    }

    if (!checkSignature)
      return true;

    // calculate verification
    long millisStart = System.currentTimeMillis();
    boolean distVerified = false;
    BIFile file = AccessController.doPrivileged((PrivilegedAction<BIFile>) () -> (BIFile) inst.getInstallableFileOrd().get());

    // Results are cached by file path, failures as well as successes, until resetVerificationCache
    // is called. A different file placed at the same path gets the old result until then.
    Boolean cacheResult = verificationCache.get(file.getFilePath().toString());
    if(cacheResult != null)
    {
      if(log.isLoggable(Level.FINEST))
        log.fine("Returning cached verification result '" + cacheResult + "' for installable '" + inst.getInstallableName() + '\'');
      return cacheResult;
    }

    if (log.isLoggable(Level.FINE))
    {
      log.fine("Verifying signature of installable '" + inst.getInstallableName() + "'...");
    }

    try
    {
      CoreCryptoManager mgr =
          AccessController.doPrivileged((PrivilegedExceptionAction<CoreCryptoManager>) () ->
              CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider()));

      // The buffer only drains entry data; the bytes themselves are discarded.
      byte[] buffer = new byte[32768];
      try (JarInputStream in = new JarInputStream(
          AccessController.doPrivileged((PrivilegedExceptionAction<InputStream>) file::getInputStream)))
      {
        JarEntry entry;
        while((entry = in.getNextJarEntry()) != null)
        {
          // A jar entry's certificates are available only after its data has been read to the end,
          // so each entry is drained before validation.
          while(in.read(buffer) > 0) {} // forces the cert to be read
          // Directories and META-INF entries are skipped. Every other entry must validate, and any
          // exception fails the whole dist.
          if (!entry.isDirectory())
          {
            // skip any entry in the META-INF folder
            if (!entry.getName().startsWith("META-INF"))
            {
              mgr.validateCertChain(entry, true);
            }
          }
        }
      }
      // Reached only when every entry validated. Any exception leaves this false, and that false
      // result is cached too.
      distVerified = true;
    }
    catch(Exception e)
    {
      log.severe("Failed to verify dist signature for '" + inst.getInstallableName() + "': " + e);
      if (log.isLoggable(Level.FINE))
      {
        e.printStackTrace();
      }
    }
    if (log.isLoggable(Level.FINE))
    {
      log.fine("Signature verification complete (distVerified = " + distVerified + "), operation took "+
                      (System.currentTimeMillis() - millisStart) + "ms");
    }

    if(log.isLoggable(Level.FINEST))
      log.finest("Caching verification result '" + distVerified + "' with path '" + file.getFilePath().toString() + '\'');
    verificationCache.put(file.getFilePath().toString(), distVerified);
    return distVerified;
  }

  private static Logger log = Logger.getLogger("platform.install");

  /**
   * A cache of the signature verification result for each file, so the computation
   * does not need to be performed more than once.
   * Key = file path, value = signature verified - true/false
   */
  private static final HashMap<String, Boolean> verificationCache = new HashMap<>();

  /**
   * Resets all of the existing cache entries to allow for new verifications.
   */
  public static void resetVerificationCache()
  {
    if(log.isLoggable(Level.FINEST))
      log.finest("Clearing distribution file verification cache...");
    verificationCache.clear();
  }
}
