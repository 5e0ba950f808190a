package javax.baja.tagdictionary;

import com.tridium.tagdictionary.util.ImportUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.RelationInfo;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.util.Lexicon;

/**
 * A dictionary faults when the service reports a dictionary limit or its own fault at start, or
 * when its namespace is empty or shared with another dictionary; tag, tag group and relation
 * lookups throw unless it is operational.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "status", type = "BStatus", defaultValue = "BStatus.ok", flags = 3),
  @NiagaraProperty(name = "faultCause", type = "String", defaultValue = "", flags = 67),
  @NiagaraProperty(name = "namespace", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "neqlizeExcludedTags", type = "String", defaultValue = "",
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")),
  @NiagaraProperty(name = "neqlizeExcludedRelations", type = "String", defaultValue = "",
    facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")),
  @NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "frozen", type = "boolean", defaultValue = "false", flags = 65536),
  @NiagaraProperty(name = "tagDefinitions", type = "BTagInfoList", defaultValue = "new BTagInfoList()"),
  @NiagaraProperty(name = "tagGroupDefinitions", type = "BTagGroupInfoList", defaultValue = "new BTagGroupInfoList()"),
  @NiagaraProperty(name = "relationDefinitions", type = "BRelationInfoList", defaultValue = "new BRelationInfoList()"),
  @NiagaraProperty(name = "importDictionaryOrd", type = "BOrd", defaultValue = "BOrd.make(\"local:|file:~\")", 
    flags = Flags.HIDDEN)
})
@NiagaraAction(name = "importDictionary", parameterType="baja:Ord", defaultValue = "BOrd.make(\"local:|file:~\")", 
  flags=Flags.HIDDEN | Flags.ASYNC)
public class BTagDictionary 
  extends BComponent 
  implements TagDictionary, BIStatus {

///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property status = newProperty(3, BStatus.ok,null);
  @Override
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status,v,null); }

////////////////////////////////////////////////////////////////
//  property faultCause 
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code faultCause} property.
 * @see #getFaultCause
 * @see #setFaultCause
 */
public static final Property faultCause = newProperty(67, "",null);

/**
 * Get the {@code faultCause} property.
 * @see #faultCause
 */
public String getFaultCause() { return getString(faultCause); }

/**
 * Set the {@code faultCause} property.
 * @see #faultCause
 */
public void setFaultCause(String v) { setString(faultCause,v,null); }

////////////////////////////////////////////////////////////////
//  property namespace 
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code namespace} property.
 * @see #getNamespace
 * @see #setNamespace
 */
public static final Property namespace = newProperty(0, "",null);

/**
 * Get the {@code namespace} property.
 * @see #namespace
 */
@Override
public String getNamespace() { return getString(namespace); }

/**
 * Set the {@code namespace} property.
 * @see #namespace
 */
public void setNamespace(String v) { setString(namespace,v,null); }

/////////////////////////////////////////////////////////////////
//  property neqlizeExcludedTags 
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code neqlizeExcludedTags} property.
 * @see #getNeqlizeExcludedTags
 * @see #setNeqlizeExcludedTags
 */
public static final Property neqlizeExcludedTags = newProperty(0, "",BFacets.make("multiLine",BBoolean.TRUE));

/**
 * Get the {@code neqlizeExcludedTags} property.
 * @see #neqlizeExcludedTags
 */
public String getNeqlizeExcludedTags() { return getString(neqlizeExcludedTags); }

/**
 * Set the {@code neqlizeExcludedTags} property.
 * @see #neqlizeExcludedTags
 */
public void setNeqlizeExcludedTags(String v) { setString(neqlizeExcludedTags,v,null); }

/////////////////////////////////////////////////////////////////
//  property neqlizeExcludedRelations 
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code neqlizeExcludedRelations} property.
 * @see #getNeqlizeExcludedRelations
 * @see #setNeqlizeExcludedRelations
 */
public static final Property neqlizeExcludedRelations = newProperty(0, "",BFacets.make("multiLine",BBoolean.TRUE));

