/*
 * Wraps a JSON object as a Niagara simple value that also presents itself as a file, so it can be
 * passed where a BIFile is expected. BJsonSimple keeps the JSON payload, handles string and binary
 * encoding, and calls make to build instances from decoded data. Every file, navigation,
 * permission, ord and space method shown here throws UnsupportedOperationException. Code holding
 * one of these can encode, decode and compare it, but cannot read its contents, browse it or check
 * access through it.
 */
package com.tridium.box.file;

import com.tridium.box.json.BJsonSimple;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.category.BCategoryMask;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxFile
 */
@NiagaraType
public final class BBoxFile extends BJsonSimple implements BIFile
{

  /**
   * Shared instance for the empty JSON object; make returns it for any empty input, so decoded
   * empties share one object.
   */
  public final static BBoxFile DEFAULT = new BBoxFile(new JSONObject());

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxFile.class);

  protected BBoxFile(JSONObject data)
  {
    super(data);
  }

  @Override
  public BBoxFile make(JSONObject d)
  {
    // For example, decoding the text {} parses to an object of length 0 and lands here.
    if (d.length() == 0)
      return DEFAULT;

    return new BBoxFile(d);
  }

  public BIFileStore getStore()
  {
    // Store access throws, so no backing store can be reached or replaced through this object.
    throw new UnsupportedOperationException();
  }

  public void setStore(BIFileStore store)
  {
    throw new UnsupportedOperationException();
  }

  public BFileSpace getFileSpace()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public FilePath getFilePath()
  {
    // Naming methods throw instead of returning null or an empty string, so a null check will not
    // guard a caller.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFileName()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getExtension()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isDirectory()
  {
    // Type checks throw too, so code that separates files from directories must catch the
    // exception or test for this type first.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getMimeType()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getSize()
  {
    // Size and timestamp throw; there is no zero or epoch fallback.
    throw new UnsupportedOperationException();
  }

  @Override
  public BAbsTime getLastModified()
  {
    throw new UnsupportedOperationException();
  }

  public boolean isReadonly()
  {
    throw new UnsupportedOperationException();
  }

  public InputStream getInputStream() throws IOException
  {
    // Every content path, whether streams or whole-array read and write, throws before any I/O, so
    // the declared IOException never comes from this class.
    throw new UnsupportedOperationException();
  }

  public byte[] read() throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public void delete() throws IOException
  {
    // Deletion throws as well, leaving the wrapped JSON unchanged.
    throw new UnsupportedOperationException();
  }

  public OutputStream getOutputStream() throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public void write(byte[] content) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public String getNavName()
  {
    throw new UnsupportedOperationException();
  }

  public String getNavDisplayName(Context cx)
  {
    throw new UnsupportedOperationException();
  }

  public String getNavDescription(Context cx)
  {
    throw new UnsupportedOperationException();
  }

  public BINavNode getNavParent()
  {
    throw new UnsupportedOperationException();
  }

  public boolean hasNavChildren()
  {
    // Navigation throws at each step, so nav trees cannot walk into or out of this node.
    throw new UnsupportedOperationException();
  }

  public BINavNode getNavChild(String navName)
  {
    throw new UnsupportedOperationException();
  }

  public BINavNode resolveNavChild(String navName)
  {
    throw new UnsupportedOperationException();
  }

  public BINavNode[] getNavChildren()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public BOrd getNavOrd()
  {
    throw new UnsupportedOperationException();
  }

  public BIcon getNavIcon()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public BPermissions getPermissions(Context cx)
  {
    // Permission and capability checks throw instead of granting or denying, so access-control
    // code must not receive this object.
    throw new UnsupportedOperationException();
  }

  public boolean canRead(OrdTarget cx)
  {
    throw new UnsupportedOperationException();
  }

  public boolean canWrite(OrdTarget cx)
  {
    throw new UnsupportedOperationException();
  }

  public boolean canInvoke(OrdTarget cx)
  {
    throw new UnsupportedOperationException();
  }

  public int compareTo(Object o)
  {
    // Ordering throws, so sorting a collection that holds one of these fails.
    throw new UnsupportedOperationException();
  }

  public BCategoryMask getAppliedCategoryMask()
  {
    throw new UnsupportedOperationException();
  }

  public BCategoryMask getCategoryMask()
  {
    throw new UnsupportedOperationException();
  }

  public BHost getHost()
  {
    throw new UnsupportedOperationException();
  }

  public BISession getSession()
  {
    // Host, session, space and mount queries all throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public BSpace getSpace()
  {
    throw new UnsupportedOperationException();
  }

  public boolean isMounted()
  {
    throw new UnsupportedOperationException();
  }

  public BOrd getAbsoluteOrd()
  {
    throw new UnsupportedOperationException();
  }

  public BOrd getOrdInHost()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public BOrd getOrdInSession()
  {
    throw new UnsupportedOperationException();
  }

  public BOrd getOrdInSpace()
  {
    throw new UnsupportedOperationException();
  }

  public boolean isPendingMove()
  {
    throw new UnsupportedOperationException();
  }

  public void setPendingMove(boolean pendingMove)
  {
    // Pending-move state can be neither read nor set.
    throw new UnsupportedOperationException();
  }


}
