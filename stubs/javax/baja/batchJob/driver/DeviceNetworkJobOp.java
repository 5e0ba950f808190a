// Stand-in for the batch job module's device network job operation (javax.baja.batchJob.driver):
// one run of a device network job, with attributes kept per device for the steps.
package javax.baja.batchJob.driver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;
import javax.baja.sys.Context;

public class DeviceNetworkJobOp extends BatchJobOp
{
  public DeviceNetworkJobOp(Context cx) { super(cx); }

  public Object getDeviceAttribute(BDevice device, String name) { Map<String, Object> m = attrs.get(device); return m == null ? null : m.get(name); }
  public void setDeviceAttribute(BDevice device, String name, Object value) { attrs.computeIfAbsent(device, d -> new ConcurrentHashMap<>()).put(name, value); }
  public void removeDeviceAttribute(BDevice device, String name) { Map<String, Object> m = attrs.get(device); if (m != null) m.remove(name); }

  private final Map<BDevice, Map<String, Object>> attrs = new ConcurrentHashMap<>();
}