/**
 * Get the {@code neqlizeExcludedRelations} property.
 * @see #neqlizeExcludedRelations
 */
public String getNeqlizeExcludedRelations() { return getString(neqlizeExcludedRelations); }

/**
 * Set the {@code neqlizeExcludedRelations} property.
 * @see #neqlizeExcludedRelations
 */
public void setNeqlizeExcludedRelations(String v) { setString(neqlizeExcludedRelations,v,null); }

////////////////////////////////////////////////////////////////
//  property enabled 
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code enabled} property.
 * @see #getEnabled
 * @see #setEnabled
 */
public static final Property enabled = newProperty(0, true,null);

/**
 * Get the {@code enabled} property.
 * @see #enabled
 */
public boolean getEnabled() { return getBoolean(enabled); }

/**
 * Set the {@code enabled} property.
 * @see #enabled
 */
public void setEnabled(boolean v) { setBoolean(enabled,v,null); }

////////////////////////////////////////////////////////////////
//  property frozen 
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code frozen} property.
 * @see #getFrozen
 * @see #setFrozen
 */
public static final Property frozen = newProperty(65536, false,null);

/**
 * Get the {@code frozen} property.
 * @see #frozen
 */
public boolean getFrozen() { return getBoolean(frozen); }

/**
 * Set the {@code frozen} property.
 * @see #frozen
 */
public void setFrozen(boolean v) { setBoolean(frozen,v,null); }

////////////////////////////////////////////////////////////////
// property tagDefinitions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code tagDefinitions} property.
   * @see #getTagDefinitions
   * @see #setTagDefinitions
   */
  public static final Property tagDefinitions = newProperty(0, new BTagInfoList(),null);

  /**
   * Get the {@code tagDefinitions} property.
   * @see #tagDefinitions
   */
  public BTagInfoList getTagDefinitions() { return (BTagInfoList)get(tagDefinitions); }

  /**
   * Set the {@code tagDefinitions} property.
   * @see #tagDefinitions
   */
  public void setTagDefinitions(BTagInfoList v) { set(tagDefinitions,v,null); }

////////////////////////////////////////////////////////////////
// property tagGroupDefinitions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code tagGroupDefinitions} property.
   * @see #getTagGroupDefinitions
   * @see #setTagGroupDefinitions
   */
  public static final Property tagGroupDefinitions = newProperty(0, new BTagGroupInfoList(),null);

  /**
   * Get the {@code tagGroupDefinitions} property.
   * @see #tagGroupDefinitions
   */
  public BTagGroupInfoList getTagGroupDefinitions() { return (BTagGroupInfoList)get(tagGroupDefinitions); }

  /**
   * Set the {@code tagGroupDefinitions} property.
   * @see #tagGroupDefinitions
   */
  public void setTagGroupDefinitions(BTagGroupInfoList v) { set(tagGroupDefinitions,v,null); }

////////////////////////////////////////////////////////////////
// property relationDefinitions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code relationDefinitions} property.
   * @see #getRelationDefinitions
   * @see #setRelationDefinitions
   */
  public static final Property relationDefinitions = newProperty(0, new BRelationInfoList(),null);

  /**
   * Get the {@code relationDefinitions} property.
   * @see #relationDefinitions
   */
  public BRelationInfoList getRelationDefinitions() { return (BRelationInfoList)get(relationDefinitions); }

  /**
   * Set the {@code relationDefinitions} property.
   * @see #relationDefinitions
   */
  public void setRelationDefinitions(BRelationInfoList v) { set(relationDefinitions,v,null); }
  
//  Property importDictionaryOrd
  public static final Property importDictionaryOrd = newProperty(Flags.HIDDEN, BOrd.make("local:|file:~"),null);

  public BOrd getImportDictionaryOrd() { return (BOrd)get(importDictionaryOrd); }
  public void setImportDictionaryOrd(BOrd v) { set(importDictionaryOrd,v,null); }
