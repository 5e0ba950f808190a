/*
 * Serves a component space backed by a BAceAppFile, addressed by the file's own ords with "ace:"
 * appended. Any component change marks the space modified. save checks the file lock, encodes the
 * app as JSON, rewrites it indented to the file and clears that flag. Adding or removing
 * components and links activates or deactivates their links through EngineUtil. close detaches the
 * file and root, after which the nav accessors return null or false, so save and checkLock must
 * come before close.
 */
package com.tridium.ace.sys;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.BAceLink;
import com.tridium.ace.json.JAppWriter;
import com.tridium.json.JSONObject;
import com.tridium.nre.util.FileLock;
import com.tridium.sys.engine.EngineUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.baja.file.BLocalFileStore;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAceSpace implements the {@link javax.baja.space.BISpace} interface for .ace
 * files.  It is responsible for loading, saving, and visually representing
 * the application's runtime data model in a manner which one can interpret and
 * work with.
 *
 */
@NiagaraType
public class BAceSpace
  extends BComponentSpace
  implements BIAceSpace
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceSpace.class);

  public BAceSpace(BAceAppFile appFile)
  {
    // The space is named after the file, and its ord is the file's session ord with an "ace:"
    // query added, the same shape getOrdInSession builds.
    super(appFile.getFileName(), null, BOrd.make(appFile.getOrdInSession(), "ace:"));
    this.appFile = appFile;
  }

////////////////////////////////////////////////////////////////
// BAceSpace
////////////////////////////////////////////////////////////////

  public boolean isModified()
  {
    return modified;
  }

  /**
   * Every change to any component in the space sets the flag; only save and setModified clear it.
   */
  public void modified(BComponent c, Context cx)
  {
    modified = true;
  }

  /**
   * Activates the links of a newly added component or link, unless the
   * context turns auto start off.
   */
  public void childParented(BComponent c, Property p, BValue v, Context cx)
  {
    if (cx != null)
    {
      // A context carrying niagaraAutoStart set to false skips activation, while a null context or
      // a missing facet lets it proceed.
      BBoolean auto = (BBoolean)cx.getFacet("niagaraAutoStart");
      if (auto != null)
      {
        if (!auto.getBoolean()) return;
      }
    }

    // A component has all its links activated, a lone link is activated itself, and any other
    // value is ignored.
    if (v instanceof BAceComponent)
    {
      EngineUtil.activateLinks((BComponent)v);
    }
    else
    if (v instanceof BAceLink)
    {
      EngineUtil.activate((BLink)v);
    }
  }

  /**
   * Deactivates the links of a removed component or link.
   */
  public void childUnparented(BComponent c, Property p, BValue v, Context cx)
  {
    // Removal checks no context facet, and any BLink is deactivated here, not only a BAceLink.
    if (v instanceof BAceComponent)
    {
      EngineUtil.deactivateLinks((BComponent)v);
    }
    else
    if (v instanceof BLink)
    {
      EngineUtil.deactivate((BLink)v);
    }
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // After close the last hash computed from the file is kept.
    if (appFile != null) hash = appFile.toString(null).hashCode();
    return hash;
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  public boolean isSpaceReadonly()
  {
    // A closed space reports itself as writable because no file is left to ask.
    return appFile != null && appFile.isReadonly();
  }

  public boolean isMounted()
  {
    // Mounted exactly while a file is attached; close unmounts the space.
    return appFile != null;
  }

  public BHost getHost()
  {
    if (appFile == null) return null;
    return appFile.getHost();
  }

  public BISession getSession()
  {
    if (appFile == null) return null;
    return appFile.getSession();
  }

  public BOrd getAbsoluteOrd()
  {
    if (appFile == null) return null;
    // Each ord is the file's matching ord plus "ace:", so the space resolves beneath its file.
    return BOrd.make(appFile.getAbsoluteOrd(), "ace:");
  }

  public BOrd getOrdInHost()
  {
    if (appFile == null) return null;
    return BOrd.make(appFile.getOrdInHost(), "ace:");
  }

  public BOrd getOrdInSession()
  {
    if (appFile == null) return null;
    return BOrd.make(appFile.getOrdInSession(), "ace:");
  }

  public BINavNode getNavParent()
  {
    return getAceAppFile();
  }

  public BAceAppFile getAceAppFile()
  {
    return appFile;
  }

////////////////////////////////////////////////////////////////
// BComponentSpace
////////////////////////////////////////////////////////////////

  public BAceApp getRootComponent()
  {
    return (BAceApp)super.getRootComponent();
  }

////////////////////////////////////////////////////////////////
// Space (called through AceFile)
////////////////////////////////////////////////////////////////

  /**
   * JSON indent
   */
  public static final int JSON_INDENT = 2;

  void save()
    throws Exception
  {
    // A lock on the local file fails the save before anything is encoded or the file is opened.
    checkLock();
    // marshal the data out as JSON
    try (ByteArrayOutputStream os = new ByteArrayOutputStream())
    {
      JAppWriter aceAppWriter = new JAppWriter();
      aceAppWriter.encode(os,appFile,appFile.getCatalog());
      // The encoded text is parsed back only so it can be written with JSON_INDENT, two spaces per
      // level. A parse error throws before the output stream is opened, so the file is left
      // untouched.
      JSONObject appJson = new JSONObject(os.toString());
      // save JSON to file
      try (OutputStream fos = appFile.getOutputStream())
      {
        fos.write(appJson.toString(JSON_INDENT).getBytes(Charset.forName("UTF-8")));
        // Reached only after the write returns without throwing, so a failed write leaves the
        // space marked modified.
        modified = false;
      }
    }
  }

  void close()
  {
    // Clearing the file first makes every ord and nav accessor return null from here on.
    appFile = null;
    setRootComponent(null);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * Fails if the local file backing this space is locked.
   */
  public void checkLock()
    throws Exception
  {
    // Files in other kinds of store are not lock-checked at all.
    if (appFile.getStore() instanceof BLocalFileStore)
    {
      BLocalFileStore store = (BLocalFileStore)appFile.getStore();
      File localFile = store.getLocalFile();
      BAceAppFile.LOG.fine("Check lock " + localFile);
      FileLock.check(localFile);
    }
  }

////////////////////////////////////////////////////////////////
// Protected Methods
////////////////////////////////////////////////////////////////

  protected void setModified(boolean value)
  {
    // Lets subclasses set or clear the flag without saving.
    modified = value;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAceAppFile appFile;
  boolean modified;
  /**
   * Last hash taken from the file text, kept so hashCode still returns it after close.
   */
  private int hash;
}
