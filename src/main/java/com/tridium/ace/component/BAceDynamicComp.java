/*
 * Builds a component whose dynamic properties and actions mirror an AceType looked up in a kit
 * registry by the stored kit and type names. On start, or on an explicit doImportJson call,
 * loadFromAceType walks the type's properties, turns each slot's system facets into Niagara facets
 * and flags, picks a default value, and adds or updates a matching property. When the type is
 * loaded online, its actions are also added. The check overrides stop ordinary edits of slots that
 * do not hold child components, with some contexts exempt, and changed keeps enum properties in
 * step with the enum range property whose facet names them.
 */
package com.tridium.ace.component;

import com.tridium.ace.datatypes.BIAceInteger;
import com.tridium.ace.enums.AceSystemFacets;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ace.kit.AceSlot;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.KitRegistry;
import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;

import java.util.List;
import java.util.logging.Level;

import javax.baja.agent.AgentList;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BNull;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitException;
import javax.baja.util.BTypeSpec;

@NiagaraType
/*
 A BAceDynamicComp is an implementation of a BAceComponent derived
 component.  It uses dynamic properties to implement
 slots of the AceType, so that the complete AceType can be executed
 with a single component.
*/
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

@NiagaraProperties({
  // aceType and aceKit together are the lookup key used by doImportJson; changing them has no
  // effect on existing slots until a new import runs.
  @NiagaraProperty(
    name = "aceType",
    type = "String",
    defaultValue = "",
    flags = 9
  ),
  @NiagaraProperty(
    name = "aceKit",
    type = "String",
    defaultValue = "",
    flags = 1
  )
})
public class BAceDynamicComp
  extends BAceComponent
{

  public String getAceType() { return getString(aceType); }
  public void setAceType(String v) { setString(aceType, v, null); }

  public String getAceKit() { return getString(aceKit); }
  public void setAceKit(String v) { setString(aceKit, v, null); }

 public static final Property aceType = newProperty(9, "", null);
 public static final Property aceKit = newProperty(1, "", null);

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAceDynamicComp.class);


    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

 public BAceDynamicComp() {}

 // Only stores the two names; no registry lookup happens until started or doImportJson runs.
 public BAceDynamicComp(final String aceTypeName, final String aceKitName) {
   setAceType(aceTypeName);
   setAceKit(aceKitName);
 }

