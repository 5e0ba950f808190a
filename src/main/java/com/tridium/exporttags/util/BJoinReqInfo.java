package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct naming a station and the folder ord under which its references are placed. The
 * no-argument constructor leaves an empty name and a null ord.
 */
public class BJoinReqInfo
    extends BStruct
{
    /*-
    class BJoinReqInfo
    {
      stationName                      (String)
      stationFolderPath          (Ord)
    }
     -*/
    /*@ $com.tridium.exporttags.util.BJoinReqInfo(856136594)1.0$ @*/

    //region Property "stationName"
    /**
     * The station name
     */
    public static final Property stationName = newProperty(0, "", null);

    public String getStationName() { return getString(stationName); }
    public void setStationName(String v) { setString(stationName, v, null); }
    //endregion Property "stationName"

    //region Property "stationFolderPath"
    /**
     * Ord for the folder where the station references will be placed.
     */
    public static final Property stationFolderPath = newProperty(0, BOrd.NULL, null);

    public BOrd getStationFolderPath() { return (BOrd)get(stationFolderPath); }
    public void setStationFolderPath(BOrd v) { set(stationFolderPath, v, null); }
    //endregion Property "stationFolderPath"

    //region Type

    /** {@inheritDoc} */
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BJoinReqInfo.class);

    //endregion Type
    
    //region Constructors
    public BJoinReqInfo()
    {}
    
    public BJoinReqInfo(String stationName, BOrd stationFolderPath)
    {
    	setStationName(stationName);
    	setStationFolderPath(stationFolderPath);
    }
    //endregion Constructors
}
