/*
 * Serializes one BAceComponent to a JSON object with a "type" object holding the ACE type and kit
 * names, and a "slots" array with one entry per dynamic property. The three encode overloads form
 * a chain: an ord is resolved to a file, its output stream is wrapped in a UTF-8 writer, and the
 * JSONWriter overload emits the object. Each slot entry carries a name, a slotType, an optional
 * length, an optional default and the remaining facets. These are the same keys
 * JCatalogReader.decode reads back.
 */
package com.tridium.ace.json;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.baja.data.BIDataValue;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.units.BUnit;

public class JCatalogWriter {
    public static void encode(BOrd ord, BAceComponent component) throws Exception {
        BIFile f = (BIFile) ord.resolve().get();
        // The stream is handed on and is closed by the finally block in the stream overload.
        encode(f.getOutputStream(), component);
    }

    public static void encode(OutputStream jOut, BAceComponent component) throws Exception {
        OutputStreamWriter sw = new OutputStreamWriter(jOut, Charset.forName("UTF-8"));
        try {
            JSONWriter jw = new JSONWriter(sw);
            encode(jw, component);
        } finally {
            // Closing the writer flushes the buffered text and closes the underlying stream, even
            // if encoding throws part way through.
            sw.close();
        }
    }

    public static void encode(JSONWriter jw, BAceComponent component) throws Exception {
        jw.object();
        jw.key("type").object();
        jw.key("name").value(component.getAceTypeName());
        jw.key("kitName").value(component.getAceKitName());
        jw.endObject();
        // Serialize properties
        // Step 1: Get the list of properties
        jw.key("slots").array();
        Property[] aceProps = component.getDynamicPropertiesArray();
        for(Property p : aceProps){
            // These two dynamic properties are left out of the slots array.
            if(p.getName().equals("slotFacets_") || p.getName().equals("wsAnnotation")) continue;
            BFacets propFacets = p.getFacets();
            // Each serialized property carries its primitive type as a "type" facet string. That
            // string selects both the slotType and which default branch runs below.
            BString primTypeString = (BString) propFacets.get("type");
            BAcePrimitiveTypeEnum primType = BAcePrimitiveTypeEnum.make(primTypeString.getString());
            // BInteger.DEFAULT marks "no length". The check below compares references, so a length
            // is written only when the byteArray branch has replaced this value with the
            // property's "length" facet.
            BInteger lenString = BInteger.DEFAULT;
            if(primType == BAcePrimitiveTypeEnum.byteArray)
            {
                lenString = (BInteger) p.getFacets().get("length");
            }
            jw.object();
            jw.key("name").value(p.getName());
            jw.key("slotType").value(BAcePrimitiveTypeEnum.getJsonName(primTypeString.getString()));
            if(lenString != BInteger.DEFAULT)
            {
                jw.key("length").value(lenString.getInt());
            }
            // The "default" facet only signals that a default exists. The value written comes from
            // the property's default value, cast to the class that matches the primitive type.
            BString ds = (BString) p.getFacets().get("default");
            if(ds != null) {
                // Status types write their wrapped boolean or numeric. The chain below then tests
                // the plain int, long, float and byteArray kinds, and a float default is read as a
                // BDouble.
                if(primType.isStatus()){
                    if(primType.isBool()){
                        BStatusBoolean defaultSB = (BStatusBoolean) p.getDefaultValue();
                        jw.key("default").value(defaultSB.getBoolean());
                    } else {
                        BStatusNumeric defaultSN = (BStatusNumeric) p.getDefaultValue();
                        jw.key("default").value(defaultSN.getNumeric());
                    }
                }
                if(primType.isInt()){
                    BInteger defaultInt = (BInteger) p.getDefaultValue();
                    jw.key("default").value(defaultInt.getInt());
                } else if(primType.isLong()) {
                    BLong defaultLong = (BLong) p.getDefaultValue();
                    jw.key("default").value(defaultLong.getLong());
                } else if(primType.isFloat()){
                    BDouble defaultDouble = (BDouble) p.getDefaultValue();
                    jw.key("default").value(defaultDouble.getDouble());
                } else if(primType.isByteArray()) {
                    BString defaultString = (BString) p.getDefaultValue();
                    jw.key("default").value(defaultString.getString());
                }
            }
            JSONObject facetObj = new JSONObject();
            String[] keys = propFacets.list();
            for(String key : keys) {
                // The type and length are already written as slotType and length, so they and pId
                // are kept out of the facets object. The match ignores case.
                if(key.equalsIgnoreCase("type") || key.equalsIgnoreCase("pId") || key.equalsIgnoreCase("length")) continue;
                BIDataValue facetValue = (BIDataValue) propFacets.getFacet(key);
                // BInteger and BLong are tested before BNumber so that they stay integral in JSON.
                // Other numbers become doubles, units become their unit name, and anything left is
                // cast to BString.
                if(facetValue instanceof BIBoolean)
                {
                    facetObj.put(key, ((BIBoolean) facetValue).getBoolean());
                }
                else if(facetValue instanceof BInteger)
                {
                    facetObj.put(key, ((BInteger) facetValue).getInt());
                }
                else if(facetValue instanceof BLong)
                {
                    facetObj.put(key, ((BLong) facetValue).getLong());
                }
                else if(facetValue instanceof BNumber)
                {
                    facetObj.put(key, ((BNumber) facetValue).getNumeric());
                }
                else if(facetValue instanceof BUnit)
                {
                    facetObj.put(key, ((BUnit) facetValue).getUnitName());
                }
                else
                {
                    facetObj.put(key, ((BString) facetValue).toString());
                }
            }
            // The facets object is always written, and it is empty when only the excluded keys
            // were present.
            jw.key("facets").value(facetObj);
            jw.endObject();
        }
        jw.endArray();
        jw.endObject();
    }
}
