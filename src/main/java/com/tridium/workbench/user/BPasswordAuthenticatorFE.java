/*
 * Provides the field editor for a password authenticator. A one-column grid stacks three parts: a
 * password prompt, a force-reset checkbox with its label, and an expiration editor. Each child's
 * modified and action events are linked back to this editor. doLoadValue fills the children from
 * the authenticator and hides the reset and expiration parts when the context lacks admin read.
 * doSaveValue writes the password back, and writes the expiration and reset flag into the password
 * configuration only for parts still visible. So the visibility set during load decides which
 * settings a save touches.
 */
package com.tridium.workbench.user;

import com.tridium.user.BUserPasswordConfiguration;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissions;
import javax.baja.security.MissingEncodingKeyException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BPasswordAuthenticatorFE is used as a field editor for 
 * baja:PasswordAuthenticator.
 */
@NiagaraType
  (
    agent = @AgentOn(types = { "baja:PasswordAuthenticator" })
  )
@NiagaraSlots
public class BPasswordAuthenticatorFE
  extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticatorFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BPasswordAuthenticatorFE()
  {
    // A one-column grid, so each added child becomes its own row.
    BGridPane pane = new BGridPane(1);
    pane.add(null, prompt1);

    // A two-column grid that places the reset label beside its checkbox.
    BGridPane resetPane = new BGridPane(2);
    resetPane.add(null, resetLabel);
    resetPane.add(null, resetFE);
    pane.add(null, resetPane);

    prompt3 = new BExpirationFE();
    pane.add(null, prompt3);
    
    setContent(pane);

    // Forwarding child events makes any edit mark this editor modified and re-fire its own
    // actionPerformed.
    linkTo(null, prompt1, BPasswordFE.pluginModified, setModified);
    linkTo(null, prompt1, BPasswordFE.actionPerformed, actionPerformed);
    linkTo(null, resetFE, BBooleanFE.setModified, setModified);
    linkTo(null, resetFE, BBooleanFE.pluginModified, setModified);
    linkTo(null, resetFE, BBooleanFE.actionPerformed, actionPerformed);
    linkTo(null, prompt3, BExpirationFE.setModified, setModified);
    linkTo(null, prompt3, BExpirationFE.pluginModified, setModified);
    linkTo(null, prompt3, BExpirationFE.actionPerformed, actionPerformed);
  }

////////////////////////////////////////////////////////////////
// Subclass initialization
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    prompt1.setReadonly(readonly);
    resetFE.setReadonly(readonly);
    prompt3.setReadonly(readonly);
  }

  // The value must be a BPasswordAuthenticator; the cast fails otherwise.
  protected void doLoadValue(BObject value, Context cx)
  {
    BPasswordAuthenticator auth = (BPasswordAuthenticator)value;
    // Leases the authenticator one level deep before its password and configuration are read.
    auth.lease(1);

    // Readonly follows the flags of the slot that holds the authenticator; an unparented value
    // keeps the current readonly state.
    if (((BPasswordAuthenticator)value).getParent() != null)
      setReadonly(Flags.isReadonly(auth.getParent(), auth.getPropertyInParent()));

    // An unmounted authenticator whose password validates against the empty string is shown as
    // BPassword.DEFAULT instead of its own value.
    if (!auth.isMounted() && auth.getPassword().validate(""))
      prompt1.loadValue(BPassword.DEFAULT, cx);
    else
      prompt1.loadValue(auth.getPassword(), cx);

    // Permissions are evaluated in the load context; without admin read, both extra parts are
    // hidden and made readonly, and doSaveValue then leaves those settings unchanged.
    BPermissions perm = auth.getPermissions(cx);
    if (perm.hasAdminRead())
    {
      resetFE.loadValue(BBoolean.make(auth.getPasswordConfig().getForceResetAtNextLogin()), cx);
      prompt3.loadValue(auth.getPasswordConfig().getExpiration(), cx);
    }
    else
    {
      resetLabel.setVisible(false);
      resetFE.setReadonly(true);
      resetFE.setVisible(false);
      prompt3.setReadonly(true);
      prompt3.setVisible(false);
    }

    // This is an identity comparison; an unmounted authenticator still holding the DEFAULT
    // instance gets a password made from the empty string.
    if (!auth.isMounted() && auth.getPassword() == BPassword.DEFAULT)
      ((BPasswordAuthenticator)value).setPassword(BPassword.make("", cx));
  }

  // Returns the same authenticator instance it was given, now updated, rather than a copy.
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    BPasswordAuthenticator auth = (BPasswordAuthenticator)value;
    
    auth.lease(1);
    
    BPassword p1 = (BPassword)prompt1.saveValue(cx);
    // Visibility decided in doLoadValue picks what is written; hidden parts contribute DEFAULT
    // placeholders that are never applied.
    boolean setExpr = prompt3.isVisible();
    BAbsTime expr = setExpr ? (BAbsTime)prompt3.saveValue(cx) : BAbsTime.DEFAULT;
    boolean setReset = resetFE.isVisible();
    BBoolean isReset = setReset ? (BBoolean)resetFE.saveValue(cx) : BBoolean.DEFAULT;

    try
    {
      auth.setPassword(p1);
      // The configuration is leased only when at least one of its settings will be written.
      if (setExpr || setReset) 
        auth.getPasswordConfig().lease();
      if (setExpr)
        auth.getPasswordConfig().setExpiration(expr);
      if (setReset)
        auth.getPasswordConfig().setForceResetAtNextLogin(isReset.getBoolean());
      return auth;
    }
    catch (BajaRuntimeException bre) 
    {
      // Walks the whole cause chain; the first MissingEncodingKeyException found becomes a
      // CannotSaveException carrying its message, otherwise the original exception is rethrown.
      Throwable rootCause = bre.getCause();
      while (rootCause != null) 
      {
        if (rootCause instanceof MissingEncodingKeyException) 
          throw new CannotSaveException(rootCause.getLocalizedMessage(), rootCause);
        else 
          rootCause = rootCause.getCause();
      }
      throw bre;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Lexicon lex = UiLexicon.bajaui();

  BUserPasswordFE prompt1 = new BUserPasswordFE();
  BExpirationFE   prompt3;
  // The label text is the default display name of the configuration's force-reset slot.
  BLabel          resetLabel = new BLabel(BUserPasswordConfiguration.forceResetAtNextLogin.getDefaultDisplayName(null));
  BBooleanFE      resetFE = new BBooleanFE();
}
