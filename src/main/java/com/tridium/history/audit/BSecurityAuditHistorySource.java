package com.tridium.history.audit;

import com.tridium.sys.Nre;
import com.tridium.util.HistoryCategoryUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.SecurityAuditEvent;
import javax.baja.security.SecurityAuditor;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;

/**
 * This is the actual security auditor. It writes a SecurityAuditRecord
 * history.
 */
@NiagaraType
@NiagaraProperty(
  name = "historyConfig",
  type = "BHistoryConfig",
  defaultValue = "new BHistoryConfig(BHistoryId.make(\"station\", \"Security History\"), BTypeSpec.make(\"history\", \"SecurityAuditRecord\"))",
  override = true
)
public class BSecurityAuditHistorySource extends BAbstractAuditHistorySource
  implements SecurityAuditor, BIRestrictedComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "historyConfig"

  /**
   * Slot for the {@code historyConfig} property.
   * Configuration of the source history.
   * @see #getHistoryConfig
   * @see #setHistoryConfig
   */
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(BHistoryId.make("station", "Security History"), BTypeSpec.make("history", "SecurityAuditRecord")), null);

  //endregion Property "historyConfig"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  /** The type for this object of class BSecurityAuditHistorySource. */
  public static final Type TYPE = Sys.loadType(BSecurityAuditHistorySource.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  /**
   * The audit record type used when starting this up.
   *
   * @return the audit record type to use
   */
  @Override
  protected BTypeSpec getRecordType()
  {
    // The record type is a history-module SecurityAuditRecord, matching the type used in the
    // historyConfig default.
    return BTypeSpec.make("history", "SecurityAuditRecord");
  }

  /**
   * The id to use when registering objects in the History Space.
   * This is basically the history name to use.
   *
   * @return id to use when setting up our history
   */
  @Override
  protected BHistoryId getHistoryId()
  {
    // The history is keyed by the running station's name, so the id depends on the station this
    // component is in.
    String station = Sys.getStation().getStationName();
    return BHistoryId.make(station, "SecurityHistory");
  }

  /**
   * Method called to start auditing.
   */
  @Override
  protected void auditStarted()
  {
    // Registering the auditor is run as a privileged action, so the permission check is made
    // against this module rather than every caller on the stack.
    AccessController.doPrivileged((PrivilegedAction<Object>) () ->
    {
      Nre.setSecurityAuditor(this);
      return null;
    });
  }

  /**
   * Method called to cleanly stop auditing.
   */
  @Override
  protected void auditStopped()
  {
    // Clears the registered auditor with the same privilege as in auditStarted.
    AccessController.doPrivileged((PrivilegedAction<Object>) () ->
    {
      Nre.setSecurityAuditor(null);
      return null;
    });
  }

  /**
   * Each security event is turned into a new record and passed to the inherited audit method that
   * stores it.
   */
  @Override
  public void audit(SecurityAuditEvent event)
  {
    BSecurityAuditRecord rec = BSecurityAuditRecord.fromEvent(event);
    this.audit(rec);
  }

  public void stopped()
  {
    this.stopAudit();
  }

  /**
   * Rejects any parent that is not a BAuditHistoryService. checkForDuplicates then applies the
   * duplicate rule under that parent.
   */
  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    if (!parent.getType().is(BAuditHistoryService.TYPE))
    {
      throw new IllegalChildException("baja", "IllegalChildException.parentAndChild",
        new Object[] { parent.getType(), this.getType() });
    }

    BIRestrictedComponent.checkForDuplicates(parent, this, false);
  }

  /**
   * Reuses the category mask of the parent service's audit history. The parent flag makes the
   * lookup run once, and later calls return empty.
   */
  @Override
  protected Optional<BCategoryMask> getHistoryCategoryMask(HistoryDatabaseConnection conn, BIHistory history)
  {
    BComplex parent = this.getParent();
    Property propertyInParent = this.getPropertyInParent();
    int flags = this.getParent().getFlags(propertyInParent);
    // flag bit 0x10000000 marks that the mask has already been looked up once
    if ((flags & 0x10000000) != 0)
    {
      return Optional.empty();
    }

    Optional<BCategoryMask> result = Optional.empty();

    // Any other parent, or a missing audit history, results in empty. The flag is still set below,
    // so the lookup is not retried.
    if (parent instanceof BAuditHistoryService)
    {
      BAuditHistoryService auditHistoryService = (BAuditHistoryService)parent;
      BHistoryId auditHistoryId = auditHistoryService.getHistoryConfig().getId();
      BIHistory auditHistory = conn.getHistory(auditHistoryId);
      if (auditHistory != null)
      {
        BCategoryService categoryService =
          (BCategoryService)Sys.getService(BCategoryService.TYPE);
        // The history ord is converted to shorthand for this station before the category map
        // lookup. A mask that is not found becomes empty rather than null.
        BOrd historyOrd =
          HistoryCategoryUtil.convertToShorthand(auditHistory.getOrdInSession(),
            Sys.getStation().getStationName());
        BCategoryMask mask = categoryService.getOrdMap().getCategoryMask(historyOrd);
        result = Optional.ofNullable(mask);
      }
    }

    // The flag is set on the parent's slot, not on this component, so it lives in the parent's
    // flags for the property that holds this source.
    parent.setFlags(propertyInParent, flags | 0x10000000);
    return result;
  }
}
