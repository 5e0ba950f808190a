/*
 * Decides which agents may show a view on handheld clients: any agent whose type string starts
 * with "demoAppliance:" is refused, and every other agent is allowed whatever the object is. The
 * check reads only the agent's type, never the object, and does not consult the parent profile's
 * rules.
 */
package com.tridium.hx;

import javax.baja.agent.AgentInfo;
import javax.baja.hx.BHxProfile;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHandheldHxProfile
	extends BHxProfile
{			
		
//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////
	
	protected BHandheldHxProfile()
	{
	}
	
////////////////////////////////////////////////////////////////
//Singleton
////////////////////////////////////////////////////////////////

	public static final BHandheldHxProfile INSTANCE = new BHandheldHxProfile();
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BHandheldHxProfile.class);
	
////////////////////////////////////////////////////////////////
//HxProfile virtuals
////////////////////////////////////////////////////////////////

	/** 
	  * Does the specified agent have view to the specified BObject 
	  */	
	public boolean hasView(BObject obj, AgentInfo agent)
	{
		// The agent type's string form is used as a prefix key, so a match depends only on its
		// leading text.
		String ai = agent.getAgentType().toString();
		
		if (ai.startsWith("demoAppliance:"))
			return false;
		else
			return true;
	}

}
