package com.tridium.nSnmp.version3.vacm;

import com.tridium.nSnmp.messages.SnmpPDU;
import com.tridium.nSnmp.messages.SnmpV3AlarmTrap;
import com.tridium.nSnmp.snmptypes.SnmpOID;
import com.tridium.nSnmp.util.SnmpUtil;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;

/**
 * BSnmpVACM.java
 * 
 * This is the VACM engine. Use isAccessAllowed to verify the incoming request.
 *
 */


public class BSnmpVACM {
	
	private BSnmpVACM() {
	}
	
	private static BSnmpVACM snmpVACMInstance = new BSnmpVACM();
	
	
	/**
	 * Return the singleton instance of VACM class.
	 * 
	 */
	
	 public static BSnmpVACM getBSnmpVACMinstance() {
		 return snmpVACMInstance;
	 }
	 
	 /**
	  * Check if access is allowed for the requested variable.
	  * 
	  */
	
	public boolean isAccessAllowed(SnmpPDU message, SnmpOID oid, boolean accessToSet) {

		boolean accessAllowed = false;
		
		if(message instanceof SnmpV3AlarmTrap) {
			SnmpV3AlarmTrap v3Message = (SnmpV3AlarmTrap)message;
			try {
				accessAllowed = isAccessAllowed(v3Message, oid, accessToSet);
			} catch (VacmException e) {
				//any VACM failure denies access
				accessAllowed = false;
			}
		}
		
		return accessAllowed;
	}
	
	
	 /**
	  * Check if access is allowed for the requested variable.
	  * 
	  */
	
	public boolean isAccessAllowed(SnmpV3AlarmTrap message, SnmpOID oid, boolean accessToSet) throws VacmException {
	
		boolean accessAllowed = false;
		
		//variableName
		String variableName = oid.toString();
		
		//securityName
		String securityName = message.getUserSecurityName();
		
		//contextName
		String contextName = message.getContextName();
		
		//securityLevel
		int securityLevel = message.getSecurityLevel();
		
		//security model
		int securityModel = message.getMsgSecurityModel();
		
		//view type
		ViewType viewType = getViewTypeFromCommand(message.getCommand());
		
		//exception object
		VacmException exceptionObject = new VacmException(message, variableName);
		
		//check if the variable is allowable without the VACM check.
		//If so - no need to proceed further
		if(isVariableAllowableWithoutVACM(variableName)) {
			return true;
		}
		
		//fetch the group name from the VACM group table based on security model & security name
		//& if not found - throw the exception
		String groupName = fetchGroupNameFromSecurityTable(securityName, securityModel, exceptionObject);
		
		//check if the context name is found in the context table
		boolean isContextNameFound = isContextNameFound(contextName, exceptionObject);
		
		if(isContextNameFound) {
			//get the vacm access entry for sec model, sec level, security name & context name
			BVacmAccess vacmAccessEntry = getVacmAccessEntryInAccessTable(securityModel, securityLevel, securityName, groupName, contextName, exceptionObject);
			
			//fetch view name based on view type..
			String viewName = fetchViewName(vacmAccessEntry, viewType, exceptionObject);
			
			//get the vacm view tree...
			BVacmViewTree vacmViewTree = getVacmViewTree(viewName, exceptionObject);
			
			//check if the variable is present in the mib view
			accessAllowed = isVariablePesentInMibView(vacmViewTree, variableName, exceptionObject);
		}
		
		return accessAllowed; 
	}
	
	/**
	 * Check if access is allowed for the requested variable of an SNMPv3 message.
	 */
	
	public boolean isAccessAllowed(SnmpV3Message message, SnmpOID oid, boolean accessToSet) throws VacmException {
		
		boolean accessAllowed = false;
		
		//variableName
		String variableName = oid.toString();
		
		//securityName
		String securityName = message.getUserSecurityName();
		
		//contextName
		String contextName = message.getContextName();
		
		//securityLevel
		int securityLevel = message.getMsgFlag() & 0x03;
		
		//security model
		int securityModel = message.getMsgSecurityModel();
		
		//view type
		ViewType viewType = getViewTypeFromCommand(message.getCommand());
		
		//exception object
		VacmException exceptionObject = new VacmException(message, variableName);
		
		//check if the variable is allowable without the VACM check. 
		//If so - no need to proceed further
		if(isVariableAllowableWithoutVACM(variableName)) {
			return true;
		}
		
		//fetch the group name from the VACM group table based on security model & security name
		//& if not found - throw the exception
		String groupName = fetchGroupNameFromSecurityTable(securityName, securityModel, exceptionObject);
		
		//check if the context name is found in the context table
		boolean isContextNameFound = isContextNameFound(contextName, exceptionObject);
		
		if(isContextNameFound) {
			//get the vacm access entry for sec model, sec level, security name & context name
			BVacmAccess vacmAccessEntry = getVacmAccessEntryInAccessTable(securityModel, securityLevel, securityName, groupName, contextName, exceptionObject);
			
			//fetch view name based on view type..
			String viewName = fetchViewName(vacmAccessEntry, viewType, exceptionObject);
			
			//get the vacm view tree...
			BVacmViewTree vacmViewTree = getVacmViewTree(viewName, exceptionObject);
			
			//check if the variable is present in the mib view
			accessAllowed = isVariablePesentInMibView(vacmViewTree, variableName, exceptionObject);
		}
		
		return accessAllowed;		
	}
	
