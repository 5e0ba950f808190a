package com.tridium.nv;

import java.io.IOException;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BFacets;

/**
 * VirtualSlotNameParser is used to parse a virtual name.
 */
public final class VirtualSlotNameParser
{

  private VirtualSlotNameParser()
  {
  }

  /**
   *  Creates a VirtualSlotNameParser for the supplied virtual name.
   */
  public static VirtualSlotNameParser make(String virtualPathName)
  {
    VirtualSlotNameParser parser = new VirtualSlotNameParser();
    parser.virtualPathName = virtualPathName;

    return parser;
  }

  /**
   * parse() parsed the supplied virtual name into its respective
   * properties which may be accessed with the get methods.
   */
  public VirtualSlotNameParser parse()
    throws Exception
  {
    // The input is expected to be already Slot Path unescaped, so the ';' separators are visible
    // here.
    String[] strs = TextUtil.splitAndTrim(virtualPathName, ';');
    // At least a name and a frozen flag are required; parsePartial() needs only those two.
    if (strs.length <= 1) throw new Exception("Invalid virtual slot name: " + virtualPathName);

    for(int i=0; i<strs.length; i++)
    {
      if(i==0)//unescapes the name
        slotName = unescape(strs[i]);
      else if(i==1){//char indicating whether slot is frozen
        if(strs[i].equals(String.valueOf('f')))
          frozen = true;
        else if(strs[i].equals(String.valueOf('d')))
          frozen = false;
        else
          throw new Exception("Could not decode whether Slot is virtually frozen");
      }

      else if (i==2)//parses whether Action, Component or Property
      {
        if(strs[i].equals(String.valueOf("a")))
        {
         isAction = true;
         isComponent = false;
        }
        else if (strs[i].equals(String.valueOf("c")))
        {
          isAction = false;
          isComponent = true;
        }
        else if (strs[i].equals(String.valueOf("p")))
        {
          isAction = false;
          isComponent = false;
        }
        else
          throw new Exception("Could not decode virtual type: " + strs[i]);
      }

      else if(i==3)//unescapes the spec
      {
        typeSpec = unescape(strs[i]);
        // Component names end after the type spec, so returning here leaves flags, facets and
        // return type at their defaults even if more fields follow.
        if (isComponent) return this; // component names end after the type spec
      }
      else if(i==4)//parses the flags
      {
        try {flags = Integer.parseInt(strs[i]);}
        catch(NumberFormatException e)
        {throw new Exception("Could not decode virtual config flags: " + strs[i]);}
      }
      else if(i==5)//unescape the facets
      {
        try
        { facets = (BFacets)BFacets.DEFAULT.decodeFromString(unescape(strs[i]));}
        catch(IOException e)
        {throw new Exception("Could not decode virtual facets: " + strs[i], e);}
      }
      else if(i==6 && isAction)//unescape the return type of the action
      {
        returnTypeSpec = unescape(strs[i]);
      }
    }

    return this;
  }

  /**
   * Partially parses the name to only retrieve the
   * name and frozen status.
   */
  public VirtualSlotNameParser parsePartial()
  throws Exception
  {
    // Only the name and the first character after the first ';' are read, so the rest of the name
    // is never validated.
    char[] chars = virtualPathName.toCharArray();
    boolean nextDone = false;
    StringBuffer buff = new StringBuffer();

    for(int i=0; i<chars.length; i++)
    {
      if(!nextDone)
      {
        if(chars[i] == ';')
          nextDone = true;
        else
          buff.append(chars[i]);

        continue;
      }
      // Only the single character right after ';' is checked; "fx" is read as frozen.
      if(chars[i] == 'f')
          frozen = true;
      else if(chars[i] == 'd')
          frozen = false;
        else
          throw new Exception("Could not decode whether Slot is virtually frozen");
      break;
    }

    // A name with no ';' has no frozen field and is rejected.
    if (nextDone)
      slotName = unescape(buff.toString());
    else
      throw new Exception("Could not parse Slot name");

    return this;
  }

  /**
   * Escapes with Slot Path rules, then replaces the Slot Path escape
   * character '$' with '%' so the result can be re-encoded with
   * Slot Path rules.
   * @see VirtualSlotNameParser#unescape(String)
   */
  public static String escape(String s)
  {
    // Empty input stays empty, so an unset type spec or return type is encoded as an empty field.
    if (s.length() == 0)
      return "";
    s = SlotPath.escape(s);
    char[] chars = s.toCharArray();
    for (int i=0; i<chars.length; i++)
      if (chars[i] == '$')
        chars[i] = '%';
    return new String(chars);
  }

  /**
   * Reverses escape(): replaces '%' with '$' and unescapes with
   * Slot Path rules.
   * @see VirtualSlotNameParser#escape(String)
   */
  public static String unescape(String s)
  {
    if (s.length() == 0)
      return "";
    char[] chars = s.toCharArray();
    for (int i=0; i<chars.length; i++)
      if (chars[i] == '%')
        chars[i] = '$';
    return SlotPath.unescape(new String(chars));
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  public String getSlotName(){return slotName;}
  public boolean isFrozen(){return frozen;}

  public boolean isComponent(){return isComponent;}
  public String getTypeSpec(){return typeSpec;}
  public int getFlags(){return flags;}
  public BFacets getFacets(){return facets;}

  public boolean isAction() { return isAction; }
  public String getReturnTypeSpec() { return returnTypeSpec; }

  private String virtualPathName;
  private String slotName = "";
  private boolean frozen = false;
  private boolean isComponent = false;
  private String typeSpec = "";
  private int flags = 0;
  private BFacets facets = BFacets.NULL;
  private boolean isAction = false;
  private String returnTypeSpec = "";
}
