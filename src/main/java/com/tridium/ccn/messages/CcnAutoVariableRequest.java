package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.platCcn.CcnDefSettablePid;
import com.tridium.platCcn.CcnVariableDef;

import java.io.OutputStream;

/**
 * A CcnAutoVariableRequest is a Ccn variable request message built
 *  around a CcnVariableDef.
 */
public class CcnAutoVariableRequest extends CcnRequestMessage implements CcnDefSettablePid
{
  /**
   * Constructor which stores the CCN variable definition for this request.
   * @param varDef The CcnVariableDef used by this request.
   */
  public CcnAutoVariableRequest(CcnVariableDef varDef)
  {
    variableDefinition = varDef;
    // Sharing the definition as the common native-level structure lets the native layer build the
    // message from it.
    structureForNativeLevelCommonality = variableDefinition;
  }

  /**
   * Returns the CCN variable definition for this request.
   */
  public CcnVariableDef getVarDef()
  {
    return variableDefinition;
  }

  ////////////////////////////////////////////////////////////////
  // Unimplemented methods
  ////////////////////////////////////////////////////////////////

  @Override
  // Not implemented
  public void write(OutputStream out) { out = null; }

  /**
   * These requests are sent through the native layer, so write emits nothing and no response is
   * built here.
   */
  @Override
   // Not implemented
  public Message toResponse(ReceivedMessage resp)
  {
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private CcnVariableDef variableDefinition;
}
