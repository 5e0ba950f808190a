/*
 * Graph node that cleans bad samples out of series data by wrapping each input table in a
 * BCleanserTable that carries a detector and a replacer. Both strategies are picked by the two
 * type-spec properties and instantiated once per doResolve call, so every table from one resolve
 * receives the same pair of objects. The node's schema passes straight through from its first
 * source. doCheckSchema then requires that schema to hold a numeric "value" field before the node
 * reports its inputs as ok.
 */
package com.tridium.seriestransform.cleanser;

import com.tridium.seriestransform.cleanser.detectors.BNanDetector;
import com.tridium.seriestransform.cleanser.interfaces.BIDetector;
import com.tridium.seriestransform.cleanser.interfaces.BIReplacer;
import com.tridium.seriestransform.cleanser.replacers.BReplaceWithZero;

import java.util.LinkedList;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.exceptions.ConfigException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A node that "cleanses" an input series of bad data according to a configured Detector/Replacer strategy combination.
 *
 */
@NiagaraType
@NiagaraProperties({
        // Detector choice defaults to NanDetector; the targetType facet limits selectable types to
        // IDetector implementations, and replacerType below does the same for IReplacer.
        @NiagaraProperty(
                name = "detectorType",
                type = "BTypeSpec",
                defaultValue = "BTypeSpec.make(\"seriesTransform\", \"NanDetector\")",
                facets = {
                        @Facet(name = "targetType", value = "BString.make(\"seriesTransform:IDetector\")")
                }
        ),
        @NiagaraProperty(
                name = "replacerType",
                type = "BTypeSpec",
                defaultValue = "BTypeSpec.make(\"seriesTransform\", \"ReplaceWithZero\")",
                facets = {
                        @Facet(name = "targetType", value = "BString.make(\"seriesTransform:IReplacer\")")
                }
        )
})
public class BCleanserNode
        extends BGraphNode
{
    public BTypeSpec getDetectorType() { return (BTypeSpec) get(detectorType); }

    public void setDetectorType(BTypeSpec v) { set(detectorType, v, null); }

    public BTypeSpec getReplacerType() { return (BTypeSpec) get(replacerType); }

    public void setReplacerType(BTypeSpec v) { set(replacerType, v, null); }

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BCleanserNode.class);

    public BCleanserNode()
    {
        // Sets the same defaults as the property metadata, built from the TYPE constants rather
        // than module and type-name strings.
        this.setDetectorType(BTypeSpec.make(BNanDetector.TYPE));
        this.setReplacerType(BTypeSpec.make(BReplaceWithZero.TYPE));
    }

    @Override
    protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputTables, GraphNodeParams args, BOrd base)
            throws TransformException
    {
        // Each cast throws ClassCastException if the configured type spec yields an object that
        // does not implement the expected interface.
        BIReplacer chosenReplacer = (BIReplacer) this.getReplacerType().getInstance();
        BIDetector chosenDetector = (BIDetector) this.getDetectorType().getInstance();

        // With an empty inputTables array the loop does nothing and an empty array is returned.
        LinkedList<BSeriesTransformTable> results = new LinkedList<>();
        for (BSeriesTransformTable table : inputTables) {
            // Each wrapper gets this node's name and current schema alongside its source table, so
            // all outputs share one schema.
            BCleanserTable cleansedTable = new BCleanserTable(this.getName(), this.getSchema(),
                    table, chosenDetector, chosenReplacer);
            results.add(cleansedTable);
        }

        return results.toArray(new BSeriesTransformTable[results.size()]);
    }

    @Override
    public BSeriesSchema doGetSchema()
    {
        BGraphNode[] inputSources = this.getSources();
        // Only the first source is consulted; schemas of any further sources do not affect this
        // node's schema.
        if (inputSources.length > 0) {
            BGraphNode src = inputSources[0];
            return src.getSchema();
        }

        // With no sources connected, an empty schema is returned; doCheckSchema will then find no
        // "value" field and fail.
        return new BSeriesSchema();
    }

    public void doCheckSchema()
            throws ConfigException
    {
        // Check that this node recognizes its "value" column name
        BTypeSpec valueType = this.getSchema().getFieldType("value");

        // A schema lacking a "value" field is rejected with the same localized message used for a
        // non-numeric one.
        if (valueType == null) {
            String msg = lex.getText("cleanser.fault.badValue");
            throw new ConfigException(msg);
        }

        // The field's type must resolve to a BINumeric subtype, since the cursor casts each
        // record's "value" to BINumeric.
        if (valueType.getResolvedType().is(BINumeric.TYPE)) {
            this.getTransformInputs().setStatus(BStatus.ok);
            this.getTransformInputs().setValue("schema");
        } else {
            String msg = lex.getText("cleanser.fault.badValue");
            throw new ConfigException(msg);
        }
    }

    public BIcon getIcon()
    {
        String iconsrc = "module://seriesTransform/icons/nodes/cleanser.png";
        return BIcon.make(iconsrc);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Property Metadata
    ////////////////////////////////////////////////////////////////////////////

    public static final Property detectorType =
            newProperty(0, BTypeSpec.make("seriesTransform", "NanDetector"),
                    BFacets.make("targetType", BString.make("seriesTransform:IDetector")));

    // Property metadata for the replacer strategy, paired with detectorType above.
    public static final Property replacerType =
            newProperty(0, BTypeSpec.make("seriesTransform", "ReplaceWithZero"),
                    BFacets.make("targetType", BString.make("seriesTransform:IReplacer")));
}
