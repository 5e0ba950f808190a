package com.tridium.saml.idp;

import com.tridium.authn.BAuthenticationService;
import com.tridium.json.JSONArray;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.driver.BDevice;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BUuid;
import javax.baja.util.Lexicon;

/**
 * This is the main Service for the Idp
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "idpSigningCert",
                type = "String",
                defaultValue = "",
                facets = {
                        @Facet(name = "BFacets.FIELD_EDITOR",
                                value = "BString.make(\"workbench:CertificateAliasFE\")"),
                        @Facet(name = "BFacets.UX_FIELD_EDITOR",
                                      value = "BString.make(\"webEditors:CertificateAliasEditor\")")

                }
        ),
        @NiagaraProperty(
                name = "entityId",
                type = "String",
                defaultValue = "https://supervisor.domain.com:443/saml/"
        ),
        @NiagaraProperty(
                name = "timeSkew",
                type = "BRelTime",
                defaultValue = "BRelTime.makeMinutes(3)"
        ),
        @NiagaraProperty(
                name = "applyTimeSkewToResponse",
                type = "boolean",
                defaultValue = "false"
        ),
        @NiagaraProperty(
                name = "circleOfTrustFolder",
                type = "BCircleOfTrustFolder",
                defaultValue = "new BCircleOfTrustFolder()"
        )
})
@NiagaraActions({
        @NiagaraAction(
                name = "buildStationServiceProvider",
                parameterType = "baja:String",
                defaultValue = "BString.DEFAULT",
                returnType = "BStationServiceProvider"
        ),
        @NiagaraAction(
                name = "getStations",
                returnType = "baja:String"
        ),
        @NiagaraAction(
                name = "getUsers",
                returnType = "baja:String"
        ),
        @NiagaraAction(
                name = "getAuthSchemes",
                returnType = "baja:String"
        )
})
public final class BSAMLIdPService extends BAbstractService implements BIRestrictedComponent {

    //region Property "idpSigningCert"

    /**
     * Slot for the {@code idpSigningCert} property.
     *
     * @see #getIdpSigningCert
     * @see #setIdpSigningCert
     */
    public static final Property idpSigningCert = newProperty(0, "",
            BFacets.make(BFacets.make("fieldEditor",BString.make("workbench:CertificateAliasFE")),BFacets.make("uxFieldEditor",BString.make("webEditors:CertificateAliasEditor"))));

    /**
     * Get the {@code idpSigningCert} property.
     *
     * @see #idpSigningCert
     */
    public String getIdpSigningCert() {
        return getString(idpSigningCert);
    }

    /**
     * Set the {@code idpSigningCert} property.
     *
     * @see #idpSigningCert
     */
    public void setIdpSigningCert(String v) {
        setString(idpSigningCert, v, null);
    }

    //endregion idpSigningCert

    //region Property "entityId"

    /**
     * Slot for the {@code entityId} property.
     *
     * @see #getEntityId
     * @see #setEntityId
     */
    public static final Property entityId = newProperty(0, "https://supervisor.domain.com:443/saml/",
            null);

    /**
     * Get the {@code entityId} property.
     *
     * @see #entityId
     */
    public String getEntityId() {
        return getString(entityId);
    }

    /**
     * Set the {@code entityId} property.
     *
     * @see #entityId
     */
    public void setEntityId(String v) {
        setString(entityId, v, null);
    }

    //endregion entityId

    //region Property "timeSkew"

    /**
     * Slot for the {@code timeSkew} property.
     *
     * @see #getTimeSkew
     * @see #setTimeSkew
     */
    public static final Property timeSkew = newProperty(0, BRelTime.makeMinutes(3),
            null);

    /**
     * Get the {@code timeSkew} property.
     *
     * @see #timeSkew
     */
    public BRelTime getTimeSkew() {
        return (BRelTime) get(timeSkew);
    }

    /**
     * Set the {@code timeSkew} property.
     *
     * @see #timeSkew
     */
    public void setTimeSkew(BRelTime v) {
        set(timeSkew, v, null);
    }

    //endregion timeSkew

    //region Property "applyTimeSkewToResponse"

    /**
     * Slot for the {@code applyTimeSkewToResponse} property.
     *
     * @see #getApplyTimeSkewToResponse
     * @see #setApplyTimeSkewToResponse
     */
    public static final Property applyTimeSkewToResponse = newProperty(0, false,
            null);

    /**
     * Get the {@code applyTimeSkewToResponse} property.
     *
     * @see #applyTimeSkewToResponse
     */
    public boolean getApplyTimeSkewToResponse() {
        return getBoolean(applyTimeSkewToResponse);
    }

    /**
     * Set the {@code applyTimeSkewToResponse} property.
     *
     * @see #applyTimeSkewToResponse
     */
    public void setApplyTimeSkewToResponse(boolean v) {
        setBoolean(applyTimeSkewToResponse, v, null);
    }

    //endregion applyTimeSkewToResponse

    //region Property "circleOfTrustFolder"

    /**
     * Slot for the {@code circleOfTrustFolder} property.
     *
     * @see #getCircleOfTrustFolder
     * @see #setCircleOfTrustFolder
     */
    public static final Property circleOfTrustFolder = newProperty(0, new BCircleOfTrustFolder(),
            null);

    /**
     * Get the {@code circleOfTrustFolder} property.
     *
     * @see #circleOfTrustFolder
     */
    public BCircleOfTrustFolder getCircleOfTrustFolder() {
        return (BCircleOfTrustFolder) get(circleOfTrustFolder);
    }

    /**
     * Set the {@code circleOfTrustFolder} property.
     *
     * @see #circleOfTrustFolder
     */
    public void setCircleOfTrustFolder(BCircleOfTrustFolder v) {
        set(circleOfTrustFolder, v, null);
    }

    //endregion circleOfTrustFolder

    //region Action "buildStationServiceProvider"

    /**
     * Slot for the {@code buildStationServiceProvider} action.
     *
     * @see #buildStationServiceProvider(BString parameter)
     */
    public static final Action buildStationServiceProvider = newAction(0, BString.DEFAULT, null);

    /**
     * Invoke the {@code buildStationServiceProvider} action.
     *
     * @see #buildStationServiceProvider
     */
    public BStationServiceProvider buildStationServiceProvider(BString parameter) {
        return (BStationServiceProvider) invoke(buildStationServiceProvider, parameter, null);
    }

    //endregion buildStationServiceProvider

    //region Action "getStations"

    /**
     * Slot for the {@code getStations} action.
     *
     * @see #getStations()
     */
    public static final Action getStations = newAction(0, null);

    /**
     * Invoke the {@code getStations} action.
     *
     * @see #getStations
     */
    public BString getStations() {
        return (BString) invoke(getStations, null, null);
    }

    //endregion getStations

    //region Action "getUsers"

    /**
     * Slot for the {@code getUsers} action.
     *
     * @see #getUsers()
     */
    public static final Action getUsers = newAction(0, null);

    /**
     * Invoke the {@code getUsers} action.
     *
     * @see #getUsers
     */
    public BString getUsers() {
        return (BString) invoke(getUsers, null, null);
    }

    //endregion getUsers

    //region Action "getAuthSchemes"

    /**
     * Slot for the {@code getAuthSchemes} action.
     *
     * @see #getAuthSchemes()
     */
    public static final Action getAuthSchemes = newAction(0, null);

    /**
     * Invoke the {@code getAuthSchemes} action.
     *
     * @see #getAuthSchemes
     */
    public BString getAuthSchemes() {
        return (BString) invoke(getAuthSchemes, null, null);
    }

    //endregion getAuthSchemes

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSAMLIdPService.class);

    //endregion Type

    //region Action Implementations

    /**
     * Create a new station service provider.
     *
     * @param stationName the requested station name (not used)
     * @param context
     * @return a BStation Service Provider
     */
    public BStationServiceProvider doBuildStationServiceProvider(BString stationName, Context context) {
        return new BStationServiceProvider();
    }

    public BString doGetStations(Context context) {
        if (niagaraNetwork == null) {
           // Each service lookup is made once and then cached for later calls.
           niagaraNetwork = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
        }
        JSONArray jsonArray = new JSONArray();
        // Only Niagara stations are listed. Each entry holds the device's name and its display
        // name in the given context.
        BDevice[] devices = niagaraNetwork.getDevices();
        for (int i = 0; i < devices.length; i++) {
            if (devices[i] instanceof BNiagaraStation) {
                Map<String, String> map = new HashMap<>();
                map.put("name", devices[i].getName());
                map.put("displayName", devices[i].getDisplayName(context));
                jsonArray.put(map);
            }
        }
        return BString.make(jsonArray.toString());
    }

    public BString doGetUsers(Context context) {
        if (userService == null) {
            userService = (BUserService) Sys.getService(BUserService.TYPE);
        }
        JSONArray jsonArray = new JSONArray();
        for (BUser user : userService.getUsers()) {
            Map<String, String> map = new HashMap<>();
            map.put("handleOrd", user.getHandleOrd().toString());
            map.put("name", user.getName());
            // The displayName key takes the username, not a display name.
            map.put("displayName", user.getUsername());
            jsonArray.put(map);
        }
        return BString.make(jsonArray.toString());
    }

    public BString doGetAuthSchemes(Context context) {
        if (authenticationServiceService == null) {
            authenticationServiceService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
        }
        JSONArray jsonArray = new JSONArray();
        for (BAuthenticationScheme as : authenticationServiceService.getSupportedSchemes()) {
            Map<String, String> map = new HashMap<>();
            map.put("handleOrd", as.getHandleOrd().toString());
            map.put("name", as.getName());
            map.put("displayName", as.getDisplayName(context));
            jsonArray.put(map);
        }
        return BString.make(jsonArray.toString());
    }

    //endregion Action Implementations

    //region Miscellaneous

    @Override
    public BIcon getIcon() {
        return icon;
    }

    private static final BIcon icon = BIcon.make("module://saml/rc/samlIdp.png");

    /**
     * When the station starts up, we want to update
     * all circle of trust endpoints to what we expect.
     */
    @Override
    public void descendantsStarted() throws Exception {
        super.descendantsStarted();
        // Once all child components have started, every endpoint is rebuilt so stored values match
        // the current entity id.
        updateCircleOfTrustEndpoints();
    }

    /**
     * Update the circle of trust endpoints when the entity id changes.
     */
    @Override
    public void changed(Property property, Context context) {
        super.changed(property, context);
        // Only a change to entityId rebuilds the endpoints, since it is the only input to them
        // that is held on this service.
        if (entityId.equals(property)) {
            updateCircleOfTrustEndpoints();
        }
    }

    /**
     * Set the http redirect endpoint of each circle of trust
     * from the entity id and the circle's unique id.
     */
    void updateCircleOfTrustEndpoints() {
        BCircleOfTrust[] circlesOfTrust = getCircleOfTrustFolder().getChildren(BCircleOfTrust.class);
        for (BCircleOfTrust circleOfTrust : circlesOfTrust) {
            //Supervisor HttpRedirect endpoint
            circleOfTrust.setString(BCircleOfTrust.httpRedirectEndpoint, getEntityId() + HTTP_REDIRECT_ENDPOINT + circleOfTrust.getUniqueId(), ENDPOINT_UPDATE_CONTEXT);
        }
    }

    public Type[] getServiceTypes() {
        return serviceTypes;
    }

    @Override
    public void started() throws Exception {
        super.started();
        // Enabling the mixin type here makes BSAMLCoTPrototypesMixIn available on users and
        // prototypes only while the service is running.
        getComponentSpace().enableMixIn(BSAMLCoTPrototypesMixIn.TYPE);
    }

    @Override
    public void serviceStopped() throws Exception {
        // The mixin is disabled before the parent stop logic runs, which reverses the order used
        // when starting.
        getComponentSpace().disableMixIn(BSAMLCoTPrototypesMixIn.TYPE);
        super.serviceStopped();
    }

    private static final Type[] serviceTypes = new Type[]
            {
                    BSAMLIdPService.TYPE
            };

    @Override
    public void checkParentForRestrictedComponent(BComponent parent, Context cx)
    {
        BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
    }

    @Override
    public Feature getLicenseFeature()
    {
        Feature feature = null;
        try
        {
            // The feature needs an OnOff attribute equal to "true" and must not be expired. Each
            // failure reports its own configFatal message, but the feature, which may be null, is
            // still returned.
            feature = Sys.getLicenseManager().getFeature("tridium", LICENSE_FEATURE);
            if(feature == null || feature.get("OnOff") == null)
            {
                configFatal(LEXICON.getText("saml.license.feature.invalid"));
            }
            else if(!"true".equals(feature.get("OnOff")))
            {
                configFatal(LEXICON.getText("saml.license.feature.inactive"));
            }
            else if(feature.isExpired())
            {
                configFatal(LEXICON.getText("saml.license.feature.expired"));
            }
        }
        catch(FeatureNotLicensedException | LicenseDatabaseException e)
        {
            configFatal(LEXICON.getText("saml.license.feature.missing"));
        }
        return feature;
    }

    /**
     * Get a specific circle of trust configuration based on the uuid.
     * @param uuid The unique id.
     * @return The circle of trust component.
     */
    BCircleOfTrust getCircleOfTrust(BUuid uuid)
    {
        BCircleOfTrust[] circles = getCircleOfTrustFolder().getChildren(BCircleOfTrust.class);
        for (BCircleOfTrust circle : circles)
        {
            // The first circle with a matching uuid is returned. If none matches, the result is
            // null.
            if (circle.getUniqueId().equals(uuid))
            {
                return circle;
            }
        }
        return null;
    }

    /**
     * Get the XML Encrypter installed on the Idp.
     *
     * @return The XML Encrypter if exactly one is installed else null.
     */
    BISamlXmlEncrypter getEncrypter()
    {
        BISamlXmlEncrypter[] encrypters = getChildren(BISamlXmlEncrypter.class);
        // When there are no encrypters, or more than one, the result is ambiguous, so null is
        // returned.
        if (encrypters.length != 1)
        {
            return null;
        }
        return encrypters[0];
    }

    public static final Logger LOG = Logger.getLogger("saml");

    private static final String LICENSE_FEATURE = "samlDP";
    private static final Lexicon LEXICON = Lexicon.make("saml");

    private static final String HTTP_REDIRECT_ENDPOINT = "idp/auth/httpredirect/cot/";
    // An identity marker that tags the endpoint writes made by this service.
    static final Context ENDPOINT_UPDATE_CONTEXT = new BasicContext();

    private BUserService userService;
    private BNiagaraNetwork niagaraNetwork;
    private BAuthenticationService authenticationServiceService;
    //endregion Miscellaneous

}
