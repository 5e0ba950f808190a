/*
 * Runs once as a job. It gathers the ords the points extension already exports, then runs the
 * learn query. For each new result it builds a discovery leaf, creates an instance of the leaf's
 * first valid proxy type, lets the leaf set it up, and adds it to the extension.
 */
package com.tridium.nc.point;

import java.util.HashSet;
import java.util.Set;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.job.BSimpleJob;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Learns the station points a cloud device exports: each point the configuration's query finds
 * gets a cloud proxy point under the device's points (of the kind of its value), unless the device
 * exports it already or it is one of the device's own proxies.
 */
@NiagaraType
public class BCloudPointLearnJob
  extends BSimpleJob
{
  public BCloudPointLearnJob() {}

  public BCloudPointLearnJob(BCloudPointDeviceExt deviceExt, BCloudLearnConfig learnConfig)
  {
    this.deviceExt = deviceExt;
    this.learnConfig = learnConfig;
  }

  @Override
  public void run(Context cx) throws Exception
  {
    String extPath = deviceExt.getSlotPath().toString();
    // Seeded with the ords of the existing cloud proxies. Later, add returning false marks a
    // duplicate, which also catches the same point found twice by the query.
    Set<BOrd> exported = new HashSet<>();
    for (BControlPoint point : deviceExt.getPoints())
    {
      if (point.getProxyExt() instanceof BCloudProxyExt)
      {
        exported.add(((BCloudProxyExt) point.getProxyExt()).getOrdPath());
      }
    }

    int added = 0;
    BITable<?> result = (BITable<?>) learnConfig.getPointQuery().resolve(deviceExt).get();
    for (TableCursor<?> cursor = result.cursor(); cursor.next(); )
    {
      // When the job is stopped, the loop ends at once. Points added so far stay, and the final
      // count is not logged.
      if (!isAlive())
      {
        return;
      }
      BControlPoint source = (BControlPoint) cursor.get();
      // Points under the extension itself are skipped, so the device never exports its own
      // proxies.
      if (source.getSlotPath().toString().startsWith(extPath))
      {
        continue;
      }
      BCloudPointDiscoveryLeaf leaf = BCloudPointDiscoveryLeaf.make(source);
      if (!exported.add(BOrd.make(leaf.getPoint())))
      {
        log().message("already exported: " + leaf.getPoint());
        continue;
      }
      TypeInfo[] types = leaf.getValidDatabaseTypes();
      if (types.length == 0)
      {
        continue;
      }
      BControlPoint proxy = (BControlPoint) types[0].getInstance();
      leaf.updateTarget(proxy);
      // A name ending in '?' makes Niagara pick a unique name when the escaped source name is
      // already taken.
      deviceExt.add(SlotPath.escape(source.getName()) + '?', proxy);
      added++;
    }
    log().message("learned " + added + " points");
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudPointLearnJob.class);

  private BCloudPointDeviceExt deviceExt;
  private BCloudLearnConfig learnConfig;
}