////////////////////////////////////////////////////////////////
// Action importDictionary
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code importDictionary} action.
   */
  public static final Action importDictionary = newAction(Flags.HIDDEN | Flags.ASYNC, BOrd.make("local:|file:~"),null);
  /**
   * Invoke the {@code importDictionary} action.
   * @see #importDictionary
   */
  public void importDictionary(BOrd parameter) {
    invoke(importDictionary,parameter, null); 
  }
  
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Get the {@code Type} instance for this class.
   */
  public static final Type TYPE = Sys.loadType(BTagDictionary.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BTagDictionary() {}
  
  public BTagDictionary(String namespace)
  {
    setNamespace(namespace);
  }
  
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    // Status is forced read-only at every start, so a station whose saved flags lost READONLY gets
    // it back.
    if (!Flags.isReadonly(this, status))
    {
      setFlags(status, getFlags(status) | Flags.READONLY);
    }
    
    // Clear any previous fault cause.
    setFaultCause("");
    namespaceFault = false;
    
    // Determine whether there is a dictionary limit, which means that more dictionaries
    // cannot be started, or whether there is a more general error with the service.
    BTagDictionaryService service = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    // A non-null result means the dictionary limit applies; it is used as the fault cause text.
    String dictionaryLimitFault = (String)service.fw(501, "dictionary.limit", null, null, null);
    if (dictionaryLimitFault != null || service.isFault())
    {
      // fatalFault is only ever set here and never cleared in this class, so it lasts until the
      // component is rebuilt, even after the limit or the service fault goes away.
      fatalFault = true;
      
      // The limit message wins over the service fault cause when both apply.
      setFaultCause(dictionaryLimitFault != null ? dictionaryLimitFault : service.getFaultCause());
    }
    else
    {
      if (getNamespace().isEmpty())
      {
        namespaceFault = true;
        // fatalFault is always false in this branch, so the check only guards against later
        // reordering of the branches.
        if (!fatalFault) setFaultCause("namespace cannot be empty");
      }
      else
      {
        // The duplicate check runs only when the service is healthy, since it queries that
        // service.
        BTagDictionary duplicate = this.getDuplicateNamespace(); 
        if (duplicate != null)
        {
          namespaceFault = true;
          
          if (!fatalFault)
          {
            setFaultCause("namespace: " + this.getNamespace() + " must be unique.  See: " + duplicate.getSlotPath());
          }
        }
      }
    }
    
    // The status is computed once at the end, so every fault flag set above is reflected together.
    updateStatus();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    // The superclass still sees every change first, before this class reacts to running-state
    // changes.
    super.changed(p, cx);
    
    if (isRunning())
    {
      // If the enabled property has changed, update the status as necessary.
      if (p.equals(enabled))
      {
        // Toggling enabled only flips the DISABLED bit; the fault bits are recomputed from the
        // same flags.
        updateStatus();
      }
      
      // If there is a fatal fault but the status lost its fault bit, restore it.
      if (p.equals(status) && fatalFault && !getStatus().isFault())
      {
        // Without this, an outside write could clear FAULT on a fatally faulted dictionary, and
        // isOperational would still be false while the status looked healthy.
        updateStatus();
      }
      
      // If the namespace property has changed, then check if the new value is valid or not.  If the 
      // new value is not valid then update the internal state accordingly.
      if (p.equals(namespace))
      {
        if (getNamespace().isEmpty())
        {
          namespaceFault = true;
          if (!fatalFault) setFaultCause("namespace cannot be empty");
        }
        else
        {
          BTagDictionary duplicate = this.getDuplicateNamespace();
          // A valid new namespace clears namespaceFault here, so a renamed
          // dictionary can recover without a restart.
          this.namespaceFault = duplicate != null;
          if (namespaceFault)
          {
            if (!fatalFault)
            {
              setFaultCause("namespace: " + this.getNamespace() + " must be unique.  See: " + duplicate.getSlotPath());
            }
          }
          else
          {
            // Clearing the cause is skipped under a fatal fault so the limit or service message is
            // kept.
            if (!fatalFault) setFaultCause("");
          }
        }
        
        // This runs after namespaceFault is settled so the FAULT bit matches it.
        updateStatus();
      }
    }
  }
  
  @Override
  public void checkSetFlags(Slot slot, int flags, Context cx)
  {
    super.checkSetFlags(slot, flags, cx);
    
    // Decoding is exempt so saved flags can load; after that, status and faultCause must keep
    // READONLY.
    if (cx != Context.decoding)
    {
      if (slot.equals(status) || slot.equals(faultCause))
      {
        // Any flag set that drops READONLY is rejected, even if other bits are the only ones meant
        // to change.
        if ((flags & Flags.READONLY) != Flags.READONLY)
        {
          throw new LocalizableRuntimeException("baja", "cannotChangeReadOnly", new Object[] { slot.getName() });
        }
      }
    }
  }
  
