package com.tridium.ace.app;

/**
 * AceLink implementation holding the link ends as componentId.slotName strings.
 */
public class AceLink
  implements Link
{
  
  /**
   * Construct a link object
   * @param f source end (Format is componentId.slotName)
   * @param t target end (Format is componentId.slotName)
   */
  public AceLink(String f, String t)
  {
    // Both ends must contain "."; the text before the first dot is the component id and the rest
    // is the slot name, so "12.out" gives id 12 and slot "out".
    from = f;
    to = t;
  }

  public String getFrom() { return from; }

  public String getTo()   { return to; }
  
    /**
     * Retrieves the sourceMod for this Link
     */
    public int getFromComponentId() { return componentId(from); }
  
    /**
     * Retrieves the targetMod for this Link
     */
    public int getToComponentId()  { return componentId(to); }
  
    /**
     * Retrieves the sourceSlot for this Link.
     */
    public String getFromSlotName()  { return slotName(from); }
  
    /**
     * Retrieves the targetSlot for this Link.
     */
    public String getToSlotName()    { return slotName(to); }
  
    private int componentId(String link)
    {
      // A null end gives id 0, which would only match a component that has id 0.
      if (link == null)
        return 0;
  
      int sepIndex = link.indexOf(".");
      // An end without a dot makes substring throw, and a non-numeric prefix makes parseInt throw.
      String intString = link.substring(0, sepIndex);
  
      return Integer.parseInt(intString);
    }
  
    private String slotName(String link)
    {
      if (link == null)
        return null;
  
      int sepIndex = link.indexOf(".");
      // Only the first dot splits, so "3.a.b" gives the slot name "a.b".
      return link.substring(sepIndex + ".".length());
    }
  
    // Private Data
    private String from = "";
    private String to = "";
}
