/*
 * Represents an .ace file as a file node whose opened subspace is a BAceSpace holding the app's
 * component tree. initialize points the node at a store, then writes either a JSON encoding of a
 * given app or a minimal app with one component. doOpen reads the JSON through loadAceApp, which
 * also records the decoded catalog, sets the result as the space's root and activates its links.
 * doSave and doClose hand off to the space. The space's save encodes against getCatalog, so
 * initialize or a load must have set the catalog before a save.
 */
package com.tridium.ace.sys;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.json.JAppWriter;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.kit.CatalogKit;
import com.tridium.nre.util.FileLockException;
import com.tridium.sys.engine.EngineUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIComponentFile;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BSubSpaceFile;
import javax.baja.file.FilePath;
import javax.baja.file.types.text.BIJsonFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.FileExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * BAceAppFile represents a .ace file that hosts an Ace application
 * within the platform.
 *
 */
@NiagaraType(ext = @FileExt(name="ace"))
public class BAceAppFile extends BSubSpaceFile implements BIComponentFile, BIJsonFile
{
////////////////////////////////////////////////////////////////
//Attribute
////////////////////////////////////////////////////////////////

  private Catalog catalog = null;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceAppFile.class);

  public BAceAppFile() {}
  public BAceAppFile(BIFileStore store) { super(store); }

  /**
   * @param appFilePath The file path, i.e. baja:file:/nodes/Station/file.ace.
   */
  public void initialize(String appName, FilePath appFilePath, BAceApp defaultAceApp, Context cx, Catalog cat)
    throws Exception
  {
    // create a new ACE app if one has not been provided
    BIFile appFileInstance = BFileSystem.INSTANCE.makeFile(appFilePath, cx);
    // Adopt the store of the file just made at appFilePath, so this node refers to the same data
    // that the writes below fill.
    setStore(appFileInstance.getStore());
    // Set before writeEmptyAppFile runs, because that method reads the core.sys checksum from this
    // catalog.
    catalog = cat;
    // When an app is supplied, its tree is encoded as JSON against the given catalog; otherwise a
    // skeleton app at version 0.1 is written.
    if (defaultAceApp != null)
    {
      JAppWriter appWriter = new JAppWriter();
      // save the app in json format
      appWriter.encode(appFileInstance.getOutputStream(),defaultAceApp,cat);
    }
    else
    {
      Version appVersion = new Version("0.1");
      writeEmptyAppFile(appFileInstance.getOutputStream(),appName,appVersion);
    }
  }

  /**
   * Writes a JSON document by hand with one root component: kit core.sys, type App, id 0, the
   * given name, and no children or props. It adds a kits list naming core.sys with its checksum,
   * an empty links list and the version. For appName "Demo" and version 0.1, the comp carries
   * "name": "Demo" and the last field is "version": "0.1".
   */
  private void writeEmptyAppFile(OutputStream out,String appName, Version appVersion)
    throws IOException
  {
    // Stays 0 when the catalog has no kit named core.sys; the loop stops at the first match.
    long coreSysChecksum = 0;
    String coreSysKitName = "core.sys";
    for (CatalogKit kit : catalog.kits())
    {
      if (kit.name().equals(coreSysKitName))
      {
        coreSysChecksum = kit.getChecksum();
        break;
      }
    }

    // UTF-8 is named explicitly so the output does not depend on the platform default charset.
    // close flushes the writer and also closes the stream passed in.
    OutputStreamWriter sw = new OutputStreamWriter(out,Charset.forName("UTF-8"));
    sw.write("{\n");
    sw.write("  \"comps\": [{\n");
    sw.write("    \"children\": [],\n");
    sw.write("    \"props\": [],\n");
    sw.write("    \"id\": 0,\n");
    sw.write("    \"name\": \""+appName+"\",\n");
    sw.write("    \"type\": { \"kitName\": \"core.sys\", \"name\": \"App\" }\n");
    sw.write("  }],\n");
    sw.write("  \"kits\": [{ \"checksum\": "+coreSysChecksum+", \"name\": \"core.sys\" }],\n");
    sw.write("  \"links\": [],\n");
    sw.write("  \"version\": \""+appVersion+"\"\n}");
    sw.close();
  }

