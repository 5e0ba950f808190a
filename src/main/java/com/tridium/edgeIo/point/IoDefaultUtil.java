package com.tridium.edgeIo.point;

import com.tridium.edgeIo.BEdgeIoDevice;
import com.tridium.edgeIo.BEdgeIoNetwork;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.platEdgeIo.BEdgeIoPlatformService;

import java.nio.charset.Charset;
import java.util.logging.Level;

import javax.baja.sys.Sys;

/**
 * IoDefaultUtil saves the current values of the IO points as defaults
 * in the ioDefaults.json file.
 */
public class IoDefaultUtil {

    /**
     * Update the ioDefaults.json file based on the current points
     * under this network. Entries without a matching point are reset
     * to their default value; the others are updated by their point.
     * @param net The current BEdgeIoNetwork
     */
    public static void exportIoDefaults(BEdgeIoNetwork net) {
        try {
            BEdgeIoPlatformService platSvc = (BEdgeIoPlatformService)Sys.getService(BEdgeIoPlatformService.TYPE);

            //read the json file for update
            JSONArray jarray = readIoDefaults(platSvc);
            boolean changed = false;

            //determine the default values from the EdgeIo driver memory
            BEdgeIoDevice dev = net.getLocal();
            for (int i = 0; i < jarray.length(); ++i) {
                JSONObject jobj = jarray.getJSONObject(i);

                // PointId is stored as a hexadecimal string, so "1A" names point 26.
                int pntId = Integer.parseInt(jobj.getString("PointId"), 16);
                BEdgeIoProxyExt pext = dev.getPointExt(pntId);

                //no matching point, reset the default value
                if (pext == null) {
                    if (setDefault(jobj)) changed = true;
                }
                else if (pext.updateDefault(jobj)) {
                    changed = true;
                }
            }
            // The file is rewritten only when some entry actually changed.
            if (!changed) return;

            writeIoDefaults(platSvc, jarray);
        }
        catch (Throwable e) {
            net.log().log(Level.SEVERE, "Failed to export default io configuration", e);
        }
    }

    //resets the default value of the entry. Return true
    //if value was set to something different than default value. Determines
    //appropriate default value based on edgeIo point type (i.e. AO/AI versus BI/BO)
    private static boolean setDefault(JSONObject jsonObj) {
        Object currVal = jsonObj.get("DefaultValue");
        // Binary entries already false need no change.
        if (currVal.equals(Boolean.FALSE)) return false;
        
        Object defVal;
        //Binary proxy was true, set default value to false
        if (currVal.equals(Boolean.TRUE))
            defVal = Boolean.FALSE;
        else {
            // A non-boolean value is assumed to be numeric; any other type throws and aborts the
            // export.
            double currDef = ((Number)currVal).doubleValue();
            //analog proxy was zero, already the default value
            if (currDef == 0.0) return false;
            // The integer 0 is written for analog entries, and any non-zero analog value is reset
            // to it.
            defVal = 0;
        }
        jsonObj.put("DefaultValue", defVal);
        return true;
    }

    /**
     * Read the ioDefaults.json file and return the file contents in
     * a JSONArray
     * @param service BEdgeIoPlatformService
     * @return A JSONArray representation of the json file
     */
    private static JSONArray readIoDefaults(BEdgeIoPlatformService service) throws Exception {
        byte[] fileBuf = service.ioDefaultsFileRead();

        // The file is decoded as UTF-8 and must hold a JSON array at the top level.
        String jsonStr = new String(fileBuf, Charset.forName("UTF-8"));
        JSONTokener jsonTokener = new JSONTokener(jsonStr);

        return new JSONArray(jsonTokener);
    }
 
    /**
     * Write the updated JSONArray into the ioDefaults.json file
     * @param service BEdgeIoPlatformService
     * @param jsonArray A JSONArray containing the ioDefaults information
     */
    private static void writeIoDefaults(BEdgeIoPlatformService service, JSONArray jsonArray) throws Exception {
        byte[] fileBuf = jsonArray.toString().getBytes(Charset.forName("UTF-8"));
        service.ioDefaultsFileWrite(fileBuf);
    }
}
