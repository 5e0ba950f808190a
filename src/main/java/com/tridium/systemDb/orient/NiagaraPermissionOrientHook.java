package com.tridium.systemDb.orient;

import com.orientechnologies.orient.core.command.OCommandExecutor;
import com.orientechnologies.orient.core.command.OCommandRequestText;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseListener;
import com.orientechnologies.orient.core.db.document.ODatabaseDocument;
import com.orientechnologies.orient.core.hook.ODocumentHookAbstract;
import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.tridium.systemDb.BSystemDb;
import com.tridium.systemDb.BSystemDbService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.category.BCategoryMask;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 *  NiagaraPermissionOrientHook enforces the Niagara security model on vertex records in the System Database.
 *  Creates, updates and deletes require adminWrite permission on the SystemDatabase and on the record's
 *  categories; reads require operatorRead permission on the record's categories.  Forbidden modifications
 *  throw a permission exception.
 */
public class NiagaraPermissionOrientHook extends ODocumentHookAbstract implements ODatabaseListener
{
  private NiagaraPermissionOrientHook() {}

  private NiagaraPermissionOrientHook(ODatabaseDocument database)
  {
    super(database);
  }

  /**
   *  Primary constructor for the NiagaraPermissionOrientHook.
   */
  NiagaraPermissionOrientHook(ODatabaseDocument database, Context cx)
  {
    // Order matters: the user must be set before registerOnDatabase, which derives canWriteToSysDb
    // from it and logs it.
    this(database);
    setNiagaraUser(cx);
    registerOnDatabase(database);
    // Only records of class V and its subclasses pass through these hooks; other classes are not
    // checked here.
    setIncludeClasses("V");
  }

  @Override
  public ORecordHook.RESULT onRecordBeforeCreate(ODocument document)
  {
    // Writes need two things: adminWrite on the SystemDatabase, fixed when the connection was
    // opened, and adminWrite on this record's categories.
    if (canWriteToSysDb && hasPermission(document, BPermissions.adminWrite))
    {
      logEvent(document, CREATE_EVENT, false);
      return ORecordHook.RESULT.RECORD_NOT_CHANGED;
    }
    logEvent(document, CREATE_EVENT, true);
    throw generatePermissionException(BPermissions.adminWrite);
  }

  /**
   *  Records the user cannot read are skipped, or, if failOnInaccessibleRead is set,
   *  a {@link PermissionException} is thrown.
   */
  @Override
  public ORecordHook.RESULT onRecordBeforeRead(ODocument document)
  {
    // When set, reads are neither checked nor logged.
    if (skipReadPermissionCheck)
    {
      return ORecordHook.RESULT.RECORD_NOT_CHANGED;
    }
    if (hasPermission(document, BPermissions.operatorRead))
    {
      logEvent(document, READ_EVENT, false);
      return ORecordHook.RESULT.RECORD_NOT_CHANGED;
    }
    logEvent(document, READ_EVENT, true);
    if (failOnInaccessibleRead)
    {
      throw new PermissionException("User does not have operatorRead permission on SystemDb Entity");
    }
    // The read is forbidden, so the record is skipped.
    return ORecordHook.RESULT.SKIP;
  }

  @Override
  public ORecordHook.RESULT onRecordBeforeUpdate(ODocument document)
  {
    if (canWriteToSysDb && hasPermission(document, BPermissions.adminWrite))
    {
      logEvent(document, UPDATE_EVENT, false);
      return ORecordHook.RESULT.RECORD_NOT_CHANGED;
    }
    logEvent(document, UPDATE_EVENT, true);
    throw generatePermissionException(BPermissions.adminWrite);
  }

  @Override
  public ORecordHook.RESULT onRecordBeforeDelete(ODocument document)
  {
    if (canWriteToSysDb && hasPermission(document, BPermissions.adminWrite))
    {
      logEvent(document, DELETE_EVENT, false);
      return ORecordHook.RESULT.RECORD_NOT_CHANGED;
    }
    logEvent(document, DELETE_EVENT, true);
    throw generatePermissionException(BPermissions.adminWrite);
  }

