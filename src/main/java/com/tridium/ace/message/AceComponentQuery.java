/*
 * Builds an outgoing query that asks a device for one attribute of a component, identified either
 * by object name or by object id. The two make factories set the query kind and the identifier,
 * then take a new tag. toTypedOutputStream writes one flag byte, followed by either a
 * length-prefixed name or a 16-bit id. toTraceString prints the same choice.
 */
package com.tridium.ace.message;

import com.tridium.ace.enums.BAceCompQueryTypeEnum;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

/**
 * Query of an Ace Component, by name or by object id.
 */
public class AceComponentQuery
  extends AceMessage
{
  /**
   * Construct with message Id
   */
  public AceComponentQuery()
  {
    super( 11 );
  }

  public static AceComponentQuery make(String compName, BAceCompQueryTypeEnum action)
  {
    AceComponentQuery ncq = new AceComponentQuery();
    ncq.action = action;
    ncq.compName = compName;
    ncq.useObjectName = true;
    ncq.setNextTag();
    return ncq;
  }

  public static AceComponentQuery make(int objectId, BAceCompQueryTypeEnum action)
  {
    AceComponentQuery ncq = new AceComponentQuery();
    ncq.action = action;
    ncq.objectId = objectId;
    ncq.useObjectName = false;
    ncq.setNextTag();
    return ncq;
  }


///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////

  protected void toTypedOutputStream( TypedOutputStream out )
  {
    // high bit flags a query by name
    out.writeUnsigned8( action.getOrdinal() | (useObjectName ? 0x80 : 0x00));
    // With query ordinal 1 and the name "ramp1", the bytes are 0x81, 0x05, then the five
    // characters.
    if (useObjectName)
    {
      out.writeUnsigned8( compName.length() );
      out.writeCharArray( compName, compName.length() );
    }
    else
    {
      // The id branch writes two bytes, so the object id travels as an unsigned 16-bit value.
      out.writeUnsigned16(objectId);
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
    sb.append("action:").append(action).append("\n");
    sb.append(" comp:");
    if (useObjectName)
      sb.append(compName).append("\n");
    else
      sb.append(objectId).append("\n");
  }

  /**
   * Selects the encoding branch and the trace line. Only one of compName or objectId is meaningful
   * in a given message.
   */
  boolean               useObjectName=false;
  String                compName;
  int                   objectId;
  BAceCompQueryTypeEnum action;
}
