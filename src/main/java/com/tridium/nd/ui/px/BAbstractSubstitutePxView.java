package com.tridium.nd.ui.px;

import com.tridium.nd.util.BSimpleMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BDynamicPxView;
import javax.baja.converters.BEnumToSimpleMap;
import javax.baja.converters.BNumericToSimpleMap;
import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;

@NiagaraType
@NiagaraSlots(
  properties = {
    // Slots:
    @NiagaraProperty(
      name = "pxFile",
      type = "baja:Ord",
      defaultValue = "BOrd.NULL",
      facets = {
        // Slot Facets:
        @Facet(name = "targetType", value = "BString.make(\"file:PxFile\")")
      }
    )
  }
)
/**
 * BAbstractSubstitutePxView is the base class for Px views that generate a Px
 * document from a px file with ord substitutions applied.
 */
public abstract class BAbstractSubstitutePxView
  extends BDynamicPxView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.nd.ui.px.BAbstractSubstitutePxView(1580503354)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "pxFile"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <i>pxFile</i> property. The px file that gets
   * the substitutions
   * @see com.tridium.nd.ui.px.BAbstractSubstitutePxView#getPxFile
   * @see com.tridium.nd.ui.px.BAbstractSubstitutePxView#setPxFile
   */
  public static final Property pxFile = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("file:PxFile")));
  
  /**
   * Get the <i>pxFile</i> property.
   * The px file that gets the substitutions
   * @see com.tridium.nd.ui.px.BAbstractSubstitutePxView#pxFile
   */
  public BOrd getPxFile() { return (BOrd)get(pxFile); }
  
  /**
   * Set the <i>pxFile</i> property.
   * The px file that gets the substitutions
   * @see com.tridium.nd.ui.px.BAbstractSubstitutePxView#pxFile
   */
  public void setPxFile(BOrd v) { set(pxFile, v, null); }
  
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractSubstitutePxView.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private static final int unknown = 0;
  private static final int virt    = 1;
  private static final int file    = 2;
  private static final int module  = 3;
  private static final int history = 4;
  
  @NiagaraRpc(
    transports = @Transport(type = TransportType.fox),
    permissions = "r"
  )
  public String generateXml(Object base, Context cx)
  {
    try
    {
      // With no px file configured the view produces an empty document rather than an error.
      if (getPxFile().isNull())
        return "";

      BObject contextObject;
      // An unmounted base cannot resolve ords relative to a station, so the view's parent is used
      // as the resolution base instead.
      if (base instanceof BComponent && ((BComponent)base).isMounted())
        contextObject = (BComponent)base;
      else
        contextObject = getParent();
      // A null resolution becomes a localized load failure, which the catch below rethrows
      // unchanged to the caller.
      BIFile pxFile = loadFile(getPxFile(), contextObject, false, cx).orElseThrow(() -> new LocalizableRuntimeException("niagaraDriver", "virtual.px.loadFail", new BObject[] {getPxFile()}));
      PxDecoder decoder = new PxDecoder(pxFile);
      BWidget root = decodeAndClose(decoder);

      // Substitution runs on the decoded in-memory tree after the file stream is closed, so the px
      // file itself is never rewritten.
      process(getSubstituteOrds(), root, contextObject, cx);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
        PxEncoder encoder = new PxEncoder(out);
        encoder.encodeDocument(root);
      }
      catch(IOException err)
      {
        throw new BajaRuntimeException(err);
      }

      // The encoded bytes are decoded with the platform default charset.
      return new String(out.toByteArray());
    }
    catch (LocalizableRuntimeException e)
    {
      // Localized failures pass through unchanged, while permission failures become a localized
      // no-permission error; every other throwable is logged and yields an empty document.
      throw e;
    }
    catch (PermissionException pe)
    {
      throw new LocalizableRuntimeException("bajaui", "errorPanel.noPermission", pe);
    }
    catch(Throwable err)
    {
      getLogger().log(Level.SEVERE, "Error constructing Substitute Px View", err);
      return "";
    }
  }

  // The default map is empty, so subclasses must override this for any substitution to happen.
  public BSimpleMap getSubstituteOrds()
  {
    return BSimpleMap.DEFAULT;
  }

  /**
   * Load a specified Ord into a BIFile object.
   * @param remoteFileOrd Ord to load.
   * @param base Context for locating the file.
   * @return the specified file object, or empty if the ord resolves to null.
   */
  protected Optional<BIFile> loadFile(BOrd remoteFileOrd, BObject base, boolean isMedia, Context cx)
  {
    // A null resolution becomes an empty Optional, not an exception; the isMedia flag and context
    // are unused here, so subclasses can take them into account.
    return Optional.ofNullable((BIFile)remoteFileOrd.get(base));
  }

  protected Logger getLogger()
  {
    return LOG;
  }

  /**
   * Process object and any components rooted by this object, replacing
   * all occurrences of the keys of the ordRefMap with their associated BOrds.
   */
  protected void process(BSimpleMap ordRefMap, BComplex comp, BObject base, Context cx)
    throws Exception
  {
    // Walks every property depth first, substituting ords in place; only values that are
    // recognised types are rewritten.
    Property[] props = comp.getPropertiesArray();
    for(int i=0; i<props.length; i++)
    {
      BValue val = comp.get(props[i]);
      if (val instanceof BPxInclude)
      {
        BPxInclude pxInclude = (BPxInclude)val;
        
        // Check the Ord of the BpxInclude for matches for each substitution/BSimpleMap
        BOrd pxFileOrd = pxInclude.getOrd();
        if (!pxFileOrd.isNull())
        {
          // The include ord is matched as a whole key, so only an exact ord match is substituted.
          BOrd ord = (BOrd)ordRefMap.get(pxFileOrd);
          boolean loadFileLocally = false;
          // If a match was found, replace the PxInclude's ord with substituted ord
          if (ord != null)
          {
            pxInclude.setOrd(ord);
            // A substituted ord is resolved directly against the base, while an unsubstituted one
            // goes through loadFile, which a subclass may redirect.
            loadFileLocally = true;
          }
          if (!pxInclude.getOrd().isNull())
          {
            // A failed load leaves the file null; the include is then kept as is, and the failure
            // is logged only at FINE.
            BIFile pxFile = null;
            try
            {
              if (loadFileLocally)
              {
                // Simply get the imported PxInclude file locally
                // This might fail is ord is, say, a "station:" ord that is mounted remotely
                pxFile = (BIFile)pxInclude.getOrd().get(base);
              }
              else
              {
                // No substitution was made for the PxInclude ord, so load the
                // file through loadFile, which may fetch it from the remote host.
                pxFile = loadFile(pxInclude.getOrd(), base, false, cx).orElseThrow(() -> new UnresolvedException(pxInclude.getOrd().toString(cx)));
              }
            }
            catch (Exception e)
            {
              // Note this exception process shouldn't be used as control-flow logic...
              // but some PxIncludes will not resolve.
              if (getLogger().isLoggable(Level.FINE))
              {
                StringBuilder sb = new StringBuilder("Failed to load a PxInclude. ");
                if (loadFileLocally)
                {
                  // If loading local file, we probably haven't imported the PxInclude yet
                  sb.append("Cannot resolve the local (imported) PxInclude file ");
                  sb.append(pxInclude.getOrd());
                  sb.append(". This local PxInclude file is expected to be imported from a corresponding remote station file called ");
                  sb.append(pxFileOrd);
                }
                else
                {
                  // If loading remote file, we possibly don't have access, or file doesn't exist
                  sb.append("Cannot load (import) a remote station PxInclude file ");
                  sb.append(pxInclude.getOrd());
                  sb.append(". Check to see if the ");
                  sb.append("PxInclude file exists on the remote station ");
                  sb.append("and that the configured NiagaraStation user can access the remote ");
                  sb.append("PxInclude file. If the remote PxInclude file no longer exists, modify ");
                  sb.append("the remote Px view containing the PxInclude to remove/update its reference.");
                }
                getLogger().log(Level.FINE, sb.toString(), e);
              }
            }

            // Only process file if it exists
            if (pxFile != null)
            {
              PxDecoder decoder = new PxDecoder(pxFile);
              BWidget root = decodeAndClose(decoder);

              // Px Variables handling
              if(!pxInclude.getVariables().isNull())
                loadPxVariables(root, pxInclude.getVariables());

              // Additional PxInclude front-end properties handling
              Property[] includeProps = pxInclude.getPropertiesArray();
              for(int j=0; j<includeProps.length; j++)
              {
                String incName = includeProps[j].getName();
                // A frozen include property whose name also exists on the included root is copied
                // over it, so per-include settings override the included document's defaults.
                if(includeProps[j].isFrozen() && root.getProperty(incName) != null)
                {
                  BValue incVal = pxInclude.get(includeProps[j]).newCopy(true);

                  root.set(incName, incVal);//use naming conventions to know which goes where
                }
                else //may be a dynamic binding on a back end property
                {
                  // Dynamic bindings are added to the root under the name with "?" appended, which
                  // gives the binding a target slot on the included document.
                  if(includeProps[j].isDynamic()  && pxInclude.get(includeProps[j]) instanceof BBinding)
                  {
                    BValue incVal = pxInclude.get(includeProps[j]).newCopy(true);

                    root.add(incName + "?", incVal);
                  }// we make binding target property on back end
                }
              }

              // Set included file onto the BpxInclude's pxFile slot (in memory - not station db)
              comp.set(props[i], root);

              // Now process this new doc for replacing ords
              process(ordRefMap, root, base, cx);
            }
          }
        }
      }
      else if (val instanceof BComplex)
      {
        process(ordRefMap, val.asComplex(), base, cx);
      }
      else if (val instanceof BImage)
      {
        //extract image ords from the BImage object
        BOrdList ordList = ((BImage)val).getOrdList();

        //if the image ords exist in the orderRefMap, get them from
        //there and update in bimage
        BOrdList newOrdList = processOrdList(ordList, ordRefMap);

        //create the new bimage object with the new ords, then
        //update in property
        if(!newOrdList.isNull())
          comp.set(props[i], BImage.make(newOrdList));
      }
      else if (val instanceof BOrdList)
      {
        BOrdList ordList = (BOrdList)val;

        //if the ords exist in the orderRefMap, get them from there
        BOrdList newOrdList = processOrdList(ordList, ordRefMap);

        //update in property
        if(!newOrdList.isNull())
          comp.set(props[i], newOrdList);
      }
      else if (val instanceof BBrush)
      {
        BOrdList list = BOrdList.DEFAULT;
        int brushImageTile = -1;
        int brushImageValign = -1;
        int brushImageHalign = -1;

        // Only image paints carry ords; other brushes leave the list at its null default and are
        // skipped.
        BBrush.Paint paint = ((BBrush)val).getPaint();
        if(paint != null && paint instanceof BBrush.Image)
        {
          BBrush.Image brushImage = (BBrush.Image)paint;
          BImage img = brushImage.getImage();
          if(img != null)
          {
            brushImageTile = brushImage.getTile();
            brushImageValign = brushImage.getValign();
            brushImageHalign = brushImage.getHalign();
            list = img.getOrdList();
          }
        }

        if(!list.isNull())
        {
          //if the image ords exist in the orderRefMap, get them from
          //there and update in bimage
          BOrdList newOrdList = processOrdList(list, ordRefMap);

          //create the new bimage object with the new ords, then
          //update in property
          if(!newOrdList.isNull())
            comp.set(props[i], BBrush.makeImage(BImage.make(newOrdList), brushImageTile, brushImageHalign, brushImageValign));
        }
      }
      //BNumericToSimpleMap may hold image values
      else if (val instanceof BNumericToSimpleMap)
      {
        BNumericToSimpleMap map = (BNumericToSimpleMap)val;
        // Either values or a default may be present; the whole map is rebuilt from the updated
        // values, the bounds and the default.
        if(!map.isNull() || map.getDefault() != null )
        {
          // Only maps whose value type is image are touched, which makes the BImage casts below
          // hold.
          if(map.getValueType().is(BImage.TYPE))
          {
            BSimple[] vals = map.getValues();

            for( int j = 0; j < vals.length; j++ )
            {
              //extract image ords from the BImage object
              BOrdList ordList = ((BImage)vals[j]).getOrdList();

              //if the image ords exist in the orderRefMap, get them from
              //there and update in bimage
              BOrdList newOrdList = processOrdList(ordList, ordRefMap);

              //create the new bimage object with the new ords, then
              //update in property
              if(!newOrdList.isNull())
                vals[j] = BImage.make(newOrdList);
            }

            double[] maxs = map.getMaximums();
            double[] mins = map.getMinimums();

            BValue value = map.getDefault();

            if(value != null)
            {
              //extract image ords from the BImage object
              BOrdList ordList = ((BImage)value).getOrdList();

              //if the image ords exist in the orderRefMap, get them from
              //there and update in bimage
              BOrdList newOrdList = processOrdList(ordList, ordRefMap);

              //create the new bimage object with the new ords, then
              //update in property
              if(!newOrdList.isNull())
                value = BImage.make(newOrdList);
            }

            comp.set(props[i], BNumericToSimpleMap.make(mins, maxs, vals, (BSimple)value));
          }
        }
      }
      else if (val instanceof BEnumToSimpleMap)
      {
        BEnumToSimpleMap map = (BEnumToSimpleMap)val;
        // Same rule as the numeric map: rebuilt with the original ordinals and any substituted
        // images.
        if( !map.isNull() || map.getDefault() != null )
        {
          if(map.getValueType().is(BImage.TYPE))
          {
            BSimple[] vals = map.getValues();

            for( int j = 0; j < vals.length; j++ )
            {
              //extract image ords from the BImage object
              BOrdList ordList = ((BImage)vals[j]).getOrdList();

              //if the image ords exist in the orderRefMap, get them from
              //there and update in bimage
              BOrdList newOrdList = processOrdList(ordList, ordRefMap);

              //create the new bimage object with the new ords, then
              //update in property
              if(!newOrdList.isNull())
                vals[j] = BImage.make(newOrdList);
            }

            int[][] ordinals = map.getOrdinals();

            BValue value = map.getDefault();

            if(value != null)
            {
              //extract image ords from the BImage object
              BOrdList ordList = ((BImage)value).getOrdList();

              //if the image ords exist in the orderRefMap, get them from
              //there and update in bimage
              BOrdList newOrdList = processOrdList(ordList, ordRefMap);

              //create the new bimage object with the new ords, then
              //update in property
              if(!newOrdList.isNull())
                value = BImage.make(newOrdList);
            }

            comp.set(props[i], BEnumToSimpleMap.make(ordinals, vals, (BSimple)value));
          }
        }
      }
      else if (val instanceof BOrd && !val.isNull())
      {
        BOrd ord = (BOrd)ordRefMap.get((BOrd)val);
        // If a match was found, replace this ord with substituted ord
        if(ord != null)
          comp.set(props[i], ord);
      }
    }
  }

  private BOrdList processOrdList(BOrdList ordList, BSimpleMap ordRefMap)
  {
    // A null list maps to the null list, so callers skip the update; otherwise a new list is
    // always returned, even when nothing matched.
    if (ordList.isNull())
      return BOrdList.NULL;

    BOrd[] ords = ordList.toArray();
    for (int i = 0; i < ords.length; i++)
    {
      if (!ords[i].isNull())
      {
        BOrd o = (BOrd)ordRefMap.get(ords[i]);
        if (o != null)
          ords[i] = o;
      }
    }

    return BOrdList.make(ords);
  }

  /**
   * The decoder's document; the decoder is closed even when decoding fails.
   */
  static BWidget decodeAndClose(PxDecoder decoder)
    throws Exception
  {
    try
    {
      return decoder.decodeDocument();
    }
    finally
    {
      decoder.close();
    }
  }

  // Substitutes include variables into every ord property of the component and of its child
  // components; only direct ord properties are changed, not ords nested in structs or lists.
  public static void loadPxVariables(BComponent c, BFacets vars)
  throws Exception
  {
    if (c == null)
      return;

    Property[] props = c.getPropertiesArray();
    for(int i=0; i<props.length; i++)
    {
      BValue val = c.get(props[i]);
      if (val instanceof BOrd)
      {
        BOrd ord = (BOrd)val;
        c.set(props[i], ord.substitute(vars));
      }
    }

    BComponent[] kids = c.getChildComponents();
    for (int i=0;i<kids.length;i++)
      loadPxVariables(kids[i], vars);
  }

  /**
   * Visitor of ords to do something with them.
   */
  public static interface IPxOrdVisitor
  {
    /**
     * Implement this method to do any pre processing of ords before deciding what it is.
     * All substitutions happen after this call returns true (and only if it returns true).
     */
    public boolean handlePreprocessOrd(BComplex comp, Property prop, BOrd ord)
      throws Exception;

    /**
     * Ord is a slot:, h: or virtual: ord.
     */
    public void handleVirtualOrd(BComplex comp, Property prop, BOrd ord)
      throws Exception;

    /**
     * Ord is a hyperlink that does not start with a station, slot, h, virtual,
     * file, module or history scheme.
     */
    public void handleHyperlinkOrd(BComplex comp, Property prop, BOrd ord)
      throws Exception;

    /**
     * Host station scheme ord with a file: scheme, or an ord with a file: queries.
     */
    public void handleFileOrd(BComplex comp, Property prop, BOrd ord, OrdQuery[] queries, int queryIndex)
      throws Exception;

    /**
     * Host station scheme ord with a module: scheme, or an ord with a module: queries.
     */
    public void handleModuleOrd(BComplex comp, Property prop, BOrd ord, OrdQuery[] queries, int queryIndex)
      throws Exception;

    /**
     * Host station scheme ord with a history: scheme, or an ord with a history: queries.
     */
    public void handleHistoryOrd(BComplex comp, Property prop, BOrd ord, OrdQuery[] queries, int queryIndex)
      throws Exception;

    /**
     * Could not determine what the ord refers to.
     */
    public void handleUnknownOrd(BComplex comp, Property prop, BOrd ord)
      throws Exception;

    /**
     * Ord is specifically overridden.
     */
    public void handleOverrideOrd(BComplex comp, Property prop, BOrd ord, BOrd overrideOrd)
      throws Exception;
    
    /**
     * Common mechanic for loading a PxView file from an ord.
     * 
     * @param pxFileOrd the ord to load from base
     * @param base the base to resolve pxFileOrd
     * @param stationName the name of the station that pxFileOrd is associated
     * @param cx the context
     * @return the BWidget as the root of the PxView file
     * @throws Exception if anything goes wrong
     */
    default BWidget decodePxFileFromOrd(BOrd pxFileOrd, BObject base, String stationName, Context cx) throws Exception 
    {
      // Resolves the ord against base, decodes the file and closes the decoder; the stationName
      // argument is unused in this default.
      BIFile sourcePxFile = (BIFile)pxFileOrd.get(base);
      PxDecoder decoder = new PxDecoder(sourcePxFile);
      return decodeAndClose(decoder);
    }
  }

  /**
   * Recursive method that goes through all px components looking for ords,
   * determining what they are and calls the IPxOrdVisitor methods.
   * Also manages traversing into PxInclude files.
   * @throws Exception if something goes wrong with processing
   */
  public static void processPx(BComplex widget, BObject base, String stationName, 
                               IPxOrdVisitor visitor, BSimpleMap overrideMap, Context cx)
  throws Exception
  {
    Property[] props = widget.getPropertiesArray();

    for(int i=0; i<props.length; i++)
    {
      BValue val = widget.get(props[i]);

      if (val instanceof BPxInclude)
      {
        BPxInclude pxInclude = (BPxInclude)val;

        // Check the Ord of the pxInclude for matches
        BOrd pxFileOrd = pxInclude.getOrd();
        if (!pxFileOrd.isNull())
        {
          // The include ord is visited before the file is opened, so the visitor sees it even when
          // decoding fails.
          processOrdInPx(pxInclude, props[i], pxFileOrd, visitor, overrideMap);

          BWidget root = null;
          // Now process this new doc for further ords
          try
          {
            root = visitor.decodePxFileFromOrd(pxFileOrd, base, stationName, cx);

          }
          catch(Exception e)
          {
            // It is quite possible that our PxInclude file cannot be found either locally or remotely.

            // If file doesn't exist, then root will be null;
            if(LOG.isLoggable(Level.FINE))
            {
              StringBuilder sb = new StringBuilder("Failed to process requested PxInclude file: ");
              sb.append(pxFileOrd);
              sb.append(". Check to see if the PxInclude file exists on the remote station '");
              sb.append(stationName);
              sb.append("' and that the configured NiagaraStation user can access the remote ");
              sb.append("PxInclude file. If the remote PxInclude file no longer exists, modify ");
              sb.append("the remote Px view containing the PxInclude to remove/update its reference.");
              LOG.log(Level.FINE, sb.toString(), e);
            }
          }

          if(root != null)
          {
            // Px Variables handling
            if(!pxInclude.getVariables().isNull())
              loadPxVariables(root, pxInclude.getVariables());

            processPx(root, base, stationName, visitor, overrideMap, cx);
          }
        }

        // Also process the bindings of the PxInclude
        BBinding[] bindings = pxInclude.getBindings();
        // Bindings are walked whether or not the include resolved or had an ord.
        for(int j = 0; j < bindings.length; j++)
        {
          processPx(bindings[j], base, stationName, visitor, overrideMap, cx);
        }
      }
      else if (val instanceof BComplex)
      {
        processPx(val.asComplex(), base, stationName, visitor, overrideMap, cx);
      }
      else if (val instanceof BImage || val instanceof BBrush)
      {
        //extract image ords from the BImage object
        BImage img = null;
        if(val instanceof BBrush)
        {
          BBrush.Paint paint = ((BBrush)val).getPaint();
          if(paint != null && paint instanceof BBrush.Image)
          {
            img = ((BBrush.Image)paint).getImage();
          }
        }
        else img = (BImage)val;

        if(img != null)
          processImageInPx(widget, props[i], img, visitor, overrideMap);
      }
      //BNumericToSimpleMap can store a BImage as a value to change image properties graphically based
      //on the numeric value of the input slot.
      else if (val instanceof BNumericToSimpleMap || val instanceof BEnumToSimpleMap)
      {
        BSimple def = null;
        Array<BSimple> simpleArray = new Array(BSimple.class);
        if(val instanceof BNumericToSimpleMap)
        {
          BNumericToSimpleMap map = (BNumericToSimpleMap)val;
          def = map.getDefault();
          simpleArray.addAll(map.getValues());
        }
        else
        {
          BEnumToSimpleMap map = (BEnumToSimpleMap)val;
          def = map.getDefault();
          simpleArray.addAll(map.getValues());
        }

        // Non-image values, such as colours or strings, are dropped, so only image ords get
        // visited.
        simpleArray = simpleArray.filter( new IFilter()
        {
          @Override public boolean accept(Object obj)
          {
            return (obj instanceof BImage);
          }
        });

        if(def != null && def instanceof BImage)
        {
          processImageInPx(widget, props[i], (BImage)def, visitor, overrideMap);
        }

        for(int j=0; j<simpleArray.size(); j++)
        {
          processImageInPx(widget, props[i], (BImage)simpleArray.get(j), visitor, overrideMap);
        }
      }
      else if (val instanceof BOrdList)
      {
        BOrdList list = (BOrdList)val;
        // This checks for the shared NULL instance by identity rather than calling isNull.
        if (list != BOrdList.NULL)
        {
          BOrd[] ords = list.toArray();
          for(int j = 0; j < ords.length; j++)
          {
            processOrdInPx(widget, props[i], ords[j], visitor, overrideMap);
          }
        }
      }
      else if (val instanceof BOrd)
      {
        processOrdInPx(widget, props[i], (BOrd)val, visitor, overrideMap);
      }
    }
  }

  private static void processImageInPx(BComplex comp, Property prop, BImage image, 
                                       IPxOrdVisitor visitor, BSimpleMap overrideMap)
  throws Exception
  {
    BOrdList list = image.getOrdList();
    if (list == BOrdList.NULL)
      return;

    // Visit each ord in the ord list
    BOrd[] ords = list.toArray();

    for( int j = 0; j < ords.length; j++ )
    {
      processOrdInPx(comp, prop, ords[j], visitor, overrideMap);
    }
  }

  private static void processOrdInPx(BComplex comp, Property prop, BOrd ord, 
                                     IPxOrdVisitor visitor, BSimpleMap overrideMap)
  throws Exception
  {
    if (ord.isNull())
      return;
    // Ords that still contain variables cannot be classified until they are substituted, so they
    // are never visited.
    if (ord.hasVariables())
      return;

    // A false return from preprocessing skips every further handler, including the override.
    if (!visitor.handlePreprocessOrd(comp, prop, ord))
      return;

    // An override match takes priority over classification and ends the processing of this ord.
    BOrd overrideOrd = (BOrd)overrideMap.get(ord);
    if (overrideOrd != null)
    {
      visitor.handleOverrideOrd(comp, prop, ord, overrideOrd);
      return;
    }

    // A hyperlink is only handed to handleHyperlinkOrd when its first normalized scheme is missing
    // or is none of the listed local schemes; otherwise it is classified like any other ord.
    if (prop.getName().equals("hyperlink"))
    {
      BOrd hyperlinkOrd = ord.normalize();
      OrdQuery[] queries = hyperlinkOrd.parse();
      String firstScheme = (queries.length > 0) ? queries[0].getScheme() : null;

      if(firstScheme == null || (!"station".equals(firstScheme)
                              && !"slot".equals(firstScheme)
                              && !"h".equals(firstScheme)
                              && !"virtual".equals(firstScheme)
                              && !"file".equals(firstScheme)
                              && !"module".equals(firstScheme)
                              && !"history".equals(firstScheme)))
      {
        visitor.handleHyperlinkOrd(comp, prop, ord);
        return;
      }
    }

    // parse the ord to see what kind of ord it is
    OrdQuery[] queries = ord.parse();

    // Determine our state (flavor of Ord) from the queries, ignoring any
    // session ords
    int state = unknown;
    int queryIndex = -1;
    // Session, host and station queries are skipped; file, module and history stop the scan and
    // record their index, while a slot, h or virtual query keeps the scan going. For
    // "station:|slot:/a|file:^x", the state is file with index 2.
    for(int i=0; i<queries.length; i++)
    {
      // ignore session ords:
      if (queries[i].isSession() || queries[i].isHost() || queries[i].getScheme().equals("station"))
        continue;
      if (queries[i].getScheme().equals("slot") || queries[i].getScheme().equals("h") || queries[i].getScheme().equals("virtual"))
        state = virt;
      else if (queries[i].getScheme().equals("file"))
      {
        state = file;
        queryIndex = i;
        break;
      }
      else if (queries[i].getScheme().equals("module"))
      {
        state = module;
        queryIndex = i;
        break;
      }
      else if (queries[i].getScheme().equals("history"))
      {
        state = history;
        queryIndex = i;
        break;
      }
    }

    // Process based upon state:
    if(state == virt)
      visitor.handleVirtualOrd(comp, prop, ord);
    else if(state == file)
      visitor.handleFileOrd(comp, prop, ord, queries, queryIndex);
    else if(state == module)
      visitor.handleModuleOrd(comp, prop, ord, queries, queryIndex);
    else if(state == history)
      visitor.handleHistoryOrd(comp, prop, ord, queries, queryIndex);
    else
      visitor.handleUnknownOrd(comp, prop, ord);
  }
  
  // Shared by the static visitor walk; instance processing logs through getLogger instead.
  static final Logger LOG = Logger.getLogger("niagaraVirtual.px");
}
