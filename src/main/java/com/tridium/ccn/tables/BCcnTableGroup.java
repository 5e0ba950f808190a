package com.tridium.ccn.tables;

import com.tridium.ccn.enums.BCcnTableGroupTypeEnum;
import com.tridium.ccn.point.BCcnPointFolder;
import com.tridium.ccn.util.CcnErrorCodes;

import javax.baja.agent.AgentList;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
* Point folder that groups the points of one CCN table group.
* The PointManager agent is not offered on this folder.
* (see BCcnPointFolder for details)
*/
public class BCcnTableGroup extends BCcnPointFolder implements CcnErrorCodes
{

  public static final Property tableGroup = newProperty(0, BCcnTableGroupTypeEnum.Generic, null);

 /**
   * Get the table group.
   * @see com.tridium.ccn.enums.BCcnTableGroupTypeEnum
   */
  public BCcnTableGroupTypeEnum getTableGroup() { return (BCcnTableGroupTypeEnum) get(tableGroup); }

  /**
   * Set the table group
   * @see #getTableGroup
   */
 public void setTableGroup(BCcnTableGroupTypeEnum v) { set(tableGroup, v, null); }

  public static final Property userData = newProperty(0, "", null);

   /**
    * Get the user data, stored as a text string.
   */
  public String getUserData() {
    return getString(userData);
  }
  

 /**
  * Set the user data.
  * @see #getUserData
  */
  public void setUserData(String v) {
    setString(userData, v, null);
  }

  // flags 4 = hidden
  public static final Property duplicateName = newProperty(4, "", null);

  /**
   * Get the duplicate name.
   */
  public String getDuplicateName() {
    return getString(duplicateName);
  }
  /**
   * Set the duplicate name.
   */
  public void setDuplicateName(String v) {
    setString(duplicateName, v, null);
  }

  /**
   * The description is the enum tag of the table group, not a separate text property.
   */
  public String getTableGroupDescription() {
    return getTableGroup().getTag();
  }
  
  public BCcnTableGroupTypeEnum getTableGroupType() {
    return getTableGroup();
  }


/**
   * Overriding getAgents in order to remove the
   * PointManager Agent from the list of agents for this folder.
   *
   * The first agent whose type is the PointManager type is removed.
   */
  @Override
  public AgentList getAgents(Context cx) {
    // Resolved on every call, so the lookup reflects the registry at the time the agent list is
    // built.
    TypeInfo pointManager = Sys.getRegistry().getType("driver:PointManager");

    // The list from the superclass is edited in place and returned, so only this folder's view of
    // the agents loses the entry.
    AgentList agents = super.getAgents(cx);

    // See if there is a pointManager Type.
    for (int i =0; i<agents.size(); i++){
        // Uses is() rather than equality, so a subtype of the PointManager type also counts as a
        // match.
        if (agents.get(i).getAgentType().is(pointManager)){
            agents.remove(i);
            break;
        }
    }

    return agents;
  }

    BIcon icon = BIcon.make("module://ccn/images/CcnTableGroup.png");
    public BIcon getIcon() {
        return icon;
    }
   
    public static final Type TYPE = Sys.loadType(BCcnTableGroup.class);
    @Override
    public Type getType() { return TYPE; }
}
