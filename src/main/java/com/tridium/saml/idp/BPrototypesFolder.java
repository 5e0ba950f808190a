package com.tridium.saml.idp;

import com.tridium.saml.utils.SAMLUtils;

import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BNameMap;

/**
 * BPrototypesFolder holds the name prototypes of a {@link BCircleOfTrust}; each
 * entry is a BString whose value matches its name.
*
 */
@NiagaraType
public class BPrototypesFolder extends BFolder
{
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  
 public Type getType() { return TYPE; }
 /**
  * Type handle for this folder.
  */
 public static final Type TYPE = Sys.loadType(BPrototypesFolder.class);
 
///////////////////////////////////////////////////////////////////////////
// Children
/////////////////////////////////////////////////////////////////////////// 

 /**
  * @param child BComponent
  * @return if child/property of type BString
  */
 public boolean isChildLegal(BComponent child) {
   // Exact type comparison, so subclasses of BString are rejected.
   return (child.getType() == BString.TYPE);
 } 
 
  /**
  * {@inheritDoc}
  */
 @Override
 public void checkRename(Property prop, String newName, Context cx)
 {
    // Only renames done by changed() with RENAME_CONTEXT are allowed; users cannot rename entries
    // directly.
    if (cx != RENAME_CONTEXT){
        throw new IllegalNameException("saml", "saml.cotPrototypes.rename", new Object[0]);
    }
 }
 /**
  * When a BString is added to the prototypes folder of {@link BCircleOfTrust}, the added
  * prototype has a default value of its name and this value needs to be synced to the name.
  */
 @Override
 public void changed(Property prop, Context cx)
 {
   // Every entry is a BString, which checkAdd enforces.
   BString newProp = (BString)this.get(prop);
   // Renames the slot to match the new value, for example a value changed to "foo" renames the
   // slot to "foo". The rename must come before super.changed so that listeners see the matched
   // name.
   this.rename(prop, newProp.toString(),RENAME_CONTEXT);
   super.changed(prop, cx);
 }

 @Override
 public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx)
 {
   if (value instanceof BNameMap) 
   {
     // Display-name maps are refused, because they would let the shown name differ from the value.
     throw new LocalizableRuntimeException("saml", "saml.cotPrototypes.changeDisplayName");
   }
   if (!(value instanceof BString))
   {
     // Only BString entries are allowed, since changed() and started() read every entry as a string.
     throw new IllegalArgumentException("Prototype entries must be BString values");
   }
 }

/*
 * BPrototypesFolder is created with a started check, this checks to ensure that the property names
 * and their associated values are the same as the rename from CHANGE is being bypassed by the 
 * custom rename context for dialog input validation (which needs the property names/values to not be an exact match).
 */
 @Override
 public void started()
   throws Exception
 {
   Property[] propArray = this.getPropertiesArray();
   for (Property property : propArray)
   {
     // Entries whose name and value differ are removed at startup, so every surviving entry has a
     // name equal to its value.
     if (!property.getName().equals(this.getString(property)))
     {
       SAMLUtils.log(Level.SEVERE, "Mismatch between prototype name and value for circle of trust <" + this.getParent().getName() + ">'s <" + property.getName() + "> prototype. Removing prototype.");
       this.remove(property);
     }
   }
   // The parent starts only after mismatched entries have been removed.
   super.started();
 }

  /**
   * A private identity marker; a context is accepted only when it is this exact instance.
   */
  private static Context RENAME_CONTEXT = new BasicContext();
}
