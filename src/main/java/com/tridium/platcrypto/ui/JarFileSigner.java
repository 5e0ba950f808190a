/*
 * Signs a jar by writing a fresh copy that holds a SHA-256 manifest, a signature file and a
 * signature block made with a key from a KeyStore. signFile(src, dest) reads the manifest and adds
 * or updates a per-entry digest for each non-signature file. If anything changed, it regenerates
 * the manifest bytes. It then builds the signature file from digests of the whole manifest and of
 * each manifest section. SigningUtil produces the signature block from the alias, password, tsa
 * and keystore held in fields. signFile(src) wraps this with a temp file and a backup, so the
 * original is replaced only after signing succeeds.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.SigningUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class is intended to walk a client with a jar file through the
 * process of signing a jar file. 
 */
public class JarFileSigner
{
  /**
   * password must be non-null; it is kept as a char array and used both to load the private key
   * and to produce the signature.
   */
  public JarFileSigner(KeyStore keyStore, String alias, String password, String tsa)
  {
    this.keyStore = keyStore;
    this.alias = alias;
    this.password = password.toCharArray();
    this.tsa = tsa;
  }
  
  /**
   * A fully qualified path to a jar file must be passed in. It will be signed 
   * with the keystore alias using the password supplied to the constructor.
   * The signed jar is first written to a temp file, which is then moved
   * over the original once signing has succeeded.
   * 
   * @param src - Path to the jar file to sign.
   */
  public void signFile(Path src) throws Exception
  {
    // The temp file goes in the default temporary directory, not beside src.
    Path dest = Files.createTempFile("signjar_", ".working");
    try
    {
      signFile(src, dest);
    }
    catch (Exception e)
    {
      // On failure the partial output is removed and src is left untouched.
      Files.deleteIfExists(dest);
      throw e;
    }
    
    // now that we've successfully signed the file, copy to a temp backup file
    Path bu = src.resolveSibling(src.getFileName()+".bu");
    // The original is moved aside first so it can be put back if the second move fails.
    Files.move(src, bu, StandardCopyOption.REPLACE_EXISTING);
    try
    {
      // then move our newly signed temp file to the original path name/file
      Files.move(dest, src, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (Exception e)
    {
      // move unsuccessful move un-signed file back into place
      Files.move(bu, src, StandardCopyOption.REPLACE_EXISTING);
      throw e;
    }
    finally
    {
      // After success this removes the old unsigned jar; after a restore, bu has already been
      // moved back and nothing is deleted.
      Files.deleteIfExists(bu);
    }
  }

  /**
   * A different path to the same jar file must be passed in. It will be signed 
   * with the keystore alias using the password supplied to the constructor.
   * 
   * @param src - Path to file being updated
   * @param dest - Path to the file to sign and write the updates to
   */
  public void signFile(Path src, Path dest) throws Exception
  {
    Manifest manifest = new Manifest();
    byte[] mfBytes = null;

    // wasSigned records existing .SF, .DSA, .RSA or .EC files and decides whether the original
    // main-section bytes are kept; mfModified decides whether the manifest bytes are regenerated.
    boolean wasSigned = false;
    boolean mfModified = false;

    // One digest instance is shared by every helper, and each helper ends with digest(), which
    // resets it, so helper calls must not overlap.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");

    // dest must have a parent once made absolute.
    Files.createDirectories(dest.toAbsolutePath().getParent());
    
    try (JarFile jarFile = new JarFile(src.toFile()))
    {
      try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(dest))))
      {
        JarEntry mfEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
        if (mfEntry != null)
        {
          mfBytes = getBytes(jarFile, mfEntry);
          manifest.read(new ByteArrayInputStream(mfBytes));
        }
        else
        {
          // Create the manifest with main attributes
          Attributes mainAttr = manifest.getMainAttributes();
          // A jar with no manifest gets one with Manifest-Version and Created-By main attributes,
          // and is marked modified so its bytes are produced below.
          mainAttr.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
          String javaVendor = System.getProperty("java.vendor");
          String jdkVersion = System.getProperty("java.version");
          mainAttr.putValue("Created-By", jdkVersion + " (" + javaVendor + ")");
          mfEntry = new JarEntry("META-INF/MANIFEST.MF");
          mfModified = true;
        }

        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements())
        {
          JarEntry entry = entries.nextElement();
          // Upper-casing makes these tests case-insensitive, e.g. META-INF/foo.sf counts as a
          // signature file and meta-inf/manifest.mf counts as the manifest.
          String name = entry.getName().toUpperCase();
          if (name.startsWith("META-INF/") && (name.endsWith(".SF") ||
                                               name.endsWith(".DSA") ||
                                               name.endsWith(".RSA") ||
                                               name.endsWith(".EC")))
          {
            wasSigned = true;
          }
          else if (!name.equals("META-INF/MANIFEST.MF") && !entry.isDirectory())
          {
            if (manifest.getAttributes(entry.getName()) != null)
            {
              if (updateDigest(entry, manifest, jarFile, digest))
              {
                mfModified = true;
              }
            }
            else
            {
              addDigest(entry, manifest, jarFile, digest);
              mfModified = true;
            }
          }
        }

        // Write out the manifest
        if (mfModified)
        {
          // if necessary, need to re-generate this
          mfEntry = new JarEntry("META-INF/MANIFEST.MF");
          // Manifest.write re-serialises every section, so the result need not match the original
          // bytes.
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          manifest.write(bos);
          // For a jar that was already signed, the original main-section bytes are kept verbatim,
          // so a digest taken over them by an earlier signature file still matches.
          if (wasSigned)
          {
            byte[] newBytes = bos.toByteArray();
            // If the original manifest bytes exist, keep its main attributes
            if (mfBytes != null)
            {
              // getNextSectionEnd(..., 0) gives the main section's length including its blank
              // line; when both lengths are, say, 60, the original 60 bytes overwrite the new ones
              // in place.
              int newMainEnd = getNextSectionEnd(newBytes, 0);
              int origMainEnd = getNextSectionEnd(mfBytes, 0);
              if (newMainEnd == origMainEnd)
              {
                // If main attrs ok, copy in manifest.mf
                System.arraycopy(mfBytes, 0, newBytes, 0, origMainEnd);
              }
              else
              {
                // main attrs are off -> copy in orig manifest main attrs
                // and append everything else from new manifest (after
                // new main attrs) to original mf
                byte[] lastBytes = new byte[origMainEnd + newBytes.length -
                                            newMainEnd];
                // When the lengths differ, the result is the original main section plus the new
                // bytes after the new main section, e.g. original 80, new main 60 and new total
                // 200 give 80 + 140 = 220 bytes.
                System.arraycopy(mfBytes, 0, lastBytes, 0, origMainEnd);
                System.arraycopy(newBytes, newMainEnd, lastBytes, origMainEnd,
                                 newBytes.length - newMainEnd);
                newBytes = lastBytes;
              }
            }
            mfBytes = newBytes;
          }
          else
          {
            mfBytes = bos.toByteArray();
          }
        }

        // generate signature file
        Manifest sigFile = generateSigFile(mfBytes, digest);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sigFile.write(bos);
        byte[] sfBytes = bos.toByteArray();

        // The signature block is computed over the serialised .SF bytes.
        byte[] bkBytes = SigningUtil.generateSignature(sfBytes, alias, tsa, password, keyStore);

        // write the manifest
        zos.putNextEntry(mfEntry);
        // The manifest is the first entry written, ahead of the signature files and every copied
        // entry.
        zos.write(mfBytes);

        Key key;
        try
        {
          // The key is fetched only for its algorithm name, which becomes the signature block's
          // extension, e.g. an RSA key gives META-INF/<base>.RSA.
          key = AccessController.doPrivileged((PrivilegedExceptionAction<Key>) () -> {
            return keyStore.getKey(alias, password);
          });
        }
        catch (PrivilegedActionException pae)
        {
          // Rethrows the checked exception from getKey, such as a wrong password.
          throw pae.getException();
        }

        if (!(key instanceof PrivateKey))
        {
          throw new SecurityException("not private key");
        }

        PrivateKey privateKey = (PrivateKey)key;
        String keyAlg = privateKey.getAlgorithm();

        int i = 0;
        String sfFileName;
        String bkFileName;
        // Tries index 0, 1, 2 and so on until the source has no .SF of that name, e.g. for alias
        // signer, when SIGNER.SF exists, index 1 gives SIGNE1.SF.
        do
        {
          String sigFileBaseName = getSigFileName(alias, i);
          sfFileName = "META-INF/" + sigFileBaseName + ".SF";
          bkFileName = "META-INF/" + sigFileBaseName + "." + keyAlg;
          i++;
        }
        while (jarFile.getEntry(sfFileName) != null);

        ZipEntry sfFile = new ZipEntry(sfFileName);
        ZipEntry bkFile = new ZipEntry(bkFileName);
        long time = System.currentTimeMillis();
        sfFile.setTime(time);
        bkFile.setTime(time);

        // write the .SF and signature block files
        zos.putNextEntry(sfFile);
        sigFile.write(zos);

        zos.putNextEntry(bkFile);
        zos.write(bkBytes);

        // Copy over any remaining entries
        Enumeration<JarEntry> entries2 = jarFile.entries();
        // The second pass copies every other entry after the new signature files, including
        // directories and any older signature files; names starting with META-INF/MANIFEST.MF are
        // skipped because the new manifest is already written.
        while (entries2.hasMoreElements())
        {
          JarEntry entry = entries2.nextElement();
          if (!entry.getName().startsWith("META-INF/MANIFEST.MF") &&
              !entry.getName().equalsIgnoreCase(sfFileName) &&
              !entry.getName().equalsIgnoreCase(bkFileName))
          {
            writeEntry(jarFile, entry, zos);
          }
        }
      }
    }
  }
  
  /**
   * Reads the entry's bytes until getSize() bytes are read or the stream ends.
   */
  private synchronized byte[] getBytes(JarFile jarFile, JarEntry entry) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];

    try(InputStream  is = new BufferedInputStream(jarFile.getInputStream(entry)))
    {
      baos.reset();
      int n;
      long left = entry.getSize();
      while (left > 0 && (n = is.read(buffer, 0, buffer.length)) != -1)
      {
        baos.write(buffer, 0, n);
        left -= n;
      }
    }
    return baos.toByteArray();
  }

  /**
   * Compares case-insensitively with the existing digest attribute; a missing attribute gives
   * null, which never matches, so it gets added. Returns true only when the attribute was written.
   */
  private boolean updateDigest(JarEntry entry, Manifest manifest, JarFile jarFile,
                               MessageDigest digest) throws IOException
  {
    Attributes attributes = manifest.getAttributes(entry.getName());
    String base64Digest = getDigest(entry, jarFile, digest);
    String digestName = digest.getAlgorithm() + "-Digest";
    String digestStr = attributes.getValue(digestName);
    if (!base64Digest.equalsIgnoreCase(digestStr))
    {
      attributes.putValue(digestName, base64Digest);
      return true;
    }
    return false;
  }

  /**
   * Streams the entry through the shared digest; digest() returns the hash and resets it for the
   * next entry.
   */
  private String getDigest(JarEntry entry, JarFile jarFile, MessageDigest digest) throws IOException
  {
    byte[] buffer = new byte[8192];
    int n = 0;
    
    try(InputStream  is = new BufferedInputStream(jarFile.getInputStream(entry)))
    {
      long left = entry.getSize();
      while (left > 0 && (n = is.read(buffer, 0, buffer.length)) != -1)
      {
        digest.update(buffer, 0, n);
        left -= n;
      }
    }

    return Base64.getEncoder().encodeToString(digest.digest());
  }

  /**
   * Adds a new section keyed by the entry's exact name, holding one digest attribute.
   */
  private void addDigest(JarEntry entry, Manifest manifest, JarFile jarFile,
                         MessageDigest digest)
    throws IOException
  {
    String base64Digest = getDigest(entry, jarFile, digest);
    Attributes attributes = new Attributes();
    attributes.putValue(digest.getAlgorithm() + "-Digest", base64Digest);
    manifest.getEntries().put(entry.getName(), attributes);
  }

  /**
   * Returns the index just past a line break that ends an empty line, or past the final byte's
   * line break, and treats CRLF as one break. For "A: b\n\n" from offset 0, the \n at 4 follows
   * text, while the \n at 5 follows a blank line, so 6 is returned. Returns -1 if no such break
   * exists.
   */
  private int getNextSectionEnd(final byte[] mfBytes, final int offset)
  {
    final int len = mfBytes.length;
    boolean allBlank = true;
    for (int i = offset; i < len; ++i)
    {
      final byte b = mfBytes[i];
      switch (b)
      {
      case '\r':
        if (i + 1 < len)
        {
          final byte next = mfBytes[i+1];
          if (next == '\n')
          {
            ++i;
          }
        }
        if (allBlank || i == len-1)
        {
          return i+1;
        }
        allBlank = true;
        break;
      case '\n':
        if (allBlank || i == len-1)
        {
          return i + 1;
        }
        allBlank = true;
        break;
      default:
        allBlank = false;
        break;
      }
    }
    return -1;
  }
  
  /**
   * The main section carries Signature-Version, Created-By and digests of the whole manifest and
   * of its main section; each named manifest section becomes a same-named .SF section holding the
   * digest of its raw bytes.
   */
  private Manifest generateSigFile(byte[] mfBytes, MessageDigest digest)
  {
    Manifest sigFile = new Manifest();
    Attributes mainAttributes = sigFile.getMainAttributes();
    
    mainAttributes.putValue(Attributes.Name.SIGNATURE_VERSION.toString(), "1.0");
    String version = System.getProperty("java.version");
    String javaVendor = System.getProperty("java.vendor");
    mainAttributes.putValue("Created-By", version + " (" + javaVendor + ")");
    mainAttributes.putValue(digest.getAlgorithm()+"-Digest-Manifest", getManifestDigest(mfBytes, digest));
    
    Map<String, Attributes> digests = getManifestEntryDigests(mfBytes, digest);
    
    // Handle main section separately
    Attributes mainAttributeDigest = digests.remove("Manifest-Main-Attributes");
    // The offset-0 section is stored under this key, so removing it here keeps it out of the
    // per-entry sections.
    mainAttributes.putValue(digest.getAlgorithm()+"-Digest-Manifest-Main-Attributes",
                            mainAttributeDigest.getValue(digest.getAlgorithm()+"-Digest"));
    
    // Add remaining properties for each manifest entry
    Map<String, Attributes> entries = sigFile.getEntries();
    for (Map.Entry<String, Attributes> entry : digests.entrySet())
    {
      entries.put(entry.getKey(), entry.getValue());
    }
    
    return sigFile;
  }
  
  /**
   * Returns a map from the manifest entry name to a digest of that entry
   * @param mfBytes - Byte array of entire manifest.mf file
   * @param digest - The digest implementation instance
   * @return map of section name to its digest attributes
   */
  private Map<String, Attributes> getManifestEntryDigests(byte[] mfBytes, MessageDigest digest)
  {
    Map<String, Attributes> digests = new HashMap<String, Attributes>();
    int len = 0;
    
    for (int offset = 0; offset < mfBytes.length && offset > -1; offset += len)
    {
      len = getNextSectionEnd(mfBytes, offset) - offset;
      String sectionName = extractSectionName(mfBytes, offset, len);
      if (sectionName != null)
      {
        digest.update(mfBytes, offset, len); // byte[], off, len
        String digestString = Base64.getEncoder().encodeToString(digest.digest());
        Attributes attr = new Attributes();
        attr.putValue(digest.getAlgorithm()+"-Digest", digestString);
        digests.put(sectionName, attr);
      }
    }
    return digests;
  }
  
  /**
   * Takes the value after the 6-byte "Name: " prefix on the first line, e.g. "Name: a/B.class\n"
   * gives nameLen 15 and the 9-character value. It then appends each continuation line that starts
   * with a space, dropping that space and the line break.
   */
  private String extractSectionName(final byte[] mfBytes, final int offset,
                                    final int len)
  {
    if (offset == 0)
    {
      return "Manifest-Main-Attributes";
    }
    
    if (!isNameAttr(mfBytes, offset, len))
    {
      return null;
    }
    
    int nameLen = getEndOfFirstLine(mfBytes, offset) - offset + 1;
    StringBuilder nameBuilder = new StringBuilder(len);
    nameBuilder.append(new String(mfBytes, offset+6, nameLen-6, StandardCharsets.UTF_8));
    
    int i = offset + nameLen;
    i += mfBytes[i] == '\r' ? 2 : 1;
    while ((i-offset < len) && mfBytes[i++] == ' ')
    {
      int wrapStart = i;
      while((i-offset < len) && mfBytes[i++] != '\n')
      {
        // advance i
      }
      
      int wrapLen = i-wrapStart - (mfBytes[i-2] == '\r' ? 2 : 1);
      nameBuilder.append(new String(mfBytes, wrapStart, wrapLen, StandardCharsets.UTF_8));
    }
    return nameBuilder.toString();
  }
  
  /**
   * Matches "Name" case-insensitively, followed by exactly a colon and a space; len must exceed 6
   * so those six bytes and at least one more exist.
   */
  private boolean isNameAttr(final byte[] bytes, final int start, final int len)
  {
   if (len <= 6)
   {
     return false;
   }
   
   return (bytes[start]   == 'N' || bytes[start]   == 'n') &&
          (bytes[start+1] == 'a' || bytes[start+1] == 'A') && 
          (bytes[start+2] == 'm' || bytes[start+2] == 'M') &&
          (bytes[start+3] == 'e' || bytes[start+3] == 'E') &&
          (bytes[start+4] == ':') && (bytes[start+5] == ' ');
  }
  
  /**
   * Returns the index of the byte before the first CR or LF at or after offset, or -1 if there is
   * none.
   */
  private int getEndOfFirstLine(byte[] mfBytes, int offset)
  {
    final int len = mfBytes.length;
    for (int i=offset; i<len; ++i)
    {
      if ((mfBytes[i] == '\r') || (mfBytes[i] == '\n'))
      {
        return i-1;
      }
    }
    return -1;
  }
  
  /**
   * The digest covers the final manifest bytes exactly as they are written to the jar.
   */
  private String getManifestDigest(byte[] mfBytes, MessageDigest digest)
  {
    digest.update(mfBytes, 0, mfBytes.length);
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  /**
   * Keeps the first 8 characters, upper-cased, lets the index overwrite the last characters when
   * above 0, and replaces anything outside A-Z, 0-9, - and _ with _. For example, my.signing.key
   * with index 2 becomes MY.SIGNI, then MY.SIGN2, then MY_SIGN2.
   */
  private String getSigFileName(String alias, int index)
  {
    if (alias.length() > 8)
    {
      alias = alias.substring(0, 8);
    }
    
    alias = alias.toUpperCase();

    if (index > 0)
    {
      String indexString = String.valueOf(index);
      alias = alias.substring(0, alias.length() - indexString.length()) + indexString;
    }
    
    StringBuilder builder = new StringBuilder(alias.length());
    for (int j=0; j<alias.length(); ++j)
    {
      final char c = alias.charAt(j);
      final boolean valid = (((c >= 'A') && (c <= 'Z')) ||
                             ((c >= '0') && (c <= '9')) ||
                             (c == '-') ||
                             (c == '_'));
      builder.append(valid ? c : '_');
    }
    return builder.toString();
  }

  /**
   * getInputStream yields uncompressed bytes, which ZipOutputStream compresses again for DEFLATED
   * entries.
   */
  private void writeEntry(JarFile jarFile, JarEntry entry, ZipOutputStream zos) throws IOException
  {
    // Reuses the source entry's metadata, including size and method, for the copied entry; the
    // compressed size of a deflated entry is recomputed on write.
    ZipEntry copy = new ZipEntry(entry);
    if (copy.getMethod() == ZipEntry.DEFLATED) copy.setCompressedSize(-1);
    zos.putNextEntry(copy);
    
    try (InputStream in = new BufferedInputStream(jarFile.getInputStream(entry)))
    {
      // Copying stops after getSize() bytes or at the end of the stream.
      long left = entry.getSize();
      byte[] buffer = new byte[8192];
      int number;
      while ((left > 0) && ((number = in.read(buffer, 0, buffer.length)) != -1))
      {
        zos.write(buffer, 0, number);
        left -= number;
      }
    }
  }
  
  /**
   * Set once in the constructor and read on every signing call.
   */
  private KeyStore keyStore;
  private String alias;
  private char[] password;
  private String tsa;
}
