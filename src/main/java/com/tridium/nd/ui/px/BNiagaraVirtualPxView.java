/*
 * Stands in for a remote station's px view on a virtual component, and fetches the remote px file
 * and the files it references into the local station when they are needed. nvRead copies the
 * remote view's px file ORD, permissions, media and icon. process builds a PxOrdVisitor and walks
 * the px widgets with processPx, which collects ORD rewrites in the visitor's ordMap; it then
 * passes that map to the superclass. loadFile looks for a local copy under a directory taken from
 * the network's virtual policies, and falls back to loadRemoteFile, which decodes the remote px
 * over the station's file channel and runs a file import. reloadPxView runs reload on the network
 * workers, guarded by asyncLoadInProgress, and isPxViewModified compares the caller's time with
 * lastReload.
 */
package com.tridium.nd.ui.px;

import com.tridium.agent.BILoadablePxView;
import com.tridium.fox.sys.BIFoxProxySpace;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.util.BSimpleMap;
import com.tridium.nd.virtual.BNiagaraVirtualNetworkExt;
import com.tridium.nv.BINiagaraVirtualPropertySubstitute;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.NiagaraVirtualUtil;
import com.tridium.nv.comps.BNiagaraVirtualGatewayComponent;
import com.tridium.nv.comps.BNiagaraVirtualStation;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BPxView;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.history.BHistoryId;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.virtual.VirtualPath;

/**
 * Substitute px view for Niagara virtual components. The remote station's
 * px file and the files it references are imported into the local station
 * on demand, and the ORDs within the px content are translated to their
 * virtual equivalents so that they resolve against the virtual gateway.
 * <p>
 * Importing is controlled by the network's
 * {@link BNiagaraVirtualNetworkExt virtual policies}
 * (<code>importVirtualPxFilesOnDemand</code>,
 * <code>virtualPxFileDirectory</code> and
 * <code>virtualPxFileMediaDirectory</code>).
 */
@NiagaraType(agent=@AgentOn(types={"baja:PxView"}))
@NiagaraSlots(properties = {
    // Display icon for this view.
    @NiagaraProperty(
        name = "icon",
        type = "baja:Icon",
        defaultValue = "BIcon.std(\"views/view.png\")",
        flags = 1
    ),
    // The permissions required to access this view.
    @NiagaraProperty(
        name = "requiredPermissions",
        type = "baja:Permissions",
        defaultValue = "BPermissions.operatorRead",
        flags = 1
    ),
    // The media for this view.
    @NiagaraProperty(
        name = "media",
        type = "baja:TypeSpec",
        defaultValue = "BTypeSpec.make(\"workbench:WbPxMedia\")",
        facets = {
            @Facet(
                name = "targetType",
                value = "BString.make(\"bajaui:PxMedia\")"
            )
        },
        flags = 1
    ),
    // The px file to use for this view.
    @NiagaraProperty(
        name = "pxFile",
        type = "baja:Ord",
        defaultValue = "BOrd.NULL",
        facets = {
            @Facet(
                name = "targetType",
                value = "BString.make(\"file:PxFile\")"
            )
        },
        flags = 1
    )
})
public final class BNiagaraVirtualPxView extends BAbstractSubstitutePxView implements BINiagaraVirtualPropertySubstitute, BILoadablePxView
{
    // Icon shown for the view; nvRead overwrites the default with the remote view's icon.
    public static final Property icon = newProperty(1, BIcon.std("views/view.png"), null);

    public BIcon getIcon()
    {
        return (BIcon)get(icon);
    }

    public void setIcon(BIcon v)
    {
        set(icon, v, null);
    }

    // Permissions needed to open the view; nvRead replaces the operatorRead default with the
    // remote view's value.
    public static final Property requiredPermissions = newProperty(1, BPermissions.operatorRead, null);

    public BPermissions getRequiredPermissions()
    {
        return (BPermissions)get(requiredPermissions);
    }

    public void setRequiredPermissions(BPermissions v)
    {
        set(requiredPermissions, v, null);
    }

    // Media type used to render the px; the targetType facet limits choices to bajaui:PxMedia
    // types.
    public static final Property media = newProperty(1, BTypeSpec.make("workbench:WbPxMedia"),
        BFacets.make("targetType", BString.make("bajaui:PxMedia")));

    public BTypeSpec getMedia()
    {
        return (BTypeSpec)get(media);
    }

    public void setMedia(BTypeSpec v)
    {
        set(media, v, null);
    }

    // ORD of the px file on the remote station, set by nvRead; reload and isPxViewModified map it
    // to a local import location with convertRemoteToLocalFileOrd.
    public static final Property pxFile = newProperty(1, BOrd.NULL,
        BFacets.make("targetType", BString.make("file:PxFile")));

    @Override
    public BOrd getPxFile()
    {
        return (BOrd)get(pxFile);
    }

    @Override
    public void setPxFile(BOrd v)
    {
        set(pxFile, v, null);
    }

    @Override
    public Type getType()
    {
        return TYPE;
    }

