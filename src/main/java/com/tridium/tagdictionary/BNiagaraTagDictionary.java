/*
 * Keeps a smart tag dictionary for the "n" namespace in step with the dictionary stored in this
 * module's Niagara.bog file. Both start-up and the importDictionary action end in importFromBog.
 * It loads the bog copy through getStandardDictionary and compares it with this component. If they
 * differ, it makes "frozen" read-only and true, then saves data policy info. It then empties and
 * refills the tag, tag group, relation and rule containers with copies from the bog and restores
 * the saved policies. Actions posted to this component run on their own thread, and public Id
 * constants name the standard "n" tags and relations.
 */
package com.tridium.tagdictionary;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.file.types.bog.BBogSpace;
import com.tridium.tagdictionary.util.ImportUtil;

import java.util.ArrayList;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.RelationInfo;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.TagRule;
import javax.baja.user.BUser;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
/*
 The Niagara system tag dictionary.
 */
@NiagaraProperties(
        {
                // Each property overrides an inherited slot and is declared with flag value 1, the
                // same bit importFromBog ORs into frozen's flags to make it read-only.
                @NiagaraProperty(
                        name = "namespace",
                        type = "String",
                        defaultValue = "n",
                        flags = 1,
                        override = true
                ),
                @NiagaraProperty(
                        name = "neqlizeExcludedTags",
                        type = "String",
                        defaultValue = "BNiagaraTagDictionary.DEFAULT_EXCLUDE_TAGS",
                        override = true,
                        facets = @Facet(
                                name = "BFacets.MULTI_LINE",
                                value = "BBoolean.TRUE"
                        ),
                        flags = 1
                ),
                @NiagaraProperty(
                        name = "neqlizeExcludedRelations",
                        type = "String",
                        defaultValue = "BNiagaraTagDictionary.DEFAULT_EXCLUDE_RELATIONS",
                        override = true,
                        facets = @Facet(
                                name = "BFacets.MULTI_LINE",
                                value = "BBoolean.TRUE"
                        ),
                        flags = 1
                ),
                @NiagaraProperty(
                        name = "frozen",
                        type = "boolean",
                        defaultValue = "true",
                        flags = 1,
                        override = true
                )
        }
)
@NiagaraAction(name = "importDictionary",
        flags = 20)
public class BNiagaraTagDictionary
        extends BSmartTagDictionary {
/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE +*/

    ////////////////////////////////////////////////////////////////
    // Property "namespace"
    ////////////////////////////////////////////////////////////////

    public static final Property namespace = newProperty(1, "n", null);

    ////////////////////////////////////////////////////////////////
    // Property "neqlizeExcludedTags"
    ////////////////////////////////////////////////////////////////

    public static final Property neqlizeExcludedTags = newProperty(1,
            "n:bindHints, n:displayName, n:geo*,\n" +
                    "n:history, n:name, n:node,\n" +
                    "n:ordInSession, n:station,\n" +
                    "n:targetSlotHint, n:type, n:vendor,\n" +
                    "n:version",
            BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));

    ////////////////////////////////////////////////////////////////
    // Property "neqlizeExcludedRelations"
    ////////////////////////////////////////////////////////////////

    public static final Property neqlizeExcludedRelations = newProperty(1,
            "n:child, n:parent, n:tagGroup",
            BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));

    ////////////////////////////////////////////////////////////////
    // Property "frozen"
    ////////////////////////////////////////////////////////////////

    public static final Property frozen = newProperty(1, true, null);

    ////////////////////////////////////////////////////////////////
    // Action "importDictionary"
    ////////////////////////////////////////////////////////////////

    public static final Action importDictionary = newAction(20, null);
    /**
     * Invoke the <code>importDictionary</code> action.
     */
    public void importDictionary() { invoke(importDictionary, null, null); }