////////////////////////////////////////////////////////////////
// Open Space Lifecycle
////////////////////////////////////////////////////////////////

  public BAceSpace getAceSpace()
  {
    // The cast holds because doOpen builds the subspace as a BAceSpace; the result is null while
    // the file is not open, which callers such as doSave check.
    return (BAceSpace)getSubSpace();
  }

  public boolean isModified()
  {
    BAceSpace aceSpace = (BAceSpace)getSubSpace();
    // A file with no open space counts as unmodified; this result picks the icon in getIcon.
    return aceSpace != null && aceSpace.isModified();
  }

  protected BSpace doOpen()
  {
    // The space is built first so that checkLock can examine this file's store before any data is
    // read.
    BAceSpace aceSpace = new BAceSpace(this);
    try
    {
      // check the lock manually to throw FileLockException
      aceSpace.checkLock();
      // The root is loaded, then set in the space, and only then are its links activated.
      BComponent root = loadAceApp();
      aceSpace.setRootComponent(root);
      EngineUtil.activateLinks(root);
    }
    catch (FileLockException | AceException e)
    {
      // Lock failures and AceExceptions pass through unwrapped so callers can tell them apart. Any
      // other failure becomes an AceException whose message is the lexicon's json.appLoadError
      // text, filled in with the file name.
      throw e;
    }
    catch (Exception e)
    {
      throw new AceException(lex.getText("json.appLoadError", new Object[] { getFileName() }), e);
    }
    // the set root call might of cued up a save
    // so clear the modified flag on the actual file
    aceSpace.setModified(false);
    return aceSpace;
  }

  protected void doSave()
    throws Exception
  {
    BAceSpace aceSpace = getAceSpace();
    // Nothing to save when the file has no open space.
    if (aceSpace == null) return;
    // When the app requests automatic ordering, its execution order is recomputed before the space
    // writes the JSON.
    BAceApp aceApp = aceSpace.getRootComponent();
    // check for auto force
    if (aceApp.getAutoForceOrder()) aceApp.doForceExeOrder();
    // save checks the file lock, rewrites the whole file and clears the modified flag.
    aceSpace.save();
  }

  protected void doClose()
  {
    BAceSpace aceSpace = getAceSpace();
    if  (aceSpace != null)
    {
      // close drops the space's file reference and root component.
      aceSpace.close();
    }
  }

////////////////////////////////////////////////////////////////
// BIComponentFile
////////////////////////////////////////////////////////////////

  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // remove text file editor
    agents.remove("webEditors:TextFileEditor");
    return agents;
  }

  /**
   * Loads a separate copy of the app from the file, not the tree of an open space. It returns that
   * copy's direct children that are BAceComponents, with names and values in matching order;
   * children of other types are left out.
   */
  public Mark readComponents()
    throws Exception
  {
    List<String> names = new ArrayList<>();
    List<BObject> values = new ArrayList<>();
    BComponent root = loadAceApp();
    for (BComponent child : root.getChildComponents())
    {
      if (child instanceof BAceComponent)
      {
        names.add(((BAceComponent)child).getName());
        values.add((BAceComponent)child);
      }
    }
    return new Mark(values.toArray(new BObject[values.size()]), names.toArray(new String[names.size()]));
  }

  /**
   * Reads the file twice, first for the catalog and then for the app decoded against it, so
   * getInputStream must return a fresh stream from the start on each call. The decoded catalog
   * replaces the field, so a later save encodes against the kits this file named.
   */
  private BAceApp loadAceApp()
    throws Exception
  {
    JAppReader aceAppReader = new JAppReader();
    Catalog cat = aceAppReader.decodeCatalog(getInputStream());
    BAceApp aceApp = aceAppReader.loadAceApp(getInputStream(), cat);

    catalog = cat;

    return aceApp;
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  public BOrd getNavOrd()
  {
    // Appends the ace scheme and a root slot path to the file's ord, so an ord X becomes
    // X|ace:|slot:/; BAceScheme resolves the ace part by opening this file.
    return BOrd.make(getAbsoluteOrd().toString() + "|ace:|slot:/");
  }

  public BIcon getIcon()
  {
    return isModified() ? dirtyIcon : icon;
  }

  public Catalog getCatalog()
  {
    return catalog;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("objectFile.png");
  private static final BIcon dirtyIcon = BIcon.std("objectFileDirty.png");

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  public static final Logger LOG = Logger.getLogger("AceNetwork");
  /**
   * Shared lexicon for message text such as json.appLoadError; LOG above is also used by
   * BAceSpace.checkLock.
   */
  public static Lexicon lex = Lexicon.make("ace");
}
