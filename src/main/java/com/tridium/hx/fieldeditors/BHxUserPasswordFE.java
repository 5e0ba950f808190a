/*
 * Extends the password editor's save with checks tied to the user that owns the password.
 * getTargetAuthenticator walks from the op through its base ord targets to the first
 * BPasswordAuthenticator. save then checks whether the request allows a password change, finds the
 * BUser that is the authenticator's parent, and applies that user's password authentication scheme
 * to the new value. A policy check runs only when a user is found and its scheme is password
 * based.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.web.WebUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BObject;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

public class BHxUserPasswordFE extends BHxPasswordFE
{
//////////////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////////////

  public static final BHxUserPasswordFE INSTANCE = new BHxUserPasswordFE();

  protected BHxUserPasswordFE() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxUserPasswordFE.class);

//////////////////////////////////////////////////////////////////////////
// Loading
//////////////////////////////////////////////////////////////////////////

  public BPasswordAuthenticator getTargetAuthenticator(HxOp op)
  {
    OrdTarget target = op;
    // Walks up the base targets until one holds an authenticator; returns null when none is found.
    for(; target != null; target = target.getBaseOrdTarget())
    {
      if(target.get() instanceof BPasswordAuthenticator)
      {
        return (BPasswordAuthenticator)target.get();
      }
    }
    return null;
  }

  public BObject save(HxOp op) throws Exception
  {
    final BPassword originalPassword = (BPassword)op.get();
    // When the request does not allow a password change, the stored password is returned and
    // nothing posted is parsed.
    if(!WebUtil.isPasswordChangeAllowed(op.getRequest())) return originalPassword;
    final BPassword password = (BPassword)super.save(op);

    BUser user = null;

    BPasswordAuthenticator authenticator = getTargetAuthenticator(op);
    if(authenticator != null && authenticator.getParent() instanceof BUser)
    {
      user = (BUser)authenticator.getParent();
    }

    // For a user that is not mounted, the policy checks run even if the password is unchanged or
    // the op cannot write. In every other case an unchanged password, or an op that cannot write,
    // returns the parsed value right away.
    boolean unmountedUser = user != null && !user.isMounted();

    if(!unmountedUser)
    {
      if(!op.canWrite() || originalPassword.equals(password) || originalPassword == password)
      {
        return password;
      }
    }

    // Verify password complies with the current password policy
    if (user != null)
    {
      BAuthenticationScheme scheme = user.getAuthenticationScheme();
      if(scheme instanceof BPasswordAuthenticationScheme)
      {
        BPasswordAuthenticationScheme passwordScheme = (BPasswordAuthenticationScheme)scheme;

        // The plain-text value is read inside a privileged action and then passed to the scheme's
        // policy check.
        passwordScheme.checkPassword(AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          @Override
          public String run()
          {
            return password.getValue();
          }
        }));

        // If the scheme reports that this user has already used the password, save fails with the
        // localized "user.strongPassword.alreadyUsed" error.
        if(passwordScheme.isDuplicatePassword(AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          @Override
          public String run()
          {
            return password.getValue();
          }
        }), user))
        {
          throw new LocalizableException("baja", "user.strongPassword.alreadyUsed");
        }
      }
    }

    return password;
  }
}
