package com.tridium.tunnel.authn;

import com.tridium.authn.ScramServerCallback;
import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.ScramServer;
import com.tridium.tunnel.TunnelException;
import com.tridium.tunnel.TunnelUtils;

import java.io.IOException;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPasswordCache;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tunnel.authn.BTunnelCallbackHandler;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * BTunnelDigestCallbackHandler is the CallbackHandler for digest authentication.
 */
@NiagaraType(agent = @AgentOn(types = {"baja:DigestAuthenticationScheme"}))
public class BTunnelDigestCallbackHandler
  extends BTunnelCallbackHandler
{
   @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnelDigestCallbackHandler.class);

  /////////////////////////////////////////////////////////////////
  // CallbackHandler Implementation
  /////////////////////////////////////////////////////////////////

  /**
  * Handle the callbacks, when the Callback array is for SCRAM Server authentication.
  */
  public void handle(Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {

    /* Check to see if the callbacks are for SCRAM Server authentication */
    for (Callback callback : callbacks)
    {
      // Each callback must be a SCRAM server callback, because any other kind fails the whole
      // handle call with UnsupportedCallbackException.
      if (callback instanceof ScramServerCallback)
      {

          // A new ScramServer is made for each callback, so no exchange state carries over between
          // callbacks.
          ScramServer scramServer = new ScramServer(NiagaraStationAlgorithmBundle.getInstance(), new TunnelUserKeyFactory());

        try
        {
          ////////////////////////////////////////////////
          // Client First Message
          ///////////////////////////////////////////////
          String clientFirstMessage = TunnelUtils.readAuthData(dataInputStream);
          // The username is taken from the client first message here and set on the callback only
          // after both rounds succeed.
          String username = ScramServer.extractUsername(clientFirstMessage);
          // The server first message has to be built and sent before the client final message is
          // read, since the client replies to it.
          String serverFirstMessage = scramServer.createServerFirstMessage(clientFirstMessage);
          TunnelUtils.writeAuthData(dataOutputStream, serverFirstMessage);

          ////////////////////////////////////////////////
          // Client Final Message
          //////////////////////////////////////////////
          String clientFinalMessage = TunnelUtils.readAuthData(dataInputStream);
          // Completes the exchange with the client final message. The ScramServer object holding
          // that state is then stored on the callback.
          String serverFinalMessage = scramServer.createServerFinalMessage(clientFinalMessage);
          TunnelUtils.writeAuthData(dataOutputStream, serverFinalMessage);

          //////////////////////////////////////////////
          // Update Callback
          //////////////////////////////////////////////
          ((ScramServerCallback)callback).setUsername(username);
          ((ScramServerCallback)callback).setServer(scramServer);
        }
        catch (TunnelException e)
        {
          // TunnelException is wrapped because handle may throw only IOException or
          // UnsupportedCallbackException.
          throw new IOException(e);
        }
      }
      else
      {
        throw new UnsupportedCallbackException(callback, "Callback " + callback.getClass().getName() + " is not supported.");
      }
    }
  }

  /**
   * Class TunnelUserKeyFactory implements the IUserKeyFactory interface.
   * This factory is responsible for returning key information for a given user given
   * the unique user name identifier.
   */
  protected class TunnelUserKeyFactory
    implements ScramServer.IUserKeyFactory
  {

    /**
     * Constructor.
     */
    public TunnelUserKeyFactory()
    {
    }

    /**
     * Get the server key for the target username.
     * @param username to get server key information for
     * @return The server key information in String format, or a fake value if the user
     * does not exist or cannot log in.
     */
    public String getUserKey(String username)
    {
      // Both branches below assign the PBKDF2 value extracted from an encoder, so a caller cannot
      // tell the branches apart by the shape of the result.
      String value;

      //Get User service
      BUserService userService;
      // Looks up the user service on every call, so each user lookup uses the service currently
      // registered.
      userService = (BUserService) Sys.getService(BUserService.TYPE);

      //Lookup target user.
      BUser user = userService.getUser(username);

      //Check to see if user exists and can log in.
      if (user != null && userService.canLogin(user))
      {
        // Generate a fake value as the other branch does; the result is not used.
        BPbkdf2HmacSha256PasswordEncoder.makeFake(username);

        //Get user PBKDF2SHAHASH bytes for the user
        BPasswordCache passwordCache = (BPasswordCache)user.getAuthenticator();
        // This cast assumes a valid user's password encoder is a PBKDF2-HMAC-SHA256 encoder. Any
        // other encoder throws ClassCastException.
        BPbkdf2HmacSha256PasswordEncoder passwordEncoder = (BPbkdf2HmacSha256PasswordEncoder)passwordCache.getPasswordEncoder();
        value = CryptographicAlgorithmBundle.extractData(passwordEncoder.getValue());
      }
      else
      {
        // Generate a fake value for a user without a password or invalid user.
        BPbkdf2HmacSha256PasswordEncoder passwordEncoder = BPbkdf2HmacSha256PasswordEncoder.makeFake(username);
        // The fake value is derived from the username, so unknown or blocked users still get a key
        // value to run the exchange against.
        value = CryptographicAlgorithmBundle.extractData(passwordEncoder.getValue());
      }

      // Returns the real stored key or a fake key. Login is refused later in the exchange, not
      // here.
      return value;
    }
  }

}
