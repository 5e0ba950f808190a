/*
 * Builds outgoing add, delete and rename requests for a component on the device. Each factory
 * fills only the fields its action uses, then takes a new tag. toTypedOutputStream writes the
 * action ordinal and the length-prefixed component name. For an add it then writes the parent path
 * and the kit-qualified type name; for a rename it writes the new name. Length limits are checked
 * during encoding, and an over-long string throws BajaRuntimeException.
 */
package com.tridium.ace.message;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.enums.BAceReqActionTypeEnum;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import javax.baja.sys.BajaRuntimeException;

/**
 * Wrapper for Add, Delete and Rename an Ace Component.
 */
public class AceComponentReq
  extends AceMessage
{
  /**
   * Construct with message Id
   */
  public AceComponentReq()
  {
    super( 8 );
  }

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public static AceComponentReq makeAdd( BAceComponent c )
  {
    AceComponentReq nac = new AceComponentReq();
    nac.action = BAceReqActionTypeEnum.add;
    nac.compName = c.getAceComponentName();
    // The parent must be a BAceComponent, or the cast throws ClassCastException. Its full path
    // becomes the parent named in the add.
    nac.parentName = ((BAceComponent)c.getParent()).getAceFullPathName();
    // Uses the catalog's kit::type form; for example, kit "core" and type "Ramp" give
    // "core::Ramp", which Catalog.lookupType splits the same way.
    nac.typeName = c.getAceKitName() + "::" + c.getAceTypeName();
    nac.setNextTag();
    return nac;
  }

  /**
   * A delete carries only the action and the name; parentName and typeName stay null and are never
   * written.
   */
  public static AceComponentReq makeRemove( String cName )
  {
    AceComponentReq nac = new AceComponentReq();
    nac.action = BAceReqActionTypeEnum.delete;
    nac.compName = cName;
    nac.setNextTag();
    return nac;
  }

  public static AceComponentReq makeRename( String oName, String nName )
  {
    AceComponentReq nac = new AceComponentReq();
    nac.action = BAceReqActionTypeEnum.rename;
    nac.compName = oName;
    nac.newName = nName;
    nac.setNextTag();
    return nac;
  }
///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////

  protected void toTypedOutputStream( TypedOutputStream out )
  {
    String str = compName;
    // Every action's name must fit the one-byte length prefix that follows the action byte.
    if (str.length() > 255)
    {
      throw new BajaRuntimeException("Name exceeds maximum allowed string length");
    }
    out.writeUnsigned8(action.getOrdinal());
    out.writeUnsigned8(str.length());
    out.writeCharArray(str,str.length());

    if ( action.isAdd())
    {
      // An added component's own name is further limited to 32 characters, the same limit applied
      // to a rename's new name. This check runs after the name bytes have been written.
      if (str.length() > 32)
      {
        throw new BajaRuntimeException("Component name exceeds maximum allowed length");
      }
      str = parentName;
      if (str.length() > 255)
      {
        throw new BajaRuntimeException("Parent full path name exceeds maximum allowed string length");
      }
      out.writeUnsigned8(str.length());
      out.writeCharArray(str,str.length());

      str = typeName;
      // The 98-character cap covers the kit, the "::" and the type together.
      if (str.length() > 98)
      {
        throw new BajaRuntimeException("Type name exceeds maximum allowed length");
      }
      out.writeUnsigned8(str.length());
      out.writeCharArray(str,str.length());

    }
    else if ( action.isRename())
    {
      str=newName;
      if (str.length() > 32)
      {
        throw new BajaRuntimeException("Component name exceeds maximum allowed length");
      }
      out.writeUnsigned8(str.length());
      out.writeCharArray(str,str.length());
    }
  }

  protected void fromTypedInputStream( TypedInputStream in )
  {
    throw new RuntimeException("Not implemented");
  }


///////////////////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////////////////

  protected void toTraceString( StringBuffer sb )
  {
    sb.append("action:").append(action);
    sb.append(" comp:").append(compName).append("\n");
    if (action.isAdd())
    {
      sb.append("parentName:").append(parentName).append("\n");
      sb.append("typeName:").append(typeName).append("\n");
    }
    if (action.isRename())
    {
      sb.append("newName:").append(newName).append("\n");
    }
  }

  String compName;
  String parentName;
  String typeName;
  /**
   * Only makeRename sets this field; add and delete requests carry the empty default.
   */
  String newName = ""; // new name for rename
  BAceReqActionTypeEnum action;
}
