package com.tridium.migrator;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.DistributionManifest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BITemplate;
import javax.baja.file.FilePath;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.migration.MigrationException;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.FileUtil;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * General and specific migration utilities.
 *
 */
public final class MigrationUtils
{
  private MigrationUtils() {}

  /**
   * Creates a directory or throws if fails.
   */
  public static File safeCreateDirectory(File file)
    throws IOException
  {
    // Any existing path is returned as is, even one that is a regular file rather than a
    // directory.
    if (file.exists()) return file;
    if (!file.mkdirs()) throw new IOException("Could not create directory " + file);
    return file;
  }

  /**
   * Creates a file or throws if fails.
   */
  public static File safeCreateFile(File file)
    throws IOException
  {
    // An existing file is returned untouched, not truncated.
    if (file.exists()) return file;
    File parentFile = file.getParentFile();
    if (!parentFile.exists() && !parentFile.mkdirs()) throw new IOException("Could not create parent dir for " + file);
    if (!file.createNewFile()) throw new IOException("Could not create file " + file);
    return file;
  }

  /**
   * Creates a file or overwrites if it exists. Creates parent dir if necessary.
   * Throws if parent dir could not be created.
   */
  public static void safeCopy(File oldFile, File newFile)
    throws IOException
  {
    // create parent directories
    if (!newFile.getParentFile().exists())
      if (!newFile.getParentFile().mkdirs())
        throw new IOException("Cannot make dir for file: " + newFile);

    // A regular file at the target is removed first so the copy replaces it. When the source is a
    // directory, an existing target is not deleted beforehand.
    if (!oldFile.isDirectory()) FileUtil.delete(newFile);
    FileUtil.copy(oldFile, newFile);
  }

  /**
   * Creates a file or overwrites if it exists. Creates parent dir if necessary.
   * Throws if parent dir could not be created.
   */
  public static void safeMove(File oldFile, File newFile)
    throws IOException
  {
    // create parent directory
    if (!newFile.getParentFile().exists())
      if (!newFile.getParentFile().mkdirs())
        throw new IOException("Cannot make dir for move file: " + newFile);

    // The same rule as in safeCopy: only a file source clears the target before the move.
    if (!oldFile.isDirectory()) FileUtil.delete(newFile);
    FileUtil.move(oldFile, newFile);
  }

  /**
   * Calculates number of files and bytes represented by a directory. If the
   * given File f is a regular file, a FileStats instance with the count of one
   * and the size of the file is returned.
   *
   * @see #getFileStats(File, FileStats)
   */
  public static FileStats getFileStats(File f)
  {
    return getFileStats(f, new FileStats());
  }

  /**
   * Add the file count and byte count of the given File to the FileStats instance
   * and return the same FileStats instance.
   *
   * @see FileStats
   * @see #getFileStats(File)
   */
  public static FileStats getFileStats(File f, FileStats msize)
  {
    long bcStart = msize.byteCount;
    if (f.isDirectory())
    {
      File[] files = f.listFiles();
      if (files != null)
        for (File ff : files)
          getFileStats(ff, msize);
    }
    else
    {
      msize.fileCount++;
      msize.byteCount += f.length();
    }
    // byteCount is a long shared across the whole recursion. If it ends lower than it started, it
    // wrapped, and that is logged rather than thrown.
    if (msize.byteCount < bcStart)
    {
      log.severe("!!!!!!!!!! FileStats byteCount rollover!");
    }
    return msize;
  }