  @Override
  public ORecordHook.DISTRIBUTED_EXECUTION_MODE getDistributedExecutionMode()
  {
    // BOTH runs the hook wherever the operation is executed in a distributed setup, so checks are
    // not bypassed on any node.
    return ORecordHook.DISTRIBUTED_EXECUTION_MODE.BOTH;
  }

  //region ODatabaseListener methods
  @Override
  public void onCreate(ODatabase db)
  {}

  @Override
  public void onDelete(ODatabase db)
  {}

  @Override
  public void onOpen(ODatabase db)
  {}

  @Override
  public void onBeforeTxBegin(ODatabase db)
  {}

  @Override
  public void onBeforeTxRollback(ODatabase db)
  {}

  @Override
  public void onAfterTxRollback(ODatabase db)
  {}

  @Override
  public void onBeforeTxCommit(ODatabase db)
  {}

  @Override
  public void onAfterTxCommit(ODatabase db)
  {}

  @Override
  public void onClose(ODatabase db)
  {
    // Decrements the shared count that registerOnDatabase incremented for this connection.
    NiagaraPermissionOrientHook.OPEN_CONNECTIONS.decrementAndGet();
  }

  @Override
  public void onBeforeCommand(OCommandRequestText iCommand, OCommandExecutor executor)
  {}

  @Override
  public void onAfterCommand(OCommandRequestText iCommand, OCommandExecutor executor, Object result)
  {}

  @Override
  public boolean onCorruptionRepairDatabase(ODatabase database, String iReason, String iWhatWillbeFixed)
  {
    // Declines the repair request.
    return false;
  }
  //endregion

  //region Helper Methods
  /**
   * Sets the Niagara user of this connection from the provided context.
   */
  private void setNiagaraUser(Context cx)
  {
    // A System index context gets the INDEX_USER, which can access everything.
    if (cx != null && cx == SystemIndexContextHolder.INDEX_CONTEXT)
    {
      user = INDEX_USER;
    }
    else
    {
      user = computeNiagaraUser(cx);
    }
    // The user may be null, in which case all operations are allowed.
  }

  /**
   * @return The Niagara user represented by the provided context or as a fallback, returns the current authenticated user.
   */
  static BUser computeNiagaraUser(Context cx)
  {
    BUser user = null;
    if (cx != null)
    {
      user = cx.getUser();
      if (user == null)
      {
        BObject userNameFacet = cx.getFacet("username");
        if (userNameFacet instanceof BString)
        {
          user = BUserService.getService().getUser(userNameFacet.toString(null));
        }
      }
    }
    if (user == null)
    {
      user = BUser.getCurrentAuthenticatedUser();
    }
    return user;
  }

  /**
   *  Register this hook on the provided database.
   */
  private void registerOnDatabase(ODatabase<?> db)
  {
    // Unrestricted connections get write access without a lookup; for any other user, a failed or
    // throwing adminWrite check on the SystemDatabase leaves the flag false, so every create,
    // update and delete on this connection is rejected regardless of record categories.
    canWriteToSysDb = (user == null) || user == INDEX_USER;
    if (!canWriteToSysDb)
    {
      try
      {
        //noinspection ConstantConditions
        user.check(((BSystemDbService)Sys.getService(BSystemDbService.TYPE)).getSystemDatabase(), BPermissions.adminWrite);
        canWriteToSysDb = true;
      }
      catch (Exception pe)
      {
        canWriteToSysDb = false;
      }
    }
    db.registerHook(this);
    db.registerListener(this);
    // Paired with the decrement in onClose; the count stays balanced only if every connection that
    // registers this hook also closes through this listener.
    NiagaraPermissionOrientHook.OPEN_CONNECTIONS.incrementAndGet();
    if (LOG.isLoggable(Level.FINE))
    {
      final String access = canWriteToSysDb ? "with" : "without";
      LOG.log(Level.FINE, () -> "User '" + user + "' made a connection (" + db + ") to the SystemDatabase " + access + " adminWrite access to it.");
    }
  }