	///////////////////////////////////////////////////////////
	//
	// private methods
	//
	/////////////////////////////////////////////////////////
	
	//fetch group name from the vacm group table based on the sec model & sec name
	private String fetchGroupNameFromSecurityTable(String securityName, int securityModel, VacmException exceptionObject) throws VacmException {
		String groupName = null;
		// A missing group entry and a group with a null name both fail with code 102.
		BVacmGroup vacmGroup = BVacmGroupTable.getVacmGroup(securityModel, securityName);
		if(vacmGroup != null) {
			groupName = vacmGroup.getVacmGroupName();
		}
		if(groupName == null) {
			exceptionObject.setErrorCode(102);			
			throw exceptionObject;
		}
		return groupName;
	}
	
	//check if the contextName is found in vacm context table or not
	private boolean isContextNameFound(String contextName, VacmException exceptionObject) throws VacmException {
		boolean contextNameFound = false;
		BVacmContext vacmContext = BVacmContextTable.getBVacmContext(contextName);
		if(vacmContext != null) {
			contextNameFound = true;
		}
		// This never returns false; a missing context throws code 103.
		if(!contextNameFound) {
			exceptionObject.setErrorCode(103);			
			throw exceptionObject;
		}
		return contextNameFound;
	}
	
	//get the vacm access table entry
	private BVacmAccess getVacmAccessEntryInAccessTable(
			int securityModel, int securityLevel, String securityName, String groupName, String contextName, VacmException exceptionObject) throws VacmException {
		BVacmAccess vacmAccess = null;
		vacmAccess = BVacmAccessTable.getVacmAccessEntry(groupName, contextName, securityModel, securityLevel);
		if(vacmAccess == null) {
			exceptionObject.setGroupName(groupName);
			exceptionObject.setErrorCode(104);
			throw exceptionObject;
		}
		return vacmAccess;
	}
	
	//get the view name
	private String fetchViewName(BVacmAccess vacmAccess, ViewType viewType, VacmException exceptionObject) throws VacmException {
		//get view name based on the view type
		switch(viewType) {
			case READ_VIEW:
				return vacmAccess.getReadView();
			case WRITE_VIEW:
				return vacmAccess.getWriteView();
			case NOTIFY_VIEW:
				return vacmAccess.getNotifyView();
			default:
				exceptionObject.setViewType(viewType);
				exceptionObject.setErrorCode(105);
				throw exceptionObject;
		}
	}
	
	//get the vacm view tree 
	private BVacmViewTree getVacmViewTree(String viewName, VacmException exceptionObject) throws VacmException {
		BVacmViewTree vacmViewTree = null;
		
		vacmViewTree = BVacmViewTreeTable.getBVacmViewTree(viewName);
		if(vacmViewTree == null) {
			exceptionObject.setViewName(viewName);
			exceptionObject.setErrorCode(106);
			throw exceptionObject;
		}
		
		return vacmViewTree;
	}
	
	//check if the variable is present or not
	private boolean isVariablePesentInMibView(BVacmViewTree vacmViewTree, String variableName, VacmException exceptionObject) throws VacmException {
		boolean variableFound = false;
	
		String subtree = vacmViewTree.getSubtree();
		
		if(subtree.length() <= variableName.length()) {
			long[] subtreeLongArray = SnmpUtil.getLongArray(subtree);
			long[] variableLongArray = SnmpUtil.getLongArray(variableName);
			variableFound = subtreeLongArray.length <= variableLongArray.length;
			for(int index = 0; variableFound && index < subtreeLongArray.length; index++) {
				if(subtreeLongArray[index] != variableLongArray[index]) {
					variableFound = false;
					break;
				}
			}
		}
		
		if(!variableFound) {
			exceptionObject.setErrorCode(107);
			throw exceptionObject;
		}
		
		return variableFound;
	}
	
	//get view type based on the command
	private ViewType getViewTypeFromCommand(int messageCommand) {
		ViewType viewType = ViewType.INVALID_VIEW_TYPE;
		// The tag byte is masked so a sign-extended command still matches: 0xA0, 0xA1 and 0xA5 are
		// get, get-next and get-bulk; 0xA3 is set; 0xA4, 0xA6 and 0xA7 are notifications.
		messageCommand = messageCommand & 0xFF;
		switch(messageCommand) {
			//get, get-next and get-bulk requests
			case 160:
			case 161:
			case 165:
				viewType = ViewType.READ_VIEW;
				break;
			//set request
			case 163:
				viewType = ViewType.WRITE_VIEW;
				break;
			//notifications
			case 164:
			case 167:
			case 166:
				viewType = ViewType.NOTIFY_VIEW;
				break;
		}
		return viewType;
	}
	
	//check if the variable is allowable without the VACM check
	private boolean isVariableAllowableWithoutVACM(String variableName) {
		//system oid - 1.3.6.1.2.1.1.1 - 7 (or).0
		if("1.3.6.1.2.1.1.1.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		if("1.3.6.1.2.1.1.2.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		if("1.3.6.1.2.1.1.3.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		if("1.3.6.1.2.1.1.4.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		if("1.3.6.1.2.1.1.5.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		if("1.3.6.1.2.1.1.6.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		if("1.3.6.1.2.1.1.7.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		
		//snmp group
		if("1.3.6.1.2.1.11".equalsIgnoreCase(variableName)) {
			return true;
		}
		
		if("1.3.6.1.6.3.1.1.4.1.0".equalsIgnoreCase(variableName)) {
			return true;
		}
		
		return false;
	}
}
