// Stand-in for the framework core (javax.baja.sys): the root component of the stand-in station, with
// its Services and Drivers folders.
package javax.baja.sys;

import javax.baja.util.BFolder;

public class BStation extends BComponent
{
  public static final Property stationName = newProperty(0, "station", null);
  public static final Property Services = newProperty(0, new BServiceContainer(), null);
  public static final Property Drivers = newProperty(0, new javax.baja.driver.BDriverContainer(), null);

  public static final Type TYPE = Sys.loadType(BStation.class);
  public Type getType() { return TYPE; }

  public String getStationName() { return getString(stationName); }
  /** The station's name as shown to the user of the context. */
  public String getStationDisplayName(Context cx) { return getStationName(); }
  public void setStationName(String v) { setString(stationName, v, null); }
  public BServiceContainer getServices() { return (BServiceContainer)get(Services); }
  public BComponent getDrivers() { return (BComponent)get(Drivers); }

  /**
   * Write the station's component tree to config.bog in the station home. The running station's save
   * goes through com.tridium.sys.station.Station.save, whose listeners hear of it. The station of a
   * fox session's space is a proxy: its save is the save of the station that the session reaches.
   */
  public void save() throws Exception
  {
    if (getComponentSpace() instanceof com.tridium.fox.sys.broker.BFoxStationSpace)
    {
      ((com.tridium.fox.sys.broker.BFoxStationSpace)getComponentSpace()).saveStation();
      return;
    }
    java.io.File f = new java.io.File(Sys.getStationHome(), "config.bog");
    java.util.concurrent.Callable<Void> write = () ->
    {
      try (javax.baja.io.ValueDocEncoder e = new javax.baja.io.ValueDocEncoder(f)) { e.encodeDocument(this); }
      return null;
    };
    if (this == Sys.station) com.tridium.sys.station.Station.save(write);
    else write.call();
  }
}
