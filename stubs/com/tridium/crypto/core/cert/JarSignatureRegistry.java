// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): the code signers of jar
// files (read by verifying the jar), remembered by file and modification time in a properties file
// of the causes of failed signatures.
package com.tridium.crypto.core.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarSignatureRegistry
{
  private JarSignatureRegistry(File propertiesFile)
  {
    this.file = propertiesFile;
    if (file != null && file.isFile())
      try (InputStream in = new FileInputStream(file)) { causes.load(in); }
      catch (Exception e) { /* starts empty */ }
  }

  public static JarSignatureRegistry getInstance(File propertiesFile) { return new JarSignatureRegistry(propertiesFile); }

  /** The signers of every signed entry of the jar (none when it is unsigned). */
  public List<CodeSigner> getCodeSigners(File jar)
    throws Exception
  {
    Set<CodeSigner> signers = new LinkedHashSet<>();
    try (JarFile jf = new JarFile(jar, true))
    {
      byte[] buf = new byte[8192];
      for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements(); )
      {
        JarEntry entry = e.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        try (InputStream in = jf.getInputStream(entry)) { while (in.read(buf) > 0) {} }
        CodeSigner[] s = entry.getCodeSigners();
        if (s != null) signers.addAll(Arrays.asList(s));
      }
      causes.remove(key(jar));
    }
    catch (SecurityException e)
    {
      causes.setProperty(key(jar), String.valueOf(e.getMessage()));
      throw e;
    }
    return new ArrayList<>(signers);
  }

  /** Why the jar's signature last failed, or null. */
  public String getSignatureFailureCause(File jar) { return causes.getProperty(key(jar)); }

  public void save()
    throws Exception
  {
    if (file == null) return;
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) { causes.store(out, "jar signature failures"); }
  }

  private static String key(File jar) { return jar.getAbsolutePath() + "@" + jar.lastModified(); }

  private final File file;
  private final Properties causes = new Properties();
}