    // Type registered for this class through Sys.loadType and returned by getType.
    public static final Type TYPE = Sys.loadType(BNiagaraVirtualPxView.class);
    
    
    // Receives the ORDs found in px content through the IPxOrdVisitor callbacks and records
    // rewrites. ordMap maps each original ORD to its translated form, and ordFileMap maps each
    // local file ORD to the remote ORD it is imported from. process and loadRemoteFile each build
    // a new instance for every pass, so the maps are never shared between passes.
    private static final class PxOrdVisitor
        implements IPxOrdVisitor
    {
        @SuppressWarnings("rawtypes")
        private static final class TypeHolder
        {
          /**
           * Built on first use of TypeHolder, through class initialization, from the agent list of
           * a fresh BNiagaraVirtualComponent; adjustOrdQuery checks view agents against it.
           */
          static final AgentList VIRTUAL_AGENTS = new BNiagaraVirtualComponent().getAgents();
        }

        /**
         * Popup bindings with relative ORDs are resolved against the
         * virtual component's nav ORD.
         */
        private static final BTypeSpec POPUP_BINDING_TYPE = BTypeSpec.make("kitPx", "PopupBinding");
        
        /**
         * virtualBaseOrd is the gateway's absolute ORD made session-relative, stationName names
         * the remote station, and base is the virtual component used for relative bindings and
         * history lookups.
         */
        PxOrdVisitor(BOrd virtualBaseOrd, String stationName, BComponent base)
        {
            this.virtualBaseOrd = virtualBaseOrd;
            this.stationName = stationName;
            this.base = base;
        }

        /**
         * Returns false if the ORD has already been resolved and does not need to be processed.
         */
        public boolean handlePreprocessOrd(BComplex clx, Property prop, BOrd ord)
            throws Exception
        {
            // True only while no entry exists for this ORD. Failed translations store BOrd.NULL
            // rather than null, so those ORDs are skipped on later visits as well.
            return ordMap.get(ord) == null;
        }

        @SuppressWarnings("rawtypes")
        public void handleVirtualOrd(BComplex clx, Property prop, BOrd ord)
            throws Exception
        {
            try
            {
                // The queries are normalized and parsed into an array that is later edited in
                // place, at the index of the first non-slot query.
                OrdQuery[] queries = ord.normalize().parse();

                // isAbsolute says whether the translated path hangs off the gateway base ORD.
                // slotQueries holds the merged slot paths. queryIdxFollowingPath marks the first
                // non-slot query after the latest slot run.
                boolean isAbsolute = false;
                List<OrdQuery> slotQueries = new ArrayList<OrdQuery>();
                int queryIdxFollowingPath = -1;
                OrdQuery previousQuery = null;

                for (int i = 0; i < queries.length; i++)
                {
                    OrdQuery query = queries[i];

                    if (query instanceof SlotPath)
                    {
                        SlotPath slotPath = (SlotPath)query;
                        
                        // A slot query following a non-slot query resets the
                        // index of the first non-slot query after the path.
                        queryIdxFollowingPath = -1;

                        // Only the first two collected slot entries can make the ORD absolute;
                        // later slot queries do not change isAbsolute.
                        if (slotQueries.size() <= 1)
                        {
                            // Absoluteness can only be turned on here, never cleared. An absolute
                            // slot path counts when it is the first slot query. It also counts
                            // unless a plain slot: query is followed by a virtual: query; that
                            // pair keeps whatever the first query already set.
                            isAbsolute |= (slotPath.isAbsolute() &&
                                (
                                    //First slot query in ORD - absolute takes precedence
                                    slotQueries.isEmpty() || previousQuery == null ||
                                    //Conversion from 'slot:' to 'virtual:' means absolute should win unless it is 'slot:/'
                                    (!previousQuery.getClass().equals(SlotPath.class) ||
                                     !slotPath.getClass().equals(VirtualPath.class))
                                ));
                        }

                        if ((!slotQueries.isEmpty()) && previousQuery != null)
                        {
                            // Consecutive paths of the same class and scheme, for example two
                            // slot: queries, are merged into the last entry. The chain then
                            // becomes a single path, and previousQuery holds the merged result.
                            if (previousQuery.getClass().equals(slotPath.getClass()) &&
                                previousQuery.getScheme().equals(slotPath.getScheme())
                            )
                            {
                                previousQuery = ((SlotPath)previousQuery).merge(slotPath);
                                slotQueries.set(slotQueries.size() - 1, previousQuery);

                                continue;
                            }
                            else if (previousQuery.getClass().equals(VirtualPath.class) &&
                                     slotPath.getClass().equals(SlotPath.class))
                            {
                                previousQuery = ((SlotPath)previousQuery).merge(
                                    VirtualPath.convertFromSlotPath(slotPath)
                                );
                                slotQueries.set(slotQueries.size() - 1, previousQuery);

                                continue;
                            }
                            else
                            {
                                //discard old content if we have an absolute path
                                if (slotPath.isAbsolute() && !(previousQuery instanceof SlotPath))
                                {
                                    slotQueries.clear();
                                }
                            }
                        }

                        slotQueries.add(slotPath);
                    }
                    else
                    {
                        // Only the first non-slot query after the path is adjusted and has its
                        // index recorded. The queries after it are carried over unchanged when the
                        // compound ORD is built.
                        if (queryIdxFollowingPath < 0)
                        {
                            queryIdxFollowingPath = i;
                            queries[i] = adjustOrdQuery(ord, query);
                        }
                    }

                    // The continue statements above skip this line, so after a merge previousQuery
                    // keeps the merged path rather than the raw query.
                    previousQuery = query;
                }

                BOrd newOrd;

                // Without any slot path the ORD cannot be placed under the gateway. BOrd.NULL is
                // still recorded at the end, which marks the ORD as handled.
                if (slotQueries.isEmpty())
                {
                    newOrd = BOrd.NULL;

                    if (LOG.isLoggable(Level.FINE))
                    {
                        LOG.log(
                            Level.FINE,
                            "Niagara Virtual Px View: Could not translate non slot path ORD to " +
                            "virtual form: " + ord
                          );
                    }
                }
                else if (slotQueries.size() == 1 &&
                    (slotQueries.get(0).getBody().isEmpty() || slotQueries.get(0).toString().equals("slot:/")))
                {
                    //'slot:/' query must not be converted to 'virtual:/' otherwise it could
                    //resolve to the station's internal 'virtual:/' components which is wrong
                    newOrd = BOrd.make(slotQueries.get(0));
                }
                else
                {
                    // All collected slot paths are combined into one ORD and translated, relative
                    // to slot:/, into the client-side virtual path.
                    BOrd slotOrd    = BOrd.make(slotQueries.toArray(new OrdQuery[slotQueries.size()]));
                    VirtualPath  vPath = NiagaraVirtualUtil.fromServerOrdToClientVirtual(BOrd.make("slot:/"), slotOrd);

                    // Absolute paths are appended to the gateway's session-relative ORD so that
                    // they resolve among the gateway's virtual components.
                    if (isAbsolute)
                    {
                        newOrd = BOrd.make(virtualBaseOrd, vPath);
                    }
                    else if (vPath.getBackupDepth() <= 0)
                    {
                        // For a relative path with no backup steps, the first character of the
                        // virtual body is dropped so the result is not rooted. An empty remainder
                        // becomes an empty slot path instead of an empty virtual path.
                        final String virtualPathBody = vPath.getBody().substring(1);
                        if (virtualPathBody.isEmpty())
                        {
                            newOrd = BOrd.make(new SlotPath("")); 
                        }
                        else
                        {
                            newOrd = BOrd.make(new VirtualPath(virtualPathBody));
                        }
                    }
                    else
                    {
                        // Paths that back up, for example with "..", keep their relative virtual
                        // form unchanged.
                        newOrd = BOrd.make(vPath);
                    }
                }

                // The remainder, starting at the first non-slot query, is appended. For example,
                // slot:/a|view:x becomes the translated virtual path followed by the adjusted view
                // query.
                if (queryIdxFollowingPath >= 0 && !newOrd.isNull())
                {
                    // Create a compound ORD that contains two or more queries.
                    newOrd = BOrd.make(
                        newOrd,
                        BOrd.make(queries, queryIdxFollowingPath, queries.length)
                      );
                }

                // Relative hyperlink properties and relative popup-binding ORDs are prefixed with
                // the base component's session-relative nav ORD. Otherwise they would resolve
                // against whatever context the px is displayed in.
                if (!isAbsolute && !newOrd.isNull() && (
                    "hyperlink".equals(prop.getName()) ||
                    (clx != null && clx.getType().getTypeSpec().equals(POPUP_BINDING_TYPE))))
                {
                    // Assume the relative binding's context is this virtual component.
                    newOrd = BOrd.make(base.getNavOrd().relativizeToSession(), newOrd);
                }

                // BOrd.NULL results are stored too, so handlePreprocessOrd and handleOverrideOrd
                // will not replace them later.
                ordMap.put(ord, newOrd);
            }
            catch (Exception e)
            {
                if (LOG.isLoggable(Level.FINE))
                {
                    LOG.log(
                        Level.FINE,
                        "Niagara Virtual Px View: Could not resolve ORD: " + ord,
                        e
                      );
                }
            }
        }

        /**
         * Perform basic validation on the view query to ensure that it can be
         * resolved against a Niagara virtual. Unexpected circumstances yield
         * a return of the query unchanged; views that cannot operate on a
         * virtual are replaced by the default view.
         */
        private static OrdQuery adjustOrdQuery(BOrd ord, OrdQuery query)
        {
            // Only view queries are examined; every other kind of query is returned as it is.
            if (query instanceof ViewQuery)
            {
                final String viewId = ((ViewQuery)query).getViewId();

                try
                {
                    final Type viewType = Sys.getType(viewId);

                    // Any px view type is kept, because the px machinery in this file can handle
                    // it on a virtual.
                    if (viewType.is(BAbstractPxView.TYPE))
                    {
                        return query;  // We most likely can resolve this view.
                    }
                    
                    // The view is kept when one of its agent-on types is a virtual component type.
                    final AgentInfo viewAgentInfo = viewType.getTypeInfo().getAgentInfo();
                    final TypeInfo[] agentOnTypes = viewAgentInfo.getAgentOn();
                    
                    for (TypeInfo agentOnType : agentOnTypes)
                    {
                        if (agentOnType.is(BNiagaraVirtualComponent.TYPE))
                        {
                            return query;  // This view does operate on a Virtual Component.
                        }
                    }
                    
                    // The view is also kept when it appears in the agent list of a virtual
                    // component.
                    if (TypeHolder.VIRTUAL_AGENTS.indexOf(viewAgentInfo) >= 0)
                    {
                        return query; // This view is defined for Virtual Components.
                    }

                    if (LOG.isLoggable(Level.FINE))
                    {
                        LOG.fine(
                            "Niagara Virtual Px View: " + viewId + " is not a valid view query " +
                            "that can be resolved against a Niagara virtual. Substituting the default " +
                            "view (\"view:?\") for the following ORD when it is translated to virtual form: " + ord
                          );
                    }

                    // Views that cannot work on a virtual are replaced by the default view query
                    // "?" in the translated ORD.
                    return new ViewQuery("?");
                }
                catch (IllegalArgumentException | NullPointerException | ModuleException | TypeException | RegistryException e)
                {
                    // The view id could not be looked up as a registered type.
                    return query;
                }
                catch (Exception e)
                {
                    if (LOG.isLoggable(Level.WARNING))
                    {
                        LOG.log(
                            Level.WARNING,
                            "Niagara Virtual Px View: " + viewId + " view query caused an unexpected " +
                            "exception when processing the following ORD for virtual translation: " + ord,
                            e
                          );
                    }

                    return query;
                }
            }

            return query;
        }

        /**
         * Hyperlink ORDs receive no mapping here; the relative-hyperlink handling happens in
         * handleVirtualOrd through the property name.
         */
        public void handleHyperlinkOrd(BComplex clx, Property prop, BOrd ord)
            throws Exception
        {
            // Hyperlinks need no extra handling for virtual processing.
        }

        public void handleFileOrd(
            BComplex clx,
            Property prop,
            BOrd ord,
            OrdQuery[] queries,
            int queryIndex)
            throws Exception
        {
            try
            {
                // Only the file query at queryIndex becomes the remote file ORD. The local path is
                // looked up in the media directory (isMedia true), with no permission check.
                final BOrd remoteFileOrd = BOrd.make(queries[queryIndex]);
                BOrd newFileOrd = convertRemoteToLocalFileOrd(stationName, remoteFileOrd, true, null);

                // The local file query replaces the remote one inside the parsed array, so any
                // queries around it are kept when the ORD is rebuilt.
                queries[queryIndex] = newFileOrd.parse()[0];
                newFileOrd = BOrd.make(queries);

                // Map the local file ord to its remote file ORD for later importing.
                ordFileMap.put(newFileOrd, remoteFileOrd);

                // A mapping is added only when the ORD actually changed, but ordFileMap always
                // gets the entry so the file is imported.
                if (!ord.equals(newFileOrd))
                {
                    ordMap.put(ord, newFileOrd);
                }
            }
            catch (Exception e)
            {
                if (LOG.isLoggable(Level.FINE))
                {
                    LOG.log(
                        Level.FINE,
                        "Niagara Virtual Px View: Could not resolve File ORD: " + ord,
                        e
                      );
                }
            }
        }

        public void handleModuleOrd(
            BComplex clx,
            Property prop,
            BOrd ord,
            OrdQuery[] queries,
            int queryIndex) throws Exception
        {
            // Simply attempt to resolve it.
            try
            {
                // Module ORDs are not rewritten; they are resolved only so that failures show up
                // in the FINE log.
                ord.resolve();
            }
            catch (Exception e)
            {
                if (LOG.isLoggable(Level.FINE))
                {
                    LOG.log(
                        Level.FINE,
                        "Niagara Virtual Px View: Could not resolve module ORD: " + ord,
                        e
                      );
                }
            }
        }

        public void handleHistoryOrd(
            BComplex clx,
            Property prop,
            BOrd ord,
            OrdQuery[] queries,
            int queryIndex)
            throws Exception
        {
            // Unless the history ID is rewritten below, the original ORD is the one that gets
            // resolved.
            BOrd historyOrd = ord;

            try
            {
                final HistoryQuery historyQuery = (HistoryQuery)queries[queryIndex];
                final BHistoryId historyId = historyQuery.getHistoryId();

                // Permit the history to be morphed if the requested history ID refers to
                // the containing station either through shorthand OR '@' notation.
                if (historyId != null && (historyId.isShorthand() || "@".equals(historyId.getDeviceName())))
                {
                    // A shorthand ID defaults to the gateway's station name, and an '@' ID stays
                    // '@'. The parent walk below replaces either one with the name of the nearest
                    // BNiagaraVirtualStation ancestor. It stops without a change at a gateway
                    // component or at the top of the tree.
                    String devName = (historyId.isShorthand()) ? stationName : "@";

                    BComplex comp = base;
                    
                    while (comp != null)
                    {
                        if (comp instanceof BNiagaraVirtualStation)
                        {
                            devName = ((BNiagaraVirtualStation)comp).getStationName();
                            break;
                        }
                        else if (comp instanceof BNiagaraVirtualGatewayComponent)
                        {
                            break;
                        }
                        else
                        {
                            comp = comp.getParent();
                        }
                    }

                    // Replace the encoded history ID with one using the resolved device name.
                    final String substituteHistoryQuery =
                        historyQuery.getBody().replace(
                            historyId.encodeToString(),
                            BHistoryId.make(devName, historyId.getHistoryName()).encodeToString()
                          );

                    // Reassign the history query to the original query array.
                    queries[queryIndex] = new HistoryQuery(historyQuery.getScheme(), substituteHistoryQuery);
                    // The substituted history query goes back into the parsed array, and the whole
                    // ORD is rebuilt so the other queries are kept.
                    historyOrd = BOrd.make(queries);

                    // The rewrite is recorded before resolving, so a later resolve failure does
                    // not undo the mapping.
                    if (!ord.equals(historyOrd))
                    {
                        ordMap.put(ord, historyOrd);
                    }
                }

                // Resolve the ORD to ensure that it exists.
                historyOrd.resolve(base);
            }
            catch (Exception e)
            {
                if (LOG.isLoggable(Level.FINE))
                {
                    LOG.log(
                        Level.FINE,
                        "Niagara Virtual Px View: Could not resolve history ORD: " + ord,
                        e
                      );
                }
            }
        }

        /**
         * Unsupported ORDs are only logged; without a mapping they stay as written.
         */
        public void handleUnknownOrd(BComplex clx, Property prop, BOrd ord)
            throws Exception
        {
            if (LOG.isLoggable(Level.FINE))
            {
                LOG.fine("Niagara Virtual Px View: ORD not supported: " + ord);
            }
        }

        /** If this ORD was already mapped, the mapped ORD is kept rather than
         *  the override ORD.
         */
        public void handleOverrideOrd(BComplex clx, Property prop, BOrd ord, BOrd overrideOrd)
            throws Exception
        {
            // An override never replaces a translation already in ordMap, including a BOrd.NULL
            // entry.
            if (ordMap.get(ord) == null)
            {
                ordMap.put(ord, overrideOrd);
            }
        }

        /**
         * When base is a file space other than a fox proxy space, the ORD is first moved to the
         * local import location and checked for read permission against cx. The last query must be
         * a FilePath, and its store is decoded from a buffered stream. Any other base resolves the
         * ORD directly to a BIFile.
         */
        public BWidget decodePxFileFromOrd(BOrd pxFileOrd, BObject base, String stationName, Context cx)
            throws Exception
        {
            final PxDecoder decoder;

            if (base.getType().is(BFileSpace.TYPE))
            {
                if (!(base.getType().is(BIFoxProxySpace.TYPE)))
                {
                    pxFileOrd = convertRemoteToLocalFileOrd(stationName, pxFileOrd, false, cx);
                }

                final BFileSpace fileSpace = (BFileSpace)base;
                final OrdQuery[] queries = pxFileOrd.parse();
                // A final query that is not a FilePath raises ClassCastException, which reaches
                // the caller because it is not caught here.
                final FilePath filePath = (FilePath)queries[queries.length - 1];
                final BIFileStore fileStore = fileSpace.findStore(filePath);

                decoder = new PxDecoder(
                    pxFileOrd,
                    new BufferedInputStream(fileStore.getInputStream())
                  );
            }
            else
            {
                BIFile sourcePxFile = (BIFile)pxFileOrd.get(base);
                decoder = new PxDecoder(sourcePxFile);
            }

            // decodeAndClose builds the widget tree from the decoder and is responsible for
            // closing the stream.
            return decodeAndClose(decoder);
        }

        /**
         * Used by process to hand the collected ORD rewrites to the superclass.
         */
        private Map<BOrd, BOrd> getOrdMap()
        {
            return ordMap;
        }

        /**
         * Used by loadRemoteFile to build the list of files for the file import.
         */
        private Map<BOrd, BOrd> getOrdFileMap()
        {
            return ordFileMap;
        }

        //--------------------------------------------------------------------------
        // Attributes
        //--------------------------------------------------------------------------

        private Map<BOrd, BOrd> ordMap = new LinkedHashMap<BOrd, BOrd>();
        /**
         * Local-to-remote file ORD pairs in visit order; loadRemoteFile adds the px file itself
         * and turns the map into the import's files property.
         */
        private Map<BOrd, BOrd> ordFileMap = new LinkedHashMap<BOrd, BOrd>();
        private BOrd virtualBaseOrd;
        private String stationName;
        private BComponent base;
    }

