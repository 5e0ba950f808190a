package javax.baja.history;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITrendHistoryAgent is the agent interface for trend histories.
 *
 */
public interface BITrendHistoryAgent extends BIAgent
{
//  Sys 
  
  public final static Type TYPE = Sys.loadType(BITrendHistoryAgent.class);
}
