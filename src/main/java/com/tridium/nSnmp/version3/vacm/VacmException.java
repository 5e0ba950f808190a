package com.tridium.nSnmp.version3.vacm;

import com.tridium.nSnmp.messages.SnmpV3AlarmTrap;
import com.tridium.nSnmp.version3.dto.SnmpV3Message;

public class VacmException extends Exception
{
    /**
     * The default of -1 makes getMessage leave out the formatted detail and return null instead.
     */
    private int errorCode = -1;
    private String securityName;
    private int securityModel;
    private int securityLevel;
    private String contextName;
    private String groupName;
    private ViewType viewType;
    private String viewName;
    private String variableName;
    
    /**
     * The array is indexed by errorCode minus 102, so the entry order must match codes 102 to 107.
     * A code of 108 or above throws ArrayIndexOutOfBoundsException in getMessage.
     */
    private static String[] errorMessages =
    {
        /* 102 */ "VacmException: Could not find a group name corresponding to the Security Name: %s and Security Model: %d in the vacm security table",
        /* 103 */ "VacmException: Could not find the context name %s in the VACM Context table",
        /* 104 */ "VacmException: Could not find an Access entry in the VACM Access Table for Security Name: %s, Security Model: %d, Security Level: %d, ContextName: %s",
        /* 105 */ "VacmException: Could not find the view in the VACM Access Entry for the view type %s",
        /* 106 */ "VacmException: Could not find a Mib View for the View Name: %s",
        /* 107 */ "VacmException: Could not find the variable name: %s in the Mib View and hence access cannot be granted."
    };
    
    /**
     * Constructor for VacmException
     * 
     * @param message
     * @param variableName
     */
    public VacmException(SnmpV3AlarmTrap message, String variableName)
    {
        // Only the fields common to every failure are copied from the message. groupName,
        // viewType, viewName and errorCode must be set separately before getMessage can fill in
        // their text.
        securityName = message.getUserSecurityName();
        securityModel = message.getMsgSecurityModel();
        contextName = message.getContextName();
        securityLevel = message.getSecurityLevel();
        this.variableName = variableName;
    }
    
    public VacmException(SnmpV3Message message, String variableName)
    {
        securityName = message.getUserSecurityName();
        securityModel = message.getMsgSecurityModel();
        contextName = message.getContextName();
        securityLevel = message.getSecurityLevel();
        this.variableName = variableName;
    }
    
    /**
     * @return the securityName
     */
    public String getSecurityName()
    {
        return securityName;
    }
    
    /**
     * @param securityName the securityName to set
     */
    public void setSecurityName(String securityName)
    {
        this.securityName = securityName;
    }
    
    /**
     * @return the securityModel
     */
    public int getSecurityModel()
    {
        return securityModel;
    }
    
    /**
     * @param securityModel the securityModel to set
     */
    public void setSecurityModel(int securityModel)
    {
        this.securityModel = securityModel;
    }
    
    /**
     * @return the securityLevel
     */
    public int getSecurityLevel()
    {
        return securityLevel;
    }
    
    /**
     * @param securityLevel the securityLevel to set
     */
    public void setSecurityLevel(int securityLevel)
    {
        this.securityLevel = securityLevel;
    }
    
    
    /**
     * @return the contextName
     */
    public String getContextName()
    {
        return contextName;
    }
    
    /**
     * @param contextName the contextName to set
     */
    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }
    
    /**
     * @return the groupName
     */
    public String getGroupName()
    {
        return groupName;
    }

    /**
     * @param groupName the groupName to set
     */
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
    
    /**
     * @return the errorCode
     */
    public int getErrorCode()
    {
        return errorCode;
    }
    
    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
    
    /**
     * @return the viewType
     */
    public ViewType getViewType()
    {
        return viewType;
    }
    
    /**
     * @param viewType the viewType to set
     */
    public void setViewType(ViewType viewType)
    {
        this.viewType = viewType;
    }
    

    /**
     * @return the viewName
     */
    public String getViewName()
    {
        return viewName;
    }

    /**
     * @param viewName the viewName to set
     */
    public void setViewName(String viewName)
    {
        this.viewName = viewName;
    }

    /**
     * @return the variableName
     */
    public String getVariableName()
    {
        return variableName;
    }

    /**
     * @param variableName the variableName to set
     */
    public void setVariableName(String variableName)
    {
        this.variableName = variableName;
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage()
    {
        String errorMessage = null;
        
        // Error codes start at 102, the index of the first message.
        if((errorCode - 102) >= 0)
        {
            errorMessage = errorMessages[errorCode - 102];

            // Fill the parameters from the error message string.
            switch(errorCode)
            {
                case 102:
                    // The format arguments must keep the same order and types as the placeholders.
                    // Here %d takes the int securityModel, and swapping arguments throws
                    // IllegalFormatConversionException.
                    errorMessage = String.format(errorMessage, securityName, securityModel);
                    break;
                    
                case 103:
                    errorMessage = String.format(errorMessage, contextName);
                    break;
                    
                case 104:
                    errorMessage = String.format(errorMessage, securityName, securityModel, securityLevel, contextName);
                    break;
                    
                case 105:
                    // %s formats the enum by its constant name, or prints "null" when no viewType
                    // was set.
                    errorMessage = String.format(errorMessage, viewType);
                    break;

                case 106:
                    errorMessage = String.format(errorMessage, viewName);
                    break;
                    
                case 107:
                    errorMessage = String.format(errorMessage, variableName);
                    break;

                default:
                    break;
            }
        }

        return errorMessage;
    }

}
