package com.tridium.nSnmp.alarm;

import com.tridium.nSnmp.datatypes.BStringArray;
import com.tridium.nSnmp.util.SnmpUtil;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrapType is a data structure that stores template
 * information on device traps.
 * 
 *
 */
@SuppressWarnings("deprecation")
public class BTrapType
  extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "trapName"

  /**
   * Slot for the {@code trapName} property.
   * Name of the trap
   * @see #getTrapName
   * @see #setTrapName
   */
  public static final Property trapName = newProperty(0, "", null);

  /**
   * Get the {@code trapName} property.
   * Name of the trap
   * @see #trapName
   */
  public String getTrapName() { return getString(trapName); }

  /**
   * Set the {@code trapName} property.
   * Name of the trap
   * @see #trapName
   */
  public void setTrapName(String v) { setString(trapName, v, null); }

//endregion Property "trapName"

  //region Property "description"

  /**
   * Slot for the {@code description} property.
   * Description of the OID Node
   * @see #getDescription
   * @see #setDescription
   */
  public static final Property description = newProperty(0, "", BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the {@code description} property.
   * Description of the OID Node
   * @see #description
   */
  public String getDescription() { return getString(description); }

  /**
   * Set the {@code description} property.
   * Description of the OID Node
   * @see #description
   */
  public void setDescription(String v) { setString(description, v, null); }

//endregion Property "description"

  //region Property "reference"

  /**
   * Slot for the {@code reference} property.
   * Where this device OID object is referenced
   * @see #getReference
   * @see #setReference
   */
  public static final Property reference = newProperty(0, "", null);

  /**
   * Get the {@code reference} property.
   * Where this device OID object is referenced
   * @see #reference
   */
  public String getReference() { return getString(reference); }

  /**
   * Set the {@code reference} property.
   * Where this device OID object is referenced
   * @see #reference
   */
  public void setReference(String v) { setString(reference, v, null); }

//endregion Property "reference"

  //region Property "variablesArray"

  /**
   * Slot for the {@code variablesArray} property.
   * What the variables used in the trap are
   * @see #getVariablesArray
   * @see #setVariablesArray
   */
  public static final Property variablesArray = newProperty(0, new BStringArray(), null);

  /**
   * Get the {@code variablesArray} property.
   * What the variables used in the trap are
   * @see #variablesArray
   */
  public BStringArray getVariablesArray() { return (BStringArray)get(variablesArray); }

  /**
   * Set the {@code variablesArray} property.
   * What the variables used in the trap are
   * @see #variablesArray
   */
  public void setVariablesArray(BStringArray v) { set(variablesArray, v, null); }

//endregion Property "variablesArray"

  //region Property "trapOid"

  /**
   * Slot for the {@code trapOid} property.
   * This is the Object Identifier of the trap, this will be sent to Niagara so 
   * the system can know which trap this is.  Must be unique
   * @see #getTrapOid
   * @see #setTrapOid
   */
  public static final Property trapOid = newProperty(0, "", null);

  /**
   * Get the {@code trapOid} property.
   * This is the Object Identifier of the trap, this will be sent to Niagara so 
   * the system can know which trap this is.  Must be unique
   * @see #trapOid
   */
  public String getTrapOid() { return getString(trapOid); }

  /**
   * Set the {@code trapOid} property.
   * This is the Object Identifier of the trap, this will be sent to Niagara so 
   * the system can know which trap this is.  Must be unique
   * @see #trapOid
   */
  public void setTrapOid(String v) { setString(trapOid, v, null); }

//endregion Property "trapOid"

  //region Property "genericType"

  /**
   * Slot for the {@code genericType} property.
   * Generic trap number, -1 means this trap was an SNMPv2 notification
   * @see #getGenericType
   * @see #setGenericType
   */
  public static final Property genericType = newProperty(0, -1, null);

  /**
   * Get the {@code genericType} property.
   * Generic trap number, -1 means this trap was an SNMPv2 notification
   * @see #genericType
   */
  public int getGenericType() { return getInt(genericType); }

  /**
   * Set the {@code genericType} property.
   * Generic trap number, -1 means this trap was an SNMPv2 notification
   * @see #genericType
   */
  public void setGenericType(int v) { setInt(genericType, v, null); }

//endregion Property "genericType"

  //region Property "specificType"

  /**
   * Slot for the {@code specificType} property.
   * Specific trap number, -1 means this trap was an SNMPv2 notification
   * @see #getSpecificType
   * @see #setSpecificType
   */
  public static final Property specificType = newProperty(0, -1, null);

  /**
   * Get the {@code specificType} property.
   * Specific trap number, -1 means this trap was an SNMPv2 notification
   * @see #specificType
   */
  public int getSpecificType() { return getInt(specificType); }

  /**
   * Set the {@code specificType} property.
   * Specific trap number, -1 means this trap was an SNMPv2 notification
   * @see #specificType
   */
  public void setSpecificType(int v) { setInt(specificType, v, null); }

//endregion Property "specificType"

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrapType.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  //////////////////////////////////////////////////////////////////////////
  ////Object Initialization
  //////////////////////////////////////////////////////////////////////////
  public BTrapType()
  {
    // By default the OID is empty and the generic and specific types are -1, which marks the trap
    // as an SNMPv2 notification.
    this("", "", "", new String[0], new long[0]);
  }

  public BTrapType(String trapName, String description, String reference, String[] variables,
    long[] oid, int genericType, int specificType)
  {
    setTrapName(trapName);
    setDescription(description);
    setReference(reference);
    
    // A null variables array or OID is stored as empty, so getVariables never returns null from
    // these constructors.
    if(variables == null)
    {
      variables = new String[0];
    }
    
    getVariablesArray().setArray(variables);
    
    if(oid == null)
    {
      oid = new long[0];
    }
    setTrapOid(SnmpUtil.longArrayToString(oid));
    
    setGenericType(genericType);
    setSpecificType(specificType);
  }
  
  /**
   * This constructor leaves genericType and specificType at their default of -1, so the trap is
   * treated as an SNMPv2 notification.
   */
  public BTrapType(String trapName, String description, String reference, String[] variables, long[] oid)
  {
    setTrapName(trapName);
    setDescription(description);
    setReference(reference);
    
    if(variables == null)
    {
      variables = new String[0];
    }
    getVariablesArray().setArray(variables);

    if(oid == null)
    {
      oid = new long[0];
    }
    setTrapOid(SnmpUtil.longArrayToString(oid));
  }

  public BTrapType(BTrapType entry)
  {
    copyFrom(entry);
  }

  public String[] getVariables()
  {
    getVariablesArray().lease();
    return getVariablesArray().getArray();
  }
  /**
   * The OID is stored as a dotted string and parsed again on every call. If the stored text can't
   * be parsed, this returns null instead of throwing.
   */
  public long[] getOid()
  {
    long[] retVal = null;
    try
    {
      retVal = SnmpUtil.getLongArray(getTrapOid());
    }
    catch (Exception ex)
    {
      retVal = null;
    }
    return retVal;
  }
  
  /**
   * A null array is stored as the text form of an empty array, not as null.
   */
  public void setOid(long[] oidArray)
  {
    if (oidArray == null)
    {
      oidArray = new long[0];
    }
    setTrapOid(SnmpUtil.longArrayToString(oidArray));
  }

  public String toString(Context context)
  {
    StringBuffer sbuf = new StringBuffer();
    // When both numbers are -1 the entry is labelled a NOTIFICATION with OBJECTS. Otherwise it is
    // a TRAP, and its generic and specific numbers are shown along with its VARIABLES.
    if ((getGenericType() == -1) && (getSpecificType() == -1))
    {
      sbuf.append("NOTIFICATION NAME: " + getTrapName() + "; ");
    }
    else
    {
      sbuf.append("TRAP NAME: " + getTrapName() + "; ");
    }
    sbuf.append("OID: " + getTrapOid() + "; ");
    if ((getGenericType() != -1) || (getSpecificType() != -1))
    {
      sbuf.append("GENERIC TYPE: " + getGenericType() + "; ");
      sbuf.append("SPECIFIC TYPE: " + getSpecificType() + "; ");
    }
    String[] variables = getVariables();
    if (variables.length > 0)
    {
      if ((getGenericType() == -1) && (getSpecificType() == -1))
      {
        sbuf.append("OBJECTS: ");
      }
      else
      {
        sbuf.append("VARIABLES: ");
      }
      for (int i = 0; i < variables.length; i++)
      {
        if (i > 0) //only put comma if more than one object
        {
          sbuf.append(", ");
        }
        sbuf.append(variables[i]);
      }
      sbuf.append("; ");
    }
    sbuf.append("DESCRIPTION: " + getDescription() + "; ");
    sbuf.append("REFERENCE: " + getReference() + ".");
    return sbuf.toString();
  }

  public String toDebugString()
  {
    return toString(null);
  }

  /**
   * Compares all the elements of this
   * trap to another trap.
   * @param comp The Trap to compare against
   * @return True if the traps are the same, false for not
   */
  public boolean compareTraps(BTrapType comp)
  {
    // The trap name is part of the identity, so two traps that differ only in name are treated as
    // different traps by addTrapsToList and removeTrapsFromList.
    if (!getTrapName().equals(comp.getTrapName()))
    {
      return false;
    }
    if (!getDescription().equals(comp.getDescription()))
    {
      return false;
    }
    if (!getReference().equals(comp.getReference()))
    {
      return false;
    }
    if (getGenericType() != comp.getGenericType())
    {
      return false;
    }
    if (getSpecificType() != comp.getSpecificType())
    {
      return false;
    }
    if (!getTrapOid().equals(comp.getTrapOid()))
    {
      return false;
    }
    String[] locals = getVariables();
    String[] compares = comp.getVariables();
    if (locals.length != compares.length)
    {
      return false;
    }
    for (int i = 0; i < locals.length; i++)
    {
      if (!locals[i].equals(compares[i]))
      {
        return false;
      }
    }
    return true;
  }
  
}
