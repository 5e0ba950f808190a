/*
 * Holds one ACE component type as JCatalogReader.decode builds it from catalog JSON. The type name
 * is set first, facets and slots are added as the JSON is read, and loadType attaches the owning
 * kit last. Slots live in an ordered list with a name-to-position map beside it, so lookup by name
 * and iteration in file order both work.
 */
package com.tridium.ace.json;

import com.tridium.ace.kit.AceSlot;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.CatalogKit;
import com.tridium.ace.sys.AceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BFacets;

/**
 * AceType support for JSON Loader
 *
 */
public class JComponent implements AceType {
    // Mutation methods
    public JComponent() {
    }

    public void addSlot(JSlot js) {
        // append one slot at a time
        if (slotIndices.get(js.getName()) != null) {
            throw new AceException(String.format("Can't add duplicate slot %s to component type %s", js.getName(), getTypeName()));
        }
        slotIndices.put(js.getName(), slots.size());
        slots.add(js);
    }

    public void setKit(CatalogKit kit) {
        this.kit = kit;
    }

    public void setAceType(String aceType) {
        this.aceType = aceType;
    }

    /** Lookup slot for given type by name. */
    public AceSlot getSlot(String slotName) {
        Integer slotIndex = slotIndices.get(slotName);
        if (slotIndex == null) return null;
        return slots.get(slotIndex);
    }

    /**
     * Orders types by their type name.
     */
    public int compareTo(AceType that) {
        // A null argument compares as greater, so this type sorts before it.
        if (that == null) return -1;
        return this.getTypeName().compareTo(that.getTypeName());
    }

    public boolean equals(Object obj) {
        if (obj instanceof AceType) {
            // Equality depends only on the type name, and hashCode below uses the type name too.
            return ((AceType) obj).getTypeName().equals(getTypeName());
        }
        return false;
    }

    public int hashCode() {
        return Objects.hashCode(getTypeName());
    }

    public String getTypeName() {
        return aceType;
    }

    public String getKitName() {
        // This is null until setKit runs, which loadType does only after decode returns.
        if(kit != null) return kit.name();
        return null;
    }

    public CatalogKit getKit(){
        return this.kit;
    }

    public List<AceSlot> getSlots() {
        // The internal list is returned, so adding to it directly skips both slotIndices and the
        // duplicate check.
        return slots;
    }

    @Override
    public Integer getSlotIndex(String slotName) {
        return slotIndices.get(slotName);
    }

    /**
     * The name is empty rather than null until setAceType is called.
     */
    private String aceType = "";
    private CatalogKit kit;
    private List<AceSlot> slots = new ArrayList<>();
    // Index for locating slots by name
    private Map<String, Integer> slotIndices = new HashMap<>();

    @Override
    public void addFacet(String name, BIDataValue value) {
        // Each call rebuilds the facets by combining the current set with a one-entry set for this
        // name.
        facets = BFacets.make(facets, BFacets.make(name, value));
    }

    @Override
    public BFacets getFacets() {
        return facets;
    }

    BFacets facets = BFacets.DEFAULT;
}
