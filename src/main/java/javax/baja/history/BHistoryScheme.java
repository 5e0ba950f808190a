/*
 * Resolves ords of the "history" scheme into objects in the history space. The parsed HistoryQuery
 * picks one of four forms: a folder path walked through nav children, the whole space, a single
 * device, or a single history. The device and history forms share the same device-name rules: "^"
 * means the space's own device, and "@" means the station found above the base object. A history
 * lookup runs on a short-lived space connection. It can return the history itself, a time-range
 * query, or a delta query, and any failure surfaces as an UnresolvedException.
 */
package javax.baja.history;

import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.BHistoryDeltaQuery;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * HistoryScheme is used to resolve ords in the history space
 *
 */
public class BHistoryScheme extends BSpaceScheme {
    ////////////////////////////////////////////////////////////////
    // BSpaceScheme
    ////////////////////////////////////////////////////////////////
    protected BHistoryScheme() { super("history"); }

    public Type getSpaceType() { return BHistorySpace.TYPE; }

    public OrdQuery parse(String queryBody) { return new HistoryQuery(getId(), queryBody); }

    /**
     * The order of the checks matters: folder, space and device forms return early, and everything
     * else is treated as a device-plus-history query.
     */
    public OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space)
    {
        HistoryQuery hq = (HistoryQuery)query;
        BHistorySpace hspace = (BHistorySpace)space;

        // handle "/"
        if (hq.isHistoryFolderQuery()) {
            String[] folderNames = hq.getHistoryFolderPath();
            BINavNode child = null;
            if (folderNames != null && folderNames.length > 0) {
                StringBuffer navName = new StringBuffer();
                navName.append("history://").append(folderNames[0]);
                child = hspace.getNavChild(navName.toString());
                int idx = 1;

                while (child != null && idx < folderNames.length) {
                    child = child.getNavChild(navName.append("/").append(folderNames[idx++]).toString());
                }
            }
            return new OrdTarget(base, (BObject)child);
        }
        
        // handle "/*"
        if (hq.isSpaceQuery()) {
            return new OrdTarget(base, hspace);
        }

        // handle "/*/"
        if (hq.isDeviceQuery())
        {
            String devName = hq.getDeviceName();
            if (devName.equals("^"))
                devName = hspace.getDeviceName();
            else if (devName.equals("@")) {  // handle "@/" or "@/*"
                // Walks up from the base object to the nearest NiagaraStation ancestor and uses
                // its station name. If there is none, or the base is not complex, the name stays
                // "@".
                BObject baseObj = base.get();

                if (baseObj.isComplex()) {
                    BComplex comp = (BComplex)baseObj;

                    while (comp != null) {
                        if (comp instanceof NiagaraStation) {
                            devName = ((NiagaraStation)comp).getStationName();
                            break;
                        } else {
                            comp = comp.getParent();
                        }
                    }
                }
            }

            return new OrdTarget(base, hspace.getDevice(devName));
        }

        // handle "*/*"
        String devName = hq.getDeviceName();
        String histName = hq.getHistoryName();
        if (devName.equals("^"))
            devName = hspace.getDeviceName();
        else if (devName.equals("@")) {  // handle "@/" or "@/*"
            BObject baseObj = base.get();

            if (baseObj.isComplex()) {
                BComplex comp = (BComplex)baseObj;

                while (comp != null) {
                    if (comp instanceof NiagaraStation) {
                        devName = ((NiagaraStation)comp).getStationName();
                        break;
                    } else {
                        comp = comp.getParent();
                    }
                }
            }
        }

        // The device name here has already been resolved by the same "^" and "@" rules as the
        // device-only form.
        BHistoryId id = BHistoryId.make(devName, histName);
        try
        {   
            // the connection is closed once the lookup is finished
        	try (HistorySpaceConnection conn = hspace.getConnection(null)) {
	            BIHistory history = conn.getHistory(id);
	            if (history == null)
	                throw new HistoryNotFoundException();
	
	            if (hq.hasTimeRange())
	            {
	                // "now" is taken in the history's own time zone, so relative start and end
	                // times are worked out against that zone.
	                BAbsTime now = BAbsTime.make(System.currentTimeMillis(), history.getConfig().getTimeZone());
					BAbsTime start = hq.getStartTime(now);
	                BAbsTime end = hq.getEndTime(now);
				
	                BObject result = null;
	                // A delta query wraps the history itself, while the plain case asks the
	                // connection for the records between start and end.
	                if (hq.isDelta())
	                    result = new BHistoryDeltaQuery(history, start, end);
	                else
	                    result = (BObject)conn.timeQuery(history, start, end, false);
	                return new OrdTarget(base, result);
	            }
	            else
	            {
	                if (hq.isDelta())
	                {
	                    BHistoryDeltaQuery deltaCollection = new BHistoryDeltaQuery(history, null, null);
	                    return new OrdTarget(base, deltaCollection);
	                }
	                else
	                    return new OrdTarget(base, (BObject)history);
	            }
        	}
        }
        catch (Exception e)
        {
            // Every failure, including a missing history, is reported with the history id so the
            // caller can see which ord failed.
            throw new UnresolvedException("Cannot resolve history: " + id, e);
        }
    }

/////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
public static final BHistoryScheme INSTANCE = new BHistoryScheme();


public Type getType() { return TYPE; }
/**
 * Registers the scheme's type with the Baja type system; getType returns it.
 */
public static final Type TYPE = Sys.loadType(BHistoryScheme.class);

}