///////////////////////////////////////////////////////////////////////////
// TagDictionary Interface Methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Helper method for BTagDictionary implementations.
   * This helper method will give access to the parent BTagDictionary within the component tree 
   * for the target BComponent.
   * 
   * @param component The target BComponent.
   * @return An Optional containing the parent BTagDictionary or An empty Optional.
   */
  static Optional<TagDictionary> getParentDictionary(BComponent component)
  {
    BComplex parent;
    // This walks up the parents and stops at the first TagDictionary, so the nearest enclosing
    // dictionary wins; the loop body is empty on purpose.
    for (parent = component.getParent(); parent != null && !(parent instanceof TagDictionary); parent = parent.getParent())
    {
    }
    
    if (parent != null)
    {
      return Optional.of((TagDictionary)parent);
    }
    else
    {
      return Optional.empty();
    }
  }
  
  /**
   * Returns the standard dictionary this dictionary is based on; always null here.
   */
  public BTagDictionary getStandardDictionary()
  {
    // With null here, callers always get no base dictionary from this class.
    return null;
  }

  /** @return the tag dictionary with the same namespace, or null if there is none or this dictionary is disabled */
  private BTagDictionary getDuplicateNamespace()
  {
    // A disabled dictionary never reports a duplicate, so disabling one of two clashing
    // dictionaries lets the other run without a namespace fault.
    if (getStatus().isDisabled()) return null;
    
    BTagDictionaryService service = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    Optional<TagDictionary> optional = service.getTagDictionary(getNamespace());
    if (optional.isPresent())
    {
      // The lookup may find this dictionary itself; only a dictionary with a different name
      // counts as a duplicate.
      BTagDictionary comp = (BTagDictionary)optional.get();
      // Names are compared rather than references, so a different dictionary that has the same
      // name is not reported.
      if (!comp.getName().equals(this.getName()))
      {
        return comp;
      }
    }
    
    return null;
  }
  
///////////////////////////////////////////////////////////////////////////
// Object Interface Methods
///////////////////////////////////////////////////////////////////////////

  @Override 
  public String toString(Context cx)
  {
    String name = getDisplayName(cx);
    if (name != null)
      return lex.getText("tag.dictionary.shortName", new Object[] {name});
    else
      return super.toString(cx);
  }
  
  public boolean isParentLegal(BComponent parent)
  {
    // Only a TagDictionaryService may hold a dictionary, which keeps service lookups able to find
    // it.
    return (parent instanceof TagDictionaryService);
  }
  
  /**
   * @throws NotRunningException if the dictionary is not operational.
   */
  @Override
  public Iterator<TagInfo> getTags()
  {
    // Every entry point checks isOperational first, so faulted or disabled dictionaries expose no
    // definitions.
    if (!isOperational())
    {
      throw new NotRunningException(String.format("TagDictionary: %s is not operational", getName()));
    }
    
    return this.getTagDefinitions().iterator();
  }

  /**
   * @throws NotRunningException if the dictionary is not operational.
   */
  @Override
  public Iterator<TagGroupInfo> getTagGroups()
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("TagDictionary: %s is not operational", getName()));
    }
    
    return this.getTagGroupDefinitions().iterator();
  }
  
  /**
   * @throws NotRunningException if the dictionary is not operational.
   */
  public Iterator<RelationInfo> getRelations()
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("TagDictionary: %s is not operational", getName()));
    }
    
    return this.getRelationDefinitions().iterator();
  }
  
  public Collection<TagInfo> getValidTags(Entity entity)
  {
    ArrayList<TagInfo> result = new ArrayList<>();

    // getTags throws NotRunningException when the dictionary is not operational, so this method
    // throws instead of returning an empty list.
    Iterator<TagInfo> i = this.getTags();
    while (i.hasNext()) 
    {
      TagInfo tag = i.next();
      if (tag.isValidFor(entity))  
      {
        result.add(tag);
      }
    }
    
    return result;
  }
  
  public Collection<TagGroupInfo> getValidTagGroups(Entity entity)
  {
    ArrayList<TagGroupInfo> result = new ArrayList<>();
    
    // getTagGroups throws the same way, so a dictionary that is not operational never returns a
    // partial list.
    Iterator<TagGroupInfo> i = this.getTagGroups();
    while (i.hasNext())
    {
      TagGroupInfo group = i.next();
      if(group.isValidFor(entity))
      {
        result.add(group);
      }
    }
    
    return result;
  }

