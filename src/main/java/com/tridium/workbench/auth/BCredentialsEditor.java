package com.tridium.workbench.auth;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BCredentialsEditor is the base of the field editors of a connection's credentials (the
 * editors registered as agents on the credential types).
 */
public abstract class BCredentialsEditor
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCredentialsEditor.class);
}
