/*
 * Converts between Baja values and oBIX text. It parses booleans, ISO 8601 style durations and '/'
 * paths, and builds lobby URIs by joining the encoder's lobby path with a lobby agent's name.
 * encode fills an Obj with icon, display text, display name and contracts, and hands simple values
 * to encodeSimple and encodeNumeric for the element name, value and facet attributes.
 * serviceInvoke and serviceWrite carry out an oBIX POST or PUT against an OrdTarget and then
 * encode the result. The only shared state is static constants and the baseline component icon.
 */
package com.tridium.obix.util;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.server.BAlarmLobbyAgent;
import com.tridium.obix.server.BContractLobbyAgent;
import com.tridium.obix.server.BStationLobbyAgent;
import com.tridium.obix.server.BUnitLobbyAgent;
import com.tridium.program.BCode;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineManager;

import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.obix.driver.lobby.BObixLobby;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.BIObixWritable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * ObixUtils provides a set of useful utility methods
 * for oBIX encoding and decoding.
 */
public class ObixUtils
  implements ObixConstants
{

  /**
   * Returns true unless the value is "false" or "0".
   */
  public static boolean bool(String val)
  {
    // Only "false" in any letter case and "0" count as false, so "1", "no" or "" all give true; a
    // null val throws NullPointerException from equals.
    if (val.equals("false")) return false;
    if (val.equals("0")) return false;
    if (val.equalsIgnoreCase("false")) return false;
    return true;
  }

  /**
   * Parse boolean or return default value if the
   * string is null.
   */
  public static boolean bool(String val, boolean def)
  {
    // A null string falls back to def; any other string goes through the one-argument bool.
    if (val == null) return def;
    return bool(val);
  }

  /**
   * Return child element with given name or null if
   * no such child.
   */
  public static XElem child(String name, XElem parent)
  {
    // Only direct content is scanned, so deeper descendants are never found, and non-element
    // content such as text is skipped; the first element whose "name" attribute matches wins.
    int len = parent.contentSize();
    for(int i=0; i<len; ++i)
    {
      XContent kid = parent.content(i);
      if (!(kid instanceof XElem)) continue;

      XElem e = (XElem)kid;
      // An element with no "name" attribute is compared as "", so a request for name "" matches
      // the first unnamed child element.
      String s = e.get("name", "");
      if (s.equals(name)) return e;
    }
    return null;
  }

  /**
   * Helper to concat two URI paths.
   */
  public static String concat(String path1, String path2)
  {
    // The result has exactly one '/' at the joint when either side already has one: "a/" + "/b"
    // gives "a/b", "a" + "b" gives "a/b", and "a/" + "b" gives "a/b".
    if (path1.equals("")) return path2;

    boolean p1 = path1.endsWith("/");
    boolean p2 = path2.startsWith("/");

    if (p1 && p2) return path1 + path2.substring(1);
    if (!p1 && !p2) return path1 + '/' + path2;
    return path1 + path2;
  }

  /**
   * Encode an AbsTime to a string.
   */
  public static String dateTime(BAbsTime dt)
  {
    return dt.encodeToString();
  }

  /**
   * Decode an AbsTime from a URI encoded abstime string.
   */
  public static BAbsTime dateTime(String encoded)
  {
    try
    {
      // The method declares no checked exception, so any decode failure is rethrown wrapped in the
      // unchecked WrapperException.
      return (BAbsTime)BAbsTime.DEFAULT.decodeFromString(encoded);
    }
    catch (Exception x)
    {
      throw new WrapperException(x);
    }
  }

  /**
   * Encode a RelTime to a string.
   */
  public static String duration(long millis)
  {
    // Works on the magnitude and restores the sign as a leading '-', so -90061001 ms becomes
    // "-P1DT1H1M1.001S". Days are the largest unit produced; years and months are always passed as
    // zero.
    boolean neg = millis < 0;
    if (neg) millis = -millis;
    // Each unit takes its quotient and leaves the remainder for the next: 90061001 gives d=1 with
    // 3661001 left, h=1 with 61001 left, mn=1 with 1001 left, then s=1 and ms=1.
    int d = (int)(millis / MILLIS_DAY); millis %= MILLIS_DAY;
    int h = (int)(millis / MILLIS_HOUR); millis %= MILLIS_HOUR;
    int mn = (int)(millis / MILLIS_MIN); millis %= MILLIS_MIN;
    int s = (int)(millis / 1000); millis %= 1000;
    long ms = millis;
    return duration(neg, 0, 0, d, h, mn, s, ms);
  }

  /**
   * Decode an RelTime from string.
   */
  public static long duration(String s)
  {
    // The parser constructor reads charAt(0), so the empty check must come before it is built;
    // null and "" both decode to zero.
    if (s == null || s.length() == 0) return 0L;

    long millis = 0L;
    try
    {
      boolean neg = false;
      DurationParser p = new DurationParser(s);

      // The constructor never sets curIsDigit. That does not matter here, because the first
      // character must be a sign or 'P', and each of those paths calls consume.
      if (p.cur == '-') { neg = true; p.consume(); }
      else if (p.cur == '+') p.consume();
      // A missing 'P' makes consume throw IllegalStateException, which the catch below turns into
      // "Invalid duration"; a bare "P" is rejected on the next line.
      p.consume('P');
      if (p.cur == -1) throw new Exception();

      // num() first consumes an optional 'T' and turns on the time flag, and H, M and S demand
      // that flag. "P1M" is rejected, while "P1DT2H30M" sums 86400000 + 7200000 + 1800000 =
      // 95400000.
      int num = p.num();
      if (p.cur == 'D') { p.consume(); millis += num*24L*60L*60L*1000L; num = p.num(); }
      if (num >= 0 && p.cur == 'H') { if (!p.time) throw new Exception(); p.consume(); millis += (num*60L*60L*1000L); num = p.num(); }
      if (num >= 0 && p.cur == 'M') { if (!p.time) throw new Exception(); p.consume(); millis += (num*60L*1000L); num = p.num(); }
      if (num >= 0 && p.cur == 'S' || p.cur == '.')
      {
        if (!p.time) throw new Exception();
        millis += (num*1000L);
        // The fraction is read as milliseconds, so "PT1.5S" gives 1000 + 500 = 1500; digits past
        // the third are dropped.
        if (p.cur == '.') { p.consume(); millis += p.frac(); }
        p.consume('S');
      }
      // Any characters left after the last unit reject the whole string, and the sign from the
      // start is applied only after all units are summed.
      if (p.cur != -1) throw new Exception();
      if (neg) millis *= -1L;
    }
    catch (Exception e)
    {
      throw new RuntimeException("Invalid duration: " + s);
    }
    return millis;
  }

  /**
   * The icon of a plain BComponent serves as the baseline: a value showing this icon gets no icon
   * attribute.
   */
  private static final BIcon objIcon = new BComponent().getIcon();

  /**
   * Branch order matters: complexes (components and structs) are handled first, then other values
   * (simples go through encodeSimple), then nav nodes. The display name is set only when the
   * encoder reports a name.
   */
  public static void encode(ObixEncoder enc,
                            Obj obj, BObject val, OrdTarget cx)
      throws Exception
  {
    // set the icon
    try
    {
      // Any exception while reading the icon or its ord list is swallowed, so encoding goes on
      // without an icon.
      BIcon icon = val.getIcon();
      if (!icon.equals(objIcon))
      {
        BOrd ord = icon.getOrdList().get(0);
        // The icon becomes a relative "/ord?" URI built from the first ord in the icon's list.
        obj.setIcon("/ord?" + ord.toString(null));
      }
    }
    catch (Exception x) { }

    // set the display string
    obj.setDisplay(val.toString(cx));

    if (val instanceof BComplex)
    {
      BComplex vals = (BComplex)val;

      if (enc.getName() != null)
        obj.setDisplayName(vals.getDisplayName(cx));

      encodeContracts(obj, val, enc);
    }
    else if (val instanceof BValue)
    {
      // A non-complex value has no display name of its own, so it takes the default display name
      // of the slot that holds it, as found by getSlot.
      Slot s = ObixUtils.getSlot(cx);
      if (s != null && enc.getName() != null)
        obj.setDisplayName(s.getDefaultDisplayName(cx));

      if (val instanceof BSimple)
      {
        // The writable flag is set only for simples and only when the context allows writing;
        // otherwise it is left unset.
        if (cx.canWrite())
          obj.setWritable(Boolean.TRUE);

        ObixUtils.encodeSimple(enc, obj, (BSimple)val, cx);

        // When the encoder option is on, contracts are added only to non-BString simples that
        // encodeSimple wrote as a "str" element, such as BPassword or the generic fallback.
        if (enc.encodeSimpleContracts() && obj.getElement() == "str" && !(val instanceof BString))
          encodeContracts(obj, val, enc);
      }
      else
        encodeContracts(obj, val, enc);
    }
    else if (val instanceof BINavNode)
    {
      BINavNode n = (BINavNode)val;
      // Nav nodes show their Java class name, which replaces the display string set earlier.
      obj.setDisplay(n.getClass().getName());
      if (enc.getName() != null)
        obj.setDisplayName(n.getNavDisplayName(cx));
    }
  }

  public static void encodeContracts(Obj obj, BObject val, ObixEncoder cx)
      throws Exception
  {
    encodeContracts(obj, val.getType(), cx);
  }

  public static void encodeContracts(Obj obj, Type t, ObixEncoder cx)
    throws Exception
  {
    // The walk goes up the superclass chain and adds one contract per concrete type. It stops at
    // the framework base types, so those never appear: A extends B extends BComponent yields
    // contracts for A and B only.
    for (Type cur=t; cur != null; cur = cur.getSuperType())
    {
      if (cur == BComponent.TYPE) break;
      if (cur == BStruct.TYPE) break;
      if (cur == BObject.TYPE) break;
      if (cur == BValue.TYPE) break;

      // special case for non-user-defined simple values
      if (cur.is(BSimple.TYPE))
      {
        // The tests here check t while the fallback uses cur. Once a simple ancestor is reached,
        // exactly one contract is added from t's well-known kind, and the break below keeps simple
        // supertypes out of the list.
        if (t.is(BAbsTime.TYPE))
          obj.addContract("obix:abstime");
        else if (t.is(BRelTime.TYPE))
          obj.addContract("obix:reltime");
        else if (t.is(BIBoolean.TYPE))
          obj.addContract("obix:bool");
        else if (t.is(BIEnum.TYPE))
          obj.addContract("obix:enum");
        else if (t.is(BOrd.TYPE))
          obj.addContract("obix:uri");
        else if (t.is(BInteger.TYPE))
          obj.addContract("obix:int");
        else if (t.is(BFloat.TYPE))
          obj.addContract("obix:real");
        else if (t.is(BDouble.TYPE))
          obj.addContract("obix:real");
        else if (!cur.isAbstract())
          obj.addContract(makeContractUri(cx, cur));
        break;
      }
      else if (!cur.isAbstract())
      {
        obj.addContract(makeContractUri(cx, cur));
      }
    }
  }

  public static void encodeSimple(ObixEncoder enc,
                                  Obj obj, BSimple val, Context cx)
    throws Exception
  {
    // The first matching instanceof wins, so a value that implements several interfaces takes the
    // earliest branch, with boolean ahead of enum and numeric.
    if (val instanceof BAbsTime)
    {
      obj.setIs(null);
      obj.setElement("abstime");
      BAbsTime t = (BAbsTime)val;
      obj.setVal(ObixUtils.dateTime(t));
      // A "TimeZone" facet from the context overrides the time's own zone id.
      BFacets f = cx.getFacets();
      String tz = null;
      if (f!=null)
      {
        BObject tzf = f.getFacet("TimeZone");
        if (tzf!=null) tz = tzf.toString();
      }
      if (tz==null)
        tz = t.getTimeZone().getId();
      obj.setTz(tz);
    }
    else if (val instanceof BRelTime)
    {
      obj.setIs(null);
      obj.setElement("reltime");
      // For example, 90000 ms becomes "PT1M30S".
      obj.setVal(ObixUtils.duration(((BRelTime)val).getMillis()));
    }
    else if (val instanceof BIBoolean)
    {
      obj.setElement("bool");
      BIBoolean ibool = (BIBoolean)val;
      obj.setVal(String.valueOf(ibool.getBoolean()));
      BFacets f = cx.getFacets();
      // When the context has no facets, the value's own boolean facets are used. If either
      // trueText or falseText is present, it replaces the display text, and a "~bool" range is
      // derived from the href when one is set.
      if (f==null) f = ibool.getBooleanFacets();
      if (isBoolFacets(f))
      {
        BString s = null;
        if (ibool.getBoolean())
          s =  ( BString )f.get( "trueText" );
        else
          s = (BString)f.get( "falseText" );
        if (s!=null) obj.setDisplay(s.toString(cx));
        if (obj.getHref()!=null)
          obj.setRange(makeBoolRangeUri(obj.getHref()));
      }
    }
    else if (val instanceof BIEnum)
    {
      obj.setIs(null);
      obj.setElement("enum");
      BIEnum e = (BIEnum)val;
      int ordinal = e.getEnum().getOrdinal();
      // A "range" facet from the context is preferred; if it is missing or has no ordinals, the
      // enum's own range is used for both the tag value and the localized display.
      BEnumRange r = (BEnumRange)cx.getFacets().get("range");
      if (r==null || r.getOrdinals().length==0) // if no range facet used to encode choice list or choice list is empty, use the underlying BEnum range
        r = e.getEnum().getRange();
      obj.setVal(r.getTag(ordinal));
      obj.setDisplay(r.getDisplayTag(ordinal, cx));
      int[] instance = r.getOrdinals();
      int[] frozen = null;
      Type frozenType = r.getFrozenType();
      if (frozenType !=null)
      {
        frozen = ((BEnum)frozenType.getInstance()).getRange().getOrdinals();
      }
      // Only the ordinal counts are compared. When they match, the range is treated as the frozen
      // enum: Weekday and Month map to the standard oBIX names, and other types map to their
      // contract URI plus "~range". Otherwise the href plus "~range" is used when an href exists.
      if (frozen!=null && frozen.length==instance.length)
      {
        if (frozenType.is(BWeekday.TYPE))
          obj.setRange("obix:Weekday");
        else if (frozenType.is(BMonth.TYPE))
          obj.setRange("obix:Month");
        else
          obj.setRange(makeRangeUri(makeContractUri(enc, r.getFrozenType())));
      }
      else if (obj.getHref() !=null)
        obj.setRange(makeRangeUri(obj.getHref()));
    }
    else if (val instanceof BINumeric)
      encodeNumeric(enc, obj, (BINumeric)val, cx);
    else if (val instanceof BString)
    {
      obj.setElement("str");
      obj.setVal(val.toString());
      checkForProgramCode(obj, cx);
    }
    else if (val instanceof BOrd)
    {
      obj.setElement("uri");
      obj.setVal(val.toString(cx));
    }
    else if (val instanceof BPassword)
    {
      obj.setElement("str");
      // Passwords are always encoded with an empty value, whatever their content.
      obj.setVal("");
    }
    else
    {
      obj.setElement("str");
      // The generic fallback stores the simple's string encoding; if encoding throws anything at
      // all, val stays unset.
      try { obj.setVal(val.encodeToString()); } catch (Throwable e) {}
      checkForProgramCode(obj, cx);
    }
  }

  /**
   * This acts only when the context is an OrdTarget on a BCode. It blanks both the value and the
   * display of the "source" and "classFile" properties, the same names that serviceWrite refuses
   * to write.
   */
  private static void checkForProgramCode(Obj obj, Context cx)
  {
    if (cx instanceof OrdTarget)
    {
      OrdTarget ot = (OrdTarget)cx;
      if (!(ot.getComponent() instanceof BCode)) return;
      String name = ot.getPropertyInParent().getName();
      if (name == "source" || name == "classFile")
      {
        obj.setVal("");
        obj.setDisplay("");
      }
    }
  }

  /**
   * The walk follows every property in the path except the last, so it returns the complex that
   * directly holds the target property: path [a,b,c] yields component.a.b. A null or empty path
   * yields the component itself.
   */
  public static BComplex getParent(OrdTarget t)
  {
    BComplex parent = t.getComponent();
    Property[] ary = t.getPropertyPathInComponent();
    if (ary == null) return parent;
    int idx = ary.length-1;
    for (int i=0; i<idx; ++i)
      parent = (BComplex)parent.get(ary[i]);
    return parent;
  }

  /**
   * The last property of the path is preferred; without a property path, the slot in the component
   * is returned, which may be an action or null.
   */
  public static Slot getSlot(OrdTarget t)
  {
    Property[] ary = t.getPropertyPathInComponent();
    if (ary != null && ary.length != 0)
      return ary[ary.length-1];
    else
      return t.getSlotInComponent();
  }

  /**
   * parse an integer, returing default if null or badly formatted
   */
  public static int num(String val, int def)
  {
    if (val == null) return def;
    try { return Integer.parseInt(val); }
    catch (Exception e) { return def; }
  }

  public static String makeAlarmUri(ObixEncoder out, String uuid)
  {
    // The URI is lobby path, then the alarm lobby name, then the uuid, joined by concat; a null
    // uuid yields null rather than a partial URI.
    if (uuid == null) return null;
    return concat(concat(out.getLobbyPath(), BAlarmLobbyAgent.LOBBY_NAME), uuid);
  }

  public static String makeBoolRangeUri(String path)
  {
    // Everything from "~param" onward is cut off, but only when "~param" appears after position 0,
    // and then "~bool" is appended: "/x/~param/y" gives "/x/~bool".
    int i = path.indexOf("~param");
    if (i>0)
      path = path.substring(0, i);
    return concat(path, "~bool");
  }

  public static String makeContractUri(ObixEncoder out, Type type)
    throws Exception
  {
    // The last segment is the type spec's string encoding, placed under the contract lobby.
    return concat(concat(out.getLobbyPath(), BContractLobbyAgent.LOBBY_NAME),
                  type.getTypeSpec().encodeToString());
  }

  public static String makeSlotPathUri(ObixEncoder out, String path)
  {
    return concat(concat(out.getLobbyPath(), BStationLobbyAgent.LOBBY_NAME), path);
  }

  public static String makeRangeUri(String path)
  {
    // A null path yields a bare "~range" with no base.
    if (path == null) return "~range";
    return concat(path, "~range");
  }

  public static String makeUnitUri(ObixEncoder out, BUnit unit)
  {
    // Null units and units flagged null give no URI. encodeNumeric uses this only for units that
    // UnitDatabase does not know.
    if (unit == null || unit.isNull()) return null;
    return concat(concat(out.getLobbyPath(), BUnitLobbyAgent.LOBBY_NAME), unit.getUnitName());
  }

  public static String resource(String lobby, String uri)
  {
    // Everything up to and including the first occurrence of lobby is removed, and a missing lobby
    // throws BadUriErr. "/x/obix/a/b/" with lobby "/obix/" gives "a/b", and an empty or "/"
    // remainder gives "/".
    int idx = uri.indexOf(lobby);
    if (idx < 0) throw new BadUriErr();
    uri = uri.substring(idx + lobby.length());
    if (uri.equals("") || uri.equals("/")) return "/";
    if (uri.endsWith("/")) return uri.substring(0, uri.length()-1);
    return uri;
  }

  public static void serviceInvoke(OrdTarget ot, ObixDecoder dec, ObixEncoder enc)
    throws Exception
  {
    // Targets that implement BIObixInvocable handle the whole request themselves. Otherwise the
    // slot must be an action; a lobby with no action is just encoded back, and a missing action on
    // any other target is a BadUriErr.
    Object tgt = ot.get();

    if (tgt instanceof BIObixInvocable)
    {
      ((BIObixInvocable)tgt).invoke(dec, enc);
    }
    else
    {
      Action a = (Action)ot.getSlotInComponent();
      if (tgt instanceof BObixLobby && a == null)
      {
        enc.encode(ot);
        return;
      }

      if (a == null)
        throw new BadUriErr("POST " + enc.getHref());

      BValue val = null;
      // An argument is decoded only when the action declares a parameter default, and that default
      // is the template the decoder fills.
      if (a.getParameterDefault() != null)
        val = dec.decode((BValue)a.getParameterDefault());

      BObject res = ot.getComponent().invoke(a, val, ot);

      // The engine cycle count is taken right after the invoke, so waitForPointExecute can tell
      // when a control point has run one more cycle and the response reflects the executed result.
      // The lookup runs inside doPrivileged.
      int count = AccessController.doPrivileged((PrivilegedAction<EngineManager>)()->Nre.getEngineManager()).getCycles();

      long ticks = Clock.ticks();
      int cycles = waitForPointExecute(ot, count, ticks);

      // The href is cleared before the result is encoded, so the response carries none.
      enc.setHref(null); // don't encode href
      if (res instanceof BIObixEncodable)
        ((BIObixEncodable)res).encode(enc,  ot);
      else
      {
        // A result that cannot encode itself is wrapped in an ObixTarget, using the resolved
        // target of the parent ord as its context.
        OrdTarget ot2 = ot.getOrd().getParent().resolve(null);
        enc.encode(new ObixTarget(ot2, res));
      }

      if (enc.isDebug())
        System.out.println("EngineManager cycles waiting for post-invoke execution = " + cycles);
    }

  }

  public static void serviceWrite(OrdTarget ot, ObixDecoder dec, ObixEncoder enc)
    throws Exception
  {
    BObject tgt = ot.get();
    try
    {
      // Targets that implement BIObixWritable decode the body themselves; anything else must be an
      // existing value that sits in a parent property.
      if (tgt instanceof BIObixWritable)
      {
        ((BIObixWritable)tgt).write(dec);
      }
      else
      {
        if (tgt == null || ot.getPropertyInParent() == null)
          throw new BadUriErr("PUT " + enc.getHref());

        // The decoder gets a copy as its template, so decoding never changes the live value before
        // set is called.
        tgt = tgt.asValue().newCopy(true);
        BValue val = dec.decode(tgt.asValue());
        BComplex parent = ot.getComponent();
        String name = ot.getPropertyInParent().getName();
        if (parent instanceof BCode)
        {
          // Program code properties are refused with a PermissionException, which the catch below
          // turns into PermissionErr like any other denial.
          if (name == "source" || name == "classFile")
            throw new PermissionException("Cannot write program code");
        }
        // The parent is walked along the path as getParent does, and set is given the user so the
        // framework can check permissions.
        Property[] pary = ot.getPropertyPathInComponent();
        int idx = pary.length-1;
        for (int i=0; i<idx; ++i)
          parent = (BComplex)parent.get(pary[i]);
        parent.set(pary[idx], val, ot.getUser());
      }

      // After a successful write the ord is resolved again, so the response encodes the stored
      // state and not the decoded input.
      OrdTarget ot2 = ot.getOrd().resolve();
      enc.encode(ot2);
    }
    catch (PermissionException pe)
    {
      // Every PermissionException, whether from the program code check or from set, becomes a
      // PermissionErr naming the user.
      throw new PermissionErr(ot.getUser().getName() + " cannot write this object");
    }
  }

  public static String servletUri(String url, String servletName)
  {
    int idx = url.indexOf("://");
    if (idx > 0)
      idx = url.indexOf('/', idx+3);
    else
      idx = url.indexOf('/');
    if (idx < 0) return url;

    idx = url.indexOf(servletName);
    if (idx < 0) return url;

    return url.substring(0, idx + servletName.length()) + "/";

  }

  /**
   * Return a slot path string for an Ord path slot decoding.
   */
  public static String toPath(OrdTarget t)
  {
    BComponent comp = t.getComponent();
    // The component's path string is extended by each property name in turn, joined by concat.
    String ret = comp.toPathString();
    Property[] ary = t.getPropertyPathInComponent();
    if (ary == null) return ret;
    int len = ary.length;
    for (int i=0; i<len; ++i)
      ret = concat(ret, ary[i].getName());
    return ret;
  }

  /**
   * Convert a '/' delimited string into array of strings.
   */
  public static String[] toPathArray(String path)
  {
    // Runs of '/' and slashes at either end give no empty segments: "/a//b/" gives ["a","b"] and
    // "" gives an empty array.
    Vector<String> v = new Vector<>();
    StringBuffer buf = new StringBuffer();
    char[] chars = path.toCharArray();
    for (int i=0; i<chars.length; ++i)
    {
      char ch = chars[i];
      if (ch == '/')
      {
        if (buf.length() > 0) {
          v.addElement(buf.toString());
          buf.setLength(0);
        }
      }
      else
      {
        buf.append(ch);
      }
    }
    if (buf.length() > 0) v.addElement(buf.toString());
    String[] ret = new String[v.size()];
    v.copyInto(ret);
    return ret;
  }

  /**
   * Helper to serialize any element to a String.
   */
  public static String toString(XElem e)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XWriter x = new XWriter(out);
      e.write(x);
      x.flush();
      // The bytes are turned back into text with the platform default charset; any failure while
      // writing returns null instead of throwing.
      return new String(out.toByteArray());
    }
    catch (Exception e1)
    {
      return null;
    }
  }

  /**
   * Escape a slot name to node desc format: the slot path
   * escaped name with '$' replaced by '%'.
   */
  public static String ndEscape(String s)
  {
    if (s.length() == 0) return "";
    // Slot path escaping runs first, and each '$' it produces is then changed to '%'.
    s = SlotPath.escape(s);
    char[] chars = s.toCharArray();
    for(int i=0; i<chars.length; ++i)
      if (chars[i] == '$') chars[i] = '%';
    return new String(chars);
  }

  /**
   * Unescape a slot name from node desc format: '%' is replaced
   * by '$' and the result is slot path unescaped. Anything up to
   * and including "|virtual:" is kept as is.
   */
  public static String ndUnescape(String s)
  {
    if (s.length() == 0) return "";
    // Every '%' is changed to '$', including any that come before the marker; then only the text
    // after "|virtual:" (9 characters, hence ndx+9) is slot path unescaped.
    char[] chars = s.toCharArray();
    for(int i=0; i<chars.length; ++i)
      if (chars[i] == '%') chars[i] = '$';
    String s2 = new String(chars);

    int ndx = s2.indexOf("|virtual:");
    if (ndx < 0) return SlotPath.unescape(s2);

    String s3 = s2.substring(0,ndx+9);
    s3 += SlotPath.unescape(s2.substring(ndx+9));

    return s3;
  }

  public static String replace(String src, String tok, String neu)
  {
    if (src == null) return null;
    // All non-overlapping matches are replaced from left to right; a null src gives null, and with
    // no match the same src instance is returned.
    int to = src.indexOf(tok);
    if (to < 0) return src;

    StringBuffer buf = new StringBuffer();
    int from = 0;
    int toklen = tok.length();
    while (to >= 0)
    {
      buf.append(src.substring(from, to));
      buf.append(neu);
      from = to+toklen;
      to = src.indexOf(tok, from);
    }
    if (from < src.length()) buf.append(src.substring(from));
    return buf.toString();
  }

  static void encodeNumeric(ObixEncoder enc,
                            Obj obj, BINumeric val, Context cx)
    throws Exception
  {
    // Only BInteger gives an "int" element, truncated through a cast; every other numeric becomes
    // "real".
    boolean integer = val instanceof BInteger;
    obj.setIs(null);
    if (integer)
    {
      obj.setElement("int");
      obj.setVal(new Integer((int)val.getNumeric()).toString());
    }
    else
    {
      obj.setElement("real");
      obj.setVal(String.valueOf(val.getNumeric()));
    }

    BFacets f = cx.getFacets();
    // Facets from the context win, and the value's numeric facets are the fallback.
    if (f == null) f = val.getNumericFacets();
    if (f.get("min") != null)
    {
      double d = f.getd("min", 0);
      // Infinite bounds are left out, so unbounded points carry no min or max; for integers the
      // bounds are cast to int.
      if (!Double.isInfinite(d))
        if (integer)
          obj.setMin(String.valueOf((int)d));
        else
          obj.setMin(String.valueOf(d));
    }
    if (f.get("max") != null)
    {
      double d = f.getd("max", 0);
      if (!Double.isInfinite(d))
        if (integer)
          obj.setMax(String.valueOf((int)d));
        else
          obj.setMax(String.valueOf(d));
    }

    if (f.get("units") != null)
    {
      BUnit u = (BUnit)f.get("units");
      // Units known to UnitDatabase refer to the standard "obix:units/" namespace; unknown ones
      // point into the station's unit lobby.
      if (UnitDatabase.getUnit(u.getUnitName()) != null)
        obj.setUnits("obix:units/" + u.getUnitName());
      else
        obj.setUnits(makeUnitUri(enc, u));
    }
    if (f.get("precision") != null)
    {
      int i = f.geti("precision", 1);
      // A precision of 1, which is also the default when reading, is never written.
      if (i != 1)
        obj.setPrecision(String.valueOf(i));
    }
  }

  private static String duration(boolean n, int y, int mon, int d, int h, int min, int s, long ms)
  {
    StringBuffer sb = new StringBuffer();
    // 'T' and the seconds are always written, so zero gives "PT0S". Milliseconds are padded to
    // three digits: 5 gives ".005" and 50 gives ".050".
    if (n) sb.append('-');
    sb.append('P');
    if (y != 0) sb.append(y).append('Y');
    if (mon != 0) sb.append(mon).append('M');
    if (d != 0) sb.append(d).append("D");
    sb.append("T");
    if (h != 0) sb.append(h).append('H');
    if (min != 0) sb.append(min).append('M');
    sb.append(s);
    if (ms != 0) sb.append('.').append(ms < 10 ? "00" : ms < 100 ? "0" : "").append(ms);
    sb.append('S');
    return sb.toString();
  }
  private static boolean isBoolFacets(BFacets f)
  {
    // A facets object flagged null has no text; otherwise either trueText or falseText is enough.
    // f itself must be non-null.
    if (f.isNull()) return false;
    if (f.get( "trueText" )!=null) return true;
    if (f.get( "falseText" )!=null) return true;
    return false;
  }

  /**
   * A single-pass cursor over the duration text. cur holds the current character or -1 past the
   * end, curIsDigit caches whether cur is a digit, and time records that 'T' has been read.
   */
  static class DurationParser
  {
    DurationParser(String s)
    {
      this.s = s;
      cur = s.charAt(0);
    }

    /**
     * Up to three digits are read as hundreds, tens and units of milliseconds: ".5" gives 500 and
     * ".12345" gives 123.
     */
    int frac() // pretty much we truncate at .001
    {
      int millis = 0;
      if (curIsDigit)
      {
        millis += digit()*100;
        consume();
        if (curIsDigit)
        {
          millis += digit()*10;
          consume();
          if (curIsDigit)
          {
            millis += digit();
            consume();
            while (curIsDigit) consume();
          }
        }
      }
      return millis;
    }

    int num()
    {
      // With no digits the result is 0, and the caller then checks which unit letter follows.
      if (cur == 'T') { time = true; consume(); }
      int num = 0;
      while (curIsDigit)
      {
        num = (num*10) + digit();
        consume();
      }
      return num;
    }

    int digit()
    {
      return cur-'0';
    }

    void consume(int ch)
    {
      // A mismatch throws IllegalStateException, which duration(String) reports as an invalid
      // duration.
      if (cur != ch) throw new IllegalStateException();
      consume();
    }

    void consume()
    {
      ++off;
      if (off < s.length())
      {
        cur = s.charAt(off);
        curIsDigit = '0' <= cur && cur <= '9';
      }
      else
      {
        // -1 marks the end, which the parse checks test; it can never equal a real character.
        cur = -1;
        curIsDigit = false;
      }
    }

    String s;
    int off;
    int cur;
    boolean curIsDigit;
    boolean time;
  }

  /**
   * This acts only for control points. It polls the engine cycle count until it moves from
   * cycleCount or MAX_EXECUTE_WAIT_TICKS have passed, sleeping 10, 20, 30 ms and so on (5n(n+1) ms
   * after n rounds), and ignores interrupts. It returns the number of rounds, 0 if the cycle had
   * already advanced, or -1 for other components.
   */
  private static int waitForPointExecute(OrdTarget ot, int cycleCount, long startTicks)
  {
    BComponent c = ot.getComponent();

    long endTicks = startTicks + MAX_EXECUTE_WAIT_TICKS;
    int ret = 0;

    if (c instanceof BControlPoint)
    {
      int count = AccessController.doPrivileged((PrivilegedAction<EngineManager>)()->Nre.getEngineManager()).getCycles();

      long ticks = Clock.ticks();
      long sleep = 10;
      while (count == cycleCount && ticks < endTicks)
      {
        try { Thread.sleep(sleep); } catch (InterruptedException ie) {}

        count = AccessController.doPrivileged((PrivilegedAction<EngineManager>)()->Nre.getEngineManager()).getCycles();
        ticks = Clock.ticks();
        sleep += 10;
        ret++;
      }

      return ret;
    }
    else
      return -1;

  }

  private static final long MILLIS_MIN = 60000L;
  private static final long MILLIS_HOUR = 3600000L;
  private static final long MILLIS_DAY = 86400000L;
  /**
   * This is the ceiling on the post-invoke wait, counted in Clock ticks from the start ticks
   * passed in.
   */
  private static final long MAX_EXECUTE_WAIT_TICKS = 5000L;
}