///////////////////////////////////////////////////////////////////////////
// BIStatus Interface Methods
///////////////////////////////////////////////////////////////////////////

  public final boolean isDisabled()
  {
    return getStatus().isDisabled();
  }
  
  public final boolean isFault()
  {
    return getStatus().isFault();
  }
  
///////////////////////////////////////////////////////////////////////////
// Operational Interface Methods
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Operational if the dictionary has been enabled and does not have any fatal faults.
   * 
   * @return true if the dictionary is operational, otherwise false;
   */
  public final boolean isOperational()
  {
    BStatus status = getStatus();
    
    // fatalFault is checked on its own so a status overwritten from outside cannot make the
    // dictionary operational.
    return !fatalFault && !status.isDisabled() && !status.isFault();
  }
  
///////////////////////////////////////////////////////////////////////////
// Status and Import
///////////////////////////////////////////////////////////////////////////

  /**
   * Update the status of the dictionary to correctly reflect the internal state.
   */
  public final void updateStatus()
  {
    // Only the disabled and fault bits are built up; any other bits in the old status are dropped.
    int oldStatus = getStatus().getBits();
    int newStatus = 0;
    
    // The disabled bit follows the enabled property; the fault bit follows the internal
    // fault flags independently.
    if (!getEnabled())
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      // newStatus starts at zero, so this clear and the one below are no-ops kept for symmetry.
      newStatus &= ~BStatus.DISABLED;
    }
    
    if (fatalFault || namespaceFault)
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }
    
    // The status is written only on a real change, which avoids change events and the changed
    // callback looping back here.
    if (oldStatus != newStatus)
    {
      setStatus(BStatus.make(newStatus));
    }
  }
  
  public boolean isImportable() 
  { 
    return true; 
  }
    
  public void doImportDictionary(BOrd file)
  {
    System.out.println(file);
    // The ord is stored before the import so the next import action defaults to this file.
    setImportDictionaryOrd(file);
    ImportUtil.ImportTagDictionary(this, file);
  }
  
  @Override
  public BValue getActionParameterDefault(Action action)
  {
    if(action.equals(importDictionary))
    {
      // The import action defaults to the last imported ord instead of the static home default.
      return getImportDictionaryOrd();
    }
    return super.getActionParameterDefault(action);
  }
 // Icon for BTagDictionary
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("tag.png");
  
  public static Context importContext = new BasicContext();
  
  public static Logger logger = Logger.getLogger("tagdictionary");
  // Lexicon text comes from this type's module, so tag.dictionary.shortName must be defined there.
  public static final Lexicon lex = Lexicon.make(TYPE.getModule().getModuleName());
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  /**
   * Whether this dictionary has a fatal fault, set when the dictionary limit is reached or the
   * service is in fault at start.
   */
  private boolean fatalFault;
  /**
   * Whether this dictionary's namespace is empty or duplicates another dictionary's namespace.
   */
  private boolean namespaceFault;
}
