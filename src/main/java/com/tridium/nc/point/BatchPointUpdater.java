/*
 * On each run, collects the batch updates of every cloud proxy point that has this poll frequency
 * and is not in COV mode. It sends them through the device's connector as history update messages
 * of the point type. A batch is sent when it reaches the extension's batch size, and whatever
 * remains is sent at the end of the pass. On success, each sample that names its proxy extension
 * is stamped with a shared last sent time.
 */
package com.tridium.nc.point;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudEncodeMsg;
import com.tridium.nc.devices.CloudPointData;
import com.tridium.nc.devices.sentience.history.HistorySample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BAbsTime;

/**
 * Sends the values of a cloud device's points of one update group to the cloud, in messages of at
 * most the device's batch size; points in COV mode send their changes themselves. Run periodically
 * by the points extension, one updater per group.
 */
public class BatchPointUpdater
  implements Runnable
{
  public BatchPointUpdater(BCloudPointDeviceExt deviceExt, BPollFrequency frequency)
  {
    this.deviceExt = deviceExt;
    this.frequency = frequency;
  }

  @Override
  public void run()
  {
    try
    {
      BCloudDevice device = deviceExt.getCloudDevice();
      // When the device cannot send, the pass gathers nothing, and the values are not queued for
      // later.
      if (!CloudUtilities.canSendMessage(device))
      {
        return;
      }
      BICloudConnector connector = device.resolveConnector();
      List<CloudPointData> batch = new ArrayList<>();
      for (BControlPoint point : deviceExt.getPoints())
      {
        if (!(point.getProxyExt() instanceof BCloudProxyExt))
        {
          continue;
        }
        BCloudProxyExt proxyExt = (BCloudProxyExt) point.getProxyExt();
        if (proxyExt.getIsCovActive() || !frequency.equals(proxyExt.getPollFrequency()))
        {
          continue;
        }
        proxyExt.addBatchUpdate(batch);
        // The size is checked after each point, so a batch can pass the limit by what one point
        // adds.
        if (batch.size() >= deviceExt.getBatchSize())
        {
          send(device, connector, batch);
          // A new list is made rather than clearing the old one, since the send callback still
          // reads the list that was sent.
          batch = new ArrayList<>();
        }
      }
      if (!batch.isEmpty())
      {
        send(device, connector, batch);
      }
    }
    catch (RuntimeException e)
    {
      // a periodic task that throws is not run again
      log.log(Level.WARNING, "Batch point update failed for " + frequency, e);
    }
  }

  private void send(BCloudDevice device, BICloudConnector connector, List<CloudPointData> batch)
  {
    CloudEncodeMsg msg = device.getFactory().createHistoryUpdateMsg(NiagaraMessageType.point);
    Map<String, Object> properties = new HashMap<>();
    properties.put("PointValues", batch);
    // Sending is asynchronous, so the loop goes on without waiting for the reply.
    connector.sendMessage(msg.encode(properties), msg.getProperties(properties))
      .whenComplete((resp, err) -> {
        if (err != null)
        {
          log.warning(() -> String.format("Batch point update of %d points failed: %s", batch.size(), err.getMessage()));
          // On failure no last sent time is stamped, so those points keep their previous time.
          return;
        }
        // One timestamp is taken for the whole batch, so every stamped point shows the same time.
        BAbsTime now = BAbsTime.now();
        for (CloudPointData data : batch)
        {
          if (data instanceof HistorySample && ((HistorySample) data).getProxyExt() != null)
          {
            ((HistorySample) data).getProxyExt().setLastSentToCloud(now);
          }
        }
        log.fine(() -> String.format("Sent batch point update of %d points (%s)", batch.size(), frequency));
      });
  }

  private final BCloudPointDeviceExt deviceExt;
  private final BPollFrequency frequency;
  private static final Logger log = Logger.getLogger("ncloud.point");
}
