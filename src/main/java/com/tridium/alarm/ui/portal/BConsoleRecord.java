package com.tridium.alarm.ui.portal;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
String encoding, fields separated by '\':
0: hostOrd -> String
1: port -> Integer
2: consoleOrd -> String
3: useFoxs -> Set true if Fox Console
 */

public class BConsoleRecord
    extends BStruct
{


//region Property "hostOrd"

  /**
   * Slot for the {@code hostOrd} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#getHostOrd
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#setHostOrd
   */
  public static final Property hostOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code hostOrd} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#hostOrd
   */
  public BOrd getHostOrd() { return (BOrd)get(hostOrd); }
  /**
   * Set the {@code hostOrd} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#hostOrd
   */
  public void setHostOrd(BOrd v) { set(hostOrd, v, null); }

//endregion

//region Property "port"

  /**
   * Slot for the {@code port} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#getPort
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#setPort
   */
  public static final Property port = newProperty(0, 1911, null);

  /**
   * Get the {@code port} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#port
   */
  public int getPort() { return getInt(port); }
  /**
   * Set the {@code port} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#port
   */
  public void setPort(int v) { setInt(port, v, null); }

//endregion

//region Property "useFoxs"

  /**
   * Slot for the {@code useFoxs} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#getUseFoxs
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#setUseFoxs
   */
  public static final Property useFoxs = newProperty(0, false, null);

  /**
   * Get the {@code useFoxs} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#useFoxs
   */
  public boolean getUseFoxs() { return getBoolean(useFoxs); }
  /**
   * Set the {@code useFoxs} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#useFoxs
   */
  public void setUseFoxs(boolean v) { setBoolean(useFoxs, v, null); }

//endregion

//region Property "consoleOrd"

  /**
   * Slot for the {@code consoleOrd} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#getConsoleOrd
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#setConsoleOrd
   */
  public static final Property consoleOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code consoleOrd} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#consoleOrd
   */
  public BOrd getConsoleOrd() { return (BOrd)get(consoleOrd); }
  /**
   * Set the {@code consoleOrd} property.
   * @see com.tridium.alarm.ui.portal.BConsoleRecord#consoleOrd
   */
  public void setConsoleOrd(BOrd v) { set(consoleOrd, v, null); }

//endregion

//region Type

  @Override
  public Type getType() { return TYPE; }
  
  /**
   * @return the static {@link Type} instance for this class.
   */
  public static final Type TYPE = Sys.loadType(BConsoleRecord.class);


//endregion

//region Constructor
  public BConsoleRecord() {}

  /**
   * Field order here differs from the string encoding, which puts the console ord third and
   * useFoxs last.
   */
  public BConsoleRecord(BOrd station, int port,  boolean useFoxs, BOrd ord )
  { 
    setHostOrd(station);
    setPort(port);
    setUseFoxs(useFoxs);
    setConsoleOrd(ord);
  }
  
 /**
  * The load flag is a plain field, not a property, so it is never encoded and always starts false.
  */
 protected void setInitialLoadComplete(boolean b)
 {
  loaded = b;
 }
 
 protected boolean isInitialLoadComplete() {return loaded;}
 boolean loaded = false;

 public String encodeToString() throws IOException
 {
   return getHostOrd().encodeToString() + "\\"+ getPort() + "\\" + getConsoleOrd().encodeToString() + "\\"+getUseFoxs();
 }

 /**
  * Reads the fields in encoding order and returns a new record; this instance is left unchanged.
  */
 public BObject decodeFromString(String s) throws IOException
 {
   // StringTokenizer skips empty tokens, so an empty field shifts every later field one place
   // left.
   StringTokenizer tok = new StringTokenizer(s, "\\");

   //first parse station
   BOrd station = (BOrd) BOrd.NULL.decodeFromString(tok.nextToken());
   int port = 1911;
   try
   {
     // An unparsable port falls back to 1911; a missing token throws NoSuchElementException, which
     // is caught here.
     port = Integer.parseInt(tok.nextToken());
   }
   catch (Exception e) {}

   //parse ord
   BOrd ord = BOrd.make(tok.nextToken());
   boolean useFoxs = false;
   try
   {
     // parseBoolean yields false for anything but "true" in any case; a missing fourth field also
     // leaves false, so older three-field strings still decode.
     useFoxs = Boolean.parseBoolean(tok.nextToken());
   }catch (Exception e) {}

   return new BConsoleRecord(station, port, useFoxs, ord);
 }
//endregion
}
