package com.tridium.saml.idp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototype;
import javax.baja.user.BUserPrototypeProperty;
import javax.baja.util.BNameMap;
import javax.baja.util.LexiconModule;

/**
 * A mix in on User and UserPrototype component instances to provide the UI
 * for allowing prototypes to be selected for each circle of trust.
 */
@NiagaraType(
        agent = @AgentOn(types = {"baja:User", "baja:UserPrototype"})
)
public class BSAMLCoTPrototypesMixIn extends BComponent implements BIMixIn {

    @Override
    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BSAMLCoTPrototypesMixIn.class);

    /**
     * Called when the station started.
     */
    public void stationStarted() throws Exception {
        init();
    }

    /**
     * Called when this mixin itself started as a Component
     * e.g., the start lifecyle method.
     */
    @Override
    public void started() throws Exception {
        // When the mixin starts before the station has finished starting, init is left to
        // stationStarted so the IdP service and its circle of trust folder are looked up only once
        // the station is up.
        if (Sys.isStationStarted()) {
            init();
        }
    }

    /**
     * Called when this mixin itself stopped as a Component.
     */
    @Override
    public void stopped() throws Exception {
        folderSubscriber.unsubscribeAll();
        cotSubscriber.unsubscribeAll();
    }

    @Override
    public String getDisplayNameInParent(Context cx) {
        return SAML_LEX.getText("samlPrototypes", cx);
    }

    /**
     * Ensure the changes are being made internally,
     * not by someone trying to rename the Component in Nav
     */
    @Override
    public void checkRename(Property property, String newName, Context context) {
        // Only string configuration slots are protected. A rename is allowed only when it carries
        // RENAME_CONTEXT, which the folder subscriber passes when a circle of trust is renamed, so
        // the slot name always tracks the circle's name.
        if (Sys.isStation() && get(property) instanceof BString && context != RENAME_CONTEXT) {
            throw new IllegalNameException("saml",
                "saml.mixin.cot.rename", new Object[0]);
        }
    }

    @Override
    public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {
        // A name map would let the display names of the configuration slots be changed, so adding
        // one is refused.
        if (value instanceof BNameMap) {
            throw new LocalizableRuntimeException("saml", "saml.mixin.cot.changeDisplayName");
        }
    }

    @Override
    public boolean isParentLegal(BComponent parent) {
        return parent instanceof BUser ||
                parent instanceof BUserPrototype ||
                parent instanceof BUserPrototypeProperty;
    }

    /**
     * Get the category mask applied to the IdP service.
     *
     * @return The applied category mask, or the null mask if the service is not found.
     */
    @Override
    public BCategoryMask getAppliedCategoryMask() {
        try {
            // If the service is missing, the lookup throws ServiceNotFoundException and the null
            // mask is returned instead.
            BSAMLIdPService idpService = (BSAMLIdPService) Sys.getService(BSAMLIdPService.TYPE);
            return idpService.getAppliedCategoryMask();
        } catch (ServiceNotFoundException e) {

            return BCategoryMask.NULL;
        }
    }

    /**
     * Subscribe to the circle of trust folder so that circles of
     * trust added, removed or renamed there are reflected here.
     */
    private void subscribeToCoTFolder() {
        BSAMLIdPService samlIdPService = (BSAMLIdPService) Sys.getService(BSAMLIdPService.TYPE);

        // Subscribing with depth 1 means events for the folder's direct children arrive here.
        folderSubscriber.subscribe(samlIdPService.getCircleOfTrustFolder(), 1);
    }

    private class CircleOfTrustFolderEventConsumer implements Consumer<BComponentEvent> {

        /**
         * {@inheritDoc}
         */
        @Override
        public void accept(BComponentEvent event) {
            // Event ids are compared as raw numbers; the inline comments name the event each id is
            // handled as.
            switch (event.getId()) {
                case 1: // property added
                    if (event.getValue() instanceof BCircleOfTrust) {
                        addConfigurationFor((BCircleOfTrust) event.getValue());
                    }
                    break;
                case 2: // property removed
                    if (event.getValue() instanceof BCircleOfTrust) {
                        // The removed circle's slot name is used, so the configuration slot must
                        // share the circle's name.
                        String circleOfTrustName = event.getSlotName();
                        cotSubscriber.unsubscribe((BComponent) event.getValue());
                        removeConfiguration(circleOfTrustName);
                    }
                    break;
                case 3: // property renamed
                    if (event.getSourceComponent() instanceof BCircleOfTrustFolder) {
                        // For a rename, the event value holds the old name and the slot name holds
                        // the new one; the matching configuration slot is renamed to follow.
                        String oldCircleOfTrustName = ((BString)event.getValue()).getString();
                        rename(getProperty(oldCircleOfTrustName),event.getSlotName(), RENAME_CONTEXT);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Subscribe to changes of the circle of trust's users and to
     * removals and renames in its prototypes folder.
     */
    private void subscribeToCoT(BCircleOfTrust circleOfTrust) {
        cotSubscriber.subscribe(circleOfTrust, 1);
    }

    private class CircleOfTrustEventConsumer implements Consumer<BComponentEvent> {

        /**
         * {@inheritDoc}
         */
        @Override
        public void accept(BComponentEvent event) {
            switch (event.getId()) {
                case 0: // property changed
                    // Only a change to the users slot can alter membership, so only that change
                    // refreshes the hidden flag.
                    if (event.getSlotName().equals("users")) {
                        BCircleOfTrust circleOfTrust = (BCircleOfTrust) event.getSourceComponent();
                        updateConfigurationFor(circleOfTrust);
                    }
                    break;
                case 2: // property removed
                    if (event.getSourceComponent() instanceof BPrototypesFolder) {
                        // The removed prototype's name comes from the event value as a string. The
                        // configuration slot is found through the prototypes folder's parent, the
                        // circle of trust. For example, removing "b" from "a,b,c" stores "a,c".
                        String oldPrototypeName = ((BString)event.getValue()).getString();
                        String circleOfTrustName = event.getSourceComponent().getParent().getName();
                        // The list is split on a plain comma with no unescaping, so names are
                        // compared in the form they are stored.
                        String[] prototypes = get(circleOfTrustName).toString().split(",");
                        List<String> prototypesList = new ArrayList<String>(Arrays.asList(prototypes));
                        // List.remove(Object) drops only the first matching entry.
                        prototypesList.remove(oldPrototypeName);
                        set(circleOfTrustName, BString.make(String.join(",",prototypesList)));
                    }
                    break;
                case 3: // property renamed
                    if (event.getSourceComponent() instanceof BPrototypesFolder) {
                        String oldPrototypeName = ((BString)event.getValue()).getString();
                        String circleOfTrustName = event.getSourceComponent().getParent().getName();
                        String[] prototypes = get(circleOfTrustName).toString().split(",");

                        // Every entry equal to the old name is replaced with the renamed slot's
                        // string value. For example, renaming "b" to "x" in "a,b,c" gives "a,x,c".
                        for (int i = 0; i < prototypes.length; i++) {
                            if (prototypes[i].equals(oldPrototypeName)) {
                                prototypes[i] = event.getSourceComponent().getString(event.getSourceComponent().getProperty(event.getSlotName()));
                           }
                        }
                        set(circleOfTrustName, BString.make(String.join(",", prototypes)));
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Sync the configuration slots with the circles of trust
     * and subscribe to their changes.
     */
    private void init() {
        // The service must already be running, because getService throws if it is not found.
        BSAMLIdPService samlIdPService = (BSAMLIdPService) Sys.getService(BSAMLIdPService.TYPE);
        BCircleOfTrustFolder cotFolder = samlIdPService.getCircleOfTrustFolder();
        BCircleOfTrust[] circlesOfTrust = cotFolder.getChildren(BCircleOfTrust.class);
        for (BCircleOfTrust circleOfTrust : circlesOfTrust) {
            // A missing slot means the circle of trust is new to this mixin, so its slot is
            // created. An existing slot only has its hidden flag refreshed.
            if (get(circleOfTrust.getName()) == null) {
                addConfigurationFor(circleOfTrust);
            }
            else {
                updateConfigurationFor(circleOfTrust);
            }
            // After an add, this subscription is made a second time, because addConfigurationFor
            // also subscribes.
            subscribeToCoT(circleOfTrust);
        }
        // Any slot whose name has no matching circle of trust in the folder is removed, so stale
        // configurations left from earlier runs are cleared.
        for (Slot configurationSlot : getSlotsArray()) {
            String configurationName = configurationSlot.getName();
            if (cotFolder.get(configurationName) == null) {
                removeConfiguration(configurationName);
            }
        }
        subscribeToCoTFolder();
    }


    /**
     * Add a string property holding the selected prototypes for the
     * given circle of trust, hidden if the user is not a member.
     *
     * @param circleOfTrust The circle of trust
     */
    private void addConfigurationFor(BCircleOfTrust circleOfTrust) {
        boolean isMemberOfCircle = true;
        // Membership applies only to users. On a prototype, the slot is always visible.
        if (getParent() instanceof BUser) {
            isMemberOfCircle = circleOfTrust.isUserMember((BUser)getParent());
        }
        String cotName = circleOfTrust.getName();
        // 4 is the hidden flag
        add(cotName,
            BString.make(""),
            isMemberOfCircle ? 0 : 4,
            BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make("saml:UserCOTPrototypesEditor"),
                    BFacets.FIELD_EDITOR, BString.make("saml:UserCOTPrototypesFE"), CIRCLE_OF_TRUST_NAME, BString.make(cotName)),
            null
        );
        subscribeToCoT(circleOfTrust);
    }

    /**
     * Toggle ui visibility based on whether user is a member of cot
     *
     * @param circleOfTrust The circle of trust
     */
    private void updateConfigurationFor(BCircleOfTrust circleOfTrust) {
        boolean isMemberOfCircle = true;
        if (getParent() instanceof BUser) {
            isMemberOfCircle = circleOfTrust.isUserMember((BUser)getParent());
        }
        String slotName = circleOfTrust.getName();
        // 4 is the hidden flag
        if (isMemberOfCircle) {
            // Only bit 4 is cleared or set here; every other slot flag is kept as it is.
            setFlags(getSlot(slotName),getFlags(getSlot(slotName)) & ~4);
        } else {
            setFlags(getSlot(slotName),getFlags(getSlot(slotName)) | 4);
        }
    }

    /**
     * Remove the slot representing the circle of trust configuration.
     *
     * @param configurationName The name of the configuration
     */
    private void removeConfiguration(String configurationName) {
        remove(configurationName);
    }


    /**
     * Split a delimited list of prototype names into a sorted set,
     * optionally unescaping each name.
     */
    public static Set<String> splitPrototypes(String prototypes, boolean unescape) {
        // A null input, or one with no non-empty names, gives an empty set. The TreeSet sorts the
        // names and drops duplicates, so "b,,a,b" gives [a, b].
        if (prototypes != null) {
            String[] prototypeArray = prototypes.split(PROTOTYPE_DELIMITER);
            if (prototypeArray.length > 0) {
                Set<String> set = new TreeSet<>();
                for (String prototype : prototypeArray) {
                    if (prototype != null && !prototype.isEmpty()) {
                        String prototypeName = unescape ? SlotPath.unescape(prototype) : prototype;
                        set.add(prototypeName);
                    }
                }
                return set;
            }
        }
        return Collections.emptySet();
    }


    private final Subscriber folderSubscriber = Subscriber.make(new CircleOfTrustFolderEventConsumer());
    private final Subscriber cotSubscriber = Subscriber.make(new CircleOfTrustEventConsumer());

    private static final LexiconModule SAML_LEX = LexiconModule.make("saml");
    // An identity marker: checkRename compares against this object by reference, so only renames
    // made by this mixin pass.
    private static final Context RENAME_CONTEXT = new BasicContext();
    public static final String PROTOTYPE_DELIMITER = ",";
    public static final String CIRCLE_OF_TRUST_NAME = "circleOfTrustName";

}
