package com.tridium.install.installable;

import com.tridium.crypto.core.cert.JarSignatureRegistry;
import com.tridium.install.BDependency;
import com.tridium.install.BRegisteredModuleList;
import com.tridium.install.BVersion;
import com.tridium.install.FilenameFilterUtil;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.file.FilePathComparator;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.IFilter;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;
import javax.baja.util.Version;

/**
 * LocalInstallableRegistry manages a local set of installable files,
 * indexed by version under the !sw directory.
 *
 */
public class LocalInstallableRegistry
    implements InstallableRegistry
{
////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////
  
  /**
   * Private constructor.
   */
  private LocalInstallableRegistry()
  {
  }
    
  /**
   * Get the instance of the LocalInstallableRegistry.
   */
  public static LocalInstallableRegistry getInstance()
  {
    // Lazy creation without synchronization; concurrent first calls could each build an instance.
    if (INSTANCE==null)
      INSTANCE = new LocalInstallableRegistry();
    return INSTANCE;
  }
     
////////////////////////////////////////////////////////////////
// Registry Management
////////////////////////////////////////////////////////////////
  
  /**
   * Reload the local IR with the new files from the inbox. The initialized
   * flag is reset to false so the inbox is imported again and the
   * registered modules are reloaded.
   */
  public void reload(DaemonSessionTaskListener listener) throws Exception
  {
  	// Only the flag is cleared, and init then imports the inbox again and reloads the registered
  	// modules.
  	reset();
    init(listener);
  }
  
  /**
   * Clear the initialized flag so that the next access to the IR results
   * in the registry being initialized again.
   */
  public void reset()
  {
	initialized = false;  
  }
  
  /**
   * Import all the installables in the inbox directory (~sw/inbox) if it is
   * the first request of the registry. Valid files are moved into the
   * version directories under !sw and the registered modules are added
   * to the registry.
   */
  public void init()
    throws Exception
  {
    init(null);
  }
      
  /**
   * Import all the installables in the inbox directory (~sw/inbox) if it is
   * the first request of the registry. Valid files are moved into the
   * version directories under !sw and the registered modules are added
   * to the registry.
   */
  public void init(DaemonSessionTaskListener listener)
    throws Exception
  {
    
    // The initializing check stops re-entry. The register and import actions call init, and
    // InitPrivilegedAction calls them while the import is still running.
    if ((!initialized) && (!initializing)) {
      if (listener==null)
        listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;
      File propertiesFile = BFileSystem.INSTANCE.pathToLocalFile(SystemFilePaths.getSwSignatures());
      signatureRegistry = JarSignatureRegistry.getInstance(propertiesFile);
      try {
        AccessController.doPrivileged(new InitPrivilegedAction(listener));
        // initialized is set only after the privileged action returns normally, and initializing
        // is always cleared. If it throws, initialized stays false, so the next access retries the import.
        initialized = true;
      } finally {
        initializing = false;
      }
    }
    
  }
    
  /**
   * Determines whether the specified <code>BInstallable</code> has
   * been registered at the <code>SYSTEM_SW_PATH</code>.
   *
   * @param inst the <code>BInstallable</code> in question.
   *
   * @return boolean <code>false</code> if the <code>BInstallable</code>
   *         does not exist at the <code>SYSTEM_SW_PATH</code>.  Otherwise
   *         <code>true</code> if it has no initial file reference, or if
   *         the timestamp of the initial file reference is after the
   *         timestamp of the file at the <code>SYSTEM_SW_PATH</code>.
   */
  public boolean isRegistered(final BInstallable inst)
    throws Exception
  {
    // A missing vendor version maps to directory "0". The makeDir call creates that version
    // directory if it does not exist yet.
    String version = (inst.getVersion().getVendorVersion() == null) ?
        "0" : inst.getVersion().getVendorVersion().toString();
    BDirectory versionDir = AccessController.doPrivileged((PrivilegedExceptionAction<BDirectory>)
        () -> BFileSystem.INSTANCE.makeDir(SYSTEM_SW_PATH.merge(version)));
    BIFile current = (BIFile)versionDir.getNavChild(inst.getInstallableFileName());

    if (current == null)
      return false;

    try
    {
      final BOrd ordToCheck = inst.getInstallableFileOrd();

      // A null file ord means there is no source to compare, so the presence of the indexed file
      // alone counts as registered.
      if (ordToCheck.isNull())
        return true;

      BIFile toCheck = (BIFile) ordToCheck.get();
      // Returns true only when the source file is strictly newer than the copy in !sw. Any failure
      // while resolving or comparing yields false.
      return toCheck.getLastModified().isAfter(current.getLastModified());
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Registers a new installable in the registry.
   */
  public void register(BInstallable inst, DaemonSessionTaskListener listener) 
    throws Exception
  {
    register(null, inst, listener, true);
  }
  
////////////////////////////////////////////////////////////////
// InstallableRegistry
////////////////////////////////////////////////////////////////
    
  /**
   * Registers a new installable in the registry. The contents read from
   * the <code>InputStream</code> are copied into the version directory
   * under !sw.
   */
  public void register(String name, String fileName, BVersion version, InputStream contents, DaemonSessionTaskListener listener)
    throws Exception
  {
    AccessController.doPrivileged(new PublicRegisterPrivilegedAction(name, fileName, version, contents, listener));
  }

  private void register(DaemonSessionTask task, BInstallable inst, DaemonSessionTaskListener listener,
                        boolean reparse) throws Exception
  {
    AccessController.doPrivileged(new PrivateRegisterPrivilegedAction(task, inst, listener, reparse));
  }

  /**
   * Registers all the contents in the source directory tree in the IR. Each
   * valid file within the directory is copied into the indexed version
   * directories (!sw) and registered in the InstallableRegistry.
   */
  public void importDirectory(BDirectory dir, DaemonSessionTaskListener listener)
    throws Exception 
  {
    AccessController.doPrivileged(new ImportDirectoryPrivilegedAction(dir, listener));
  }

  private void importDirectory(BDirectory dir, DaemonSessionTaskListener listener,
                              DaemonSessionTask task, boolean move) throws Exception 
  {
    for (BIFile kid: dir.listFiles()) {
      if (kid instanceof BDirectory) {
        importDirectory((BDirectory)kid, listener, task, move);
        continue;
      } 
      task.setMessage(LEX.getText("LocalInstallableRegistry.parse", new Object[] {kid.getFilePath().getBody()}));
      listener.taskUpdated(task);
      
      // Create installable, ensure its valid and then extract its indexed 
      // sw path based on its installable type and version. Once this is 
      // determined, it installable can be copied into its final named 
      // location in the indexed directory structure.
      BInstallable inst = BInstallable.make(kid);
      if (inst != null)
        inst.close();
      FilePath dest;
      // Only valid installables get an indexed destination under !sw/<vendorVersion>/. A module
      // qualifies only with manifest schema version 4 or higher, or when its archive content is
      // doc; anything else is routed to failed_imports.
      if ((inst != null) && (inst.getIsValid()) && (inst.getIsInstallable())
              && (!(inst instanceof BModuleInstallable)
              || ((BModuleInstallable)inst).getModulePart().getManifestSchemaVersion() >= 4
              || ((BModuleInstallable)inst).getModulePart().getArchiveContent() == BModuleContent.doc)){
        dest = SYSTEM_SW_PATH.merge(inst.getVersion().getVendorVersion().toString()).merge(getNormalFileName(inst, kid));
        inst.setInstallableFileOrd(BOrd.make(dest));
      } else {
        FilePath srcPath = kid.getFilePath(); 
        dest = new FilePath(srcPath.getAbsoluteBase());
        // Rebuilds the source path with every "inbox" segment replaced by failed_imports. For
        // example ~sw/inbox/a/x.jar becomes ~sw/failed_imports/a/x.jar, which keeps the
        // subdirectory layout.
        for(int ixPath=0; ixPath < srcPath.depth(); ixPath++) { // move the inbox dir into failed_imports
          if(srcPath.nameAt(ixPath).equals(INBOX_DIR)) {
            dest = dest.merge(FAILED_DIR);
          } else {
            dest = dest.merge(srcPath.nameAt(ixPath));
          }
        }
      }
      
      // If the destination file is not the same as its current location then copy it 
      // there. Replace the existing file, if there is one.
      if (!dest.getBody().equals(kid.getFilePath().getBody())) {
        BIFile current = BFileSystem.INSTANCE.findFile(dest);
        if (current != null) {
          try {
            // An existing destination is deleted before the move or copy. If the delete fails, the
            // file is skipped and left in place, and the replaceFailed message is set on the task.
            current.delete();
          } catch (IOException e) {
            task.setMessage(LEX.getText("LocalInstallableRegistry.init.import.replaceFailed", new Object[]{dest.getBody()}));
            continue;
          }
        } 
        task.setMessage(LEX.getText("LocalInstallableRegistry.init.import.copyFile", new Object[] {kid.getFilePath().getBody()}));
        listener.taskUpdated(task);
        if (dest.depth() > 0) BFileSystem.INSTANCE.makeDir(dest.getParent(), null);
        if (move) {
          BFileSystem.INSTANCE.move(kid.getFilePath(), dest);
        } else {
          BIFile destFile = BFileSystem.INSTANCE.makeFile(dest);
          BajaFileUtil.pipe(kid, destFile);
        }
        // This is also reached for failed imports, which moved to failed_imports; inst may then be
        // null, and notifyRegistration ignores null.
        notifyRegistration(inst);
      }
    }
    
    // If move is set delete the directory, unless it is the inbox itself
    if (move && !dir.getFilePath().getBody().equals(INBOX_PATH.getBody()))
      dir.delete();
  }
  /**
   * Names the file after its first part plus the original extension; with no parts, the original
   * file name is kept. For example part "foo" from bar.jar gives foo.jar.
   */
  private String getNormalFileName(BInstallable inst, BIFile file) {
    SlotCursor<Property> c = inst.getParts().getProperties();
    if (c.next(BPart.class)) {
      BPart p = (BPart)c.get();
      return p.getPartName() + "." + file.getExtension();
    }
    return file.getFileName();
  }
 
  // Return a list of all directory instances in the version directory
  // sorted with newest version first
  private List<BDirectory> getVersionSubdirs() {
    // Only subdirectories whose name parses as a Version are returned; others such as
    // failed_imports are skipped.
    return AccessController.doPrivileged((PrivilegedAction<List<BDirectory>>)() -> {
      BDirectory swDir = (BDirectory)BFileSystem.INSTANCE.findFile(SYSTEM_SW_PATH);
      List<BDirectory> result = new ArrayList<>();
      for (BIFile kid: swDir.listFiles())
        if ((kid != null) && (kid instanceof BDirectory))
          try {
            new Version(kid.getFileName());
            result.add((BDirectory) kid);
          } catch (Exception e) { /* ignore */ }
      // The sort is newest version first. Equal versions spelled differently (for example "4.1"
      // and "4.1.0") are ordered by name descending, so that the ordering stays total.
      result.sort((d1, d2) -> {
        String fn1 = d1.getFileName();
        String fn2 = d2.getFileName();
        Version v1 = new Version(fn1);
        Version v2 = new Version(fn2);
        int result1 = v2.compareTo(v1);
        // we do want equals versions with differing names to look different
        // in the list
        return (result1==0) ? fn2.compareTo(fn1) : result1;
      });
      return result;
    });
  }
  
////////////////////////////////////////////////////////////////
// Find InstallableFiles
////////////////////////////////////////////////////////////////
  
  /**
   * Find the InstallableFile configuration for the installable with 
   * the specified Dependency. The installable indexed directory is 
   * searched for the specified dependency based on name (or pattern 
   * expression), version relation, version and dependency type.
   */
  public BInstallable findInstallable(BDependency d, DaemonSessionTaskListener listener)
    throws Exception
  {
    init(listener);
    return installableCache.getInstallable(findInstallableFile(d, listener), listener);
  }
  
  /**
   * Return a cursor of the InstallableFile configurations matching the
   * specified Dependency configuration. The indexed directory is then
   * searched for installable dist or module files matching the pattern 
   * expression, version relation, version and type of the dependency.
   */
  public IterableCursor<BInstallable> getInstallables(BDependency d, DaemonSessionTaskListener listener)
    throws Exception
  {
    init(listener);
    return new InstallableFileCursor(findInstallableFiles(d, listener), installableCache, listener);
  }

  /**
   * Implements the IterableCursor interface on a list of InstallableFiles.
   */
  protected static class InstallableFileCursor 
    implements IterableCursor<BInstallable>
  {
    /**
     * Creates a cursor on the arrays of files.
     */
    public InstallableFileCursor(BIFile[] files, InstallableCache cache, DaemonSessionTaskListener listener)
    {
      this.files = files;
      this.index = -1;
      this.cache = cache;
      this.listener = listener;
    }

    /**
     * Nothing to close or clean up.
     */
    public void close()
    {
    }

    /**
     * Return the current installation file or null.
     */
    public BInstallable get()
    {
      // Before the first next() or after the end, index lies outside the array and get returns
      // null.
      if ((index >= 0) && (index < files.length)) {
        return cache.getInstallable(files[index], listener);
      } else {
        return null;
      }
    }

    /**
     * There is no context for this cursor.
     */
    public Context getContext()
    {
      return null;
    }

    /**
     * Fetch the next InstallableFile in the array.
     */
    public boolean next()
    {
      if (index < files.length-1) {
        index++;
        return true;
      } else {
        return false;
      }
    }

    /**
     * Array of files (in cursor order)
     */
    private BIFile[] files;

    /**
     * Index of files
     */
    private int index;
    
    /**
     * Installable cache
     */
    private InstallableCache cache;

    /**
     * Listener
     */
    private DaemonSessionTaskListener listener;
  }

  /**
   * Returns true if the installable file matches the specified dependency.
   */
  private static boolean matchesDepend(BIFile file, BDependency d, PatternFilter[] namePatterns) {
    // Valid if fileinstall of matching dependency type
    if (file == null) return false;
    String ext = file.getExtension();
    
    // First check to see if the extension is valid for the specified dependency type
    if (d.getPartTypeSpec().equals(LocalInstallableRegistry.MODULE_PART) ||
       (d.getPartTypeSpec().equals(LocalInstallableRegistry.MODULE_INST))) {
      // Module dependencies accept only .jar and .sjar files. Other dependencies accept .dist or
      // any extension registered with registerInstallableFileType.
      if (!"jar".equals(ext)  && !"sjar".equals(ext)) return false;
    // Accept .dist and installable types
    } else {
      if (!"dist".equals(ext) && (getInstance().getInstallableTypeForExt(ext) == null)) 
        return false;
    }

    // If the extension is valid and one of the name patterns matches the file name
    // then return true
    String fname = file.getFileName().substring(0, file.getFileName().length() - ext.length() - 1);
    for (PatternFilter namePattern : namePatterns)
      if (namePattern.accept(fname)) return true;
    return false;
  }
  
  /**
   * Returns the possible fixed file names for the part of the dependency: a
   * .dist name, or .jar and .sjar names for modules. For patterns this is an
   * empty array.
   */
  private static String[] getFixedFileNames(BDependency d) {
    // A wildcard part name has no fixed file names, so callers fall back to listing directories
    // and pattern matching.
    if (BPart.isWildcardName(d.getPartName()))
      return new String[] { };
    
    if (d.getPartTypeSpec().equals(LocalInstallableRegistry.MODULE_PART) ||
       (d.getPartTypeSpec().equals(LocalInstallableRegistry.MODULE_INST))) {
      // .jar is listed before .sjar, so when both exist in one version directory the .jar wins.
      return new String[] { d.getPartName() + ".jar", d.getPartName() + ".sjar"};

    } else {
      return new String[] { d.getPartName() + ".dist"};
    }
  }
  
  /**
   * Return the InstallableFile for the installable with the
   * specified Dependency. The indexed directory is then searched 
   * for installable dist or module files matching the pattern expression, 
   * version relation, version and type of the dependency.
   */
  public BIFile findInstallableFile(final BDependency d, final DaemonSessionTaskListener listener)
    throws Exception
  {
    if (d == null) return null;
    init(listener);
    final PatternFilter[] patterns = PatternFilter.parseList(d.getPartName());
    final String[] fixedFileNames = getFixedFileNames(d);
    try {
      return AccessController.doPrivileged((PrivilegedExceptionAction<BIFile>) () -> {
        // If the version is exact, only its version directory is searched.
        if (d.getVersionRelation() == BVersionRelation.exact) {
          // An exact relation with no version cannot name a directory, so the result is null
          // rather than an error.
          if ((d.getVersion() == null) || (d.getVersion().getVendorVersion() == null))
            return null;
          FilePath path = SYSTEM_SW_PATH.merge(d.getVersion().getVendorVersion().toString());
          // If the file name is not fixed, then search the directory for a matching file
          if (fixedFileNames.length == 0) {
            BDirectory dir = (BDirectory) BFileSystem.INSTANCE.findFile(path);
            if (dir !=null)
              for (BIFile kid: dir.listFiles())
                if (matchesDepend(kid, d, patterns)) return kid;
          // Otherwise, check each fixed file name in turn
          } else 
            for(String fixedFileName: fixedFileNames) {
              BIFile result = BFileSystem.INSTANCE.findFile(path.merge(fixedFileName));
              if (result != null) return result;
            }
        // The version is a range so there may be more than one file that matches. Search the 
        // directories from newest to oldest and return the first matching file.
        } else {
          // Directories are walked newest first, so the first match is the highest version that
          // meets the dependency.
          for (BDirectory subdir: getVersionSubdirs()) {
            Version v = new Version(subdir.getFileName());
            if (BVersion.meets(v, d)) {
              if (fixedFileNames.length == 0) {
                for (BIFile kid: subdir.listFiles())
                  if (matchesDepend(kid, d, patterns)) return kid;
              } else
                for(String fixedFileName: fixedFileNames) {
                  BIFile result = (BIFile)subdir.getNavChild(fixedFileName);
                  if (result != null) return result;
                }
            }
          }
        }
        return null;
      });
    } catch (PrivilegedActionException pae) {
      // Unwraps the checked exception thrown inside the privileged block, so callers see the
      // original exception.
      throw pae.getException();
    }
  }
  
  /**
   * Return the InstallableFile array matching the specified Dependency configuration. 
   * The indexed directory is then searched for installable dist or module files 
   * matching the pattern expression, version relation, version and type of 
   * the dependency.
   */
  public BIFile[] findInstallableFiles(final BDependency d, final DaemonSessionTaskListener listener)
    throws Exception 
  { 
    init(listener);
    final PatternFilter[] patterns = PatternFilter.parseList(d.getPartName());
    final String[] fixedFileNames = getFixedFileNames(d);
    final List<BIFile> result = new ArrayList<BIFile>();
    try {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        // If the version is exact, only its version directory is searched.
        if (d.getVersionRelation() == BVersionRelation.exact) {
          // Unlike findInstallableFile, this assumes a non-null version for an exact dependency.
          FilePath path = SYSTEM_SW_PATH.merge(d.getVersion().getVendorVersion().toString());
          // If the file name is not fixed, then search the directory for matching file
          if (fixedFileNames.length == 0) {
            BDirectory dir = (BDirectory) BFileSystem.INSTANCE.findFile(path);
            if (dir != null) {
              for (BIFile kid: dir.listFiles())
                if (matchesDepend(kid, d, patterns)) result.add(kid);
            }
          // Otherwise, take the first existing fixed file name
          } else
            for (String fixedFileName: fixedFileNames) {
              BIFile file = BFileSystem.INSTANCE.findFile(path.merge(fixedFileName));
              if (file != null) {
                result.add(file);
                // Only one file per version directory is taken for a fixed name. In the range
                // branch the list holds at most one entry per matching version, newest first.
                break;
              }
            }
        // The version is a range so there may be more than one file that matches. Collect
        // the matching files from the directories, newest to oldest.
        } else {
          for (BDirectory subdir: getVersionSubdirs()) {
            Version v = new Version(subdir.getFileName());
            if (BVersion.meets(v, d)) {
              if (fixedFileNames.length == 0) {
                for (BIFile kid: subdir.listFiles())
                  if (matchesDepend(kid, d, patterns)) result.add(kid);
              } else
                for (String fixedFileName: fixedFileNames) {
                  BIFile file = (BIFile)subdir.getNavChild(fixedFileName);
                  if (file != null) {
                    result.add(file);
                    break;
                  }
                }
            }
          }
        }
        return null;
      });
    } catch (PrivilegedActionException pae) {
      throw pae.getException();
    }
    return result.toArray(new BIFile[result.size()]);
  }

  public BInstallable findInstallable(String installableName, Version version, Type installableType, DaemonSessionTaskListener listener)
    throws Exception
  {
    // in some cases these installable names are being passed qualified with file extensions
    if (installableName.indexOf('.') > 0) installableName = installableName.substring(0, installableName.indexOf('.'));

    // If the specified version is null, then use the BVersion.ZERO and set the relation
    // to minimum so the most recent version will be returned.
    if (version.isNull())
      return findInstallable(new BDependency(installableName, BVersion.ZERO, BVersionRelation.minimum, installableType.getTypeSpec()), listener);
    else
      return findInstallable(new BDependency(installableName, new BVersion(version.toString()), BVersionRelation.exact, installableType.getTypeSpec()), listener);
  }

////////////////////////////////////////////////////////////////
// InstallableCursors
////////////////////////////////////////////////////////////////

  public IterableCursor<BInstallable> getInstallables(boolean latestOnly, DaemonSessionTaskListener listener)
    throws Exception
  {
    return getInstallables(latestOnly, listener, null, null);
  }

  public IterableCursor<BInstallable> getInstallables(boolean latestOnly, DaemonSessionTaskListener listener,
                                                      String includes)
    throws Exception
  {
    return getInstallables(latestOnly, listener, includes, null);
  }

  public IterableCursor<BInstallable> getInstallables(boolean latestOnly, DaemonSessionTaskListener listener,
                                                      String includes, String excludes)
    throws Exception
  {
    init(listener);
    return new InstallableCursor(latestOnly, listener, FilenameFilterUtil.make(includes, excludes));
  }
    
  /**
   * InstallableCursor provides a cursor iterator for a list of of all the
   * available installables in the local system.
   */
  public class InstallableCursor implements IterableCursor<BInstallable>
  {
  
    /**
     * Create an InstallableCursor for the list of all the available
     * installables in the local system.
     */
    public InstallableCursor(boolean latestOnly, DaemonSessionTaskListener listener, IFilter fileNameFilter)
    {
      List<FilePath> paths = new ArrayList<>();
      Set<String> names = new HashSet<>();

      // collect list of all paths in the sw directory (more than one version)
      this.fileNameFilter = fileNameFilter;
      if (listener == null) {
        this.listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;
      } else {
        this.listener = listener;
      }
      // Version directories come newest first. With latestOnly, the first (newest) file of each
      // file name is kept and older copies with the same name are skipped.
      for (BDirectory subdir: getVersionSubdirs()) {
        for (BIFile kid: AccessController.doPrivileged((PrivilegedAction<BIFile[]>)subdir::listFiles)) {
          FilePath path = kid.getFilePath();
          String extension = BajaFileUtil.getExtension(path.getName());
          // Consider only files with "dist", "jar", "sjar" or installable extensions. If latest only restriction
          // is set, don't report older versions for matching name.
          if (("dist".equals(extension) || "jar".equals(extension) || "sjar".equals(extension)
                || LocalInstallableRegistry.this.getInstallableTypeForExt(extension) != null)
              && !(latestOnly && names.contains(path.getName())))
          {
            paths.add(path);
            names.add(path.getName());
          }
        }
      }
      iterator = paths.iterator();
    }

    public Context getContext()
    {
      return null;
    }
        
    /**
     * Nothing to close or clean up.
     */
    public void close()
    {
    }

    /**
     * Move to the first or next installable in the cursor.
     */
    public boolean next()
    {
      while (iterator.hasNext()) {
        final FilePath currentPath = iterator.next(); // current path for closure
        // The filter is applied when iterating, not when collecting. Files that fail to parse are
        // skipped, so next() never stops on a null entry.
        if (fileNameFilter.accept(currentPath)) {
          current = AccessController.doPrivileged((PrivilegedAction<BInstallable>)() -> {
            return installableCache.getInstallable(BFileSystem.INSTANCE.findFile(currentPath), listener);
          });
          if (current != null) return true;
        }
      }
      return false;
    }

    /**
     * Move to the first or next component installable in the cursor.
     */
    public boolean nextComponent()
    {
      return next(BComponent.class);
    }

    /**
     * Move to the first of next dist in the cursor.
     */
    public boolean nextDist()
    {
      while (iterator.hasNext()) {
        final FilePath currentPath = iterator.next();
        if (fileNameFilter.accept(currentPath))
          if ("dist".equals(BajaFileUtil.getExtension(currentPath.getName()))) {
            current = AccessController.doPrivileged((PrivilegedAction<BInstallable>)() -> {
              return installableCache.getInstallable(BFileSystem.INSTANCE.findFile(currentPath), listener);
            });
          if (current != null) return true;
        }
      }
      return false;
    }

    /**
     * Move to the first of next module in the cursor.
     */
    public boolean nextModule()
    {
      while (iterator.hasNext()) {
        final FilePath currentPath = iterator.next();
        if (fileNameFilter.accept(currentPath))
          if ("jar".equals(BajaFileUtil.getExtension(currentPath.getName()))
                  || ("sjar".equals(BajaFileUtil.getExtension(currentPath.getName()))
                  || LocalInstallableRegistry.this.getInstallableTypeForExt(BajaFileUtil.getExtension(currentPath.getName())) != null)) {
            // Unlike next() and nextDist(), this parses outside a privileged block. It also
            // matches any registered installable extension, not only module jars.
            current = installableCache.getInstallable(BFileSystem.INSTANCE.findFile(currentPath), listener);
            if (current != null) return true;
          }
      }
      return false;
    }

    /**
     * Move to the first of next installable of the specific type.
     */
    public boolean next(Class<?> cls)
    {
      // Module and distribution classes use the narrower iterators so that non-matching files are
      // not parsed. All three share one iterator, so they consume the same path sequence.
      if (BModuleInstallable.class.isAssignableFrom(cls)) {
        while (nextModule())
          if (cls.isInstance(current)) return true;
      } else if (BDistribution.class.isAssignableFrom(cls)) {
        while (nextDist())
          if (cls.isInstance(current)) return true;
      } else
        while (next())
          if (cls.isInstance(current)) return true;
      return false;
    }

    /**
     * Return the current installable.
     */
    public BInstallable get()
    {
      return current;
    }

    BInstallable current = null;
    Iterator<FilePath> iterator;
    DaemonSessionTaskListener listener;
    IFilter fileNameFilter;
  }
  
////////////////////////////////////////////////////////////////
// Private helper classes
////////////////////////////////////////////////////////////////
  
  /**
   * Caches installables parsed from files, keyed by file path.
   */
  private static class InstallableCache
  {
    public InstallableCache() {}
    
    public void register(BIFile file, BInstallable installable)
    {
      register(file.getFilePath(), installable);
    }
    
    public void register(FilePath path, BInstallable installable)
    {
      pathsNotFound.remove(path);
      instByPath.put(path, installable);
    }
    
    public BInstallable getInstallable(BIFile file, DaemonSessionTaskListener listener)
    {
      return getInstallable(file, listener, null);
    }
    
    /**
     * Parse results are remembered both ways. A path that failed to parse is cached in
     * pathsNotFound and is not parsed again until register() clears it.
     */
    public BInstallable getInstallable(BIFile file, DaemonSessionTaskListener listener, DaemonSessionTask task)
    {
      if (file == null) return null;
      if (pathsNotFound.contains(file.getFilePath())) return null;
      BInstallable result = instByPath.get(file.getFilePath());
      if (result == null) {
        if (listener == null) listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;
        boolean taskStarted = false;
        // Without a caller task a separate task is started and finished here. Otherwise the
        // caller's task only gets a message update and stays open.
        if (task == null) {
          task = new DaemonSessionTask(LEX,
                "LocalInstallableRegistry.parse.genericTitle",
                "LocalInstallableRegistry.parse", new Object[] {file.getFilePath().getBody()});
          listener.taskStarted(task);
          taskStarted = true;
        } else {
          task.setMessage(LEX.getText("LocalInstallableRegistry.parse", new Object[] {file.getFilePath().getBody()}));
          listener.taskUpdated(task);
        }
        try {
          result = AccessController.doPrivileged((PrivilegedAction<BInstallable>)() -> {
            return BInstallable.make(file);
          });
        } finally {
          if (taskStarted) listener.taskFinished(task);
        }
        if (result == null)
          pathsNotFound.add(file.getFilePath());
        else
          instByPath.put(file.getFilePath(), result);
      }
      return result;
    }
    
    /**
     * Both collections are keyed with FilePathComparator, so equality follows that comparator
     * rather than FilePath.equals.
     */
    private Set<FilePath> pathsNotFound = new TreeSet<FilePath>(FilePathComparator.INSTANCE);
    private Map<FilePath, BInstallable> instByPath = new TreeMap<FilePath, BInstallable>(FilePathComparator.INSTANCE);
  }

  /**
   * PublicRegisterPrivilegedAction is used to privilege the process of
   * copying the contents of the input stream to the specified file
   * and creating the installable object.
   */
  private class PublicRegisterPrivilegedAction
    implements PrivilegedExceptionAction<Void>
  { 
    public PublicRegisterPrivilegedAction(String name,
                                    String fileName,
                                    BVersion version,
                                    InputStream contents,
                                    DaemonSessionTaskListener listener)
    {
      this.name = name;
      this.fileName = fileName;
      this.version = version;
      this.contents = contents;
      this.listener = listener;
    }
    
    public Void run()
      throws Exception
    {
      // Skipped during initialization to avoid starting init again from inside it.
      if (!initializing) init(listener);
      if (listener==null)
        listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;

      // Installables with a zero vendor version are ignored silently; nothing is written.
      if (version.getVendorVersion().equals(Version.ZERO)) {
        return null;
      }

      DaemonSessionTask task = new DaemonSessionTask(LEX, 
        "LocalInstallableRegistry.init.import.title",
        "LocalInstallableRegistry.init.import.message");
      listener.taskStarted(task);
      try {
        BDirectory versionDir = BFileSystem.INSTANCE.makeDir(SYSTEM_SW_PATH.merge(version.getVendorVersion().toString()));
        task.setMessage(LEX.getText("LocalInstallableRegistry.init.import.copyModule", new Object[] {name}));
        listener.taskUpdated(task);
  
        BIFile dest = BFileSystem.INSTANCE.makeFile(versionDir.getFilePath().merge(fileName));
        // The given stream is written to the new file; an existing file with that name in the
        // version directory is replaced by makeFile.
        BajaFileUtil.pipe(contents, dest.getOutputStream());
        
        BInstallable inst = BInstallable.make(dest);
        installableCache.register(dest, inst);
        notifyRegistration(inst);
      }
      finally {
        listener.taskFinished(task);
      }
      
      return null;
    }
      
    private String name;
    private String fileName;
    private BVersion version;
    private InputStream contents;
    private DaemonSessionTaskListener listener;
  }
  
  /**
   * InitPrivilegedAction is called to initialize the local registry
   * by importing the inbox and registering the registered modules.
   */
  private class InitPrivilegedAction
    implements PrivilegedExceptionAction<Void>
  {
    public InitPrivilegedAction(DaemonSessionTaskListener listener)
    {
      this.listener = listener;
    }
    
    public Void run()
      throws Exception
    {
      DaemonSessionTask task = new DaemonSessionTask(LEX, 
        "LocalInstallableRegistry.init.import.title",
        "LocalInstallableRegistry.init.import.message");
      BFileSystem.INSTANCE.makeDir(SYSTEM_SW_PATH);

      // Set before the inbox import, so that calls back into register, isRegistered and
      // getInstallables do not start init again.
      initializing = true;

      try {
        listener.taskStarted(task);
        // The cache is rebuilt on every (re)initialization, so parse results and not-found paths
        // from before a reload are dropped.
        installableCache = new InstallableCache();
        importDirectory(BFileSystem.INSTANCE.makeDir(INBOX_PATH), listener, task, true);
        BRegisteredModuleList.getInstance().doInit(listener);
        SlotCursor<Property> c = BRegisteredModuleList.getInstance().getModules().getProperties();
        while (c.next(BModuleInstallable.class)) {
          BModuleInstallable inst = (BModuleInstallable) c.get();
          // Do not add legacy modules to the local system sw directory
          if (inst.getModulePart().getManifestSchemaVersion() < 4
                  && inst.getModulePart().getArchiveContent() != BModuleContent.doc) {
            continue;
          }
          // A module already present with a file no newer than the !sw copy is cached under its
          // indexed path without being copied again.
          if (isRegistered(inst)) {
            installableCache.register(SYSTEM_SW_PATH
                     .merge(inst.getVersion().getVendorVersion().toString())
                     .merge(inst.getInstallableFileName()), inst);
          } else {
            try {
              // reparse is false because the module object from the registered list is reused
              // as-is for the cache entry.
              register(task, inst, listener, false);
            } catch (BajaRuntimeException bre) {
              Logger.getLogger("platform.install").warning("Unable to register module: " + bre.getMessage());
              if (Logger.getLogger("platform.install").isLoggable(Level.FINE)) {
                Logger.getLogger("platform.install").log(Level.FINE, "Stack trace for error: ", bre);
              }
            }
          }
        }
        
        // init signature registry invalidations
        IterableCursor<BInstallable> installables = getInstallables(false, listener);
        while (installables.next()) {
          BInstallable installable = installables.get();
          if (installable instanceof BModuleInstallable)
            ((BModuleInstallable)installable).getModulePart().initCodeSigners(signatureRegistry);
        }
        signatureRegistry.save();
      } finally {
        listener.taskFinished(task);
      }
      
      return null;
    }
      
    private DaemonSessionTaskListener listener;
  }

  /**
   * PrivateRegisterPrivilegedAction registers the specified installable.
   */
  private class PrivateRegisterPrivilegedAction
    implements PrivilegedExceptionAction<Void>
  {
    public PrivateRegisterPrivilegedAction(DaemonSessionTask task, BInstallable inst,
                DaemonSessionTaskListener listener, boolean reparse)
    {
      this.task = task;
      this.inst = inst;
      this.listener = listener;
      this.reparse = reparse;
    }
    
    public Void run()
      throws Exception
    {
      if (!initializing) init(listener);
      if (inst instanceof BModuleInstallable) {
        BModuleInstallable mi = (BModuleInstallable)inst;
        // Legacy modules (schema below 4 and not doc content) are returned from silently without
        // being copied.
        if (mi.getModulePart().getManifestSchemaVersion() < 4
                && mi.getModulePart().getArchiveContent() != BModuleContent.doc) {
          return null;
        }
      }
      if (listener==null)
        listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;
      boolean taskStarted = false;
      if (task == null) {
        task = new DaemonSessionTask(LEX, "LocalInstallableRegistry.init.import.title",
                "LocalInstallableRegistry.init.import.message");
        listener.taskStarted(task);
        taskStarted = true;
      } else {
        task.setMessage(LEX.getText("LocalInstallableRegistry.init.import.message"));
        listener.taskUpdated(task);
      }
      try {
        BDirectory versionDir =
                BFileSystem.INSTANCE.makeDir(SYSTEM_SW_PATH.merge(inst.getVersion().getVendorVersion().toString()));
        // Copying happens only when the version directory has no file of that name yet, so an
        // existing registration is never overwritten here.
        if (versionDir.getNavChild(inst.getInstallableFileName()) == null) {
          BIFile src = (BIFile) inst.getInstallableFileOrd().get();
          if (src != null) {
            task.setMessage(LEX.getText("LocalInstallableRegistry.init.import.copyModule", new Object[]{inst.getInstallableName()}));
            listener.taskUpdated(task);

            BIFile dest = BFileSystem.INSTANCE.makeFile(versionDir.getFilePath().merge(inst.getInstallableFileName()));
            BajaFileUtil.pipe(src, dest);

            // With reparse, the cached object is re-made from the copied file, so it refers to the
            // !sw copy rather than the source.
            if (reparse)
              installableCache.register(dest, inst = BInstallable.make(dest));
            else
              installableCache.register(dest, inst);
            notifyRegistration(inst);
          }
        }
      } catch (NullPointerException npe) {
        Logger.getLogger("platform.install").warning("Unable to register module: " +
                inst.getInstallableFileName() +
                ". Missing or invalid Vendor Version. Module ignored.");
        if (Logger.getLogger("platform.install").isLoggable(Level.FINE)) {
          Logger.getLogger("platform.install").log(Level.FINE, "Stack trace for error: ", npe);
        }
        throw new BajaRuntimeException("Error registering " +
                inst.getInstallableFileName() +
                ". Missing or invalid Vendor Version. Module ignored.", npe);
      } finally {
        if (taskStarted)
          listener.taskFinished(task);
      }

      return null;
    }
      
    private DaemonSessionTask task;
    private BInstallable inst;
    private DaemonSessionTaskListener listener;
    private boolean reparse;
  }

  /**
   * ImportDirectoryPrivilegedAction is used to copy the contents of a
   * directory into the internal, indexed registry directory structure
   * (!sw). All resources are individually registered in the IR.
   */
  private class ImportDirectoryPrivilegedAction
    implements PrivilegedExceptionAction<Void>
  {
    public ImportDirectoryPrivilegedAction(BDirectory dir, DaemonSessionTaskListener listener)
    {
      this.dir = dir;
      this.listener = listener;
    }
    
    public Void run()
      throws Exception
    {
      if (!initializing) init(listener);
      if (listener==null)
        listener = DaemonSessionTaskListener.NULL_TASK_LISTENER;
      DaemonSessionTask task = new DaemonSessionTask(LEX, 
        "LocalInstallableRegistry.init.import.title",
        "LocalInstallableRegistry.init.import.message");
      listener.taskStarted(task);
      try {
        // Public imports copy (move false), so the source directory tree is left intact.
        importDirectory(dir, listener, task, false);
      } finally {
        listener.taskFinished(task);
      }
      
      return null;
    }
      
    private BDirectory dir;
    private DaemonSessionTaskListener listener;
  }
  
////////////////////////////////////////////////////////////////
// Listener Support
////////////////////////////////////////////////////////////////

  public void addListener(RegistryListener listener)
  {
    listeners.add(listener);
  }

  public void removeListener(RegistryListener listener)
  {
    listeners.remove(listener);
  }

  private void notifyRegistration(BInstallable inst)
  {
    if (inst == null) return;
    for (RegistryListener listener: listeners) {
      // A failing listener is isolated, so the remaining listeners are still notified.
      try {
        listener.installableRegistered(inst);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static interface RegistryListener
  {
    public void installableRegistered(BInstallable inst);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /**
   * Flag is false until the first access into the registry results
   * in importing all the installables residing in the inbox into the
   * indexed version directories in !sw.
   */
  private boolean initialized = false;
  
  /**
   * InstallableCache provides a cache for installable data.
   */
  private InstallableCache installableCache = null;
  
  private boolean initializing = false;
  
  private List<RegistryListener> listeners = new ArrayList<RegistryListener>();
  
  private JarSignatureRegistry signatureRegistry;

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////
  
  /**
   * Installable registry singlton.
   */
  private static LocalInstallableRegistry INSTANCE = null;
  
  /**
   * Constant type for a module part dependency.
   */
  public final static BTypeSpec MODULE_PART = BModulePart.TYPE.getTypeSpec();
  
  /**
   * Constant type for a install module dependency (module manifest).
   */
  public final static BTypeSpec MODULE_INST = BModuleInstallable.TYPE.getTypeSpec();
  
  /**
   * Indexed sw directory containing the services sw and module installable files.
   */
  public final static FilePath SYSTEM_SW_PATH = new FilePath("!sw");
  
  /**
   * User sw directory containing the inbox.
   */
  public static final FilePath USER_SW_PATH = new FilePath("~sw");
  
  /**
   * Inbox directory.
   */
  public static final String INBOX_DIR= "inbox";

  /**
   * Directory receiving files that failed to import.
   */
  public final static String FAILED_DIR = "failed_imports";
  
  /**
   * Inbox directory.
   */
  public static final FilePath INBOX_PATH = USER_SW_PATH.merge(INBOX_DIR);
  
  /**
   * Modules directory.
   */
  public static final FilePath MODULES_PATH = new FilePath("!modules");
  
  /**
   * PlatformLexicon
   */
  private static final Lexicon LEX = Lexicon.make("platform");

////////////////////////////////////////////////////////////////
// Generic Installable Registry
////////////////////////////////////////////////////////////////
  
  public void registerInstallableFileType(String ext, Type installableType)
  {
      // A later call for the same extension replaces the earlier type. Registered extensions then
      // count as installables in matching, cursors and import validity.
      installableTypesByFileExt.put(ext, installableType);
  }
  
  public Type getInstallableTypeForExt(String ext)
  {
      return installableTypesByFileExt.get(ext);
  }
  
  private Map<String, Type> installableTypesByFileExt = new HashMap<String, Type>();
}
