package com.tridium.obix.driver.point;

import com.tridium.obix.driver.util.BObixDiscoveryJob;

import java.util.Arrays;

import javax.baja.driver.point.BReadWriteMode;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import obix.Bool;
import obix.Contract;
import obix.Int;
import obix.Obj;
import obix.Real;
import obix.Reltime;
import obix.Uri;
import obix.Val;

/**
 * Job that discovers oBIX points below a uri.
 */
@NiagaraType
@NiagaraAction(name = "fetch",
         parameterType = "baja:String",
         defaultValue = "BString.make(\"\")",
         returnType = "obixDriver:ObixPointDiscoveryResult")
public class BObixPointDiscoveryJob
  extends BObixDiscoveryJob
{
  public static final Action fetch = newAction(0,BString.make(""),null);
  public BObixPointDiscoveryResult fetch(BString parameter) { return (BObixPointDiscoveryResult)invoke(fetch,parameter,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixPointDiscoveryJob.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BObixPointDiscoveryJob()
  {
  }

  /**
   * The job runs against the point device extension's oBIX network; uri is the starting href,
   * turned to a string when discovery runs.
   */
  public BObixPointDiscoveryJob(BObixPointDeviceExt ext, BValue uri)
  {
    super(ext.getObixNetwork());
    this.ext = ext;
    this.uri = uri;
  }

////////////////////////////////////////////////////////////////
// Discovery
////////////////////////////////////////////////////////////////

  /**
   * Read the job's uri and add it as the "result".
   */
  @Override
  public void doDiscover()
  {
    // Any failure, including a read error, marks the whole job failed and no "result" slot is
    // added.
    try
    {
      progress(25);
      BObixPointDiscoveryResult res = read(uri.toString(null), Context.decoding);
      progress(75);
      addResult("result", res);
      success();
    }
    catch(Throwable t)
    {
      failed(t);
    }
  }

  /**
   * Recursive reading of children
   */
  public BObixPointDiscoveryResult doFetch(BString href)
  {
    try
    {
      return read(href.getString(), Context.decoding);
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      failed(t);
      return null;
    }
  }

  public BObixPointDiscoveryResult getResult()
  {
    return (BObixPointDiscoveryResult)get("result");
  }

  /**
   * Checks for a link child to read back. If href normalizing gives
   * null, return false.
   */
  protected boolean checkAddRef(Obj ref)
  {
    // A ref whose href cannot be normalized is skipped, since there would be nothing to fetch
    // later.
    return ref.getNormalizedHref() != null;
  }

  /**
   * @return true if the result is non-null.
   */
  protected boolean checkAddResult(BObixPointDiscoveryResult pr, Obj res)
  {
    return pr != null;
  }

  /**
   * Read, converting uri to Obj
   */
  protected BObixPointDiscoveryResult read(String href, Context cx)
    throws Exception
  {
    Obj obj = ext.getObixClient().obixRead(new Uri(href));
    return result(obj);
  }

  /**
   * Normalize a uri against obj's root.  If uri is null or empty return null.
   */
  private static Uri normalize(Obj obj, Uri uri)
  {
    // Null or empty uris yield null, which the enum branch treats as having no range.
    if (uri == null || uri.get().isEmpty())
      return null;
    if (obj == null)
      return uri;
    Uri base = obj.getRoot().getHref();
    if (base == null || base.get().isEmpty())
      return uri;
    return uri.normalize(base);
  }


  /**
   * Build result for the specified Obj.
   */
  private BObixPointDiscoveryResult result(Obj obj)
    throws Exception
  {
    BObixPointDiscoveryResult res = new BObixPointDiscoveryResult();
    BObixClient client = ext.getObixClient();
    // Hrefs are kept relative to the client so they can be read back later through the same
    // client.
    res.setHref(client.getRelativeUri(obj.getNormalizedHref()).get());

    if (obj.getName() != null)
      res.setObixName(obj.getName());
    else
    if (obj.is(lobby))
      res.setObixName("lobby");

    BFacets facets = BFacets.DEFAULT;
    if (obj.isVal())
    {
      if (obj.isBool())
      {
        facets = BFacets.makeBoolean();
        Bool oBool = (Bool)obj;
        res.setValue(BBoolean.make(oBool.get()));
      }
      else if (obj.isReal())
      {
        facets = BFacets.makeNumeric();
        Real oReal = (Real)obj;
        res.setValue(BDouble.make(oReal.get()));
      }
      else if (obj.isInt())
      {
        facets = BFacets.makeInt();
        Int oInt = (Int)obj;
        res.setValue(BDouble.make(oInt.get()));
      }
      else if (obj.isEnum())
      {
        facets = BFacets.makeEnum();
        obix.Enum oEnum = (obix.Enum)obj;
        Uri range = normalize(oEnum, oEnum.getRange());
        String enumTagRaw = oEnum.get();

        // create BDynamicEnum based on enum range
        if (range == null)
        {
          // With no range, the raw tag gets a one-entry range under ordinal -1, so the value still
          // shows its text.
          BEnumRange noRange = BEnumRange.make(new int[] { -1 }, new String[]{SlotPath.escape(enumTagRaw)});
          res.setValue(BDynamicEnum.make(-1, noRange));
        }
        else
        {
          BEnumRange er = client.makeEnumRange(range);

          // normalize enum tag
          String enumTag = SlotPath.escape(enumTagRaw);

          // check that value is a tag in the range
          if (er.isTag(enumTag))
          {
            res.setValue(er.get(enumTag));
          }
          else
          {
            // Check that the enum value is an integer not present in range
            try
            {
              // A numeric tag not found in the range is used as an ordinal, e.g. "7" gives ordinal
              // 7 in range er.
              int i = Integer.parseInt(enumTagRaw);
              res.setValue(BDynamicEnum.make(i, er));
            }
            catch(NumberFormatException e)
            {
              // not a correct/given enum value
              //  --> extend the out-of-range enum in BDynamicEnum with a new ordinal value & use it

              // Create a modified version of the EnumRange with additional range to hold the raw value.
              int[] rawOrds = er.getOrdinals();
              // The extra slot keeps the original ordinal order; only the copy in rawOrds is
              // sorted to find the largest.
              int[] fixOrds = new int[rawOrds.length + 1];
              System.arraycopy(rawOrds, 0, fixOrds, 0, rawOrds.length);
              Arrays.sort(rawOrds);
              // One past the largest ordinal cannot clash with an existing one, e.g. ordinals
              // {0,1,5} give 6.
              int outOfRangeVal = rawOrds[rawOrds.length - 1] + 1;
              fixOrds[fixOrds.length - 1] = outOfRangeVal;

              // copy out the existing strings as well
              String[] fixTags = new String[fixOrds.length];
              // Tags are copied by the unsorted ordinals so each tag stays paired with its own
              // ordinal.
              for (int i=0; i<fixOrds.length-1; i++)
                fixTags[i] = er.getTag(fixOrds[i]);

              fixTags[fixOrds.length-1] = enumTag;

              // construct the new dynamic enum
              BEnumRange fixEr = BEnumRange.make(fixOrds, fixTags);
              res.setValue(BDynamicEnum.make(outOfRangeVal, fixEr));
            }
          }

          // update slot facets
          facets = BFacets.make(facets, "range", er);
        }
      }
      else if (obj.isReltime())
      {
        facets = BFacets.makeNumeric();
        Reltime oRel = (Reltime)obj;
        res.setValue(BDouble.make(oRel.get()));
        // oBIX reltime is read as a millisecond count, so the numeric value carries millisecond
        // units.
        facets = BFacets.make(facets, "units", BUnit.getUnit("millisecond"));
      }
      else
      {
        // Any other value kind is kept as its encoded text.
        Val oVal = (Val)obj;
        res.setValue(BString.make(oVal.encodeVal()));
      }

      if (obj.isWritable())
        res.setMode(BReadWriteMode.readWrite);
      else
        res.setMode(BReadWriteMode.readonly);
    }

    if (obj.getIs() != null)
      res.setIs(obj.getIs().toString());

    // add other tags as facets
    facets = BObixProxyExt.makeFacets(facets, obj, client);

    res.setFacets(facets);

    // writable if the Obj is writable or the facets name a write op
    if (obj.isWritable())
    {
      res.setMode(BReadWriteMode.readWrite);
    }
    else
    {
      if (facets.gets("writeOp", null) != null)
      {
        res.setMode(BReadWriteMode.readWrite);
      }
      else
      {
        res.setMode(BReadWriteMode.readonly);
      }
    }

    // kids
    Obj[] kids = obj.list();
    BComponent children = res.getKids();
    for(Obj kid : kids)
    {
      // Operations and feeds are not points, so they are left out of discovery.
      if (kid.isOp() || kid.isFeed())
        continue;
      String name = kid.getName();
      if (name == null || name.isEmpty())
        name = kid.getDisplayName();
      // Name falls back in turn to display name, then "lobby" for lobby contracts, then the
      // element name.
      if (name == null || name.isEmpty())
      {
        Contract c = kid.getIs();
        if (c != null && c.contains(lobby))
          name = "lobby";
        else
          name = kid.getElement();
      }
      name = SlotPath.escape(name);
      // The "?" suffix marks a discovered child name; getChildren unescapes the slot name back for
      // display.
      name = name + "?";
      // Refs are stored as href strings to be fetched on demand; children with an href are read
      // now, recursively.
      if (kid.isRef())
      {
        if (checkAddRef(kid))
          children.add(name, BString.make(kid.getNormalizedHref().get()));
      }
      else if (kid.getHref() != null)
      {
        BObixPointDiscoveryResult pr = result(kid);
        if (checkAddResult(pr, kid))
          children.add(name, pr);
      }
    }
    return res;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Uri lobby = new Uri("obix:Lobby");
  
  protected BValue uri;
  protected BObixPointDeviceExt ext;
}
