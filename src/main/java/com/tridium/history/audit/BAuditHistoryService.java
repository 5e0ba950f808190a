package com.tridium.history.audit;

import java.util.StringJoiner;
import java.util.logging.Level;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistorySource;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.SecurityAuditEvent;
import javax.baja.security.SecurityAuditor;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * The Audit History Service logs audit activities to a history.
 *
 */
@NiagaraType
@NiagaraProperties(
{
  // Overrides the inherited default; started() still replaces the id with one built from the
  // station name.
  @NiagaraProperty(
      name = "historyConfig",
      type = "BHistoryConfig",
      defaultValue = "new BHistoryConfig(BHistoryId.make(\"station\", \"AuditHistory\"), BTypeSpec.make(\"history\", \"AuditRecord\"))",
      override = true  
      ),
  @NiagaraProperty(
      name = "SecurityAuditHistorySource",
      type = "BSecurityAuditHistorySource",
      defaultValue = "new BSecurityAuditHistorySource()"
      )    
})
public class BAuditHistoryService
  extends BAbstractAuditHistorySource
  implements BIService, Auditor, BIHistorySource, BIRestrictedComponent
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/**
* Slot for the {@code historyConfig} property.
*/
  public static final Property historyConfig = newProperty(0,
 new BHistoryConfig(BHistoryId.make("station", "AuditHistory"), BTypeSpec.make("history", "AuditRecord")),
null);

/**
* Slot for the {@code SecurityAuditHistorySource} property.
*/
  public static final Property SecurityAuditHistorySource = newProperty(0, new BSecurityAuditHistorySource(), null);

/**
* Get the {@code SecurityAuditHistorySource} property.
*/
  public BSecurityAuditHistorySource getSecurityAuditHistorySource() { return (BSecurityAuditHistorySource)get(SecurityAuditHistorySource); }

/**
* Set the {@code SecurityAuditHistorySource} property.
*/
  public void setSecurityAuditHistorySource(BSecurityAuditHistorySource v) { set(SecurityAuditHistorySource, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
      
  public static final Type TYPE = Sys.loadType(BAuditHistoryService.class);
  
  @Override
  protected BTypeSpec getRecordType()
  {
    // Must match the type in the historyConfig default so the stored schema agrees.
    return BTypeSpec.make("history", "AuditRecord");
  }
  
  @Override
  protected BHistoryId getHistoryId()
  {         
    // Built from the station name at start time, not the fixed "station" id in the default config.
    return BHistoryId.make(Sys.getStation().getStationName(), "AuditHistory");
  }
  
  @Override
  protected void auditStarted()
  {                    
    // Add this as the global auditor for the system.
    Sys.setAuditor(this);
  }

  @Override
  protected void auditStopped()
  {
    // Remove this as the global auditor for the system.
    Sys.setAuditor(null);
  }
  
////////////////////////////////////////////////////////////////
// BIService Methods
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return serviceTypes; }
  
  /**
   * Service started callback.
   */
  @Override
  public void serviceStarted() throws Exception
  {
  }
  
  /**
   * Service stopped callback.
   */
  @Override
  public void serviceStopped() throws Exception
  {
    // Stopping the service clears the global auditor and the history reference.
    stopAudit();
  }

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {                                       
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);    
  }    

