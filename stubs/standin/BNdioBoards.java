// Stand-in for this host's platform IO-board service (the IO processors of the ndio boards are a
// device): the processors a script or test sets active in activeSlots ("2,6": processor slots 2
// and 6) answer as configured single-processor boards (config code 1 of lib/ndio.properties: 8
// universal inputs, 4 relay and 4 analog outputs); their inputs read 0 and writes are kept.
package standin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platNdio.BNdioPlatformService;

public class BNdioBoards extends BNdioPlatformService
{
  public static final Property activeSlots = newProperty(0, "", null);
  public String getActiveSlots() { return getString(activeSlots); }
  public void setActiveSlots(String v) { setString(activeSlots, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioBoards.class);

  private boolean active(int addr)
  {
    return Arrays.stream(getActiveSlots().split(",")).map(String::trim).anyMatch(s -> s.equals(Integer.toString(addr)));
  }

  protected void initialize() {}
  protected void shutdown() {}
  public boolean isDaemonOk() { return true; }
  public long getInitTicks() { return 0; }
  public long getHeartbeatTicks() { return 0; }
  public void setKeepAliveInterval(long interval) {}
  public void keepAlive() {}
  public boolean isProcessorOk(int addr) { return active(addr); }
  public int readIoType(int addr) { return active(addr) ? 1 : 0; }
  public int readIoConfigState(int addr) { return active(addr) ? 2 : 0; }
  public int readUIType(int addr, int uiIndex) { return 0; }
  public void writeUIType(int addr, int uiIndex, int subtype) {}
  public int readValue(int addr, int type, int index) { return 0; }
  public int readOutValue(int addr, int type, int index) { return written.getOrDefault(addr + ":" + type + ":" + index, 0); }
  public void writeValue(int addr, int type, int index, int value) { written.put(addr + ":" + type + ":" + index, value); }
  public long readUICount(int addr, int index) { return 0; }
  public long readUICountDelta(int addr, int index) { return 0; }
  public long getFirstReadTicks(int addr) { return 0; }
  public int getErrorFlags(int addr) { return 0; }
  public int readConfigCode(int addr) { return active(addr) ? 1 : 0; }
  public void writeConfigCode(int addr, int value) {}
  public int getFirmwareIntfNum(int addr) { return 1; }
  public int getFirmwareBuildNum(int addr) { return 1; }
  public long getSuccessTicks(int addr) { return 0; }
  public boolean isProcessorCalibrated(int addr) { return true; }

  private final Map<String, Integer> written = new ConcurrentHashMap<>();
}
