// Stand-in for the framework's px helpers (com.tridium.util.PxUtil): an agent entry that stands for a
// px view of a component.
package com.tridium.util;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.BAbstractPxView;

public final class PxUtil
{
  /** An agent that is a px view. */
  public interface PxAgent extends AgentInfo
  {
    BAbstractPxView getPxView();
  }

  private PxUtil() {}
}
