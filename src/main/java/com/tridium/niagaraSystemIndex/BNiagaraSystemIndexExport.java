/*
 * Runs an export index job, sending locally indexed entities to a remote station. It engages a Fox
 * session with the station device and checks that the remote data channel accepts exports to the
 * system index device extension slot. It then resolves the local operational index queries into an
 * entity stream and pushes that stream through the channel with a remote query filter. The stream
 * and the session are closed in nested finally blocks, stream first, so a failure at any step
 * still releases both.
 */
package com.tridium.niagaraSystemIndex;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.data.BDataChannel;
import com.tridium.fox.sys.data.BIPostQueryFilter;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.util.BNiagaraRemoteQueryFilter;
import com.tridium.systemIndex.BLocalSystemIndexer;
import com.tridium.systemIndex.SystemIndexLog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nav.BINavNode;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.Lexicon;

@NiagaraType
public final class BNiagaraSystemIndexExport
  extends BNiagaraSystemIndexDescriptor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /*@ $com.tridium.niagaraSystemIndex.BNiagaraSystemIndexExport(1313823040)1.0$ @*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNiagaraSystemIndexExport.class);

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Exports the entities matching the operational index queries to the remote station.
   */
  @Override
  protected void executeIndex(SystemIndexLog log, Context cx)
    throws Exception
  {
    BFoxClientConnection conn = ((BNiagaraStation)getDevice()).getClientConnection();

    try
    {
      // The session is engaged with this object as owner, so the final disengage must pass the
      // same object.
      conn.engageNoRetry(this);

      BDataChannel channel = (BDataChannel) conn.getChannels().get("data", BDataChannel.TYPE);

      // The remote check runs before any query is resolved, so a refused export resolves nothing;
      // the failure is logged before throwing.
      if (!channel.canExportEntities(exportConsumerOrds))
      {
        if (log.isLoggingEnabled())
          log.failed("niagaraDriver", "niagaraSystemIndex.exportDisabled");
        throw new LocalizableRuntimeException("niagaraDriver", "niagaraSystemIndex.exportDisabled");
      }

      Stream<Entity> entities = BLocalSystemIndexer.resolveLocalIndexQueries(getOperationalIndexQueries(), false, cx);
      try
      {
        // An AtomicInteger lets the lambda update a count from an effectively final reference. It
        // is only incremented when logging is on, which is the only case where the count is
        // reported.
        final AtomicInteger counter = new AtomicInteger();
        if (log.isLoggingEnabled())
        {
          // peek runs while exportEntities consumes the stream, so the count covers entities
          // actually pulled, not just resolved.
          entities = entities.peek(e ->
          {
            counter.incrementAndGet();
            // Nav nodes log their nav ord; other entities log their entity ord, or "null" via
            // String.valueOf when it is absent.
            BOrd o = (e instanceof BINavNode) ? ((BINavNode)e).getNavOrd()
              : e.getOrdToEntity().orElse(null);
            if (o != null)
              o = o.relativizeToSession();
            log.message("niagaraSystemIndex",
              "niagaraSystemIndex.indexExport.exportedEntity",
              String.valueOf(o));
          });
        }

        channel.exportEntities(
          exportConsumerOrds,
          entities,
          cx,
          new BIPostQueryFilter[]{ exportFilter });

        if (log.isLoggingEnabled())
        {
          String stationName = ((BINiagaraStation) getDevice()).getStationName();

          log.message("niagaraSystemIndex", "niagaraSystemIndex.indexExport.numEntitiesExported",
            new String[]{
              counter.toString(),
              stationName
            });
        }
      }//end-try for stream
      finally
      {
        if (entities != null)
        {
          entities.close();
        }
      }//end-finally for stream
    }//end-try for engaging fox session
    finally
    {
      // The isEngaged check skips disengaging when engageNoRetry threw before the session was
      // engaged.
      if (conn != null && conn.isEngaged(this))
      {
        conn.disengage(this);
      }
    }//end-finally for engaging fox session
  }

  /**
   * Answers string representation of this Index that describes what this Index will do.
   *
   * @param cx Context
   * @return {@link String} in the form of "Export My Remote Device"
   */
  @Override
  protected String getIndexDescription(Context cx)
  {
    // The device name fills the lexicon pattern's single argument.
    return Lexicon.make(TYPE.getModule(), cx).getText("niagaraSystemIndex.indexExport", new Object[]{getDevice().getName()});
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  private static final BIcon icon = BIcon.make(BIcon.std("index.png"), BIcon.std("badges/export.png"));
  /**
   * The slot name comes from the device extension's type spec with ':' replaced by '_', so a spec
   * "a:b" gives the ord "slot:a_b".
   */
  private static final BOrdList exportConsumerOrds = BOrdList.make(BOrd.make("slot:" + BNiagaraSystemIndexDeviceExt.TYPE.toString().replace(':', '_')));
  private static final BNiagaraRemoteQueryFilter exportFilter = BNiagaraRemoteQueryFilter.make(true, false);
}