// At most one dynamic property is taken to mean the definition has not been loaded, so the import
// runs before super.started with online set, which also adds actions; a component already carrying
// more dynamic slots keeps them and skips the import.
@Override
 public void started() throws Exception {
   if (getDynamicPropertiesArray().length <= 1) {
     doImportJson(true);
   }
   super.started();
 }

  @Override
 public void changed(Property p, Context cx) {
   super.changed(p, cx);
   // When an enum range property changes and its enumRange facet lists comma-separated property
   // names, each named BStatusEnum property is rebuilt with its old ordinal and status under the
   // new range; for a facet "a,b" both a and b are rebuilt, and missing or non-enum names are
   // skipped.
   if (p.getType().is(BEnumRange.TYPE)){
     String erngFct = p.getFacets().gets(BAceSlotTypeEnum.enumRange.getTag(),"");
     if (erngFct.length()>0){
       BEnumRange erng =(BEnumRange)get(p);
       String[] props = erngFct.split(",");
       for(String pname: props){
         Property eprop = getProperty(pname);
         if (eprop != null){
           BValue v = get(eprop);
           if (v instanceof BStatusEnum){
             int currOrd = ((BStatusEnum)v).getEnum().getOrdinal();
             BStatus st = ((BStatusEnum)v).getStatus();
             set(eprop, new BStatusEnum(BDynamicEnum.make(currOrd, erng), st));
           }
         }
       }
     }
   }
 }

 @Override
 public AgentList getAgents(Context cx) {
   AgentList agents = super.getAgents(cx);
   // The property sheet is raised first, then the agent and preferredView facets are each pushed
   // above it, so when both are present preferredView ends topmost.
   agents.toTop("workbench:PropertySheet");
   handleTypeFacet(agents, "agent");
   handleTypeFacet(agents, "preferredView");
   return agents;
 }

 // Reads the typeFacets property that loadFromAceType adds; when it is absent or the requested key
 // is empty, the list is left as it was.
 private void handleTypeFacet(AgentList agents, String typeFacet) {
   BValue v = get("typeFacets");
   if (v == null) {
     return;
   }
   String agent = ((BFacets) v).gets(typeFacet, "");
   if (agent.length() == 0) {
     return;
   }
   agents.add(agent);
   agents.toTop(agent);
 }

 @Override
 public String getAceTypeName() {
   return getAceType();
 }

 @Override
 public String getAceKitName() {
   return getAceKit();
 }

 // The link is added under an automatically chosen name and activated only after it has been
 // parented here; the caller receives that same live link.
 public BLink linkTo(BComponent source, Slot sourceSlot, Slot targetSlot) {
   BLink link = new BAceLink(source, sourceSlot, targetSlot);

   add(null, link, 2);
   link.activate();
   return link;
 }

 // Decoding, commit, skip-check and data-recovery contexts bypass the rule, which lets
 // loadFromAceType call setFlags; otherwise flags may change only on properties holding a
 // BAceComponent, and non-property slots pass unchecked.
 public void checkSetFlags(Slot slot, int flags, Context context) {
   if (context == Context.decoding ||
       context == BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX ||
       context == Context.commit ||
       context == Context.skipRemoveCheck ||
       context == Context.skipValidate) {
     return;
   }
   if (slot.isProperty() && !slot.asProperty().getType().is(BAceComponent.TYPE)) {
     throw new LocalizableRuntimeException("ace", "ace.cannotSetFlags");
   }
 }

 // Unlike checkSetFlags, no context is exempt; only dynamic properties that do not hold a
 // BAceComponent are refused, so frozen properties and non-property slots pass.
 public void checkSetFacets(Slot slot, BFacets facets, Context context) {
   if (slot.isProperty() && slot.isDynamic() && !slot.asProperty().getType().is(BAceComponent.TYPE)) {
     throw new LocalizableRuntimeException("ace", "ace.cannotSetFacets");
   }
 }

 // Names are compared exactly against DISALLOWED_SLOT_NAMES, and only outside the decoding
 // context, so loadFromAceType's decoding adds never hit this test.
 @Override
 public void checkAdd(String name, BValue value, int flags, BFacets facets, Context context) {
   if (context != Context.decoding) {
     for (String disallowedSlotName : DISALLOWED_SLOT_NAMES) {
       if (disallowedSlotName.equals(name)) {
         throw new LocalizableRuntimeException("ace", "ace.cannotAddSlot", new Object[]{name});
       }
     }
   }
   super.checkAdd(name, value, flags, facets, context);
 }

 // Renaming is allowed only for properties holding a BAceComponent, in every context.
 @Override
 public void checkRename(Property prop, String newName, Context cx) {
   if (!prop.getType().is(BAceComponent.TYPE)) {
     throw new LocalizableRuntimeException("ace", "ace.cannotRenameSlot");
   }
   super.checkRename(prop, newName, cx);
 }

 // Child components and links can be removed at any time; any other property can be removed only
 // under the decoding context.
 @Override
 public void checkRemove(Property p, Context cx) {
   if (!p.getType().is(BAceComponent.TYPE) && !p.getType().is(BLink.TYPE) && !Context.decoding.equals(cx)) {
     throw new LocalizableRuntimeException("ace", "ace.cannotRemoveSlot");
   }
   super.checkRemove(p, cx);
 }
 
 // Any failure, including a missing registry or a failed lookup, is logged at SEVERE and
 // swallowed, leaving the component with whatever slots it already had.
 public void doImportJson(boolean online) {
   try {
     // Using the aceType and aceKit of this component, look up the type in the kit registry
     KitRegistry kr = getKitRegistry();
     if (kr == null) {
       throw new Exception(lex.getText("ace.getCatalogFailed"));
     }
     AceType aceType = kr.lookupType(getAceKit(), getAceType());
     loadFromAceType(aceType, online);
   } catch (Exception e) {
     LOG.log(Level.SEVERE, "Failed to import JSON definition for " + getName() + " [" + getAceKit() + "." + getAceType() + "]", e);
   }
 }

  // The type name is rewritten from the definition, but the kit name is not. An exception stops
  // the pass midway: properties added before it remain, later ones and all actions are not added,
  // and the error is only logged.
  public void loadFromAceType(AceType aceType, boolean online) {
    try {
      setAceType(aceType.getTypeName());
      if (!aceType.getFacets().equals(BFacets.DEFAULT) && get("typeFacets") == null) {
        add("typeFacets", aceType.getFacets(), 4);
      }
      List<AceSlot> col = aceType.getProperties();
      for (AceSlot p : col) {
        int slotIndex = p.getSlotId();
        // Slot ids below 2 are never turned into dynamic properties.
        if (slotIndex < 2) {
          continue;
        }
        // Flags, markers and the value are reset for each slot, so facets from one slot never leak
        // into the next.
        int flags = 0;
        boolean ioPnt = false;
        boolean enumRange = false;
        boolean foundBoolText = false;
        String enumList = "";
        BValue v = null;
        BFacets facets = getFacets(p, slotIndex);
        AceSystemFacets systemFacets = p.getFacets();
        for (BAceSlotTypeEnum key : systemFacets.facets.keySet()) {
          // Keys with ordinals not listed here are ignored in this pass, though getFacets may
          // already have copied some of them.
          switch (key.getOrdinal()) {
            case 1:
            case 2:
              BIDataValue value = systemFacets.facets.get(key);
              facets = BFacets.make(facets, BFacets.make(key.getTag(), value));
              if (value == BBoolean.TRUE) {
                ioPnt = true;
              }
              break;
            case 3:
              value = systemFacets.facets.get(key);
              facets = BFacets.make(facets, BFacets.make(key.getTag(), value));
              if (value == BBoolean.TRUE) {
                flags &= ~2;
              }
              break;
            case 4:
              if (systemFacets.facets.get(key) == BBoolean.TRUE) {
                flags |= 1;
              }
              break;
            case 8:
            case 9:
            case 13:
            case 20:
            case 23:
            case 26:
              // The flag to set is looked up by the key's own tag name, so the tag must match a
              // Niagara flag name.
              if (systemFacets.facets.get(key) == BBoolean.TRUE) {
                flags |= Flags.getByName(key.getTag()).getMask();
              }
              break;
            case 10:
              try {
                // The unit is looked up by its string form; an unknown name only logs a warning
                // and no units facet is added.
                BUnit units = BUnit.getUnit(systemFacets.facets.get(key).toString());
                facets = BFacets.make(facets, BFacets.make("units", units));
              } catch (UnitException e) {
                LOG.log(Level.WARNING, "Invalid unit:" + systemFacets.facets.get(key).toString());
              }
              break;
            case 11:
            case 12:
              // Both keys produce one boolean facet, so the second key is skipped. A present text
              // becomes a lexicon reference, so falseText "off" gives "%lexicon(ace:off)%", and a
              // missing one falls back to "false" or "true".
              if (foundBoolText) {
                break;
              }
              Object o = systemFacets.facets.get(BAceSlotTypeEnum.falseText);
              String falseText = o != null ? "%lexicon(ace:" + o.toString() + ")%" : "false";
              o = systemFacets.facets.get(BAceSlotTypeEnum.trueText);
              String trueText = o != null ? "%lexicon(ace:" + o.toString() + ")%" : "true";
              facets = BFacets.make(facets, BFacets.makeBoolean(trueText, falseText));
              foundBoolText = true;
              break;
            case 15:
            case 16:
            case 18:
            case 19:
            case 30:
              facets = BFacets.make(facets, BFacets.make(key.getTag(), systemFacets.facets.get(key)));
              break;
            case 25:
              // Kept for getDefaultValue, which turns the slot's default into an enum over this
              // list.
              enumList = systemFacets.facets.get(key).toString();
              break;
            case 27:
              // The facet stays on the property for changed to read, and the marker makes
              // getDefaultValue use an enum range value when no enum list is given.
              facets = BFacets.make(facets, BFacets.make(key.getTag(), systemFacets.facets.get(key)));
              enumRange = true;
              break;
            case 31:
              // The value is instantiated from the type spec string and used as is, so
              // getDefaultValue is not called for this slot.
              String ntyp = systemFacets.facets.get(key).toString();
              v = (BValue)BTypeSpec.make(ntyp).getResolvedType().getInstance();
              if (v == null || ! (v instanceof BIAceInteger)){
                LOG.log(Level.SEVERE, "Invalid niagaraType specified:" + ntyp);
              }
              break;
          }
        }
        if (v == null){
          v = getDefaultValue(p, ioPnt, enumRange, enumList);
        }
        // A null value comes from an unsupported primitive type, and such a slot is silently left
        // out.
        if (v == null){
          continue;
        }
        // An existing property keeps its current value and only has its facets and flags replaced;
        // a new one is added under the decoding context so checkAdd's name test is skipped.
        Property prop = getProperty(p.getName());
        if (prop == null) {
          add(p.getName(), v, flags, facets, Context.decoding);
        } else {
          setFacets(prop, facets, Context.decoding);
          setFlags(prop, flags, Context.decoding);
        }
      }
      // Actions are added only when online, never replace an existing action of the same name, and
      // carry the getFacets facets with no flags.
      if (online) {
        List<AceSlot> actions = aceType.getActions();
        for (AceSlot a : actions) {
          int slotIndex = a.getSlotId();
          BFacets facets = getFacets(a, slotIndex);
          BAceAction dact = new BAceAction();
          if (getAction(a.getName()) == null) {
            add(a.getName(), dact, 0, facets, Context.decoding);
          }
        }
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Failed to load from JComponent for " + getName() + " [" + getAceType() + "]", e);
    }
  }
  
  // An explicit default wins over the primitive-type default. With an enum list, the number is
  // truncated to an ordinal, so a BStatusNumeric of 2.0 becomes a BStatusEnum at ordinal 2 with
  // null status. A non-numeric default makes the cast throw, which ends the caller's whole load.
  private BValue getDefaultValue(AceSlot p, boolean ioPnt, boolean enumRange, String enumList) throws Exception{
    BValue v;
    if (p.getDefaultValue() != null){
      v = p.getDefaultValue();
    } else {
      v = resolveDefaultValue(p);
    }
    if (enumList.length() > 0){
      if (v == null){
        // No value to convert: use an empty enum range
        return BEnumRange.DEFAULT;
      }
      int ord = (int)((BINumeric)v).getNumeric();
      BDynamicEnum denum = BDynamicEnum.make(ord, getEnumRange(enumList));
      // Create as BStatusEnum if the AceType defines the slot as such
      v = (v instanceof BStatusValue ? new BStatusEnum(denum, BStatus.nullStatus) : denum);
    } else if (enumRange){
      // an enum range facet without an enum list gets an empty range
      return BEnumRange.DEFAULT;
    }    
    return v;
  }
  
  public static BEnumRange getEnumRange(String enumList) throws Exception{
    // "|" names an enum type, "!!" prefixes an encoded enum range, "::" means an empty range
    String erString;
    // For "|mod:Kind" the whole text after the bar resolves the enum type, while the part before
    // the first colon, "mod", becomes the lexicon facet.
    if (enumList.startsWith("|")){
      String[] typ = enumList.substring(1).split(":");
      BEnum e = (BEnum) BTypeSpec.make(enumList.substring(1)).getResolvedType().getInstance();
      erString = e.getRange().encodeToString()+"?"+BFacets.make("lexicon", typ[0]).encodeToString();
    } else if (enumList.startsWith("!!")){
      erString = enumList.substring(2);
    } else if (enumList.startsWith("::")){
      return BEnumRange.DEFAULT;
    } else {
      // A plain list is treated as encoded range text and gets the ace lexicon facet appended
      // after the "?" separator; decode errors propagate to the caller.
      erString = enumList+"?"+LEX_FACETS.encodeToString();
    }
    return (BEnumRange) BEnumRange.DEFAULT.decodeFromString(erString);
  }
  
  // Ordinals 2 to 4 all map to BInteger, and 10 and 11 give the same numeric status value as 9; an
  // unknown ordinal logs a warning and returns null, so the caller skips the slot.
  private BValue resolveDefaultValue(AceSlot p){
    BValue v;
    BAcePrimitiveTypeEnum ptyp = p.getPrimType();
    switch (ptyp.getOrdinal()) {
      case 0:
        v = BNull.DEFAULT;
        break;
      case 1:
        v = BBoolean.DEFAULT;
        break;

      case 2:
      case 3:
      case 4:
        v = BInteger.DEFAULT;
        break;

      case 5:
        v = BLong.DEFAULT;
        break;

      case 6:
        v = BFloat.DEFAULT;
        break;
      case 7:
        v = BDouble.DEFAULT;
        break;
      case 8:
        v = new BStatusBoolean(false, BStatus.nullStatus);
        break;
      case 9:
        v = new BStatusNumeric(0.0, BStatus.nullStatus);
        break;
      case 10:
      case 11:
        v = new BStatusNumeric(0.0, BStatus.nullStatus);
        break;
      case 12:
        v = BBlob.DEFAULT;
        break;
      case 13:
        v = BString.DEFAULT;
        break;
      default:
        LOG.warning(lex.getText("ace.slotTypeError", new Object[] {ptyp.toString()}));
        v = null;
    }
    return v;
  }

  // Every slot starts with its primitive type tag and its slot id under "pId", gets selected keys
  // copied, then gains range, boolean-text or length facets chosen by primitive ordinal.
  private BFacets getFacets(AceSlot p, int propId) {
    BFacets fcts = BFacets.make("type", BString.make(p.getPrimType().getTag()),
        "pId", BInteger.make(propId));

    for (BAceSlotTypeEnum key : p.getFacetsMap().keySet()) {
      switch (key.getOrdinal()) {
        case 11:
        case 12:
        case 14:
        case 15:
        case 17:
        case 21:
        case 22:
        case 24:
        case 28:
        case 29:
          fcts = BFacets.make(fcts, BFacets.make(key.getTag(), p.getFacetsMap().get(key)));
          break;
      }
    }

    // Handle NiagaraType Facets:
    BIDataValue minValue = p.getFacetsMap().get(BAceSlotTypeEnum.min);
    BIDataValue maxValue = p.getFacetsMap().get(BAceSlotTypeEnum.max);
    BIDataValue precisionValue = p.getFacetsMap().get(BAceSlotTypeEnum.precision);
    
    // Missing bounds fall back to each type's full range, for example 0 to 255 for ordinal 2 and 0
    // to 65535 for ordinal 3, and a missing precision to 1. Boolean texts are copied raw here;
    // loadFromAceType later adds the lexicon form.
    switch (p.getPrimType().getOrdinal()) {
      case 1:
      case 8:
        BIDataValue facetValue = p.getFacetsMap().get(BAceSlotTypeEnum.trueText);
        if (facetValue != null) {
          fcts = BFacets.make(fcts, "trueText", facetValue);
        }
        facetValue = p.getFacetsMap().get(BAceSlotTypeEnum.falseText);
        if (facetValue != null) {
          fcts = BFacets.make(fcts, "falseText", facetValue);
        }
        break;

      case 2:
        return makeInt(p, fcts,
            minValue == null ? 0 : ((BNumber) minValue).getInt(),
            maxValue == null ? 255 : ((BNumber) maxValue).getInt());

      case 3:
        return makeInt(p, fcts,
            minValue == null ? 0 : ((BNumber) minValue).getInt(),
            maxValue == null ? 65535 : ((BNumber) maxValue).getInt());

      case 4:
        return makeInt(p, fcts,
            minValue == null ? Integer.MIN_VALUE : ((BNumber) minValue).getInt(),
            maxValue == null ? Integer.MAX_VALUE : ((BNumber) maxValue).getInt());

      case 5:
      case 9:
        return makeNumeric(p, fcts,
            precisionValue == null ? 1 : ((BNumber) precisionValue).getInt(),
            minValue == null ? Long.MIN_VALUE : ((BNumber) minValue).getLong(),
            maxValue == null ? Long.MAX_VALUE : ((BNumber) maxValue).getLong());

      case 6:
      case 10:
        return makeNumeric(p, fcts,
            precisionValue == null ? 1 : ((BNumber) precisionValue).getInt(),
            minValue == null ? Double.NEGATIVE_INFINITY : ((BNumber) minValue).getFloat(),
            maxValue == null ? Double.POSITIVE_INFINITY : ((BNumber) maxValue).getFloat());
      case 7:
      case 11:
        return makeNumeric(p, fcts,
            precisionValue == null ? 1 : ((BNumber) precisionValue).getInt(),
            minValue == null ? Double.NEGATIVE_INFINITY : ((BNumber) minValue).getDouble(),
            maxValue == null ? Double.POSITIVE_INFINITY : ((BNumber) maxValue).getDouble());
      // Ordinals 0, 12, 13 and any other not listed get a length facet, so an AceSlot with length
      // 0 or 40 gets 32.
      default:
        // len is clamped to 1..32, and the length facet below is written from len.
        int len = p.getLen();
        if (len <= 0 || len > 32) {
          len = 32;
        }
        return BFacets.make(fcts,
            BFacets.make("length", len));
    }
    return fcts;
  }

  // A missing unit key gives BUnit.NULL. An unknown unit name throws from BUnit.getUnit, which is
  // not caught here and so ends the whole loadFromAceType pass.
  private BFacets makeInt(AceSlot p, BFacets fcts, int min, int max) {
    BIDataValue unitValue = p.getFacetsMap().get(BAceSlotTypeEnum.unit);
    BUnit unit = unitValue == null ? BUnit.NULL : BUnit.getUnit(unitValue.toString());
    return BFacets.make(fcts,
        BFacets.makeInt(unit, min, max));
  }

  // Long bounds from ordinals 5 and 9 are widened to double here, so limits beyond 2^53 lose
  // precision.
  private BFacets makeNumeric(AceSlot p, BFacets fcts, int precision, double min, double max) {
    BIDataValue unitValue = p.getFacetsMap().get(BAceSlotTypeEnum.unit);
    BUnit unit = unitValue == null ? BUnit.NULL : BUnit.getUnit(unitValue.toString());
    return BFacets.make(fcts,
        BFacets.makeNumeric(unit, precision, min, max));
  }
  // Appended only to plain enum lists in getEnumRange; the other forms carry their own lexicon or
  // none.
  private static final BFacets LEX_FACETS = BFacets.make("lexicon", "ace");
  // Matched exactly and only outside the decoding context by checkAdd.
  private static final String[] DISALLOWED_SLOT_NAMES = {"slotFacets_"};
}
