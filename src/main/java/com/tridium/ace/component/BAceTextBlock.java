package com.tridium.ace.component;

import javax.baja.agent.AgentList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWsAnnotation;

/**
 * Text block control whose configuration slots each carry a "pId" and a "type" facet, and a
 * "config" facet set to true.
 */
@NiagaraType
@NiagaraProperties({
// The text holds at most 128 characters, enforced by both the "length" and the MAX facet, and it
// may span several lines.
@NiagaraProperty(
  name = "text",
  type = "String",
  defaultValue = "",
  flags = 8,
  facets =
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_TEXT"),
    @Facet(name = "\"type\"",
           value = "\"string\""),
    @Facet(name = "\"length\"",
           value = "128"),
    @Facet(name = "BFacets.MAX",
           value = "128"),
    @Facet(name = "BFacets.MULTI_LINE",
           value = "BBoolean.TRUE"),
    @Facet(name = "\"config\"",
           value = "true")        
  }
),
@NiagaraProperty(
  name = "foreground",
  type = "String",
  defaultValue = "#ff000000",
  facets =
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_FORE_GROUND"),
    @Facet(name = "\"type\"",
           value = "\"string\""),
    @Facet(name = "\"length\"",
           value = "32"),
    @Facet(name = "BFacets.FIELD_EDITOR",
           value = "\"wbutil:ColorFE\""),
    @Facet(name = "\"config\"",
           value = "true")        
  }
),
@NiagaraProperty(
  name = "background",
  type = "String",
  defaultValue = "#00000000",
  facets =
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_BACK_GROUND"),
    @Facet(name = "\"type\"",
           value = "\"string\""),
    @Facet(name = "\"length\"",
           value = "32"),
    @Facet(name = "BFacets.FIELD_EDITOR",
           value = "\"wbutil:ColorFE\""),
    @Facet(name = "\"config\"",
           value = "true")        
  }
),
@NiagaraProperty(
  name = "font",
  type = "String",
  defaultValue = "12pt Arial",
  facets = 
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_FONT"),
    @Facet(name = "\"type\"",
           value = "\"string\""),
    @Facet(name = "\"length\"",
           value = "64"),
    @Facet(name = "BFacets.FIELD_EDITOR",
           value = "\"workbench:FontFE\""),
    @Facet(name = "\"config\"",
           value = "true")   
  }
),
@NiagaraProperty(
  name = "border",
  type = "boolean",
  defaultValue = "false",
  facets = 
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_BORDER"),
    @Facet(name = "\"type\"",
           value = "\"bool\""),
    @Facet(name = "\"config\"",
           value = "true") 
  }
),
@NiagaraProperty(
  name = "selectable",
  type = "boolean",
  defaultValue = "true",
  facets = 
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_SELECTABLE"),
    @Facet(name = "\"type\"",
           value = "\"bool\""),
    @Facet(name = "\"config\"",
           value = "true") 
  }
),
@NiagaraProperty(
  name = "wsHeight",
  type = "int",
  defaultValue = "2",
  flags = 4,
  facets =
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_WS_HEIGHT"),
    @Facet(name = "\"type\"",
           value = "\"s32\""),
    @Facet(name = "\"config\"",
           value = "true")
  }
),
@NiagaraProperty(
  name = "wsWidth",
  type = "int",
  defaultValue = "8",
  flags = 4,
  facets =
  {
    @Facet(name = "\"pId\"",
           value = "SLOT_WS_WIDTH"),
    @Facet(name = "\"type\"",
           value = "\"s32\""),
    @Facet(name = "\"config\"",
           value = "true")
  }
)
})
public class BAceTextBlock extends BAceComponent
{
  // These slot numbers must equal the "pId" facet values given in the property annotations; text
  // is built with BFacets.make("pId",2), which matches SLOT_TEXT = 2.
  public static final int SLOT_TEXT = 2;
  public static final int SLOT_FORE_GROUND = 3;
  public static final int SLOT_BACK_GROUND = 4;
  public static final int SLOT_FONT = 5;
  public static final int SLOT_BORDER = 6;
  public static final int SLOT_SELECTABLE = 7;
  public static final int SLOT_WS_HEIGHT = 8;  
  public static final int SLOT_WS_WIDTH = 9;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Property "text"

  /**
   * Slot for the <code>text</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getText
   * @see com.tridium.ace.component.BAceTextBlock#setText
   */
  public static final Property text = newProperty(8, "", BFacets.make(BFacets.make(BFacets.make(BFacets.make(BFacets.make(BFacets.make("pId",2), BFacets.make("type","string")), BFacets.make("length",128)), BFacets.make("max",128)), BFacets.make("multiLine",BBoolean.TRUE)), BFacets.make("config",true)));

  /**
   * Get the <code>text</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#text
   */
  public String getText() { return getString(text); }

  /**
   * Set the <code>text</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#text
   */
  public void setText(String v) { setString(text, v, null); }

//endregion

//region Property "foreground"

  /**
   * Slot for the <code>foreground</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getForeground
   * @see com.tridium.ace.component.BAceTextBlock#setForeground
   */
  public static final Property foreground = newProperty(0, "#ff000000", BFacets.make(BFacets.make(BFacets.make(BFacets.make(BFacets.make("pId",3), BFacets.make("type","string")), BFacets.make("length",32)), BFacets.make("fieldEditor","wbutil:ColorFE")), BFacets.make("config",true)));

  /**
   * Get the <code>foreground</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#foreground
   */
  public String getForeground() { return getString(foreground); }

  /**
   * Set the <code>foreground</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#foreground
   */
  public void setForeground(String v) { setString(foreground, v, null); }

//endregion

//region Property "background"

