package com.tridium.jetty;

import java.util.logging.Logger;

import org.eclipse.jetty.server.session.AbstractSessionDataStoreFactory;
import org.eclipse.jetty.server.session.SessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * A NiagaraSessionDataStoreFactory creates the NiagaraSessionDataStore object.
 * The job of the session data store is to store the data for a session on the
 * server.
 */
public class NiagaraSessionDataStoreFactory
    extends AbstractSessionDataStoreFactory
{

  
  public NiagaraSessionDataStoreFactory(ContextSessionData contextSessionData)
  {
    this.contextSessionData = contextSessionData;
  }
  
  @Override
  public SessionDataStore getSessionDataStore(SessionHandler handler)
      throws Exception
  {
    LOGGER.finer(() -> String.format("Creating new NiagaraSessionDataStore for " + handler));

    return new NiagaraSessionDataStore(contextSessionData);
  }

  private final ContextSessionData contextSessionData;

  private final static Logger LOGGER = Logger.getLogger(NiagaraSessionDataStoreFactory.class.getName());
}
