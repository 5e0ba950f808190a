package com.tridium.orion.priv.audit;

import com.tridium.orion.BAuditMode;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.sys.Nre;

import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BOrionAudit is the Orion object used by the Orion implementation
 * of auditing.
 */
public class BOrionAudit
  extends BOrionObject
{

  ////////////////////////////////////////////////////////////////
  // Audit Properties
  ////////////////////////////////////////////////////////////////
  public static final Property id = newProperty(0, 0, BOrionAudit.ID_KEY);

  /**
   * This is the record key declared by the id property.
   */
  public int getId() { return getInt(id); }

  public void setId(int v) { setInt(id, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);

  public BAbsTime getTimestamp() { return (BAbsTime) get(timestamp); }

  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property userName =
    newProperty(0, "", BFacets.make(BFacets.make("indexed", true),
        BFacets.make("width", 64)));

  /**
   * Indexed and limited to 64 characters, as set by the property facets.
   */
  public String getUserName() { return getString(userName); }

  public void setUserName(String v) { setString(userName, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property objectTypeSpec =
    newProperty(0, BTypeSpec.DEFAULT, BFacets.make("width", 64));

  public BTypeSpec getObjectTypeSpec() { return (BTypeSpec) get(objectTypeSpec); }

  public void setObjectTypeSpec(BTypeSpec v) { set(objectTypeSpec, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property objectDisplay =
    newProperty(0, "", BFacets.make("width", 512));

  public String getObjectDisplay() { return getString(objectDisplay); }

  public void setObjectDisplay(String v) { setString(objectDisplay, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property auditType =
    newProperty(0, BOrionAuditType.unspecified, null);

  public BOrionAuditType getAuditType() { return (BOrionAuditType) get(auditType); }

  public void setAuditType(BOrionAuditType v) { set(auditType, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property slotName =
    newProperty(0, "", BFacets.make("width", 64));

  public String getSlotName() { return getString(slotName); }

  public void setSlotName(String v) { setString(slotName, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property oldValue =
    newProperty(0, "", BFacets.make("width", 128));

  /**
   * The width facet limits the stored string to 128.
   */
  public String getOldValue() { return getString(oldValue); }

  public void setOldValue(String v) { setString(oldValue, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property newValue =
    newProperty(0, "", BFacets.make("width", 128));

  public String getNewValue() { return getString(newValue); }

  public void setNewValue(String v) { setString(newValue, v, null); }

  ////////////////////////////////////////////////////////////////
  // Audit
  ////////////////////////////////////////////////////////////////

  @Override
  public final boolean isAuditable() { return false; }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return getTypeFromSpace(TYPE); }

  /**
   * getType() resolves through getTypeFromSpace, so TYPE is also cast to OrionType below.
   */
  public static final Type TYPE = Sys.loadType(BOrionAudit.class);

  public static final OrionType ORION_TYPE = (OrionType)BOrionAudit.TYPE;

  /**
   * These are codes passed to fw(); ORION_GET_ORIG_VALUE reads a property's value from before the
   * change.
   */
  public static final int ORION_INIT_ORIG = 702;
  public static final int ORION_GET_ORIG_VALUE = ORION_INIT_ORIG + 1;

  ////////////////////////////////////////////////////////////////
  // Public Helper Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Assuming that auditing is enabled for the given object, generates
   * an auditRecord of type "added"
   *
   * @param obj        The object that was added (created) to the database
   * @param userName   The programmatic user name that triggered the change
   * @param session    The current Orion session
   */
  public static void auditCreated(BIOrionObject obj, String userName, BAuditMode auditMode, OrionSession session)
  {
    // databaseRecord and both write a row; auditEvent and both send to Nre.auditor. Other modes do
    // neither.
    if ((auditMode.equals(BAuditMode.both)) || (auditMode.equals(BAuditMode.databaseRecord)))
    {
      BOrionAudit audit = makeAuditRecord(obj, userName, session);
      audit.setAuditType(BOrionAuditType.created);
      session.insert(audit);
    }

    if ((auditMode.equals(BAuditMode.both)) || (auditMode.equals(BAuditMode.auditEvent)))
    {
      // When no system auditor is installed, the event is dropped without an error.
      Auditor auditor = Nre.auditor;
      if (auditor != null)
        auditor.audit(makeAuditEvent(obj, session, "Added", "", "", "", userName));
    }
  }

  /**
   * Assuming that auditing is enabled for the given object, generates
   * an auditRecord of type "deleted"
   *
   * @param obj      The object that was removed (deleted) from the database
   * @param userName The programmatic user name that triggered the change
   * @param session  The current Orion session
   */
  public static void auditDeleted(BIOrionObject obj, String userName, BAuditMode auditMode, OrionSession session)
  {

    if ((auditMode.equals(BAuditMode.both)) || (auditMode.equals(BAuditMode.databaseRecord)))
    {
      BOrionAudit rec = makeAuditRecord(obj, userName, session);
      rec.setAuditType(BOrionAuditType.deleted);

      session.insert(rec);
    }

    if ((auditMode.equals(BAuditMode.both)) || (auditMode.equals(BAuditMode.auditEvent)))
    {
      Auditor auditor = Nre.auditor;
      if (auditor != null)
        auditor.audit(makeAuditEvent(obj, session, "Removed", "", "", "", userName));
    }
  }

  /**
   * Assuming that auditing is enabled for the given object, generates
   * an auditRecord of type "modified"
   *
   * @param obj       The object that was modified in the database
   * @param property  The property that was changed
   * @param userName  The programmatic user name that triggered the change
   * @param session   The current Orion session
   */

  public static void auditModified(BIOrionObject obj, Property property, String userName, BAuditMode auditMode, OrionSession session)
  {
    if ((auditMode.equals(BAuditMode.both)) || (auditMode.equals(BAuditMode.databaseRecord)))
    {
      BOrionAudit rec = makeAuditRecord(obj, userName, session);
      rec.setAuditType(BOrionAuditType.modified);
      rec.setSlotName(property.getName());

      // The original value must be read before the change is committed, because obj.get already
      // gives the new value.
      BValue oldValue = (BValue)((BObject)obj).fw(ORION_GET_ORIG_VALUE,property,null,null,null);
      BValue newValue = obj.get(property);

      // A reference is audited by the display string of its target, not by its raw value.
      if (property.getType().equals(BRef.TYPE))
      {
        rec.setOldValue(makeRefString((BRef)oldValue,session));
        rec.setNewValue(makeRefString((BRef)newValue,session));
      }
      else
      {
        rec.setOldValue(oldValue.toString(session));
        rec.setNewValue(newValue.toString(session));
      }

      session.insert(rec);
    }

    if ((auditMode.equals(BAuditMode.both)) || (auditMode.equals(BAuditMode.auditEvent)))
    {
      Auditor auditor = Nre.auditor;
      if (auditor != null)
      {
        // The old and new values are read again here, so auditEvent mode works even when no record
        // was written.
        BValue oldValue = (BValue)((BObject)obj).fw(ORION_GET_ORIG_VALUE,property,null,null,null);
        BValue newValue = obj.get(property);

        if (property.getType().equals(BRef.TYPE))
        {
          auditor.audit(makeAuditEvent(obj, session, "Changed", property.getName(), makeRefString((BRef)oldValue,session),
              makeRefString((BRef)newValue,session), userName));
        }
        else
          auditor.audit(makeAuditEvent(obj,session,"Changed", property.getName(), oldValue.toString(session),
            newValue.toString(session),userName));
      }
    }
  }

  /**
   * Get the string representation of a BOrionObject reference,
   * using the display string of the target object.
   * Null references are represented as the string "null".
   * This is used for audit records.
   */
  private static String makeRefString(BRef ref, OrionSession session)
  {
    // A reference with no resolvable target is audited as the literal "null".
    BIOrionObject target = ref.getTarget(session);
    return target == null ? "null" : target.toDisplayString(session);
  }

  private static BOrionAudit makeAuditRecord(BIOrionObject obj, String userName, OrionSession session)
  {
    // The id is left unset here; auditType, and for modified records the slot and values, are
    // filled in by the caller.
    BOrionAudit rec = new BOrionAudit();

    rec.setTimestamp(BAbsTime.now());
    rec.setUserName(userName);
    rec.setObjectTypeSpec(obj.getOrionType().getTypeSpec());
    rec.setObjectDisplay(obj.toDisplayString(session));

    return rec;
  }

  private static AuditEvent makeAuditEvent(BIOrionObject obj, OrionSession session, String operation, String slotName,
                                           String oldValue, String value, String userName)
  {
    String user = userName;
    // Builds the event target as "Orion <type display name>, <object display>".
    String targetUrl = "Orion " + obj.getOrionType().getDisplayName(null) + ", " + obj.toDisplayString(session);


    return new AuditEvent(operation,targetUrl,slotName,oldValue,value, user);
  }
}