    // Facets pass through unchanged.
    @Override
    public BFacets nvFilterFacets(BFacets facets)
    {
        return facets;
    }

    // Only values that are BPxView are copied, and only these four properties; anything else is
    // ignored.
    @Override
    public void nvRead(BNiagaraVirtualComponent vParent, BValue val, Context cx)
    {
        if (val instanceof BPxView)
        {
            final BPxView view = (BPxView)val;

            setPxFile(view.getPxFile());
            setRequiredPermissions(view.getRequiredPermissions());
            setMedia(view.getMedia());
            setIcon(view.getIcon());
        }
    }

    // Returning null means nothing is ever written back to the remote station.
    @Override
    public BValue nvWrite(BNiagaraVirtualComponent vParent)
    {
        // PxViews are never written back to the server.
        return null;
    }

    // Answers in this order. A non-virtual parent gives false and a stopped component gives true.
    // A disabled import policy gives false and a load already in progress gives true. Otherwise
    // the answer is true when the local copy is missing or cannot be resolved, or when the
    // caller's time is before the last finished reload.
    @Override
    public boolean isPxViewModified(BAbsTime lastModifiedTime)
    {
        final BComponent base = getParentComponent();
        
        if (!(base instanceof BNiagaraVirtualComponent))
        {
            return false;
        }
        
        final BNiagaraVirtualComponent component = (BNiagaraVirtualComponent)base;
        
        if (!component.isRunning())
        {
            return true;
        }

        final BNiagaraNetwork network =
            (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
        
        if (!network.getVirtualPolicies().getImportVirtualPxFilesOnDemand())
        {
            return false;
        }

        if (asyncLoadInProgress.get())
        {
            return true;
        }

        final BNiagaraVirtualGateway gateway = component.getNiagaraVirtualGateway();
        final String stationName = gateway.getStationAdapter().getStationName();
        // The px file is mapped with isMedia false and a null context, so no read-permission check
        // is made here.
        final BOrd localFileOrd =
            convertRemoteToLocalFileOrd(stationName, getPxFile(), false, null);

        boolean needsReload = false;

        try
        {
            // The local file ORD is resolved against the base component.
            final BIFile file = (BIFile)localFileOrd.get(base);
            needsReload = (file == null);
        }
        catch (Exception e)
        {
            needsReload = true;
            
            // NOTE: No logging needed - the lack of the file is most likely not a problem.
        }

        // Example: if a reload finished after the caller last loaded the view,
        // lastModifiedTime.isBefore(lastReload) is true and the view is reported as changed.
        return needsReload || lastModifiedTime.isBefore(lastReload);
    }

    @Override
    public void reloadPxView()
    {
        final BComponent base = getParentComponent();
        
        if (!(base instanceof BNiagaraVirtualComponent))
        {
            return;
        }
        
        final BNiagaraVirtualComponent component = (BNiagaraVirtualComponent)base;
        
        if (!component.isRunning())
        {
            return;
        }

        final BNiagaraNetwork network =
            (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

        if (!network.getVirtualPolicies().getImportVirtualPxFilesOnDemand())
        {
            return;
        }

        // Only load the view if a load is not already in progress.
        if (!asyncLoadInProgress.getAndSet(true))
        {
            // getAndSet(true) lets only one caller schedule a reload. Every other caller sees true
            // and returns without queuing more work.
            try
            {
                // Perform this asynchronously so it does not block the client.
                network.getWorkers().process(
                    new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // reload always updates lastReload in its own finally block, and
                                // the finally below clears the flag even if reload throws.
                                reload();
                            }
                            finally
                            {
                                asyncLoadInProgress.set(false);
                            }
                        }
                    }
                  );
            }
            catch (Throwable t)
            {
                // reload may never be invoked - clear the loading state so it isn't stalled
                lastReload = BAbsTime.now();
                // If the job cannot be queued, lastReload is still advanced and the flag cleared,
                // so the view is not left marked as loading.
                asyncLoadInProgress.set(false);
            }
        }
    }

    @Override
    public boolean isPxViewLoading()
    {
        // Reflects the flag set by reloadPxView and cleared when the worker job finishes.
        return asyncLoadInProgress.get();
    }

    // Only acts on virtual components; for any other base nothing is processed and the superclass
    // is not called. The visitor first walks comp against the local file system, and the resulting
    // ORD map then drives the superclass rewrite.
    @Override
    protected void process(
        BSimpleMap ordRefMap,
        BComplex comp,
        BObject base,
        Context cx)
        throws Exception
    {
        if (base instanceof BNiagaraVirtualComponent)
        {
            final BNiagaraVirtualComponent component = (BNiagaraVirtualComponent)base;
            final BNiagaraVirtualGateway gateway = component.getNiagaraVirtualGateway();
            final BOrd virtualBaseOrd   = gateway.getAbsoluteOrd().relativizeToSession();
            final String stationName    = gateway.getStationAdapter().getStationName();
            final PxOrdVisitor visitor = new PxOrdVisitor(virtualBaseOrd, stationName, component);

            // BSimpleMap.DEFAULT is passed as the reference map, so this pass starts with no
            // earlier ORD mappings.
            processPx(comp, BFileSystem.INSTANCE, stationName, visitor, BSimpleMap.DEFAULT, cx);
            super.process(BSimpleMap.make(visitor.getOrdMap()), comp, base, cx);
        }
    }

    // Called for a remote px or media file. It first syncs the reload action on the parent and
    // throws UnresolvedException when the import policy is off. For a virtual base it returns the
    // local imported copy, or imports it when local resolution fails. Any other base gives an
    // empty result.
    @Override
    protected Optional<BIFile> loadFile(
        BOrd remoteFileOrd,
        BObject base,
        boolean isMedia,
        Context cx)
    {
        // ensure the enablement of the action is current
        updateReloadAction(getParentComponent());

        if (base instanceof BNiagaraVirtualComponent)
        {
            final BNiagaraVirtualComponent component = (BNiagaraVirtualComponent)base;
            final BNiagaraVirtualGateway gateway = component.getNiagaraVirtualGateway();
            final BNiagaraNetwork network =
                (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    
            if (!network.getVirtualPolicies().getImportVirtualPxFilesOnDemand())
            {
                throw new UnresolvedException("Virtual PxView support is disabled");
            }
    
            final String stationName = gateway.getStationAdapter().getStationName();
    
            final BOrd localFileOrd =
                convertRemoteToLocalFileOrd(stationName, remoteFileOrd, isMedia, cx);

            try
            {
                // The local file ORD is resolved against the virtual component; any exception,
                // including a missing file, falls through to the remote import.
                return Optional.of((BIFile)localFileOrd.get(base));
            }
            catch (Exception e)
            {
                // File not found locally - import it from the remote station.
                return loadRemoteFile(remoteFileOrd, component, isMedia, false);
            }
        }

        return Optional.empty();
    }

    // Imports the px file again with a forced full execute. Failures, including a parent that is
    // not a virtual component, are logged at FINE only. lastReload is set either way.
    public void reload()
    {
        try
        {
            loadRemoteFile(getPxFile(), (BNiagaraVirtualComponent)getParentComponent(), false, true);
        }
        catch (Exception e)
        {
            // This should be a silent failure.
            getLogger().log(Level.FINE, "Could not reload remote px file", e);
        }
        finally
        {
            lastReload = BAbsTime.now();
        }
    }

    // Engages the remote station and decodes its px file over the fox file channel. It gathers
    // every referenced file plus the px itself into a BNiagaraFileImport under the station's files
    // and runs it. Then it resolves the local copy. Any Throwable is logged at FINE and gives an
    // empty result, and the station is always disengaged.
    private Optional<BIFile> loadRemoteFile(
        BOrd remoteFileOrd,
        BNiagaraVirtualComponent component,
        boolean isMedia,
        boolean forceReimport)
    {
        final BNiagaraVirtualGateway gateway = component.getNiagaraVirtualGateway();
        final BNiagaraNetwork network =
            (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

        if (!network.getVirtualPolicies().getImportVirtualPxFilesOnDemand())
        {
            throw new UnresolvedException("Virtual PxView support is disabled");
        }

        final String stationName          = gateway.getStationAdapter().getStationName();
        final BNiagaraStation station       = (BNiagaraStation)network.getNiagaraStation(stationName);
        final BOrd localFileOrd           = convertRemoteToLocalFileOrd(stationName, remoteFileOrd, isMedia, null);
        // The interest string joins the gateway path, component path and remote ORD; the same
        // string is passed to engage and to disengage.
        final String interest             = gateway.toPathString() + component.toPathString() + remoteFileOrd.toString();

        try
        {
            // Engage the station so that its file space can be accessed.
            station.engageNoRetry(interest);

            // When the connection has no file channel, nothing is imported and the method returns
            // empty.
            final BFileChannel channel = station.getClientConnection().getChannels().getFileChannel();

            if (channel != null)
            {
                // Wrapping the channel in a BFoxFileSpace makes the file lookups below read from
                // the remote station rather than the local one.
                final BFoxFileSpace fileSpace = new BFoxFileSpace(channel);

                OrdQuery[] queries = remoteFileOrd.parse();

                final FilePath filePath = (FilePath)queries[queries.length - 1];
                final BIFileStore fileStore = fileSpace.findStore(filePath);
                final PxDecoder decoder =
                    new PxDecoder(
                        remoteFileOrd,
                        new BufferedInputStream(fileStore.getInputStream())
                      );
                final BWidget root = decodeAndClose(decoder);

                final BOrd virtualBaseOrd = gateway.getAbsoluteOrd().relativizeToSession();
                final PxOrdVisitor visitor = new PxOrdVisitor(virtualBaseOrd, stationName, component);

                // The remote file space is passed so that file ORDs are mapped through
                // handleFileOrd; only the visitor's ordFileMap is used afterwards, and its ordMap
                // is discarded.
                processPx(root, fileSpace, stationName, visitor, BSimpleMap.DEFAULT, null);

                // Include the px file itself in the files to import.
                visitor.getOrdFileMap().put(localFileOrd, remoteFileOrd);

                BSimpleMap fileImpMap = BSimpleMap.make(visitor.getOrdFileMap());

                // Configure the import to use this specific PX view's content as the source data.
                String fileImpName = "niagaraVirtualPx_" + fileOrdToPathString(null, remoteFileOrd);

                // The import name comes from the path without a station prefix. For example,
                // file:^px/a.px gives niagaraVirtualPx_px/a.px, which is escaped whenever SlotPath
                // rejects it as a slot name.
                if (!SlotPath.isValidName(fileImpName))
                {
                    fileImpName = SlotPath.escape(fileImpName);
                }

                // One import per remote px path, looked up by name under the station's files; it
                // is added below only when no child of that name exists yet.
                final BNiagaraFileImport imp =
                    (BNiagaraFileImport)NiagaraVirtualUtil.findInstance(
                        station.getFiles(),
                        fileImpName,
                        BNiagaraFileImport.TYPE
                    );

                final BNiagaraVirtualNetworkExt virtualPolicies = network.getVirtualPolicies();

                // The overwrite policy, trigger mode and file list are set again on every load, so
                // policy changes take effect on the next import.
                imp.set(BNiagaraFileImport.fileOverwritePolicy, virtualPolicies.getPxFileImportOverwritePolicy());
                imp.getExecutionTime().set(BTimeTrigger.triggerMode, virtualPolicies.getPxFileImportExecutionTime());
                imp.set(BNiagaraFileImport.files, fileImpMap);

                if (station.getFiles().get(fileImpName) == null)
                {
                    station.getFiles().add(fileImpName, imp);
                }

                // A reload forces a full execute; an on-demand load uses a normal execute.
                if (forceReimport)
                {
                    imp.forceFullExecute();
                }
                else
                {
                    imp.doExecute();
                }

                // Return the result of the load from the imported results.
                return Optional.of((BIFile)localFileOrd.get(component));
            }
        }
        catch (Throwable t)
        {
            // Failure to do any of this is a silent failure.
            getLogger().log(
                Level.FINE,
                "Could not load remote px file for " + component.getNavOrd(),
                t
              );
        }
        finally
        {
            // Runs on every exit path so the engagement taken above is always released.
            if (station != null)
            {
                station.disengage(interest);
            }
        }

        // Reached when the station has no file channel or any step above failed.
        return Optional.empty();
    }

    /**
     * Updates the presence of the "reload" action on the parent component.
     * The action is added if the px view file loading policy is enabled, and
     * removed otherwise.
     */
    private static void updateReloadAction(BComponent parent)
    {
        // Syncs the reloadNiagaraVirtualPxViews action on the parent with the import policy. The
        // action is removed only when it is a BReloadVirtualPxAction, and added, with flags 128
        // and a lexicon display name, only when the slot is empty. Any exception, for example a
        // null parent, is logged at FINE.
        try
        {
            final BNiagaraNetwork network =
                (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

            boolean add = network.getVirtualPolicies().getImportVirtualPxFilesOnDemand();

            final BValue val = parent.get("reloadNiagaraVirtualPxViews");

            if (!add && (val instanceof BReloadVirtualPxAction))
            {
                parent.remove("reloadNiagaraVirtualPxViews");
            }
            else if (add && (val == null))
            {
                final Property prop =
                    parent.add(
                        "reloadNiagaraVirtualPxViews",
                        new BReloadVirtualPxAction(),
                        128
                      );

                parent.setDisplayName(
                    prop,
                    BFormat.make(BFormat.getLexiconPattern(
                        "niagaraDriver",
                        "virtual.reloadPx.action.displayName",
                        null)),
                    null
                  );
            }
        }
        catch (Exception e)
        {
            // Just log the exception.
            LOG.log(Level.FINE, "Error during updateReloadAction", e);
        }
    }

    // Strips at most one leading "^", then one "!", then one "/", in that order, and then puts the
    // path inside a station folder. Example: ^px/a.px with station S becomes px/a.px and then
    // /S/px/a.px. An empty path becomes /S, and a null station name leaves the stripped path as it
    // is.
    private static String fileOrdToPathString(String stationName, BOrd fileOrd)
    {
        final OrdQuery[] queries = fileOrd.parse();
        final FilePath path = (FilePath)queries[queries.length - 1];
        String pathStr = path.getBody();

        if (pathStr.startsWith("^"))
        {
            pathStr = pathStr.substring(1, pathStr.length());
        }

        if (pathStr.startsWith("!"))
        {
            pathStr = pathStr.substring(1, pathStr.length());
        }

        if (pathStr.startsWith("/"))
        {
            pathStr = pathStr.substring(1, pathStr.length());
        }

        // Force the file to be stored within the stations folder.
        if (stationName != null)
        {
            if (pathStr.length() > 0)
            {
              pathStr = "/" + stationName + "/" + pathStr;
            }
            else
            {
              pathStr = "/" + stationName;
            }
        }

        return pathStr;
    }

    // The target directory is the media directory or the px directory from the virtual policies.
    // Its last query must be a FilePath, and the remote path string is appended to that body.
    // Example: a directory body of ^nv and file:^px/a.px on station S give the file path
    // ^nv/S/px/a.px.
    private static BOrd convertRemoteToLocalFileOrd(
        String stationName,
        BOrd remoteFileOrd,
        boolean isMedia,
        Context cx)
    {
        final BNiagaraVirtualNetworkExt virtualPolicies =
            ((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).getVirtualPolicies();

        final BOrd directoryOrd = isMedia ?
            virtualPolicies.getVirtualPxFileMediaDirectory() :
            virtualPolicies.getVirtualPxFileDirectory();

        final OrdQuery[] queries = directoryOrd.parse();
        FilePath path = (FilePath)queries[queries.length - 1];
        final String pathStr = path.getBody() + fileOrdToPathString(stationName, remoteFileOrd);

        path = new FilePath(pathStr);

        // Callers that pass a null context (isPxViewModified, loadRemoteFile, handleFileOrd) skip
        // this permission check.
        if (cx != null)
        {
            // Check to ensure that the Context CAN read the specified location.
            BFileSystem.INSTANCE.checkReadPermission(path, cx);
        }

        return BOrd.make(path);
    }

    //--------------------------------------------------------------------------
    // Attributes
    //--------------------------------------------------------------------------

    /** Indicates when we last reloaded. */
    private BAbsTime lastReload = BAbsTime.DEFAULT;

    // Shared between callers and the worker job. It is set by reloadPxView and cleared when the
    // job ends or cannot be queued; isPxViewModified and isPxViewLoading read it.
    private AtomicBoolean asyncLoadInProgress = new AtomicBoolean(false);
}
