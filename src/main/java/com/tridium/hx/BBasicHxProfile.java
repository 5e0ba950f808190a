package com.tridium.hx;

import com.tridium.sys.registry.NAgentInfo;

import javax.baja.agent.AgentInfo;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.binding.BHxPxBinding;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BBasicHxProfile
	extends BDefaultHxProfile
{
////////////////////////////////////////////////////////////////
//Singleton
////////////////////////////////////////////////////////////////

	public static final BBasicHxProfile INSTANCE = new BBasicHxProfile();

	protected BBasicHxProfile() {}

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BBasicHxProfile.class);
	
////////////////////////////////////////////////////////////////
//BDefaultHxProfile overrides
////////////////////////////////////////////////////////////////

	/** 
	  * Does the specified agent have view to the specified BObject 
	  */	
	public boolean hasView(BObject obj, AgentInfo agent)
	{
		// The default profile is checked first, so a view it denies is never granted here, even to
		// the editor and Px types below.
		if (!super.hasView(obj, agent))
			return false;
		
		//HAXX: always give views to field editors, px widgets and px bindings,
		//independently of the admin check below
		TypeInfo type = agent.getAgentType();
		if (type.is(BHxFieldEditor.TYPE) ||
			type.is(BWbFieldEditor.TYPE) ||
			type.is(BHxPxWidget.TYPE) ||
			type.is(BHxPxBinding.TYPE)) 
			return true;
		
		// Agents that NAgentInfo.isAdmin reports are hidden in this profile unless they matched
		// one of the types above; all other agents keep the view.
		if (NAgentInfo.isAdmin(agent))
			return false;
		
		return true;
	}
	
	/**
	  * Make the pathbar hx operation
	  */
	@Override
	protected HxOp makePathBarOp(HxOp app)
	{
		// The path bar drops its view menu and is limited to browsing the nav file.
		HxOp result = app.make("pathbar", app);
		result.mergeFacets(BFacets.make("showViewMenu", false));
		result.mergeFacets(BFacets.make("restrictToNavFile", true)); // only allow browsing of the nav file
		return result;
	}

}
