package com.tridium.orion;

import javax.baja.rdb.ddl.BClustered;
import javax.baja.sys.Property;

/**
 * Orion Index is a bean container class in which you specify the
 * properties, which ones are descending, whether the index is unique
 * or clustered.
 *
 *   - Composite index: a single Index instance with two or more entries is a composite index.
 *   - Unique index:    by specifying isUnique=true, indicates to the system that this index
 *                      should constrain each entry to not exist more than once in the table.
 *   - Clustered index: the BClustered value indicates to the system whether the
 *                      client would prefer for the actual data to be physically stored in
 *                      the order of the index.
 *
 */
public class Index
{
    /**
     * Create index with all properties ascending.
     */
    public Index(String name, boolean isUnique, Property[] properties)
    {
        // A new boolean array is all false, so every column sorts ascending.
        this(name, isUnique, properties, new boolean[properties.length]);
    }

    /**
     * Create index with properties ascending/descending
     * and unspecified clustering.
     */
    public Index(String name, boolean isUnique, Property[] properties, boolean[] descending)
    {
        this(name, isUnique, javax.baja.rdb.ddl.BClustered.unspecified, properties, descending);
    }

    /**
     * Construct an instance of Index.
     */
    public Index(String name, boolean isUnique, BClustered isClustered, Property[] properties, boolean[] descending)
    {
        this.name = name;
        this.isUnique = isUnique;
        this.clustered = isClustered;
        this.properties = properties;
        this.descending = descending;

        // Each property needs one matching descending flag. The check runs after the fields are
        // assigned, so a bad pair fails only at construction.
        if (properties.length != descending.length)
          throw new OrionException("Array length mismatch: 'properties' "+properties.length+" entries, 'descending' has "+descending.length+" entries.");
    }
    
    /**
     * Return the user specified index name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get unique flag for this index.
     */
    public boolean isUnique()
    {
        return isUnique;
    }

    /**
     * Get clustered setting for this index.
     */
    public BClustered isClustered()
    {
        return clustered;
    }

    /**
     * Return the properties which belong to this index.
     */
    public Property[] getProperties()
    {
        // Returns the internal array; changes made by callers affect this index.
        return properties;
    }

    /**
     * Return flags for descending/ascending.
     */
    public boolean[] isDescending()
    {
        return descending;
    }
    
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////    

    private final String name;
    private final boolean isUnique;
    private final BClustered clustered;
    private final Property[] properties;
    private final boolean[] descending;
}
