/*
 * Holds the description of one point found during ACE discovery: component and slot names and ids,
 * data type, slot type, facets, an encoded default value and an encoded enum range. The
 * PointDescriptor constructor fills these properties once. The discovery framework then reads them
 * back through the BNPointDiscoveryLeaf overrides. getValidDatabaseTypes picks the control point
 * types offered for the point. isExisting matches an existing point by component and slot name.
 * updateTarget copies the identity and derived facets onto a created point and its BAceProxyExt.
 * The dataType ordinal and the facets drive the type, facet and icon choices.
 */
package com.tridium.ace.point;

import com.tridium.ace.component.BAceDynamicComp;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ndriver.discover.BINDiscoveryIcon;
import com.tridium.ndriver.discover.BNPointDiscoveryLeaf;
import com.tridium.ndriver.util.SfUtil;

import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Logger;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.data.BIDataValue;
import javax.baja.io.BIEncodable;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BAcePointDiscoveryLeaf is used to store each ACE point discovered from the device
 *
 */
@NiagaraType
/*
 The final node for all objects - parameter list points and control points
 */
@NiagaraProperties({
        // Each entry mirrors a Property constant declared below. statusValue is read-only. point,
        // compName, propName, compId and propId pass SfUtil.incl(), and the rest pass
        // SfUtil.incl(SfUtil.MGR_UNSEEN).
        @NiagaraProperty(
                name = "statusValue",
                type = "BStatusValue",
                defaultValue = "new BStatusNumeric()",
                flags = Flags.READONLY
        )
        ,
        @NiagaraProperty(
                name = "point",
                type = "String",
                defaultValue = "",
                facets = @Facet("SfUtil.incl()")
        ),
        @NiagaraProperty(
                name = "compName",
                type = "String",
                defaultValue = "",
                facets = @Facet("SfUtil.incl()")
        ),
        @NiagaraProperty(
                name = "propName",
                type = "String",
                defaultValue = "",
                facets = @Facet("SfUtil.incl()")
        ),
        @NiagaraProperty(
                name = "compId",
                type = "int",
                defaultValue = "0",
                facets = @Facet("SfUtil.incl()")
        ),
        @NiagaraProperty(
                name = "propId",
                type = "int",
                defaultValue = "0",
                facets = @Facet("SfUtil.incl()")
        ),
        @NiagaraProperty(
                name = "facets",
                type = "BFacets",
                defaultValue = "BFacets.DEFAULT",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        ),
        @NiagaraProperty(
                name = "dataType",
                type = "BAcePrimitiveTypeEnum",
                defaultValue = "BAcePrimitiveTypeEnum.DEFAULT",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        ),
        @NiagaraProperty(
                name = "slotType",
                type = "BAceSlotTypeEnum",
                defaultValue = "BAceSlotTypeEnum.DEFAULT",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        ),
        @NiagaraProperty(
                name = "config",
                type = "boolean",
                defaultValue = "false",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        ),
        @NiagaraProperty(
                name = "hasDefault",
                type = "boolean",
                defaultValue = "false",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        ),
        @NiagaraProperty(
                name = "defaultValue",
                type = "String",
                defaultValue = "",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        ),
        @NiagaraProperty(
                name = "rangeVal",
                type = "String",
                defaultValue = "",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        ),
        @NiagaraProperty(
                name = "isLinkTarget",
                type = "boolean",
                defaultValue = "false",
                facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)")
        )
})
public class BAcePointDiscoveryLeaf extends BNPointDiscoveryLeaf implements BINDiscoveryIcon {
    // The stored value is typed as BStatusValue, with BStatusNumeric as its default, so the getter
    // casts.
    public BStatusValue getStatusValue() {
        return (BStatusValue) get(statusValue);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getStatusValue
     */
    public void setStatusValue(BStatusValue v) {
        set(statusValue, v, null);
    }

    //region Property "statusValue"
    /**
     * Slot for the {@code statusValue} property.
     * @see BAcePointDiscoveryLeaf#getStatusValue
     * @see BAcePointDiscoveryLeaf#setStatusValue
     */
    public static final Property statusValue = newProperty(Flags.READONLY, new BStatusNumeric(), null);
    //endregion Property "statusValue"

    public String getPoint() {
        // Holds the display name built in the constructor, either the component name alone or the
        // component name and slot joined by a dot; getDiscoveryName returns it unchanged.
        return getString(point);
    }


    /**
     * @see BAcePointDiscoveryLeaf#getPoint
     */
    public void setPoint(String v) {
        // Plain property write with a null context.
        setString(point, v, null);
    }

    //region Property "point"

    /**
     * Slot for the {@code point} property.
     * @see BAcePointDiscoveryLeaf#getPoint
     * @see BAcePointDiscoveryLeaf#setPoint
     */
    public static final Property point = newProperty(0, "", SfUtil.incl());
    //endregion Property "point"

    public String getCompName() {
        // Together with propName, this is the key isExisting compares against a point's
        // BAceProxyExt.
        return getString(compName);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getCompName
     */
    public void setCompName(String v) {
        // updateTarget copies this value onto the proxy ext.
        setString(compName, v, null);
    }

    //region Property "compName"

    /**
     * Slot for the {@code compName} property.
     * @see BAcePointDiscoveryLeaf#getCompName
     * @see BAcePointDiscoveryLeaf#setCompName
     */
    public static final Property compName = newProperty(0, "", SfUtil.incl());
    //endregion Property "compName"

    public String getPropName() {
        // Slot name from the descriptor; it is the second half of the isExisting match key.
        return getString(propName);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getPropName
     */
    public void setPropName(String v) {
        // Plain property write with a null context.
        setString(propName, v, null);
    }

    //region Property "propName"

    /**
     * Slot for the {@code propName} property.
     * @see BAcePointDiscoveryLeaf#getPropName
     * @see BAcePointDiscoveryLeaf#setPropName
     */
    public static final Property propName = newProperty(0, "", SfUtil.incl());
    //endregion Property "propName"

    public int getCompId() {
        // Numeric id of the app component; updateTarget copies it to the proxy ext, but isExisting
        // does not compare it.
        return getInt(compId);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getCompId
     */
    public void setCompId(int v) {
        // Plain property write with a null context.
        setInt(compId, v, null);
    }

    //region Property "compId"

    /**
     * Slot for the {@code compId} property.
     * @see BAcePointDiscoveryLeaf#getCompId
     * @see BAcePointDiscoveryLeaf#setCompId
     */
    public static final Property compId = newProperty(0, 0, SfUtil.incl());
    //endregion Property "compId"

    public int getPropId() {
        // Numeric id of the slot; like compId, it is copied to the proxy ext and ignored by
        // isExisting.
        return getInt(propId);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getPropId
     */
    public void setPropId(int v) {
        // Plain property write with a null context.
        setInt(propId, v, null);
    }

    //region Property "propId"

    /**
     * Slot for the {@code propId} property.
     * @see BAcePointDiscoveryLeaf#getPropId
     * @see BAcePointDiscoveryLeaf#setPropId
     */
    public static final Property propId = newProperty(0, 0, SfUtil.incl());
    //endregion Property "propId"

    public BFacets getFacets() {
        // Source of the enumList, min, max, radix, precision, unit, falseText and trueText tags
        // read by updateTarget and isEnum, and of the noProxy flag read by getValidDatabaseTypes.
        return (BFacets) get(facets);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getFacets
     */
    public void setFacets(BFacets v) {
        set(facets, v, null);
    }

    //region Property "facets"

    /**
     * Slot for the {@code facets} property.
     * @see BAcePointDiscoveryLeaf#getFacets
     * @see BAcePointDiscoveryLeaf#setFacets
     */
    public static final Property facets = newProperty(0, BFacets.DEFAULT, SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "Facets"

    public BAcePrimitiveTypeEnum getDataType() {
        // The ordinal of this enum selects the branch in getValidDatabaseTypes and
        // getDiscoveryIcon.
        return (BAcePrimitiveTypeEnum) get(dataType);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getDataType
     */
    public void setDataType(BAcePrimitiveTypeEnum v) {
        set(dataType, v, null);
    }

    //region Property "dataType"

    /**
     * Slot for the {@code dataType} property.
     * @see BAcePointDiscoveryLeaf#getDataType
     * @see BAcePointDiscoveryLeaf#setDataType
     */
    public static final Property dataType = newProperty(0, BAcePrimitiveTypeEnum.DEFAULT, SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "dataType"

    public BAceSlotTypeEnum getSlotType() {
        // Checked before the data type: action slots get action point types and the action icon.
        return (BAceSlotTypeEnum) get(slotType);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getSlotType
     */
    public void setSlotType(BAceSlotTypeEnum v) {
        set(slotType, v, null);
    }

    //region Property "slotType"

    /**
     * Slot for the {@code slotType} property.
     * @see BAcePointDiscoveryLeaf#getSlotType
     * @see BAcePointDiscoveryLeaf#setSlotType
     */
    public static final Property slotType = newProperty(0, BAceSlotTypeEnum.DEFAULT, SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "slotType"

    public boolean getConfig() {
        // When true, the slot counts as writable even if it is not an input, and the read-only
        // point type is listed ahead of the writable one.
        return getBoolean(config);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getConfig
     */
    public void setConfig(boolean v) {
        setBoolean(config, v, null);
    }

    //region Property "config"

    /**
     * Slot for the {@code config} property.
     * @see BAcePointDiscoveryLeaf#getConfig
     * @see BAcePointDiscoveryLeaf#setConfig
     */
    public static final Property config = newProperty(0, false, SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "config"

    public boolean getHasDefault() {
        // Set to true only when the descriptor supplies a default. It stays true even if encoding
        // that default fails and defaultValue ends up empty.
        return getBoolean(hasDefault);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getHasDefault
     */
    public void setHasDefault(boolean v) {
        setBoolean(hasDefault, v, null);
    }

    //region Property "hasDefault"

    /**
     * Slot for the {@code hasDefault} property.
     * @see BAcePointDiscoveryLeaf#getHasDefault
     * @see BAcePointDiscoveryLeaf#setHasDefault
     */
    public static final Property hasDefault = newProperty(0, false, SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "hasDefault"

    public String getDefaultValue() {
        // Holds "typeSpec|encodedValue" as written by setDefault, or an empty string.
        return getString(defaultValue);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getDefaultValue
     */
    public void setDefaultValue(String v) {
        setString(defaultValue, v, null);
    }

    //region Property "defaultValue"
    /**
     * Slot for the {@code defaultValue} property.
     * @see BAcePointDiscoveryLeaf#getDefaultValue
     * @see BAcePointDiscoveryLeaf#setDefaultValue
     */
    public static final Property defaultValue = newProperty(0, "", SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "defaultValue"

    public String getRangeVal() {
        // Encoded BEnumRange from the descriptor; updateTarget uses it in place of an enumList
        // that starts with "::".
        return getString(rangeVal);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getRangeVal
     */
    public void setRangeVal(String v) {
        setString(rangeVal, v, null);
    }

    //region Property "rangeVal"
    /**
     * Slot for the {@code rangeVal} property.
     * @see BAcePointDiscoveryLeaf#getRangeVal
     * @see BAcePointDiscoveryLeaf#setRangeVal
     */
    public static final Property rangeVal = newProperty(0, "", SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "rangeVal"

    public boolean getIsLinkTarget() {
        // When true, getValidDatabaseTypes offers no writable types for the slot.
        return getBoolean(isLinkTarget);
    }

    /**
     * @see BAcePointDiscoveryLeaf#getIsLinkTarget
     */
    public void setIsLinkTarget(boolean v) {
        setBoolean(isLinkTarget, v, null);
    }

    //region Property "isLinkTarget"
    public static final Property isLinkTarget = newProperty(0, false, SfUtil.incl(SfUtil.MGR_UNSEEN));
    //endregion Property "isLinkTarget"

    //region Type
    public Type getType() {
        return TYPE;
    }

    // Type handle returned by getType.
    public static final Type TYPE = Sys.loadType(BAcePointDiscoveryLeaf.class);
    //endregion Type

    /**
     * Defaults constructor
     */
    public BAcePointDiscoveryLeaf() {
        // Passing null skips every assignment, so all properties keep their declared defaults.
        this(null);
    }

    /**
     * constructor to initialize the object from the PointDescriptor
     */
    public BAcePointDiscoveryLeaf(PointDescriptor pointDescriptor) {
        // Set the fields based on the descriptor
        if (pointDescriptor != null) {
            // Full component name, used as part of the isExisting match key.
            setCompName(pointDescriptor.getAppComponentFullName()); // app component
            setPropName(pointDescriptor.getSlotName());
            // The point name starts as the short component name. A non-solitary slot appends it:
            // component "AHU1" with slot "temp" gives "AHU1.temp", while a solitary one gives
            // "AHU1".
            String point = pointDescriptor.getAppComponentName();
            if (!pointDescriptor.isSolitary()) {
                point = point + "." + pointDescriptor.getSlotName();
            }
            setPoint(point);
            setCompId(pointDescriptor.getAppComponentId());
            setPropId(pointDescriptor.getSlotId());
            setDataType(pointDescriptor.getDataType());
            setSlotType(pointDescriptor.getSlotType());
            setConfig(pointDescriptor.getConfig());
            // A null descriptor facet set leaves BFacets.DEFAULT in place, so the later facet
            // lookups still have an object to query.
            if (pointDescriptor.getFacets() != null) {
                setFacets(pointDescriptor.getFacets());
            }
            // hasDefault is set before encoding, so a default that fails to encode still leaves
            // the flag true.
            if (pointDescriptor.getDefaultValue() != null) {
                setHasDefault(true);
                setDefault(pointDescriptor.getDefaultValue());
            }
            if (pointDescriptor.getEnumRange() != null) {
                try {
                    // A range that is not a BEnumRange throws on this cast; the catch below logs
                    // it and leaves rangeVal empty.
                    BEnumRange er = (BEnumRange) pointDescriptor.getEnumRange();
                    setRangeVal(er.encodeToString());
                } catch (Exception e) {
                    // A null exception message is logged as an empty string.
                    LOG.warning("Exception caught in BAcePointDiscoveryLeaf " + (e.getMessage() != null ? e.getMessage() : ""));
                }
            }
            setIsLinkTarget(pointDescriptor.isLinkTarget());
        }
    }

    // The tree shows the point name built in the constructor.
    @Override
    public String getDiscoveryName() {
        return getPoint();
    }

    // Builds the list of control point types the discovered slot may become. The order of entries
    // follows the config, writable and read-only checks below. An empty result is returned as
    // null.
    @Override
    public TypeInfo[] getValidDatabaseTypes() {
        ArrayList<TypeInfo> validTypes = new ArrayList<>();

        BAceSlotTypeEnum slotType = getSlotType();
        // Action slots map data type ordinal 0 to the void action point, 1 and 8 to the boolean
        // action point, and 2–4, 6, 7 and 9–11 to the numeric action point. Any other ordinal adds
        // nothing.
        boolean isAction = slotType.isAction();
        if (isAction) {
            switch(getDataType().getOrdinal()) {
                case 0:
                    validTypes.add(BVoidActionPoint.TYPE.getTypeInfo());
                    break;
                case 1:
                case 8:
                    validTypes.add(BBooleanActionPoint.TYPE.getTypeInfo());
                    break;
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                    validTypes.add(BNumericActionPoint.TYPE.getTypeInfo());
                    break;
                default: break;
            }
        } else {
            // A slot is writable when it is an input or a config slot, has no true noProxy facet
            // and is not a link target. For example, an input slot that is a link target is not
            // writable.
            boolean writable = (slotType.isInput() || getConfig()) && !getFacets().getb("noProxy", false) && !getIsLinkTarget();
            boolean isConfig = getConfig();
            // Each group lists the read-only type first for config slots and last for the others.
            // For example, a config boolean that is writable gives [BooleanPoint,
            // BooleanWritable], and a writable input boolean gives [BooleanWritable,
            // BooleanPoint].
            switch (getDataType().getOrdinal()) {
                case 1:
                case 8: {
                    if (isConfig) {
                        validTypes.add(BBooleanPoint.TYPE.getTypeInfo());
                    }
                    if (writable) {
                        validTypes.add(BBooleanWritable.TYPE.getTypeInfo());
                    }
                    if (!isConfig) {
                        validTypes.add(BBooleanPoint.TYPE.getTypeInfo());
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                {
                    // An enumList facet restricts numeric slots to enum types; without it,
                    // numeric, boolean and enum types are all offered, in that order.
                    boolean isEnum = isEnum();
                    if (isConfig) {
                        if (isEnum) {
                            validTypes.add(BEnumPoint.TYPE.getTypeInfo());
                        } else {
                            validTypes.add(BNumericPoint.TYPE.getTypeInfo());
                            validTypes.add(BBooleanPoint.TYPE.getTypeInfo());
                            validTypes.add(BEnumPoint.TYPE.getTypeInfo());
                        }
                    }
                    if (writable) {
                        if (isEnum) {
                            validTypes.add(BEnumWritable.TYPE.getTypeInfo());
                        } else {
                            validTypes.add(BNumericWritable.TYPE.getTypeInfo());
                            validTypes.add(BBooleanWritable.TYPE.getTypeInfo());
                            validTypes.add(BEnumWritable.TYPE.getTypeInfo());
                        }
                    }
                    if (!isConfig) {
                        if (isEnum) {
                            validTypes.add(BEnumPoint.TYPE.getTypeInfo());
                        } else {
                            validTypes.add(BNumericPoint.TYPE.getTypeInfo());
                            validTypes.add(BBooleanPoint.TYPE.getTypeInfo());
                            validTypes.add(BEnumPoint.TYPE.getTypeInfo());
                        }
                    }
                    break;
                }
                // String ordinals follow the same config and writable pattern with string point
                // types.
                case 12:
                case 13: {
                    if (isConfig) {
                        validTypes.add(BStringPoint.TYPE.getTypeInfo());
                    }
                    if (writable) {
                        validTypes.add(BStringWritable.TYPE.getTypeInfo());
                    }
                    if (!isConfig) {
                        validTypes.add(BStringPoint.TYPE.getTypeInfo());
                    }
                    break;
                }
                default: break;
            }
        }

        int validTypeCount = validTypes.size();
        // Ordinals with no branch, such as 5 for a non-action slot, leave the list empty and yield
        // null.
        return (validTypeCount < 1) ? null : validTypes.toArray(new TypeInfo[validTypeCount]);
    }

    // Only the presence of the enumList tag matters, not its content.
    private boolean isEnum() {
        return getFacets().get(BAceSlotTypeEnum.enumList.getTag()) != null;
    }

    @Override
    public void updateTarget(BComponent target) {
        // Targets that are not control points are left untouched.
        if (!(target instanceof BControlPoint)) return;
        BControlPoint cp = (BControlPoint)target;

        // update ProxyExt
        BAceProxyExt pext = (BAceProxyExt)((BControlPoint)target).getProxyExt();
        pext.setCompName(getCompName());
        pext.setPropName(getPropName());
        pext.setCompId(getCompId());
        pext.setPropId(getPropId());
        pext.setDataType(getDataType());
        pext.setSlotType(getSlotType());

        // lookup units, min, max
        BFacets sysFacets = getFacets();
        BFacets f = null;
        if (cp instanceof BEnumPoint) {
            // Reads the enumList tag, or an empty string when it is missing.
            String enumList = sysFacets.gets(BAceSlotTypeEnum.enumList.getTag(), "");
            // An enumList starting with "::" is swapped for "!!" plus the stored range, but only
            // when rangeVal holds more than one character.
            if (enumList.startsWith("::") && getRangeVal().length() > 1) {
                enumList = "!!" + getRangeVal();
            }
            try {
                // On failure the warning is logged and f stays null, so the point's facets are not
                // changed.
                f = BFacets.makeEnum(BAceDynamicComp.getEnumRange(enumList));
            } catch (Exception e) {
                LOG.warning("invalid enumlist for " + getCompName() + ":" + getPropName() + "|" + enumList);
            }
        } else if (cp instanceof BNumericPoint) {
            // Each call adds only the tags present in the discovered facets. For example, if only
            // max exists, f ends up holding just max.
            f = addFacet(BAceSlotTypeEnum.min.getTag(), f, sysFacets);
            f = addFacet(BAceSlotTypeEnum.max.getTag(), f, sysFacets);
            f = addFacet(BAceSlotTypeEnum.radix.getTag(), f, sysFacets);
            f = addFacet(BAceSlotTypeEnum.precision.getTag(), f, sysFacets);
            String units = sysFacets.gets(BAceSlotTypeEnum.unit.getTag(), "");
            // An empty unit tag adds no units facet.
            if (units.length() > 0) {
                try {
                    f = BFacets.make(f, BFacets.make("units", BUnit.getUnit(units)));
                } catch (Exception e) {
                    // A unit name that cannot be resolved is logged, and the min, max, radix and
                    // precision facets built so far are kept.
                    LOG.warning("invalid units for " + getCompName() + ":" + getPropName() + "|" + units);
                }
            }
        } else if (cp instanceof BBooleanPoint) {
            // Boolean points take only the true and false display texts.
            f = addFacet(BAceSlotTypeEnum.falseText.getTag(), f, sysFacets);
            f = addFacet(BAceSlotTypeEnum.trueText.getTag(), f, sysFacets);
        }

        // When no facet applied, the existing facets on both the point and the ext stay as they
        // were.
        if (f != null) {
            pext.setDeviceFacets(f);
            cp.setFacets(f);
        }
        // Reassigns the updated ext to the point.
        cp.setProxyExt(pext);
    }

    // Merges one tag from sysFacets into f. A missing tag returns f unchanged, a null f starts a
    // new one-entry set, and otherwise the tag is added to a copy built from f.
    private static BFacets addFacet(String key, BFacets f, BFacets sysFacets)
    {
        BIDataValue value = (BIDataValue) sysFacets.get(key);
        if (value == null) return f;
        if (f == null) return BFacets.make(key, value);
        return BFacets.make(f, key, value);
    }

    // A point counts as already present when its proxy ext is a BAceProxyExt with the same
    // component full name and slot name. Ids are not compared, so a point keeps matching when only
    // its ids differ.
    @Override
    public boolean isExisting(BComponent target) {
        if (target instanceof BControlPoint)
        {
            BControlPoint cp = (BControlPoint)target;
            BAbstractProxyExt ext = cp.getProxyExt();
            // Points with any other proxy ext never match.
            if (!(ext instanceof BAceProxyExt)) return false;
            BAceProxyExt aceExt = (BAceProxyExt)cp.getProxyExt();

            return Objects.equals(aceExt.getCompName(), this.getCompName()) &&
                    Objects.equals(aceExt.getPropName(), this.getPropName());
        }

        return false;
    }

    // Default values - encode the type and the BValue
    private void setDefault(BValue v) {
        try {
            // Stores the type spec and the encoded value joined by "|". A value that is not
            // BIEncodable throws on the cast, and the catch stores an empty string instead.
            String def = v.getType().getTypeSpec().toString() + "|" + ((BIEncodable)v).encodeToString();
            setDefaultValue(def);
        } catch (Exception e) {
            setDefaultValue("");
        }
    }
    private BValue getDefault() {
        // Reverses setDefault: an empty string yields null.
        String def = getDefaultValue();
        if (def.isEmpty()) return null;
        try {
            // The type spec before the bar creates a fresh instance, which then decodes the text
            // after the bar. Any failure, including a missing second part, returns null.
            String[] sa = TextUtil.split(def, '|');
            BObject val = Sys.getType(sa[0]).getInstance();
            val = ((BIEncodable)val).decodeFromString(sa[1]);
            return (BValue)val;
        } catch (Exception e) {
            return null;
        }
    }

    //region BINDiscoveryIcon Implementation
    /*
    The icon alongside the leaf node that represent the point of interest in the tree discovery view
    */
    @Override
    public BIcon getDiscoveryIcon() {
        // Action slots get the action icon whatever their data type.
        if (getSlotType() == BAceSlotTypeEnum.action) {
            return BIcon.std("action.png");
        }
        // The same ordinal groups as getValidDatabaseTypes choose the boolean, enum or numeric,
        // and string icons; other ordinals show no icon.
        switch (getDataType().getOrdinal()) {
            case 1:
            case 8: return BIcon.std("statusBoolean.png");
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11: {
                if (isEnum()) {
                    return BIcon.std("statusEnum.png");
                } else {
                    return BIcon.std("statusNumeric.png");
                }
            }
            case 12:
            case 13: return BIcon.std("statusString.png");
            default: return null;
        }
    }
    //endregion BINDiscoveryIcon Implementation

    //region Fields

    protected static final Logger LOG = Logger.getLogger("ace.comp");

    //endregion Fields
}
