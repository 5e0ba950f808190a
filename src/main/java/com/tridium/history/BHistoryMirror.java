package com.tridium.history;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BHistoryMirror shows a history at another place of the nav tree (in a history folder, a
 * shortcut folder or a device's history list): it answers as the history does, under a nav
 * parent of its own. Under a parent of one device its nav name is the history name; elsewhere the
 * device name is part of it, since histories of several devices meet there.
 */
public class BHistoryMirror
  extends BObject
  implements BIHistory
{
  public BHistoryMirror(BIHistory history, BINavNode parent)
  {
    this(history, parent, false);
  }

  public BHistoryMirror(BIHistory history, BINavNode parent, boolean oneDevice)
  {
    this.history = history;
    this.parent = parent;
    this.oneDevice = oneDevice;
  }

  /** The history shown. */
  public BIHistory getHistory() { return history; }

  public BHistoryId getId() { return history.getId(); }
  public BHistoryConfig getConfig() throws HistoryException { return history.getConfig(); }
  public BTypeSpec getRecordType() { return history.getRecordType(); }
  public BOrd getOrdInSession() { return history.getOrdInSession(); }
  public BOrd getAbsoluteOrd() { return history.getAbsoluteOrd(); }
  public BSpace getSpace() { return history.getSpace(); }
  public BPermissions getPermissions(Context cx) { return history.getPermissions(cx); }

  public String getNavName()
  {
    BHistoryId id = history.getId();
    return oneDevice ? id.getHistoryName() : SlotPath.escape(id.getDeviceName() + "/" + id.getHistoryName());
  }

  public String getNavDisplayName(Context cx) { return history.getNavDisplayName(cx); }
  public BOrd getNavOrd() { return history.getNavOrd(); }
  public BINavNode getNavParent() { return parent; }
  public BIcon getNavIcon() { return history.getNavIcon(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryMirror.class);

  private final BIHistory history;
  private final BINavNode parent;
  private final boolean oneDevice;
}
