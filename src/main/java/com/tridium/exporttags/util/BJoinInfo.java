package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct holding what is needed to join a station: its display name, the ord of its station file,
 * the supervisor making the request, and the folder where joined stations go. All ords default to
 * null.
 */
public class BJoinInfo
    extends BStruct
{
    /*-
    class BJoinInfo
    {
      stationDisplayName        (String)
      stationFile                      (Ord)
      supervisorStation             (Ord)
      stationFolderPath          (Ord)
    }
     -*/
    /*@ $com.tridium.exporttags.util.BJoinInfo(185712361)1.0$ @*/

    //region Property "stationDisplayName"
    /**
     * The station's display name
     */
    public static final Property stationDisplayName = newProperty(0, "", null);

    public String getStationDisplayName() { return getString(stationDisplayName); }
    public void setStationDisplayName(String v) { setString(stationDisplayName, v, null); }
    //endregion Property "stationDisplayName"

    //region Property "stationFile"
    /**
     * The file ord to the Niagara Station file
     * that is to be joined.
     */
    public static final Property stationFile = newProperty(0, BOrd.NULL, null);

    public BOrd getStationFile() { return (BOrd)get(stationFile); }
    public void setStationFile(BOrd v) { set(stationFile, v, null); }
    //endregion Property "stationFile"

    //region Property "supervisorStation"
    /**
     * The supervisor for the joining request.
     */
    public static final Property supervisorStation = newProperty(0, BOrd.NULL, null);

    public BOrd getSupervisorStation() { return (BOrd)get(supervisorStation); }
    public void setSupervisorStation(BOrd v) { set(supervisorStation, v, null); }
    //endregion Property "supervisorStation"

    //region Property "stationFolderPath"
    /**
     * Ord for the folder where the joined stations will be placed.
     */
    public static final Property stationFolderPath = newProperty(0, BOrd.NULL, null);

    public BOrd getStationFolderPath() { return (BOrd)get(stationFolderPath); }
    public void setStationFolderPath(BOrd v) { set(stationFolderPath, v, null); }
    //endregion Property "stationFolderPath"

    //region Type

    /** {@inheritDoc} */
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BJoinInfo.class);

    //endregion Type

}