/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -*/

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNiagaraTagDictionary.class);

    /**
     * The Foxs connection type
     */
    public static final String CONNECT_TYPE_FOXS = "foxs";

    /** Namespace of the Niagara dictionary */
    public static final String NIAGARA_DICT = "n";

    @Override
    public void started()
            throws Exception {
        // The superclass start runs first so the dictionary is fully started before its containers
        // are compared and possibly replaced.
        super.started();
        // A null context is passed, so each start checks the dictionary against the bog and
        // rewrites it only when ImportUtil reports a difference.
        importFromBog(null);
    }

    @Override
    public String toString(Context ctx) {
        // A named dictionary is shown through the lexicon key with its name as the argument; an
        // unnamed one falls back to the superclass text.
        String name = getName();
        if (name != null) {
            return lex.getText("tag.dictionary.shortName", new Object[]{name});
        }
        return super.toString(ctx);
    }

    @Override
    public BValue getActionParameterDefault(Action action) {
        // Only importDictionary answers with its own declared parameter default; every other
        // action is resolved by the superclass.
        if (action.equals(importDictionary)) {
            return action.getParameterDefault();
        }
        return super.getActionParameterDefault(action);
    }


    /**
     * Return the standard Niagara tag dictionary loaded from this module's
     * Niagara.bog file.
     *
     * @return the standard Niagara tag dictionary, or null if it cannot be loaded
     */
    @Override
    public BTagDictionary getStandardDictionary() {
        BBogFile bog = null;
        try {
            String moduleName = getType().getModule().getModuleName();
            bog = (BBogFile) BOrd.make("module://" + moduleName + "/bog/Niagara.bog").resolve().get();
            bog.open();
            // The bog must be opened first, because the dictionary is read from its component
            // space.
            BSmartTagDictionary std = getStandardDictionary(bog);
            // Leases the loaded dictionary for the longest span an int can express before it is
            // returned.
            std.lease(Integer.MAX_VALUE);
            return std;
        }
        catch (Exception ex) {
            // A missing file, failed resolve or failed cast is printed here and null is returned
            // instead of an exception.
            ex.printStackTrace();
            return null;
        }
        finally {
            // The close is guarded because bog stays null when resolve or the cast fails, and open
            // may not have been reached.
            if ((bog != null) && (bog.isOpen())) {
                bog.close();
            }
        }
    }

    public IFuture post(Action action, BValue argument, Context cx) {
        // Overrides action dispatch so that each posted action runs on a new, named thread through
        // an Invocation and does not block the caller; no future is handed back.
        Invocation i = new Invocation(this, action, argument, cx);
        // run the action on its own thread
        new Thread(i, "Niagara Dictionary Import").start();
        return null;
    }

    public void doImportDictionary(Context cx) {
        // An empty tag definition container is imported for any caller; once it holds tags, the
        // import needs a context whose user has admin write on this component.
        if (getTagDefinitions().getSlotCount() != 0) {
            if (cx == null) {
                // A missing context, missing user or lacking permission ends the action quietly,
                // with nothing logged or thrown.
                return;
            }
            BUser user = cx.getUser();
            if (user == null) {
                return;
            }
            if (!user.getPermissionsFor(this).hasAdminWrite()) {
                return;
            }
        }
        importFromBog(this.importContext);
    }

    public void importFromBog(Context cx) {
        try {
            BSmartTagDictionary std = (BSmartTagDictionary) getStandardDictionary();
            std.lease(Integer.MAX_VALUE);
            // When ImportUtil finds the two dictionaries equivalent, nothing is touched and only a
            // fine-level message is logged.
            if (ImportUtil.equivalent(this, std)) {
                logger.fine(() -> getName() + " tagdictionary is up to date.");
                return;
            }
            logger.info(getName() + " tagdictionary is out of date or has been modified.");
            // make "frozen" read-only and set it
            this.setFlags(frozen, this.getFlags(frozen) | 0x1);
            setFrozen(true);

            // Data policy info is saved before the containers are emptied and is restored at the
            // end, after all four containers are refilled.
            ArrayList<ImportUtil.DataPolicyInfo> savedDataPolicies = ImportUtil.saveDataPolicyInfo(this, new ArrayList<>());

            // replace tag definitions
            getTagDefinitions().removeAll(cx);

            // The cursor yields only TagInfo properties, so any other slots in the bog's container
            // are skipped; each copy keeps the bog's slot name.
            SlotCursor<Property> c = std.getTagDefinitions().getProperties();
            while (c.next(TagInfo.class)) {
                BComponent tag = (BComponent) c.get();
                // newCopy(true) adds a copy, so the bog's own components are never reparented into
                // this dictionary.
                getTagDefinitions().add(tag.getName(), tag.newCopy(true), cx);
            }

            // replace tag group definitions
            getTagGroupDefinitions().removeAll(cx);
            // The same empty-then-copy pattern repeats for tag groups, relations and tag rules,
            // each filtered by its own interface.
            c = std.getTagGroupDefinitions().getProperties();
            while (c.next(TagGroupInfo.class)) {
                BComponent tagGroup = (BComponent) c.get();
                getTagGroupDefinitions().add(tagGroup.getName(), tagGroup.newCopy(true), cx);
            }

            // replace relation definitions
            getRelationDefinitions().removeAll(cx);
            c = std.getRelationDefinitions().getProperties();
            while (c.next(RelationInfo.class)) {
                BComponent relation = (BComponent) c.get();
                getRelationDefinitions().add(relation.getName(), relation.newCopy(true), cx);
            }

            // replace tag rules
            getTagRules().removeAll(cx);
            c = std.getTagRules().getProperties();
            while (c.next(TagRule.class)) {
                BComponent tagRule = (BComponent) c.get();
                getTagRules().add(tagRule.getName(), tagRule.newCopy(true), cx);
            }
            logger.info(getName() + " tagdictionary has been reloaded.");
            // Restoring runs last, so the saved policies are put back onto the freshly copied
            // definitions.
            ImportUtil.restoreDataPolicies(savedDataPolicies, this);
        } catch (Exception ex) {
            // Any exception is printed and not rethrown, so started() and the action still
            // complete normally.
            ex.printStackTrace();
        }
    }

    // Returns the first direct property of the bog's root component that is a BSmartTagDictionary,
    // or null when the root holds none.
    private static BSmartTagDictionary getStandardDictionary(BBogFile bog) {
        BBogSpace bogSpace = bog.getBogSpace();
        BComponent root = bogSpace.getRootComponent();
        SlotCursor<Property> c = root.getProperties();
        while (c.next(BSmartTagDictionary.class)) {
            return (BSmartTagDictionary) c.get();
        }
        return null;
    }

    // All ids use the "n" namespace, matching NIAGARA_DICT; for example, TYPE_ID is n:type, which
    // DEFAULT_EXCLUDE_TAGS lists.
    public static final Id ADDRESS = Id.newId( "n", "address" );
    public static final Id BIND_HINTS = Id.newId( "n", "bindHints" );
    public static final Id CREDENTIALS = Id.newId( "n", "credentials" );
    public static final Id CONNECTION_TYPE = Id.newId( "n", "connectionType" );
    public static final Id DEVICE = Id.newId( "n", "device" );
    public static final Id DISPLAY_NAME = Id.newId( "n", "displayName" );
    public static final Id DESCRIPTION = Id.newId( "n", "description" );
    // These geo ids are all covered by the single n:geo* entry in the default excluded tags.
    public static final Id GEO_ADDR = Id.newId( "n", "geoAddr" );
    public static final Id GEO_CITY = Id.newId( "n", "geoCity" );
    public static final Id GEO_COORD = Id.newId( "n", "geoCoord" );
    public static final Id GEO_COUNTRY = Id.newId( "n", "geoCountry" );
    public static final Id GEO_COUNTY = Id.newId( "n", "geoCounty" );
    public static final Id GEO_POSTAL_CODE = Id.newId( "n", "geoPostalCode" );
    public static final Id GEO_STATE = Id.newId( "n", "geoState" );
    public static final Id GEO_STREET = Id.newId( "n", "geoStreet" );
    public static final Id HISTORY = Id.newId( "n", "history" );
    public static final Id ID = Id.newId( "n", "id" );
    public static final Id INPUT = Id.newId( "n", "input" );
    public static final Id NAME = Id.newId( "n", "name" );
    public static final Id NETWORK = Id.newId( "n", "network" );
    public static final Id NODE = Id.newId( "n", "node" );
    public static final Id NODE_PATH = Id.newId( "n", "nodePath" );
    public static final Id NODE_STATE = Id.newId( "n", "nodeState" );
    public static final Id ORD_IN_SESSION = Id.newId( "n", "ordInSession" );
    public static final Id OUTPUT = Id.newId( "n", "output" );
    public static final Id POINT = Id.newId( "n", "point" );
    public static final Id PORT = Id.newId( "n", "port" );
    public static final Id SCHEDULE = Id.newId( "n", "schedule" );
    public static final Id STATION = Id.newId( "n", "station" );
    public static final Id USER_TIP = Id.newId( "n", "userTip" );
    public static final Id TARGET_SLOT_HINT = Id.newId( "n", "targetSlotHint" );
    public static final Id TEMPLATE = Id.newId( "n", "template" );
    public static final Id TYPE_ID = Id.newId( "n", "type" );
    public static final Id UUID = Id.newId( "n", "uuid" );
    public static final Id VENDOR = Id.newId( "n", "vendor" );
    public static final Id VERSION = Id.newId( "n", "version" );
    // CHILD, PARENT and TAG_GROUP_RELATION are the three ids listed in DEFAULT_EXCLUDE_RELATIONS.
    public static final Id CHILD = Id.newId( "n", "child" );
    public static final Id PARENT = Id.newId( "n", "parent" );
    public static final Id CHILD_POINT = Id.newId( "n", "childPoint" );
    public static final Id CHILD_NULL_PROXY_POINT = Id.newId( "n", "childNullProxyPoint" );
    public static final Id PARENT_DEVICE = Id.newId( "n", "parentDevice" );
    public static final Id CHILD_DEVICE = Id.newId( "n", "childDevice" );
    public static final Id PARENT_NETWORK = Id.newId( "n", "parentNetwork" );
    public static final Id TAG_GROUP_RELATION = Id.newId( "n", "tagGroup" );

    /** Tag group relation facet prefix */
    public static final String TAG_GROUP_FACET = "tg__";

    /** Default excluded tag ids */
    public static final String DEFAULT_EXCLUDE_TAGS =
            "n:bindHints, n:displayName, n:geo*,\n" +
                    "n:history, n:name, n:node,\n" +
                    "n:ordInSession, n:station,\n" +
                    "n:targetSlotHint, n:type, n:vendor,\n" +
                    "n:version";

    /** Default excluded relation ids */
    public static final String DEFAULT_EXCLUDE_RELATIONS =
            "n:child, n:parent, n:tagGroup";

}
