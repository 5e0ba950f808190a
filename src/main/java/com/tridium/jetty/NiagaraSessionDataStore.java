package com.tridium.jetty;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.session.AbstractSessionDataStore;
import org.eclipse.jetty.server.session.SessionContext;
import org.eclipse.jetty.server.session.SessionData;

/**
 * A session data store stores all the data that constitutes a session on the server side. An AbstractSessionDataStore
 * contains many open sessions in memory for a particular context.
 */
public class NiagaraSessionDataStore
    extends AbstractSessionDataStore
{
  /**
   * Our implementation of this session data store requires the use of a {@link ContextSessionData}. The context session
   * data is the object that contains the data for each context mapped to the value of that is a map of id to session data.
   */
  public NiagaraSessionDataStore(ContextSessionData contextSessionData)
  {
    this.contextSessionData = contextSessionData;
  }
  
  @Override
  public void initialize(SessionContext context)
      throws Exception
  {
    super.initialize(context);

    this.sessionData = contextSessionData.getSessionData(context);
  }

  /**
   * Load the session with the supplied id.
   * 
   * @param id session id
   * @return the session data, or null if there is none
   * @throws Exception
   */
  @Override
  public SessionData doLoad(String id)
      throws Exception
  {
    return sessionData.get(id);
  }

  /**
   * Delete data for a session from backing store.
   * 
   * @param id The id of the session
   * @return always returns true.
   */
  @Override
  public boolean delete(String id)
      throws Exception
  {
    sessionData.remove(id);
    
    return true;
  }
  
  /**
   * Store the session data.
   * 
   * @param id The id of the session
   * @param data The session data to store.
   */
  @Override
  public void doStore(String id, SessionData data, long lastSaveTime)
      throws Exception
  {
    sessionData.put(id, data);
  }

  /**
   * Get the ids of all sessions expired as of the time of this call.
   *
   * @param candidates ignored, not used in this implementation
   * @return Set of session ids that have expired
   */
  @Override
  public Set<String> doGetExpired(Set<String> candidates)
  {
    long now = System.currentTimeMillis();

    return sessionData.values()
    .stream()
    .filter( session -> session.isExpiredAt(now))
    .map( session -> session.getId())
    .collect(Collectors.toSet());
  }

  /**
   * @return false always
   */
  @Override
  public boolean isPassivating()
  {
    return false;
  }

  /**
   * Check to see if the given session id exists in backing store.
   *
   * @param id The id of the session to check
   * @return whether id exists
   */
  @Override
  public boolean exists(String id)
  {
    return sessionData.containsKey(id);
  }

  private final ContextSessionData contextSessionData;
  private Map<String, SessionData> sessionData;

}