  /** create a file from a zip entry, creating file if required. */
  private static File makeFileFromZipEntry(File root, ZipEntry ze)
    throws IOException
  {
    // Both sides are canonicalized before the prefix test, so an entry name with ".." or a
    // symlinked root cannot resolve to a file outside root. An entry such as "../x" raises an
    // IOException and stops the whole extraction.
    File file = new File(root, ze.getName());
    // reject entries that would resolve outside of root
    if (!file.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath()))
      throw new IOException("Zip entry is outside of target dir: " + ze.getName());
    if (ze.isDirectory())
      return safeCreateDirectory(file);
    else
      return safeCreateFile(file);
  }

  /**
   * Extracts the entries of the zip file accepted by the filter to the
   * extractTgt directory. No progress is reported.
   */
  public static void extractZip(ZipFile zin, File extractTgt, Predicate<? super ZipEntry> filter)
    throws Exception
  {
    Enumeration<? extends ZipEntry> entries = zin.entries();
    while (entries.hasMoreElements())
    {
      ZipEntry zeIn = entries.nextElement();

      if (!filter.test(zeIn))
        continue;

      File temp = makeFileFromZipEntry(extractTgt, zeIn);
      if (!zeIn.isDirectory())
        try (InputStream zis = zin.getInputStream(zeIn); FileOutputStream fos = new FileOutputStream(temp))
        {
          // The entry's declared size is passed along with the stream. Directories were skipped
          // above, so only files are written.
          FileUtil.pipe(zis, zeIn.getSize(), fos);
        }
    }
  }

  /**
   * Extracts the entries of the zip file accepted by the filter (given xDirs)
   * to the extractTgt directory.
   * <p>This implementation shows percent complete of the unzip operation.
   */
  public static void extractZip(ZipFile zin,
                                File     extractTgt,
                                List<String> xDirs,
                                java.util.function.BiPredicate<? super ZipEntry, ? super List<String>> filter)
    throws Exception
  {
    int numEntries = zin.size();
    int numExtracted = 0;

    Enumeration<? extends ZipEntry> entries = zin.entries();
    while (entries.hasMoreElements())
    {
      ZipEntry zeIn = entries.nextElement();
      // Progress is counted before the filter runs, so skipped entries still advance the bar. That
      // lets the bar reach numEntries even when most entries are filtered out.
      showProgress(numExtracted++, numEntries, "migrate.unzip.progress", zeIn.getName());

      if (!filter.test(zeIn, xDirs))
        continue;

      File temp = makeFileFromZipEntry(extractTgt, zeIn);
      if (!zeIn.isDirectory())
        try (InputStream zis = zin.getInputStream(zeIn); FileOutputStream fos = new FileOutputStream(temp))
        {
          FileUtil.pipe(zis, zeIn.getSize(), fos);
        }
    }

    // The final call with cur equal to goal draws a full bar. It also ends the line that the '\r'
    // updates kept overwriting.
    showProgress(numEntries, numEntries, "migrate.unzip.progress", null);
  }

  /**
   * Extract a DistributionManifest from a zip file containing
   * a valid dist.xml file in META-INF.
   */
  public static DistributionManifest getDistributionManifest(ZipFile zfDist)
    throws Exception
  {
    ZipEntry zeDist = zfDist.getEntry("META-INF/dist.xml");
    if (zeDist == null)
    {
      // A lower-case "meta-inf/dist.xml" marks a 3.6-style dist, which gets its own message. Only
      // the upper-case path is accepted as a usable manifest.
      zeDist = zfDist.getEntry("meta-inf/dist.xml");
      if (zeDist != null)
        throw new MigrationException(lex.getText("backupDistMigrator.distIs3_6"));
      else
        throw new MigrationException(lex.getText("backupDistMigrator.missingDistXml"));
    }

    try (InputStream is = zfDist.getInputStream(zeDist))
    {
      return DistributionManifest.make(is);
    }
  }

  /**
   * Validate that the baja dependency of the dist meets the given minimum version.
   * 
   * @return  the BDependency for the Baja dependency.
   * @throws MigrationException  if validation fails
   * @see {@link javax.baja.platform.install.BVersionRelation}
   */
  public static BDependency validateDist(DistributionManifest dm,
                                         BVersion             minimumVersion)
  {
    BDependency[] deps = dm.getDependencies();
    BDependency bajaDep = null;
    // The loop does not break, so if several "baja" dependencies are listed, the last one wins.
    for (BDependency dep : deps)
      if ("baja".equals(dep.getPartName()))
      {
        bajaDep = dep;
      }
    if (bajaDep == null)
      throw new MigrationException(lex.getText("migrator.dist.noBajaVersion"));
    
    // validate minimum version (BVersionRelation.minimum)
    boolean meets3_8 = bajaDep.getVersion().meetsVersionRequirement(minimumVersion, BVersionRelation.minimum);
    if (!meets3_8)
      throw new MigrationException(MessageFormat.format(lex.getText("migrator.dist.minVersionFail"),
                                                                    minimumVersion, bajaDep.getVersion()));

    return bajaDep;
  }

  ////////////////////////////////////////////////////////////////
  // Progress reporting
  ////////////////////////////////////////////////////////////////
  
  private static final int   MAX_MSG_LEN_IN_PROGRESS = 15;
  /**
   * These widths keep every progress line the same length, so '\r' fully overwrites the previous
   * line.
   */
  private static final int   MAX_NAME_LEN_IN_PROGRESS = 40;
  private static final int   MAX_BAR_LEN      = 15;
  private static final String FORMAT_STR       = " [%s] %3d%% %s";

  /**
   * Display a % complete progress bar for potentially long-running
   * operations like unzipping large jars or transforming files.
   *
   * @param cur        the number of items already processed
   * @param goal       the number of items in the set
   * @param lexiconKey a label to describe the operation
   * @param message    an optional additional progress message integrated into the ascii.
   */
  public static void showProgress(int cur, int goal, String lexiconKey, String message)
  {
    System.out.print(String.format(trim(lex.getText(lexiconKey), MAX_MSG_LEN_IN_PROGRESS) + FORMAT_STR,
                                   bar(cur, goal),
                                   progress(cur, goal, 100),
                                   trim(message, MAX_NAME_LEN_IN_PROGRESS)) + '\r');
    // Each update ends in '\r' so the next one overwrites the same console line. The newline is
    // printed only once cur reaches goal.
    if (cur >= goal) System.out.println();
  }
  
  /**
   * Pad the string with blanks.
   */
  private static String pad(int num)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < num; i++) sb.append(' ');
    return sb.toString();
  }
  
  /**
   * Trim the provided String to max length.
   */
  private static String trim(String s, int len)
  {
    if (s == null) return pad(len);
    // With len below 3 there is no room for "...", so only blanks are returned.
    if (len < 3) return pad(len);
    // A string exactly len characters long falls through to the truncation branch. For example,
    // with len 15, a 15-character label becomes its first 12 characters plus "...".
    if (s.length() < len) return s + pad(len - s.length());
    // The output is always exactly len characters, so the columns of the progress line stay
    // aligned. With len 40, a 50-character entry name becomes 37 characters plus "...".
    return s.substring(0, len - 3) + "...";
  }
  
  /**
   * The cast truncates toward zero. For example, cur 3 and goal 12 with max 100 give 25, and cur 7
   * and goal 12 give 58, not 58.33. The goal must be non-zero for a meaningful result.
   */
  private static int progress(int cur, int goal, int max)
  {
    // scale cur/goal to the range 0..max
    return (int) ((double) cur * max / goal);
  }
  
  private static String bar(int cur, int goal)
  {
    // The bar is always MAX_BAR_LEN wide. For example, cur 6 and goal 12 give 7 '>' followed by 8
    // blanks.
    int numBars = progress(cur, goal, MAX_BAR_LEN);
    int numSpcs = MAX_BAR_LEN - numBars;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numBars; i++) sb.append('>');
    for (int i = 0; i < numSpcs; i++) sb.append(' ');
    return sb.toString();
  }

  /**
   * Create a ZIP.
   *
   * @param unzippedSrc the directory to be zipped.
   * @param zipTgt the target name of the ZIP file.
   */
  public static void createZip(File unzippedSrc, File zipTgt)
    throws Exception
  {
    try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipTgt)))
    {
      File[] files = unzippedSrc.listFiles();
      if (files != null)
      {
        // Only the top level is sorted, for a repeatable entry order. Subdirectories are added in
        // listFiles order.
        Arrays.sort(files);
        for (File f : files) addFileToZip(zout, f, "");
      }
      zout.flush();
    }
  }


  /**
   * Helper method to recursively add files, directories, and subdirectories.
   * @param zout ZipOutputStream
   * @param f File to add
   * @param path Path to nest any additions
   * @throws Exception if an error occurs.
   */
  private static void addFileToZip(ZipOutputStream zout,
                                   File            f,
                                   String          path)
    throws Exception
  {
    // A directory counts as empty when everything beneath it is empty. A tree of nested empty
    // directories therefore produces no entries at all.
    if (isEmpty(f))
      return;  // do not jar up empty files or dirs

    // path already ends in '/' (or is ""), so names nest like "a/b/c.txt".
    String zeName = path + f.getName();
    // The trailing '/' is what marks the entry as a directory inside the zip.
    if (f.isDirectory()) zeName +=  "/";
    ZipEntry ze = new ZipEntry(zeName);

    zout.putNextEntry(ze);

    if (f.isDirectory())
    {
      // Only one entry can be open at a time, so the directory entry is closed before its children
      // are added.
      zout.closeEntry();
      File[] files = f.listFiles();
      if (files != null)
        for (File f2 : files) addFileToZip(zout, f2, zeName);
    }
    else
    {
      try (FileInputStream in = new FileInputStream(f))
      {
        FileUtil.pipe(in, zout);
      }
      zout.closeEntry();
    }
  }

  private static boolean isEmpty(File file)
  {
    if (!file.exists())
      return true;
    if (file.isDirectory())
    {
      File[] kids = file.listFiles();
      if (kids == null)
        return true;
      boolean empty = true;
      for(File kid : kids)
      {
        // The loop stops at the first non-empty child, so empty is true only if every child was
        // empty.
        empty = isEmpty(kid);
        if (!empty)
          break;
      }
      return empty;
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Logging
  ////////////////////////////////////////////////////////////////
  
  public static void logConfig(String lexiconKey, Object... params)
  {
    String text = lex.getText(lexiconKey);
    String msg  = MessageFormat.format(text, params);
    log.config(msg);
  }

  public static void logInfo(String lexiconKey, Object... params)
  {
    String text = lex.getText(lexiconKey);
    String msg  = MessageFormat.format(text, params);
    log.info(msg);
  }

  public static void logInfo(String lexiconKey, Throwable t, Object... params)
  {
    String text = lex.getText(lexiconKey);
    String msg  = MessageFormat.format(text, params) + formatThrowable(t, log);
    log.info(msg);
  }

  public static void logInfoByModule(String module,
                                     String lexiconKey, Object... params)
  {
    Lexicon mLex = getLexicon(module);
    String  text = mLex.getText(lexiconKey);
    String  msg  = MessageFormat.format(text, params);
    log.info(msg);
  }

  public static void logWarning(String lexiconKey, Throwable t, Object... params)
  {
    String text = lex.getText(lexiconKey);
    String msg  = MessageFormat.format(text, params) + formatThrowable(t, log);
    log.warning(msg);
  }

  public static void logWarning(String lexiconKey, Object... params)
  {
    String text = lex.getText(lexiconKey);
    String msg  = MessageFormat.format(text, params);
    log.warning(msg);
  }

  public static void logSevere(String lexiconKey, Throwable t, Object... params)
  {
    String text = lex.getText(lexiconKey);
    String msg  = MessageFormat.format(text, params) + formatThrowable(t, log);
    log.severe(msg);
  }

  public static void logSevere(String lexiconKey, Object... params)
  {
    String text = lex.getText(lexiconKey);
    String msg  = MessageFormat.format(text, params);
    log.severe(msg);
  }

  public static void logSevereByModule(String module,
                                       String lexiconKey, Object... params)
  {
    Lexicon mLex = getLexicon(module);
    String  text = mLex.getText(lexiconKey);
    String  msg  = MessageFormat.format(text, params);
    log.severe(msg);
  }

  private static Lexicon getLexicon(String module)
  {
    // Each module's lexicon is made once and then reused from lexMap.
    Lexicon lexicon = lexMap.get(module);
    if (lexicon == null)
    {
      lexicon = Lexicon.make(module);
      lexMap.put(module, lexicon);
    }
    return lexicon;
  }

  public static String formatThrowable(Throwable t, Logger log)
  {
    StringBuilder sb = new StringBuilder();
    // A full stack trace is included only when CONFIG is loggable. Otherwise only the throwable's
    // toString follows a ':'.
    if (log.isLoggable(Level.CONFIG))
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      sw.flush();
      String stackTrace = sw.toString();
      sb.append('\n').append(stackTrace);
    }
    else sb.append(':').append(t.toString());
    return sb.toString();
  }

  ////////////////////////////////////////////////////////////////
  // Option Flags
  ////////////////////////////////////////////////////////////////

  /**
   * Checks if a target exists. If it does, it is deleted when overwrite
   * is set, otherwise an error message is returned.
   * 
   * @param target the migration target
   */
  public static Optional<String> validateTarget(File    target,
                                                Logger  log,
                                                boolean overwrite)
  {
    try
    {
      if (target.exists())
      {
        // Without overwrite, the existing target is kept and the message is returned as an error.
        // An empty Optional means the target is free to use.
        if (!overwrite)
        {
          String message = MessageFormat.format(lex.getText("migrate.targetExistsFail"), target);
          log.severe(message);
          return Optional.of(message);
        }
        log.info(MessageFormat.format(lex.getText("migrate.targetExistsOverwrite"), target));
        // With overwrite, the existing target is deleted here, before migration starts.
        FileUtil.delete(target);
      }
      return Optional.empty();
    }
    catch (Exception e)
    {
      String message = MessageFormat.format(lex.getText("migrate.cannotValidate"), target);
      log.log(Level.SEVERE, message, e);
      // The exception is logged above and also folded into the returned message.
      return MigrationUtils.errorResult(log, message, e);
    }
  }

  public static Optional<String> errorResult(Logger log, String msg)
  {
    return errorResult(log, msg, null);
  }

  public static Optional<String> errorResult(Logger log, String msg, Throwable t)
  {
    StringBuilder sb = new StringBuilder(msg);

    if (t != null)
    {
      // This uses the same stack-trace rule as formatThrowable: full trace at CONFIG or finer,
      // otherwise one line.
      if (log.isLoggable(Level.CONFIG))
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        sw.flush();
        String stackTrace = sw.toString();
        sb.append('\n').append(stackTrace);
      }
      else sb.append(':').append(t.toString());
    }

    return Optional.of(sb.toString());
  }
  
  public static void outOfMemoryError(Logger log)
  {
    System.out.println("\n\n******************************************************************************");
    System.out.println("*** General Failure");
    System.out.println("*** OutOfMemoryError - You must increase the maximum heap allocated to the");
    System.out.println("*** Niagara VM to support this migration.");
    System.out.println("***    In the System Home of your Niagara installation,");
    System.out.println("***    edit the defaults/nre.properties file;");
    System.out.println("***    set the property wb.java.options '-Xmx' field to a higher value.");
    System.out.println("****************************************************************************\n");
    // The VM ends here with status 1, so nothing after this call runs.
    System.exit(1);
  }

  public static void cleanMigTempDirs()
    throws IOException
  {
    // This removes the entire migTemp tree under the user home, including directories from every
    // createMigTempDir call.
    FileUtil.delete(migTempDir);
  }

  /**
   * Create  a migTemp directory to use during migration.
   */
  public static File createMigTempDir(String proposedName)
    throws IOException
  {
    File newFile = new File(migTempDir, proposedName);
    int i = 1;
    // Suffixes are tried in order until a free name is found. For example, "job", then "job1",
    // then "job2".
    while (newFile.exists())
    {
      newFile = new File(migTempDir, proposedName + i++);
    }

    return safeCreateDirectory(newFile);
  }

  /**
   * Get migTemp directory name to use during migration.
   */
  public static File getMigTempDirName(String proposedName)
  {
    // This uses the same naming as createMigTempDir but creates nothing. The name may be taken
    // again before the caller uses it.
    File newFile = new File(migTempDir, proposedName);
    int i = 1;
    while (newFile.exists())
    {
      newFile = new File(migTempDir, proposedName + i++);
    }

    return newFile;
  }

  /**
   * @param targetFile - file destination path (newVer)
   * @param distributionManifest - 'from' dist manifest file
   * @return - {@code true} if the file is protected
   */
  public static boolean isProtected(File                 targetFile,
                                    DistributionManifest distributionManifest)
  {
    return MigrationUtils.isProtected(targetFile.toPath(), MigrationUtils.getVersion(distributionManifest, "baja"));
  }

  /**
   * @param targetPath - file destination path (newVer)
   * @param distributionManifest - 'from' dist manifest file
   * @return - {@code true} if the file is protected
   */
  public static boolean isProtected(Path                 targetPath,
                                    DistributionManifest distributionManifest)
  {
    return MigrationUtils.isProtected(targetPath, MigrationUtils.getVersion(distributionManifest, "baja"));
  }

  /**
   * @param targetPathName - file destination path (newVer)
   * @param sourceVersion - 'from' version  object
   * @return - {@code true} if the file is protected
   */
  public static boolean isProtected(String  targetPathName,
                                    Version sourceVersion)
  {
    return isProtected(Paths.get(targetPathName), sourceVersion);
  }

  /**
   * @param targetPath - file destination path (newVer)
   * @param sourceVersion - 'from' version
   * @return - {@code true} if the file is protected
   */
  public static boolean isProtected(Path targetPath,
                                    Version sourceVersion)
  {
    // Every path from a major-version-4 source is treated as protected, whatever its name.
    if (sourceVersion.major() == 4)
      return true;

    // check top name of path
    String topName = targetPath.getName(0).toString();
    if (protectedStationHomeNames.contains(topName))
      return true;

    // check if the path matches any of the regex patterns
    for (String pattern : protectedStationHomePatterns)
      if (targetPath.toString().matches(pattern))
        return true;

    return false;
  }

  private static final HashMap<String, Lexicon> lexMap = new HashMap<>();
  private static final Lexicon lex = Lexicon.make("migrator");
  private static final Logger log = Logger.getLogger("migration");
  private static final ArrayList<String> protectedStationHomeNames;
  static {
    protectedStationHomeNames = new ArrayList<>();
    
    // These names are compared with the top path element only. A file with one of these names
    // lower in the tree is not protected by this list.
    protectedStationHomeNames.add("alarm");
    protectedStationHomeNames.add("dataRecovery");
    protectedStationHomeNames.add("history");
    protectedStationHomeNames.add("logging");
    protectedStationHomeNames.add("provisioningNiagara");
    protectedStationHomeNames.add("webLogs");
    
    protectedStationHomeNames.add("ldap");
    protectedStationHomeNames.add("config.bog");
    protectedStationHomeNames.add("alarm.zip");
    protectedStationHomeNames.add("console.txt");
  }
  private static final ArrayList<String> protectedStationHomePatterns;
  static {
    protectedStationHomePatterns = new ArrayList<>();
    protectedStationHomePatterns.add(".*_nVirtual");
    protectedStationHomePatterns.add("config.*\\.bog");
    protectedStationHomePatterns.add("console\\..*\\.txt");
  }

  //region BOG to XML

  /**
   * Utility to print an XElem subtree to a string.
   *
   * @param x the XElem subtree the dump.
   *
   * @return XML dump as a string.
   */
  public static String dumpToString(XElem x)
  {
    try
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      XWriter w = new XWriter(os);
      x.write(w);
      w.flush();
      // The bytes are decoded with the platform default charset.
      return new String(os.toByteArray());
    }
    catch (Exception e)
    {
      // If writing fails, the element's own toString is returned instead of an exception.
      return x.toString();  // that didn't work!
    }
  }

  //endregion BOG to XML

  public static BIFile[] getDefaultMigStationTemplates()
  {
    try
    {
      // Only an unresolved ord falls back to the empty array. Other failures, such as the ord not
      // naming a directory, propagate.
      BDirectory directory = (BDirectory)BOrd.make(NIAGARA_MIGRATION_TEMPLATES_DIR).get();
      return directory.listFiles();
    }
    catch (UnresolvedException ignore)
    { }

    return EMPTY_BIFILE_ARRAY;
  }

  public static BIFile[] getUserMigStationTemplates()
  {
    try
    {
      // makeDir is expected to create the user templates directory if needed. Any failure yields
      // the empty array.
      return BFileSystem.INSTANCE.makeDir(USER_MIGRATION_TEMPLATES_DIR, null).listFiles();
    }
    catch (Exception ignore)
    { }

    return EMPTY_BIFILE_ARRAY;
  }

  public static BDirectory getUserMigStationDirectory()
  {
    try
    {
      return BFileSystem.INSTANCE.makeDir(USER_MIGRATION_TEMPLATES_DIR);
    }
    catch (Exception ignore)
    { }

    // Callers must handle null when the directory cannot be made.
    return null;
  }

  public static BIFile[] getMigStationTemplates()
  {
    List<BIFile> templates = new ArrayList<>();

    // add default files in a list of templates
    Collections.addAll(templates, getDefaultMigStationTemplates());

    // get user  files
    BIFile[] biFiles = getUserMigStationTemplates();

    // iterate
    for (BIFile newFile : biFiles)
    {
      // Defaults are added first, and a user template is skipped if a default has the same file
      // name, so the default copy wins.
      ListIterator<BIFile> iterator = templates.listIterator();
      boolean exist = false;

      // singular iteration
      while (iterator.hasNext())
      {
        BIFile next = iterator.next();

        // compare name
        if (newFile.getFileName().equals(next.getFileName()))
        {
          // user exists as default - stop iterating
          exist = true;
          break;
        }
      }

      if (!exist)
        // add the biFile to the list
        templates.add(newFile);
    }

    // filter for ntpl files and BIFile, BITemplates without BDirectory
    return templates.stream()
      .filter(obj -> obj instanceof BIFile &&
        obj instanceof BITemplate &&
        !(obj instanceof BDirectory) &&
        "ntpl".equals(obj.getExtension()))
      .toArray(BIFile[]::new);
  }

  //region Module version utils

  public static Version getVersion(DistributionManifest manifest, String moduleOrTspec)
  {
    final Version SYNTHESIZED_3_8 = BIBogElementConverter.VERSION_3_8;

    // A null manifest, a null name or no matching dependency all yield 3.8 rather than failing.
    if (manifest == null)
      return SYNTHESIZED_3_8;

    if (moduleOrTspec == null)
      return SYNTHESIZED_3_8;

    // A type spec such as "baja:Foo" is reduced to its module part, "baja", before lookup.
    if (moduleOrTspec.contains(":"))
      moduleOrTspec = moduleOrTspec.split(":")[0];

    // find the dependency with the matching part name
    BDependency[] deps = manifest.getDependencies();
    for (BDependency dep : deps)
    {
      if (dep.getPartName().equals(moduleOrTspec))
        return dep.getVersion().getVendorVersion();
    }

    // no matching dependency, fall back to 3.8
    return SYNTHESIZED_3_8;
  }

  //endregion Module version utils

  //region User input

  private static BufferedReader stdinReader;

  public static synchronized String getUserInput() throws IOException
  {
    if (stdinReader == null)
      stdinReader = new BufferedReader(new InputStreamReader(System.in));
    // This reads one line from standard input and lower-cases it, so answers compare
    // case-insensitively.
    String line = stdinReader.readLine();
    if (line == null)
      throw new EOFException("End of standard input");
    return line.toLowerCase();
  }

  //endregion User input

  private static final FilePath USER_MIGRATION_TEMPLATES_DIR;

  public static final BIFile[] EMPTY_BIFILE_ARRAY = new BIFile[0];

  private static final String MIG_TEMP_DIR_NAME = "migTemp";
  /**
   * migTemp lives under the Niagara user home, not the system home.
   */
  private static final File migTempDir = new File(Sys.getNiagaraUserHome(), MIG_TEMP_DIR_NAME);
  private static final String NIAGARA_MIGRATION_TEMPLATES_DIR = "file:!defaults/workbench/migrationTemplates";

  static
  {
    USER_MIGRATION_TEMPLATES_DIR = new FilePath("~migrationTemplates");
  }
}
