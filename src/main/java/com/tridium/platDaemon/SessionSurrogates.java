/*
 * Keeps app surrogates and a daemon surrogate for a daemon session inside that session's host
 * properties, in slots named "apps" and "daemonSurrogate". Anything reading the same host
 * properties therefore sees the same objects. getVector creates the apps vector on first use. When
 * loading, it reads the app list, or the station list as a fallback, as XML, adds new surrogates,
 * updates existing ones and drops those no longer listed. getAll, get, reset and areAppsRunning
 * all go through getVector. Connection and authentication failures propagate, while other errors
 * are logged and the vector is returned as it stands.
 */
package com.tridium.platDaemon;

import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.message.GetAppListMessage;
import com.tridium.platform.daemon.message.GetStationListMessage;

import java.io.InputStream;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.SlotPath;
import javax.baja.platform.BStationStatus;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * SessionSurrogates provides a convenience for
 * loading the apps of a daemon session into a BVector.
 *
 */
public class SessionSurrogates {

    public SessionSurrogates(BDaemonSession session) {
        this.session = session;
    }

    public BDaemonSession getDaemonSession() {
        return session;
    }

    /**
     * Always returns a non-null vector. A vector created on this call is loaded even when load is
     * false.
     */
    public BVector getVector(boolean load)
            throws ConnectException, AuthenticationException {
        BVector result = (BVector) getDaemonSession().getHostProperties().get("apps");
        boolean isNew = false;
        if (result == null) {
            result = new BVector();
            isNew = true;
            getDaemonSession().getHostProperties().add("apps", result);
        }

        if (load || isNew) {
            try {
                HashSet<String> appPropNames = null;
                // On the applist path, each app element carries a type attribute T and holds child
                // elements named T, one per app. Apps whose type BAppSurrogate.getAppType does not
                // recognize are skipped and never recorded in appPropNames.
                if (getDaemonSession().getHostProperties().supportsServlet("applist")) {
                    InputStream stream = getDaemonSession().getInputStream(new GetAppListMessage());
                    if (stream != null) {
                        appPropNames = new HashSet<>();
                        XElem mainElem = XParser.make(stream).parse();
                        XElem[] appTypeElems = mainElem.elems("app");
                        for (int ixAppType = 0; ixAppType < appTypeElems.length; ++ixAppType) {
                            XElem appTypeElem = appTypeElems[ixAppType];
                            String appTypeName = appTypeElem.get("type");
                            XElem[] appElems = appTypeElem.elems(appTypeName);
                            for (int ixApp = 0; ixApp < appElems.length; ++ixApp) {
                                Type appType = BAppSurrogate.getAppType(appTypeName);
                                if (appType != null) {
                                    String appPropName = getPropertyName(appType, appElems[ixApp].get("name"));
                                    appPropNames.add(appPropName);
                                    BAppSurrogate proxy = (BAppSurrogate) result.get(appPropName);
                                    // An app that is already present is updated in place rather
                                    // than replaced, so the vector keeps the same surrogate object
                                    // under that name.
                                    if (proxy == null) {
                                        proxy = BAppSurrogate.make(appElems[ixApp], getDaemonSession());
                                        result.add(appPropName, proxy);
                                    } else {
                                        proxy.updateFields(appElems[ixApp]);
                                    }
                                }
                            }
                        }
                    }
                } else {
// no applist servlet, so fall back to the station list
                    InputStream stream = getDaemonSession().getInputStream(new GetStationListMessage());
                    // A null stream leaves appPropNames null, which disables the removal step
                    // below.
                    if (stream != null) {
                        XElem mainElem = XParser.make(stream).parse();
                        XElem[] appElems = mainElem.elems("station");
                        appPropNames = new HashSet<>();
                        for (int ixApp = 0; ixApp < appElems.length; ++ixApp) {
                            String appPropName = getPropertyName(BStationSurrogate.TYPE, appElems[ixApp].get("name"));
                            appPropNames.add(appPropName);
                            BAppSurrogate proxy = (BAppSurrogate) result.get(appPropName);
                            if (proxy == null) {
                                proxy = BAppSurrogate.make(appElems[ixApp], getDaemonSession());
                                result.add(appPropName, proxy);
                            } else {
                                proxy.updateFields(appElems[ixApp]);
                            }
                        }
                    }
                }

                // Pruning runs only when an existing vector was refreshed and a list was actually
                // read. A newly created vector has nothing stale, and a null stream leaves the
                // vector untouched rather than empty.
                if (appPropNames != null && !isNew) {
// remove apps that are no longer listed
                    Property[] props = result.getPropertiesArray();
                    for (int i = 0; i < props.length; ++i) {
                        if (!appPropNames.contains(props[i].getName())) {
                            result.remove(props[i].getName());
                        }
                    }
                }
            } catch (ConnectException ce) {
                // Connection and authentication failures are rethrown so the generic catch below
                // does not swallow them. Every other failure is only logged.
                throw ce;
            } catch (AuthenticationException ae) {
                throw ae;
            } catch (Exception e) {
                log.log(Level.SEVERE, "error processing app list", e);
            }
        }
        return result;
    }

    public void reset()
            throws ConnectException, AuthenticationException {
        // getVector(false) still loads the list when the vector is new, then every entry is
        // removed.
        getVector(false).removeAll();
    }

    public boolean areAppsRunning()
            throws ConnectException, AuthenticationException {
        // getAll forces a reload, so the check runs against fresh statuses. It returns true as
        // soon as any app is starting, running or stopping.
        BAppSurrogate[] apps = getAll();
        for (int i = 0; i < apps.length; ++i) {
            BStationStatus status = apps[i].getAppStatus();
            if (status == BStationStatus.starting ||
                    status == BStationStatus.running ||
                    status == BStationStatus.stopping) {
                return true;
            }
        }
        return false;
    }

    public BAppSurrogate[] getAll()
            throws ConnectException, AuthenticationException {
        return (BAppSurrogate[]) getVector(true).getChildren(BAppSurrogate.class);
    }

    public BAppSurrogate get(Type appType, String name, boolean forceLoad)
            throws ConnectException, AuthenticationException {
        BVector vect = getVector(forceLoad);
        return vect == null ? null : (BAppSurrogate) vect.get(getPropertyName(appType, name));
    }

    /**
     * Builds the slot name from the type string with ':' replaced by '_', then '_' and the
     * slot-escaped app name. For example, type mod:App and name s1 give mod_App_s1.
     */
    private static String getPropertyName(Type appType, String appName) {
        return appType.toString().replace(':', '_') + '_' + SlotPath.escape(appName);
    }

    /**
     * Follows the same create-or-refresh pattern as getVector: the surrogate is polled when load
     * is set or when it was just created, and non-connection, non-authentication errors are
     * logged.
     */
    public BDaemonSurrogate getDaemonSurrogate(boolean load)
            throws ConnectException, AuthenticationException {
        BDaemonSurrogate result = (BDaemonSurrogate) getDaemonSession().getHostProperties().get("daemonSurrogate");
        boolean isNew = false;

        if (result == null) {
            result = new BDaemonSurrogate(getDaemonSession());
            isNew = true;
            getDaemonSession().getHostProperties().add("daemonSurrogate", result);
        }

        if (load || isNew) {
            try {
                result.poll();
            } catch (ConnectException ce) {
                throw ce;
            } catch (AuthenticationException ae) {
                throw ae;
            } catch (Exception e) {
                log.log(Level.SEVERE, "error processing daemon surrogate", e);
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

    private final BDaemonSession session;

    ///////////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////////

    public static Logger log = Logger.getLogger("platDaemon");
}