  /**
   * Slot for the <code>background</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getBackground
   * @see com.tridium.ace.component.BAceTextBlock#setBackground
   */
  public static final Property background = newProperty(0, "#00000000", BFacets.make(BFacets.make(BFacets.make(BFacets.make(BFacets.make("pId",4), BFacets.make("type","string")), BFacets.make("length",32)), BFacets.make("fieldEditor","wbutil:ColorFE")), BFacets.make("config",true)));

  /**
   * Get the <code>background</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#background
   */
  public String getBackground() { return getString(background); }

  /**
   * Set the <code>background</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#background
   */
  public void setBackground(String v) { setString(background, v, null); }

//endregion

//region Property "font"

  /**
   * Slot for the <code>font</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getFont
   * @see com.tridium.ace.component.BAceTextBlock#setFont
   */
  public static final Property font = newProperty(0, "12pt Arial", BFacets.make(BFacets.make(BFacets.make(BFacets.make(BFacets.make("pId",5), BFacets.make("type","string")), BFacets.make("length",64)), BFacets.make("fieldEditor","workbench:FontFE")), BFacets.make("config",true)));

  /**
   * Get the <code>font</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#font
   */
  public String getFont() { return getString(font); }

  /**
   * Set the <code>font</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#font
   */
  public void setFont(String v) { setString(font, v, null); }

//endregion

//region Property "border"

  /**
   * Slot for the <code>border</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getBorder
   * @see com.tridium.ace.component.BAceTextBlock#setBorder
   */
  public static final Property border = newProperty(0, false, BFacets.make(BFacets.make(BFacets.make("pId",6), BFacets.make("type","bool")), BFacets.make("config",true)));

  /**
   * Get the <code>border</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#border
   */
  public boolean getBorder() { return getBoolean(border); }

  /**
   * Set the <code>border</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#border
   */
  public void setBorder(boolean v) { setBoolean(border, v, null); }

//endregion

//region Property "selectable"

  /**
   * Slot for the <code>selectable</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getSelectable
   * @see com.tridium.ace.component.BAceTextBlock#setSelectable
   */
  public static final Property selectable = newProperty(0, true, BFacets.make(BFacets.make(BFacets.make("pId",7), BFacets.make("type","bool")), BFacets.make("config",true)));

  /**
   * Get the <code>selectable</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#selectable
   */
  public boolean getSelectable() { return getBoolean(selectable); }

  /**
   * Set the <code>selectable</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#selectable
   */
  public void setSelectable(boolean v) { setBoolean(selectable, v, null); }

//endregion

//region Property "wsHeight"

  /**
   * Slot for the <code>wsHeight</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getWsHeight
   * @see com.tridium.ace.component.BAceTextBlock#setWsHeight
   */
  public static final Property wsHeight = newProperty(4, 2, BFacets.make(BFacets.make(BFacets.make("pId",8), BFacets.make("type","s32")), BFacets.make("config",true)));

  /**
   * Get the <code>wsHeight</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#wsHeight
   */
  public int getWsHeight() { return getInt(wsHeight); }

  /**
   * Set the <code>wsHeight</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#wsHeight
   */
  public void setWsHeight(int v) { setInt(wsHeight, v, null); }

//endregion

//region Property "wsWidth"

  /**
   * Slot for the <code>wsWidth</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#getWsWidth
   * @see com.tridium.ace.component.BAceTextBlock#setWsWidth
   */
  public static final Property wsWidth = newProperty(4, 8, BFacets.make(BFacets.make(BFacets.make("pId",9), BFacets.make("type","s32")), BFacets.make("config",true)));

  /**
   * Get the <code>wsWidth</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#wsWidth
   */
  public int getWsWidth() { return getInt(wsWidth); }

  /**
   * Set the <code>wsWidth</code> property.
   * @see com.tridium.ace.component.BAceTextBlock#wsWidth
   */
  public void setWsWidth(int v) { setInt(wsWidth, v, null); }

//endregion

//region Type

  @Override
  public Type getType() { return TYPE; }
  // TYPE is loaded from this class, so it must stay in step with the generated property slots
  // above.
  public static final Type TYPE = Sys.loadType(BAceTextBlock.class);

//endregion

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


//  =============================================
//  BAceComponent Overrides
//  =============================================

  @Override
  public String getAceTypeName() { return "TextBlock"; }
  // The ace type name and kit name together identify this component in the ace app, so renaming
  // either changes how it is identified.
  @Override
  public String getAceKitName() { return "control.util"; }
  
  // Every instance returns the same shared icon.
  public BIcon getIcon() { return icon; }

  // Moves the property sheet to the top of the agent list so it comes first among this component's
  // views.
  @Override
  public AgentList getAgents(Context cx)  
  {
    // The parent's agent list is reordered in place and not rebuilt.
    AgentList agents = super.getAgents(cx);
    agents.toTop("workbench:PropertySheet");
    return agents;
  }
   
  // The base class handles the change first, and the wire sheet size is synced only after that.
  public void changed(Property p, Context c)   
  { 
    super.changed(p, c);
    
    // keep the wire sheet size in step with the annotation
    if(p.getName().equals("wsAnnotation")) 
    {
      // The wixel height and width are copied into wsHeight and wsWidth. Those sets fire changed
      // again under their own names, so this branch does not re-enter.
      BWsAnnotation an = (BWsAnnotation)get("wsAnnotation");
      setWsHeight(an.wixelHeight);
      setWsWidth(an.wixelWidth);
    }
  }

  
  // Created once, when the class loads.
  private static final BIcon icon = BIcon.std("text.png");
  
}