  /**
   * Checks if the Niagara user of this connection has the necessary permissions to perform the
   * operation in progress.
   *
   * @param document        The current document (record) represented in the working operation being processed.
   * @param requiredPermissions The permissions required to perform the operation.
   * @return true if the operation is permitted.
   */
  private boolean hasPermission(ODocument document, BPermissions requiredPermissions)
  {
    // A null user and INDEX_USER both bypass every category check, so reads, creates, updates and
    // deletes are all allowed.
    if ((user == null) || (user == INDEX_USER))
    {
      return true;
    }

    // The stored mask is a string encoding decoded with BCategoryMask.DEFAULT; records without it
    // fall back to the user's permissions on the SystemDatabase itself.
    Object encodedMask = document.field("CategoryMask");
    if (encodedMask != null)
    {
      BCategoryMask categoryMask = (BCategoryMask)BCategoryMask.DEFAULT.decodeFromString(encodedMask.toString());
      BPermissionsMap pmap = user.getPermissions();
      BPermissions permissions = pmap.getCategoryPermissions(categoryMask);
      return permissions.has(requiredPermissions);
    }
    else
    {
      // If no mask found, check the permissions on the SystemDatabase itself.
      return user.getPermissionsFor(((BSystemDbService)Sys.getService(BSystemDbService.TYPE)).getSystemDatabase()).has(requiredPermissions);
    }

  }

  /**
   * @param requiredPermissions The permission required to perform the operation.
   * @return A {@link PermissionException} with the appropriate message when an operation is forbidden.
   */
  private PermissionException generatePermissionException(BPermissions requiredPermissions)
  {
    String msg;
    // The message depends on which check failed: with SystemDatabase write access the record's
    // categories were at fault, otherwise the database-level check was.
    if (canWriteToSysDb)
    {
      msg = "Unable to modify record in SystemDatabase. User does not have '" + requiredPermissions + "' permission on source Entity.";
    }
    else
    {
      msg = "Unable to modify record in SystemDatabase. User does not have adminWrite permission on the SystemDatabase.";
    }
    return new PermissionException(msg);
  }

  /**
   *  Log an event.
   */
  private void logEvent(ODocument document, String event, boolean filtered)
  {
    // The check avoids building the lambdas when FINE is off; the lambdas also defer the string
    // building.
    if (EVENT_LOGGER.isLoggable(Level.FINE))
    {
      if (filtered)
      {
        EVENT_LOGGER.fine(() -> "Filtering out " + event + " event on SystemDb due to insufficient permissions for connection user '" + user + "'. Vertex info: " + document);
      }
      else
      {
        EVENT_LOGGER.fine(() -> "Processing " + event + " event on SystemDb for connection user '" + user + "'. Vertex info: " + document);
      }
    }
  }
  //endregion

  //region Inner Classes
  private static final class SystemIndexContextHolder
  {
    // Well known context of System index operations, which get unconstrained access.
    static final Context INDEX_CONTEXT = AccessController.doPrivileged((PrivilegedAction<Context>) BSystemDb::getSystemIndexContext);
  }
  //endregion

  //region Instance Fields and Constants
  private static final BUser INDEX_USER = new BUser();
  private static final String CREATE_EVENT = "CREATE";
  private static final String READ_EVENT = "READ";
  private static final String UPDATE_EVENT = "UPDATE";
  private static final String DELETE_EVENT = "DELETE";

  /**
   * Number of open connections with this hook registered, shared by all instances.
   */
  static final AtomicInteger OPEN_CONNECTIONS = new AtomicInteger();

  private BUser user;
  private boolean canWriteToSysDb;
  /**
   * Package-visible so the owning code can choose between skipping and throwing on unreadable
   * records.
   */
  boolean failOnInaccessibleRead;
  boolean skipReadPermissionCheck;
  private static final Logger LOG = BOrientSystemDb.getLogger();
  private static final Logger EVENT_LOGGER = Logger.getLogger("orientSystemDb.event");
  //endregion
}
