/*
 * Serves as the base for virtual control points, which read a proxied component's out, facets and
 * priority slots by name through getVirtualStatusValue, supplied by each subclass. Status, status
 * value and the active level all derive from the out value, with defaults when it is absent.
 * toString shows the formatted out value or, failing that, a friendly type name, and appends the
 * virtual info status text when that status is down, disabled or in fault. Priority levels 1
 * through 17 are resolved by getLevel, which the writable subclasses call with a BPriorityLevel
 * ordinal.
 */
package com.tridium.nv.comps;

import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualComponentInfo;

import javax.baja.agent.AgentList;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * This is the base class for control points.
 */
public abstract class BNiagaraVirtualControlPoint extends BNiagaraVirtualComponent implements BIStatusValue
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualControlPoint.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access 
////////////////////////////////////////////////////////////////

  /**
   * @return The status of the proxied out value, or ok if not available
   */
  @Override
  public final BStatus getStatus()
  {
    // When the subclass yields no out value, ok is reported instead of failing on null.
    BStatusValue val = getVirtualStatusValue("out");
    if (val == null)
    {
      return BStatus.ok;
    }
    return val.getStatus();
  }
  
  public final BStatusValue getStatusValue()
  {
    // Unlike getStatus, this returns null when no out value is available, so callers must check.
    return getVirtualStatusValue("out");
  }

  /**
   * @return The facets
   */
  public final BFacets getStatusValueFacets()
  {
    return getFacets();
  }
  
  


////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  protected abstract BStatusValue getVirtualStatusValue(String propName);

////////////////////////////////////////////////////////////////
// Virtual Component
////////////////////////////////////////////////////////////////

  /**
   * @return the value of the out property, else the display name of the type
   */
  @Override
  public final String toString(Context cx)
  {
    String result;
    // A null property means no out slot resolved, so the name is built from the type spec instead.
    Property prop = getFormatPropertyByName("out");
    if (prop != null)
    {
      result = propertyValueToString(prop, cx);
    }
    else
    {
      String typeSpec = getTypeSpec();

      try
      {
        // Sys.getType throws when the spec cannot be resolved; the spec is then parsed so its bare
        // type name can be made friendly, and if parsing also fails the raw spec string is shown.
        Type type = Sys.getType(typeSpec);
        result = type.getDisplayName(cx);
      }
      catch (Exception e)
      {
        try
        {
          BTypeSpec bTypeSpec = BTypeSpec.make(typeSpec);
          result = TextUtil.toFriendly(bTypeSpec.getTypeName());
        }
        catch (Exception e1)
        {
          result = typeSpec;
        }
      }

    }
    
    // Only down, disabled and fault statuses decorate the text; for example, a down info status
    // passes the formatted out value and the status text into the niagaraVirtualInfoString lexicon
    // pattern.
    BStatus vStatus = getNiagaraVirtualCompInfo().getStatus();
    if (vStatus.isDown() || vStatus.isDisabled() || vStatus.isFault())
    {
      result =
           Lexicon.make("niagaraVirtual", cx).getText("niagaraVirtualInfoString",
               new Object[] { result, getNiagaraVirtualCompInfo().propertyValueToString(BNiagaraVirtualComponentInfo.status, cx) });
    }
    
    return result;
    
  }
  
  @Override
  public AgentList getAgents(Context cx)
  {    
    AgentList list = super.getAgents(cx);
    
    // The chart widget agent is moved to the end of the inherited list, so the other agents rank
    // ahead of it.
    list.toBottom("webChart:ChartWidget");
    
    return list;
  }

  @Override
  public void virtualInitialized()
  {
    // resolve the out property up front
    getFormatPropertyByName("out");
  }

////////////////////////////////////////////////////////////////
// Virtual Access
////////////////////////////////////////////////////////////////
  
  protected final BFacets getFacets()
  {
    // Without a facets slot the default facets are used; otherwise the slot value is cast, so it
    // must hold a BFacets.
    Property facetsProp = getFormatPropertyByName("facets");
    if (facetsProp == null)
    {
      return BFacets.DEFAULT;
    }
    return (BFacets) this.get(facetsProp);
  }

  protected final BPriorityLevel getStatusActiveLevel()
  {   
    // The activeLevel key is read from the out status facets, and a missing key yields 17, the
    // fallback level; when no out value exists, getStatus gives ok, which also yields 17.
    return BPriorityLevel.make(getStatus().geti("activeLevel", 17));
  }

  protected final BStatusValue getLevel(int level)
  {
    // Levels 1 through 16 map to in1..in16 and 17 to fallback; anything else throws
    // IllegalArgumentException.
    switch (level)
    {
      case 1:
      {
        return getVirtualStatusValue("in1");
      }
      case 2:
      {
        return getVirtualStatusValue("in2");
      }
      case 3:
      {
        return getVirtualStatusValue("in3");
      }
      case 4:
      {
        return getVirtualStatusValue("in4");
      }
      case 5:
      {
        return getVirtualStatusValue("in5");
      }
      case 6:
      {
        return getVirtualStatusValue("in6");
      }
      case 7:
      {
        return getVirtualStatusValue("in7");
      }
      case 8:
      {
        return getVirtualStatusValue("in8");
      }
      case 9:
      {
        return getVirtualStatusValue("in9");
      }
      case 10:
      {
        return getVirtualStatusValue("in10");
      }
      case 11:
      {
        return getVirtualStatusValue("in11");
      }
      case 12:
      {
        return getVirtualStatusValue("in12");
      }
      case 13:
      {
        return getVirtualStatusValue("in13");
      }
      case 14:
      {
        return getVirtualStatusValue("in14");
      }
      case 15:
      {
        return getVirtualStatusValue("in15");
      }
      case 16:
      {
        return getVirtualStatusValue("in16");
      }
      case 17:
      {
        return getVirtualStatusValue("fallback");
      }
      default:
      {
        throw new IllegalArgumentException();
      }
    }
  }
}