////////////////////////////////////////////////////////////////
// Auditor Methods
////////////////////////////////////////////////////////////////

  @Override
  public void audit(AuditEvent event)
  {
    // Decides whether the event goes to the security log, the history, or both.
    boolean shouldAudit = checkSecurityAudit(event);
       
    if(shouldAudit)
    {
      audit(BAuditRecord.fromEvent(event));
    }
  }
  
  /**
   * Handle the logging of the event to the Security Audit log if appropriate.
   * Determine if we should also write the event to the Audit History.
   * Login, Logout, Login Failure and Logout (Timeout) events should not be
   * written to the history if they are written to the security audit log.
   * @param event the event to check and potentially write
   * @return true if we should also write this to the history
   */
  private static boolean checkSecurityAudit(final AuditEvent event)
  {
    final SecurityAuditor securityAuditor = Sys.getSecurityAuditor();
    
    // Determine if we should write to history or not.
    if(event.getOperation().equals("Login") ||
       event.getOperation().equals("Logout") ||
       event.getOperation().equals("Login Failure") ||
       event.getOperation().equals("Logout (Timeout)"))
    {
      // Write to Security Audit Log only.
      if(securityAuditor != null)
      {
        // Login events go only to the security audit log; the old value is added only when it is
        // non-empty.
        String message = event.getTarget() + " | " + event.getSlotName(); //$NON-NLS-1$
        
        final String oldValue = event.getOldValue();
        if(oldValue != null && !oldValue.isEmpty())
        {
          message += (" | " + event.getOldValue()); //$NON-NLS-1$
        }
        
        final SecurityAuditEvent securityEvent = new SecurityAuditEvent(
            event.getOperation(),
            event.getUserName(),
            message);
        securityAuditor.audit(securityEvent);
      }
      
      // False even with no security auditor, so these events are never written to the history.
      return false;
    }
    else if(event.getOperation().equals("Recategorized"))
    {
      
      // Security Audit log
      if(securityAuditor != null)
      {
        String message = LEX.getText("securityHistory.recategorizedMessage", new Object[] {//$NON-NLS-1$
            event.getTarget(), event.getOldValue(), event.getValue() });
        
        final SecurityAuditEvent securityEvent = new SecurityAuditEvent(
            event.getOperation(),
            event.getUserName(),
            message);
        securityAuditor.audit(securityEvent);
      }
     
      // Do not write to AuditHistory
      return false;
    }
    else if(event.getOperation().equals("Changed"))
    {     
      try
      {
        boolean securityProperty = false;
        // The slot path is resolved against the running station to read the security facet of each
        // slot.
        BComplex target =  (BComplex)BOrd.make("station:|slot:" + event.getTarget()).get();//$NON-NLS-1$
        // For example "right0/type" is walked as right0 and then type.
        final String[] slots = event.getSlotName().split("/"); //$NON-NLS-1$
        final StringJoiner targetJoiner = new StringJoiner("/"); //$NON-NLS-1$
        targetJoiner.add(event.getTarget());
        
        for (int i = 0; i < slots.length; i++)
        {
          //Should properly handle an event with slot names like: right0/type
          String slot = slots[i];
          
          // Once a security slot is found the walk stops going deeper, but the joiner still
          // collects the parent path.
          if (!securityProperty)
          {
            // The security facet of each slot is read, defaulting to false when the facet is
            // absent.
            if (target.getSlotFacets(target.getSlot(slot)).getb("security", false))
            {
              securityProperty = true;
            }
            else if (i < (slots.length - 1))
            {
              target = (BComplex) target.get(slot);
            }
          }
          
          // Every slot except the last is joined onto the target path, and the last slot is
          // reported on its own.
          if (i < (slots.length  - 1))
          {
            targetJoiner.add(slot);
          }
        }
        
        if (securityProperty)
        {
          //Write security audit event
          if (securityAuditor != null)
          {
            String message = LEX.getText("securityHistory.changedMessage", new Object[] {//$NON-NLS-1$
                targetJoiner.toString(), slots[slots.length - 1], event.getOldValue(), event.getValue() });
            
            final SecurityAuditEvent securityEvent = new SecurityAuditEvent(
                "Changed",
                event.getUserName(),
                message);
            securityAuditor.audit(securityEvent);
          }
        }
      }
      catch (Exception e)
      {
        if (BHistoryService.logger.isLoggable(Level.FINE))
        {
          BHistoryService.logger.log(Level.FINE, "Failed to check AuditEvent target for security property.", e); //$NON-NLS-1$
        }
      }
      
      // Continue to write AuditEvent to history.
      return true;
    }
    
    
    // Write History
    return true;
  }
  
  private static final Type[] serviceTypes = { TYPE };

  private static final Lexicon LEX = Lexicon.make("history"); //$NON-NLS-1$
  
}
