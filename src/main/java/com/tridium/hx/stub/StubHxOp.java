package com.tridium.hx.stub;

import com.tridium.hx.BDefaultHxProfile;
import com.tridium.util.warmup.BWarmupConfig;
import com.tridium.web.stub.StubWebOp;

import java.util.logging.Logger;

import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.UserAgent;
import javax.baja.web.WebOp;

public class StubHxOp extends HxOp
{
  public StubHxOp(OrdTarget target, BUser user)
    throws Exception
  {
    // The delegated constructor has already run its fallback, so this overwrites the admin user
    // and the admin's username in the facets.
    this(target);
    this.user = user;
    // When the given user is null, the admin and its username facet from the fallback are left in
    // place.
    if (user != null) mergeFacets(BFacets.make("username", user.getUsername()));
  }
  
  public StubHxOp(OrdTarget target)
    throws Exception
  {
    this(new StubWebOp(target));
    // Set after construction, so the WebOp constructor runs with whatever profile the base class
    // chooses.
    this.setProfile(BDefaultHxProfile.INSTANCE);
  }
  
  public StubHxOp(WebOp op)
    throws Exception
  {
    super(op);
    
    if (user == null)
    {
      // May still be null if the user service lookup failed, in which case no username facet is
      // added.
      user = getFallbackUser();
    }

    if (user != null)
    {
      mergeFacets(BFacets.make("username", user.getUsername()));
    }
  }
  
  protected StubHxOp(String name, OrdTarget base, HxOp op)
  {
    super(name, base, op); 
    
    // Runs for every child op that make builds, so nested navigation checks for a warmup
    // interruption at each level.
    BWarmupConfig.checkInterrupted();
  }

  @Override
  public UserAgent getUserAgent()
  {
    return userAgent;
  }

  /**
   * One fixed browser string is shared by all stub ops, since there is no real request header to
   * read.
   */
  private static UserAgent userAgent = new UserAgent(
      "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2 (.NET CLR 3.5.30729)");
  
  @Override
  public BUser getUser()
  {
    return user;
  }

  private static BUser getFallbackUser()
  {
    try
    {
      // Any failure here, such as a missing service or a failed cast, is caught below and yields
      // null.
      BUserService userService = ((BUserService)Sys.getService(BUserService.TYPE));
      return userService.getAdmin();
    }
    catch (Exception e)
    {
      logger.warning("Unable to retrieve admin user from the user service");
      return null;
    }
  }

  @Override
  public void sendError(int sc, Exception ex)
  {
    // The base handling runs first, and only then is the error turned into a thrown interrupt.
    super.sendError(sc, ex);

    // Propagate ex to interrupt the warmup.
    throw new BWarmupConfig.WarmupInterruptError(ex);
  }

  /**
   * Override this for typesafe subs.
   */
  @Override
  public HxOp make(String name, OrdTarget base)
  {
    StubHxOp newOp = new StubHxOp(name, base, this);
    newOp.mounted = mounted;
    // Child ops skip the public constructors and their admin fallback, so the parent's user is
    // copied explicitly.
    newOp.user = user;
    return newOp;
  }

  private static final Logger logger = Logger.getLogger("com.tridium.hx.warmup");
  private BUser user;
}
