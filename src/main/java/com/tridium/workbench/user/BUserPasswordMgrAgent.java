/*
 * Adds two columns to a user manager that show and edit each user's force-reset-at-next-login flag
 * and expiration, both read from the password configuration of the user's authenticator. Every
 * column method casts the row to BUser and its authenticator to BPasswordAuthenticator, so rows of
 * other kinds fail with a ClassCastException. Editing loads a copy of the value into the edit row,
 * and saving writes back only a changed value.
 */
package com.tridium.workbench.user;

import com.tridium.user.BUserPasswordConfiguration;

import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.BMixinMgrAgent;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

/**
 * Mixed in mgr agent for user password configuration.
 *
 */
public class BUserPasswordMgrAgent
  extends BMixinMgrAgent
{
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BUserPasswordMgrAgent.class);

  /**
   * Return columns.
   */
  @Override
  public MgrColumn[] getColumns() 
  { 
    // The same array instance is returned on every call, so callers share it.
    return cols; 
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  // columns
  MgrColumn colResetAtNextLogin =
    new UserPasswordProp(BUserPasswordConfiguration.forceResetAtNextLogin, Lexicon.make("wbutil").getText("password.forceReset"), 1);
  MgrColumn colExpirationLogin =
    new UserPasswordProp(BUserPasswordConfiguration.expiration, Lexicon.make("wbutil").getText("password.expiration"), 1);  
  /**
   * Java runs field initializers in declaration order, so both column fields above must stay
   * declared before this array or it would hold nulls.
   */
  MgrColumn[] cols =
  {
    colResetAtNextLogin,
    colExpirationLogin
  };
  
  
//////////////////////////////////////////////////////////////////
// User Password Prop Col
//////////////////////////////////////////////////////////////////
  
  /**
   * Column for a property of a user's password configuration.
   */
  public static class UserPasswordProp
    extends MgrColumn
  {
  
    public UserPasswordProp(Property prop, int flags)
    {
      // The display name comes from the property's default display name, resolved with a null
      // context.
      super(prop.getDefaultDisplayName(null), flags);
      this.prop  = prop;
      // The one-element array is the form the field-editor helpers in toEditor and fromEditor
      // take.
      this.props = new Property[] { prop };
    }
    
    public UserPasswordProp(Property prop, String displayName, int flags)
    {
      super(displayName, flags);
      this.prop  = prop;
      this.props = new Property[] { prop };
    }

//////////////////////////////////////////////////////////////////
// MgrColumn Overrides
//////////////////////////////////////////////////////////////////

    public Object get(Object row)
    {
      BUser user = (BUser)row;
      BPasswordAuthenticator auth = (BPasswordAuthenticator)user.getAuthenticator();
      BUserPasswordConfiguration config = auth.getPasswordConfig();
      return config.get(prop);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BComplex complex = (BComplex)row;
      // The value is formatted with the slot's facets when there are any; with null facets the
      // caller's context is used unchanged.
      BFacets facets = complex.getSlotFacets(prop);
      if (!facets.isNull()) cx = new BasicContext(cx, facets);
      return ((BObject)value).toString(cx);
    }    
    
    public BValue load(MgrEditRow row)
    {
      BUser user = (BUser)row.getTarget();
      BPasswordAuthenticator auth = (BPasswordAuthenticator)user.getAuthenticator();
      BUserPasswordConfiguration config = auth.getPasswordConfig();
      // Returning a copy keeps edits made in the row from touching the live configuration before
      // save runs.
      return config.get(prop).newCopy();
    }
    
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BUser user = (BUser)row.getTarget();
      BPasswordAuthenticator auth = (BPasswordAuthenticator)user.getAuthenticator();
      BUserPasswordConfiguration config = auth.getPasswordConfig();
      BValue old = config.get(prop);
      // An equivalent value is skipped, so an unedited row causes no set; a changed one is stored
      // as a copy so the configuration never shares the editor's instance.
      if (!old.equivalent(value)) 
      {
        config.set(prop, value.newCopy(), cx);
      }
    }
    
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor cur)
    {
      return toFieldEditor(rows, colIndex, cur, props);
    }
    
    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor)
      throws Exception
    {
      fromFieldEditor(rows, colIndex, editor, props);
    }    

    public Property getProperty() { return prop; }
    
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
    
    protected Property prop;    
    protected Property[] props;

  }
}
