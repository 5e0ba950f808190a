/*
 * Decodes a device's answer to a component query. The first byte names which attribute came back
 * and decides the layout of the rest. Text answers land in svalue, single ids in nval, and child
 * id lists in aval. Each getter checks the stored ordinal and throws BajaException for any other
 * kind of response, so callers must ask for the attribute they queried.
 */
package com.tridium.ace.message;

import com.tridium.ace.enums.BAceCompQueryTypeEnum;
import com.tridium.driver.util.StringUtil;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import javax.baja.sys.BajaException;

/**
 * Response to an Ace Component query.
 */
public class AceComponentQueryResp
  extends AceMessage
{
  /**
   * Construct with message Id
   */
  public AceComponentQueryResp()
  {
    super( 139 );
  }

///////////////////////////////////////////////////////////////////////////
// Encoding
///////////////////////////////////////////////////////////////////////////

  protected void toTypedOutputStream( TypedOutputStream out )
  {
    throw new RuntimeException("Not implemented");
  }

  protected void fromTypedInputStream( TypedInputStream in )
  {
    actionOrd = in.readUnsigned8();
    // An ordinal outside 0..5 reads nothing further and leaves nval, aval and svalue at their
    // defaults.
    switch(actionOrd)
    {
      case 0: // aceCompType
      case 1: // name
      case 2: // fullName
        // A string arrives as a one-byte length followed by that many characters, so it is at most
        // 255 long.
        int len = in.readUnsigned8();
        svalue = in.readCharArray(len);
        break;

      case 3: // objectId
      case 5: // parentId
        nval = in.readUnsigned16();
        break;

      case 4: // children
      {
        // A one-byte count is followed by that many 16-bit ids. A count of 2 yields a two-element
        // array; a count of 0 yields an empty array, which the trace shows as "no children".
        int cnt=in.readUnsigned8();
        aval=new int[cnt];
        for( int i=0; i<cnt; ++i)
        {
          aval[i]=in.readUnsigned16();
        }
        break;

      }
    }
  }


///////////////////////////////////////////////////////////////////////////
// Debug
///////////////////////////////////////////////////////////////////////////

  protected void toTraceString( StringBuffer sb )
  {
    sb.append("action:");
    // Checks the ordinal against the enum range before calling make, so an unknown ordinal ends
    // the trace with "Invalid action".
    if (!BAceCompQueryTypeEnum.DEFAULT.getRange().isOrdinal(actionOrd))
    {
      sb.append("Invalid action").append("\n");
      return;
    }
    sb.append(BAceCompQueryTypeEnum.make(actionOrd)).append("\n");
    switch(actionOrd)
    {
      case 0: // aceCompType
      case 1: // name
      case 2: // fullName
        sb.append(svalue).append("\n");
        break;

      case 3: // objectId
      case 5: // parentId
        sb.append(nval).append("\n");
        break;

      case 4: // children
      {
        sb.append("{");
        if (aval.length==0){
          sb.append("no children");
        } else {
          sb.append(StringUtil.toString(aval));
        }
        sb.append("}\n");
        break;

      }
    }
  }

  /**
   * The getters pair with ordinals: 0 compType, 1 name, 2 fullName, 3 objectId, 4 children, 5
   * parentId.
   */
  public String getCompType() throws BajaException
  {
    if (actionOrd!=0)
    {
      throw new BajaException("Not a compType response");
    }
    return svalue;
  }

  public String getName() throws BajaException
  {
    if (actionOrd!=1)
    {
      throw new BajaException("Not a name response");
    }
    return svalue;
  }

  public String getFullName() throws BajaException
  {
    if (actionOrd!=2)
    {
      throw new BajaException("Not a fullName response");
    }
    return svalue;
  }

  public int getObjectId() throws BajaException
  {
    if (actionOrd!=3)
    {
      throw new BajaException("Not a objectId response");
    }
    return nval;
  }
  public int getParentId() throws BajaException
  {
    if (actionOrd!=5)
    {
      throw new BajaException("Not a parentId response");
    }
    return nval;
  }

  public int[] getChildren() throws BajaException
  {
    if (actionOrd!=4)
    {
      throw new BajaException("Not a children response");
    }
    return aval;
  }

  /**
   * Holds the first byte read; the getters and toTraceString both branch on it.
   */
  int                   actionOrd;
  int                   nval;
  int[]                 aval;
  String                svalue;
}
