package com.tridium.platform.daemon;

import com.tridium.platform.daemon.file.BDaemonFileStore;
import com.tridium.platform.daemon.message.GetTimeMessage;
import com.tridium.platform.daemon.message.UpdateTimeMessage;
import com.tridium.platform.timezone.TimeZoneUtil;
import com.tridium.timezone.TzJarUtil;
import com.tridium.timezone.TzXmlDecoder;

import java.io.InputStream;
import java.net.ConnectException;
import java.util.logging.Logger;

import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;
import javax.baja.timezone.TimeZoneException;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class DaemonTimeUtil {

 /**
  * Returns the time on the remote host.  This method uses the
  * GetTimeMessage to read the remote host's time, and the
  * time zones available for the remote host to determine the
  * remote host's BTimeZone.
  *
  * @return a BAbsTime instance representing the current time on
  * the remote host.
  */
  public static BAbsTime getLocalTime(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    // A null zone and a null zone set make the overload fetch the remote zone set and derive the
    // current zone from it.
    return getLocalTime(daemonSession, (BTimeZone)null, null);
  }

 /**
  * Returns the time on the remote host.  This method uses the
  * GetTimeMessage to read the remote host's time.  If 'localCurrent'
  * parameter is specified, then it is used as the time zone.  Otherwise it is
  * determined by using the remote host's timezone (from the GetTimeMessage)
  * and searching the 'localAll' set for an equivalent BTimeZone.
  *
  * @return a BAbsTime instance representing the current time on
  * the remote host.
  */
  public static BAbsTime getLocalTime(
    BDaemonSession daemonSession,
    BTimeZone localCurrent,
    BTimeZone[] localAll)
    throws ConnectException, AuthenticationException
  {
    XElem currentTimeElem = getCurrentTimeElem(daemonSession);
    return getLocalTime(daemonSession, currentTimeElem, localCurrent, localAll);
  }

  public static BAbsTime getLocalTime(
    BDaemonSession daemonSession,
    XElem currentTimeElem,
    BTimeZone localCurrent,
    BTimeZone[] localAll)
    throws ConnectException, AuthenticationException
  {
    // The zone set is only fetched when no current zone is given, so passing localCurrent saves
    // that round trip.
    if (localCurrent == null) {
      if (localAll == null) {
        localAll = getLocalTimeZones(daemonSession);
      }
      localCurrent = getLocalTimeZone(currentTimeElem, localAll);
    }

    return getLocalTime(daemonSession, currentTimeElem, localCurrent);
  }

  private static BAbsTime getLocalTime(BDaemonSession daemonSession,
                                    XElem currentTimeElem, BTimeZone tz)
    throws ConnectException, AuthenticationException
  {
    // A null element means the daemon returned no stream; null is passed on rather than a guessed
    // time.
    if (currentTimeElem == null) { return null; }

    // Without "millis" the fields are read as wall-clock values in tz, so the result has only
    // whole-second precision.
    if (currentTimeElem.get("millis", null) == null) {
      int year = currentTimeElem.geti("year");
      BMonth month = BMonth.make(currentTimeElem.geti("month"));
      int day = currentTimeElem.geti("day");
      int hour = currentTimeElem.geti("hour");
      int minute = currentTimeElem.geti("minute");
      int second = currentTimeElem.geti("second");
      int millis = 0;
      return BAbsTime.make(year, month, day, hour, minute, second, millis, tz);
    }
    else {
      // Epoch millis fix the instant; tz only decides how it is broken into fields.
      long millis = currentTimeElem.getl("millis");
      return BAbsTime.make(millis, tz);
    }
  }

 /**
  * Finds a time zone equivalent to the given zone among the
  * time zones available for the remote host of the daemon session.
  * A zone with the same id is preferred; otherwise the first
  * equivalent zone is returned.
  *
  * @return the equivalent BTimeZone, or null if none is found.
  */
  public static BTimeZone getEquivalentTimeZone(BTimeZone zone, BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    BTimeZone[] localTimeZones = getLocalTimeZones(daemonSession);
    return getEquivalentTimeZone(zone, localTimeZones);
  }

  public static BTimeZone getEquivalentTimeZone(BTimeZone zone, BTimeZone[] zones)
  {
    if (zones == null) { return null; }

    try {
      BTimeZone result = null;
      // A zone with id "STD" is matched as UTC.
      if (zone.getId().equals("STD")) { zone = BTimeZone.UTC; }
      for (BTimeZone zone1 : zones) {
        // A zone with the same id wins at once; otherwise the first equivalent zone in array order
        // is kept.
        if (TimeZoneUtil.isEquivalent(zone, zone1)) {
          if (zone.getId().equals(zone1.getId())) {
            return zone1;
          }
          else if (result == null) {
            result = zone1;
          }
        }
      }

      return result;
    }
    catch(RuntimeException re) {
      throw re;
    }
    catch(Exception e) {
      throw new BajaRuntimeException(e);
    }
  }

 /**
  * Returns the timezone on the remote host.  This method uses the
  * GetTimeMessage to read the remote host's timezone, and the
  * time zones available for the remote host to determine the
  * remote host's BTimeZone.
  *
  * @return a BTimeZone instance representing the timezone on
  * the remote host.
  */
  public static BTimeZone getLocalTimeZone(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    BTimeZone[] localTimeZones = getLocalTimeZones(daemonSession);
    return getLocalTimeZone(daemonSession, localTimeZones);
  }

  public static XElem getCurrentTimeElem(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    try {
      InputStream in = daemonSession.
        getInputStream(GetTimeMessage.getInstance());

      // No stream yields null, which every caller here treats as "no time information".
      if (in == null) { return null; }

      XParser p = XParser.make(in);
      return p.parse();
    }
    catch (ConnectException | RuntimeException re) {
      throw re;
    }
    catch(Exception e) {
      throw new BajaRuntimeException(e);
    }
  }

 /**
  * Returns the time zone on the remote host.  This method uses the
  * GetTimeMessage to read the remote host's time, but uses the
  * specified set to determine the time zone.
  *
  * @return a BTimeZone instance representing the time zone on
  * the remote host.
  */
  public static BTimeZone getLocalTimeZone(BDaemonSession daemonSession, BTimeZone[] remoteZones)
    throws ConnectException, AuthenticationException
  {
    XElem currentTimeElem = getCurrentTimeElem(daemonSession);
    return getLocalTimeZone(currentTimeElem, remoteZones);
  }

 /**
  * Determines the remote host's OS timezone.
  */
  public static BTimeZone getOsTimeZone(BDaemonSession daemonSession)
    throws Exception
  {
    XElem currentTimeElem = getCurrentTimeElem(daemonSession);
    if (currentTimeElem == null) { return null; }

    XElem nativeZoneElem  = currentTimeElem.elem("zone");
    if (nativeZoneElem == null) { return null; }

    try {
      return TzXmlDecoder.getTimeZone(nativeZoneElem, false);
    }
    catch(Exception e) {
      // Unlike getLocalTimeZone, a decoding failure here yields UTC instead of an exception.
      e.printStackTrace();
      return BTimeZone.UTC;
    }
  }

  public static BTimeZone getLocalTimeZone(XElem currentTimeElem, BTimeZone[] remoteZones)
    throws ConnectException, AuthenticationException
  {
    if (currentTimeElem == null) { return null; }

    // A missing "timeZone" attribute counts as "UTC"; a blank id skips the id-based lookup
    // entirely.
    String nativeZoneId = currentTimeElem.get("timeZone", "UTC");
    if (nativeZoneId.trim().length() > 0 && remoteZones != null) {
      for (BTimeZone remoteZone1 : remoteZones) {
        if (remoteZone1.getId().equals(nativeZoneId)) {
          return remoteZone1;
        }
      }

      try {
        // Next, the id is resolved against the local database: UTC-equivalent becomes the
        // canonical UTC, else the first equivalent remote zone, else the local definition even
        // though it is not in remoteZones.
        BTimeZone localDefinition = BTimeZone.getTimeZone(nativeZoneId);
        if (localDefinition != null) {
          if (TimeZoneUtil.isEquivalent(localDefinition, BTimeZone.UTC)) {
            return BTimeZone.UTC;
          }

          for (BTimeZone remoteZone : remoteZones) {
            if (TimeZoneUtil.isEquivalent(remoteZone, localDefinition)) {
              return remoteZone;
            }
          }

          return localDefinition;
        }
      }
      catch(TimeZoneException tze) {}
    }

    XElem nativeZoneElem = currentTimeElem.elem("zone");
    if (nativeZoneElem == null) { return BTimeZone.UTC; }

    BTimeZone nativeZone;
    try {
      nativeZone = TzXmlDecoder.getTimeZone(nativeZoneElem, false);
      // Generic "STD"/"DST" ids are swapped for UTC or the local zone when equivalent, so the id
      // comparison below can match.
      if (nativeZone.getId().equals("STD") || nativeZone.getId().equals("DST")) {
        if (TimeZoneUtil.isEquivalent(nativeZone, BTimeZone.UTC)) {
          nativeZone = BTimeZone.UTC;
        }
        else if (TimeZoneUtil.isEquivalent(nativeZone, BTimeZone.getLocal())) {
          nativeZone = BTimeZone.getLocal();
        }
      }
    }
    catch(RuntimeException re) {
      throw re;
    }
    catch(Exception e) {
      throw new BajaRuntimeException(e);
    }

    // An exact id match wins; otherwise the last equivalent zone in array order is returned.
    if (remoteZones != null) {
      BTimeZone result = null;
      for (BTimeZone remoteZone : remoteZones) {
        if (TimeZoneUtil.isEquivalent(remoteZone, nativeZone)) {
          if (remoteZone.getId().equals(nativeZone.getId())) {
            return remoteZone;
          }
          else {
            result = remoteZone;
          }
        }
      }

      if (result != null) {
        return result;
      }
    }

    // UTC is the answer when remoteZones is null or nothing equivalent is found.
    return BTimeZone.UTC;
  }

 /**
  * Returns the local time zones that are valid on the remote host.
  * For Niagara 4 hosts all zones of the local TimeZoneDatabase are
  * returned.  Otherwise the remote time zones are determined by loading
  * the timezones.jar or timezones.xml file from the remote host.
  */
  public static BTimeZone[] getLocalTimeZones(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    try {
      Array<BTimeZone> results = new Array<BTimeZone>(BTimeZone.class);

      // Niagara 4 hosts share the local zone database, so no files are read from the host.
      if (daemonSession.getHostProperties().isNiagara4()) {
        BTimeZone[] zones = TimeZoneDatabase.get().getTimeZones();
        results.addAll(zones);
        // Every branch returns the zones sorted by offset.
        results = results.sort(BTimeZone.OFFSET_COMPARATOR);
        return (BTimeZone[])results.trim();
      }

      // The jar is tried first; the xml file is only read when the jar yields no stream.
      BDaemonFileStore jarStore =
        new BDaemonFileStore(
          daemonSession.getFileSpace(),
          new FilePath("!lib/timezones.jar"));

      InputStream jarStream = null;
      try {
        jarStream = jarStore.getInputStream();
        if (jarStream == null) {
          BDaemonFileStore xmlStore =
            new BDaemonFileStore(
              daemonSession.getFileSpace(),
              new FilePath("!lib/timezones.xml"));

          InputStream xmlStream = null;
          try {
            xmlStream = xmlStore.getInputStream();
            if (xmlStream == null) {
              logger.warning("unable to determine remote time zones, " +
                            "returning remote OS time zone");
              // This one-element array may hold null when the host reports no zone.
              return new BTimeZone[] {getOsTimeZone(daemonSession)};
            }

            XElem root = XParser.make(xmlStream).parse();
            XElem[] timeZoneElems = root.elems("zone");
            for (XElem timeZoneElem : timeZoneElems) {
              String zoneId = timeZoneElem.get("id");
              // Unsupported ids are dropped with a warning, so the result can be shorter than the
              // remote list.
              if (TimeZoneDatabase.isZoneIdSupported(zoneId)) {
                results.add(BTimeZone.getTimeZone(zoneId));
              }
              else {
                logger.warning(
                   "remote time zone \"" + zoneId + "\" is not " +
                   "supported locally, ignoring");
              }
            }

            results = results.sort(BTimeZone.OFFSET_COMPARATOR);
            return (BTimeZone[])results.trim();
          }
          finally {
            try { xmlStream.close(); } catch(Exception e) {}
          }
        }

        results.addAll(TzJarUtil.getTimeZones(jarStream));
        results = results.sort(BTimeZone.OFFSET_COMPARATOR);
        return (BTimeZone[])results.trim();
      }
      finally {
        try { jarStream.close(); } catch(Exception e) {}
      }
    }
    catch (ConnectException | RuntimeException re) {
      throw re;
    }
    catch(Exception e) {
      throw new BajaRuntimeException(e);
    }
  }

  public static void updateLocalTime(
    BDaemonSession daemonSession,
    BAbsTime time,
    String bajaTzId,
    BTimeZone osTimeZone)
    throws ConnectException, AuthenticationException
  {
    BHostProperties hostProperties = daemonSession.getHostProperties();
    // The OS zone is reduced by makeCompatible for the given instant and the host's day-mode
    // support; the last flag is true only for hosts that are not Niagara 4.
    daemonSession.sendMessage(
      new UpdateTimeMessage(time, bajaTzId,
              TimeZoneUtil.makeCompatible(
                time.getMillis(),
                osTimeZone,
                hostProperties.getTimezoneDayModeSupport()),
              !hostProperties.isNiagara4()));
  }

/*- attributes -*/

  private static final Logger logger = Logger.getLogger("daemon.timeUtil");
}
