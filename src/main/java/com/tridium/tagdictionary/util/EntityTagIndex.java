package com.tridium.tagdictionary.util;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.sys.BMarker;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BSimpleTagInfo;

/**
 * A thread-safe index for {@link TagInfo}s keyed by {@link BOrd} and {@link Id}.
 */
public class EntityTagIndex
{
    /**
     * Maps each indexed Id to its slot in every per-entity array, with slots kept dense from 0 to
     * size-1. It is a concurrent map so isIndexed can read it without taking the tagInfoIndex
     * lock, but every write happens under that lock.
     */
    private final Map<Id, Integer> tagsToIndex = new ConcurrentHashMap<>();
    /**
     * Keyed by entity ord. Every array here has length equal to tagsToIndex.size(). All access is
     * guarded by synchronizing on this map.
     */
    private final Map<BOrd, TagInfoArrayWrapper> tagInfoIndex = new HashMap<>();
    /**
     * Interns wrappers so entities with identical arrays share one instance. Weak keys let an
     * array no entity uses any more be dropped.
     */
    private final WeakHashMap<TagInfoArrayWrapper, WeakReference<TagInfoArrayWrapper>> tagInfoIndexCache
        = new WeakHashMap<>();

    /**
     * Marks "checked and not valid". A null slot instead means "not yet known", which makes
     * getTagInfo return null.
     */
    private static final TagInfo NOT_PRESENT = new BSimpleTagInfo(BMarker.DEFAULT);

    private static final Logger logger = Logger.getLogger("tagdictionary");

    /**
     * Determines if a given {@link Id} is currently indexed.
     *
     * @param id The {@link Id} to check.
     * @return True if an {@link Id} matching the given one is indexed.
     */
    public boolean isIndexed(Id id)
    {
        Objects.requireNonNull(id, "id");
        return this.tagsToIndex.containsKey(id);
    }

    /**
     * @return The set of {@link Id}s currently indexed.
     */
    public Set<Id> getIndexedIds()
    {
        synchronized (this.tagInfoIndex)
        {
            return this.tagsToIndex.keySet().stream().collect(Collectors.toSet());
        }
    }

    /**
     * Replaces the current set of indexed {@link Id}s with the given set.
     *
     * @param ids The new set of {@link Id}s to index.
     */
    public void setIndexedIds(Set<Id> ids)
    {
        Objects.requireNonNull(ids, "ids");

        synchronized (this.tagInfoIndex)
        {
            // Takes a snapshot of the keys first, because removeIdFromIndex removes entries and
            // renumbers the remaining slots while this loop runs.
            Arrays.stream(this.tagsToIndex.keySet().toArray(new Id[0]))
                  .filter(id -> !ids.contains(id))
                  .forEach(id -> this.removeIdFromIndex(id));

            ids.stream()
               .filter(id -> !this.tagsToIndex.containsKey(id))
               .forEach(id -> this.addIdToIndex(id));

            // An empty id set leaves the arrays with nothing to hold, so all per-entity state is
            // dropped.
            if (this.tagsToIndex.isEmpty())
            {
                this.clearAll();
            }
        }
    }

    /**
     * Adds a new {@link Id} to be indexed. Has no effect if the {@link Id} is already being indexed.
     *
     * @param id The new {@link Id} to index.
     */
    public void addIndexedId(Id id)
    {
        Objects.requireNonNull(id, "id");

        synchronized (this.tagInfoIndex)
        {
            if (!this.tagsToIndex.containsKey(id))
            {
                this.addIdToIndex(id);
            }
        }
    }

    /**
     * Removes a given {@link Id} from the set of indexed {@link Id}s. Has no effect if the given
     * {@link Id} is not being indexed.
     *
     * @param id The {@link Id} to remove.
     */
    public void removeIndexedId(Id id)
    {
        Objects.requireNonNull(id, "id");

        synchronized (this.tagInfoIndex)
        {
            if (this.tagsToIndex.containsKey(id))
            {
                this.removeIdFromIndex(id);
            }
        }
    }

    /**
     * Invalidates the whole index by clearing it.
     */
    public void invalidateAllIds()
    {
        synchronized (this.tagInfoIndex)
        {
            this.clearAll();
            logger.fine("Invalidated all tags within entity tag index.");
        }
    }

    /**
     * Invalidates a single {@link Id} within the index.
     *
     * @param id The {@link Id} to invalidate.
     */
    public void invalidateSingleId(Id id)
    {
        Objects.requireNonNull(id, "id");

        synchronized (this.tagInfoIndex)
        {
            this.invalidateId(id);
        }
    }

    /**
     * Retrieves a {@link TagInfo} from the index. The outer-most null reflects whether or not
     * the given {@link Id} and {@link Entity} were previously indexed via the set mutating methods.
     * The inner object, Optional&lt;{@link TagInfo}&gt;, reflects whether the {@link Entity} fulfills
     * the validity condition for the {@link TagInfo}.
     *
     * <pre>
     * EntityTagIndex tagCache = ...;
     *
     * // "programmatic" and "whoTagged" have previously been indexed; only "programmatic" is valid for the given entity
     * Optional&lt;TagInfo&gt; tagInfo = tagCache.getTagInfo("programmatic", entity);  // Returns Optional of a valid TagInfo
     * Optional&lt;TagInfo&gt; tagInfo = tagCache.getTagInfo("whoTagged", entity);     // Returns Optional.empty()
     * Optional&lt;TagInfo&gt; tagInfo = tagCache.getTagInfo("rubbish", entity);       // Returns null, id not indexed
     * </pre>
     *
     * @param id The {@link Id} to retrieve the validity of.
     * @param entity The {@link Entity} on which to retrieve the {@link Id} for.
     * @return A null reflects whether the {@link Entity} or {@link Id} were previously indexed.
     * An Optional.empty() reflects whether the {@link Entity} fulfills the validity of the {@link TagInfo}.
     * An Optional with an instance of {@link TagInfo} indicates the tag is defined for the given {@link Entity}.
     */
    public Optional<TagInfo> getTagInfo(Id id, Entity entity)
    {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(entity, "entity");

        Optional<BOrd> entityOrd = entity.getOrdToEntity();

        // The index is keyed by ord, so an entity without one can never be cached and is always
        // reported as not indexed.
        if (!entityOrd.isPresent()) { return null; }

        synchronized (this.tagInfoIndex)
        {
            Integer index = this.tagsToIndex.get(id);

            if (index == null)
            {
                return null;
            }

            TagInfoArrayWrapper entityTagIndex = this.tagInfoIndex.get(entityOrd.get());
            if (entityTagIndex != null)
            {
                // This is in range because addIdToIndex and removeIdFromIndex resize every array
                // whenever the id count changes.
                TagInfo tagInfo = entityTagIndex.array()[index];
                if (tagInfo != null)
                {
                    if (tagInfo == NOT_PRESENT) { return Optional.empty(); }
                    return Optional.of(tagInfo);
                }
            }

            return null;
        }
    }

    /**
     * Sets the validity of a {@link TagInfo} for on a given {@link Entity}.
     *
     * <pre>
     * EntityTagIndex tagCache = ...;
     *
     * // "programmatic" is not a defined tag for the given entity
     * tagCache.setTagInfo("programmatic", entity, Optional.empty());
     *
     * // "whoTagged" is a defined tag for the given entity
     * TagInfo whoTaggedTagInfo = WhoTaggedDefinitions.WHO_TAGGED;
     * tagCache.setTagInfo("whoTagged", entity, Optional.of(whoTaggedTagInfo));
     *
     * // "rubbish" is not being indexed, so method call has no effect
     * tagCache.setTagInfo("rubbish", entity, ...);
     * </pre>
     *
     * @param id The {@link Id} to set the validity of.
     * @param entity The {@link Entity} to set the validity of the given {@link Id} on.
     * @param tagInfo The optional instance of {@link TagInfo} to set as valid for the given {@link Entity}.
     */
    public void setTagInfo(Id id, Entity entity, Optional<TagInfo> tagInfo)
    {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(tagInfo, "tagInfo");

        Optional<BOrd> entityOrd = entity.getOrdToEntity();

        if (!entityOrd.isPresent()) { return; }

        synchronized (this.tagInfoIndex)
        {
            Integer index = this.tagsToIndex.get(id);

            if (index != null)
            {
                TagInfoArrayWrapper wrapper = this.tagInfoIndex.get(entityOrd.get());

                // Arrays may be shared by several entities through the intern cache, and their
                // hash is fixed at construction. Writing into a copy keeps other entities and the
                // cache intact.
                TagInfo[] tagInfos = wrapper != null
                                    ? Arrays.copyOf(wrapper.array(), wrapper.array().length)
                                    : new TagInfo[this.tagsToIndex.size()];

                // Optional.empty() is stored as the NOT_PRESENT sentinel so that it stays distinct
                // from an unknown (null) slot.
                tagInfos[index] = tagInfo.orElse(NOT_PRESENT);

                this.tagInfoIndex.put(entityOrd.get(), this.getWrapper(tagInfos));
            }
        }
    }

    private void addIdToIndex(Id id)
    {
        int tagsToIndexCount = this.tagsToIndex.size();

        int newSize = tagsToIndexCount + 1;

        // The new id takes the next free slot at the end. For example, with 3 ids the new id gets
        // slot 3 and each array grows to length 4, with a null (unknown) slot. The arrays must
        // grow before the mapping is published.
        this.tagInfoIndex.replaceAll((k, v) -> this.getWrapper(Arrays.copyOf(v.array(), newSize)));
        this.tagsToIndex.put(id, tagsToIndexCount);

        logger.fine(() -> "Added " + id + " to tag index.");
    }

    private void removeIdFromIndex(Id id)
    {
        // This is called only for ids that are present, so unboxing the removed value cannot hit
        // null.
        int index = this.tagsToIndex.remove(id);

        if (this.tagsToIndex.size() <= 0)
        {
            this.tagInfoIndex.clear();
            this.tagInfoIndexCache.clear();
        }
        else
        {
            this.tagInfoIndex.replaceAll((k, v) ->
            {
                TagInfo[] oldValue = v.array();
                TagInfo[] newValue = new TagInfo[oldValue.length-1];

                // This closes the gap left by the removed slot. For example, removing slot 1 from
                // a length-4 array copies element 0, then elements 2 and 3 into positions 1 and 2.
                if (index > 0)               { System.arraycopy(oldValue, 0, newValue, 0, index); }
                if (index < newValue.length) { System.arraycopy(oldValue, index+1, newValue, index, newValue.length-index); }

                return this.getWrapper(newValue);
            });

            // Ids after the removed slot move down by one so their numbers match the compacted
            // arrays.
            this.tagsToIndex.replaceAll((k, v) -> v > index ? --v : v);
        }

        logger.fine(() -> "Removed " + id + " from tag index.");
    }

    private void invalidateId(Id id)
    {
        Integer index = this.tagsToIndex.get(id);

        if (index != null)
        {
            this.tagInfoIndex.replaceAll((k, v) ->
            {
                TagInfo[] newValue = Arrays.copyOf(v.array(), v.array().length);

                // Resetting the slot to null marks the value unknown for every entity, so the next
                // lookup returns null and the caller computes it again.
                newValue[index] = null;

                return this.getWrapper(newValue);
            });

            logger.fine(() -> "Invalidated tag " + id + " within entity tag index.");
        }
        else
        {
            logger.fine(() -> "Tag id " + id + " is not being indexed and, therefore, cannot be invalidated in the entity tag index");
        }
    }

    private void clearAll()
    {
        this.tagInfoIndex.clear();
        this.tagInfoIndexCache.clear();
    }

    private TagInfoArrayWrapper getWrapper(TagInfo[] tagInfos)
    {
        TagInfoArrayWrapper wrapper = new TagInfoArrayWrapper(tagInfos);

        // An equal array already interned is replaced by its shared instance, so only one copy is
        // kept.
        WeakReference<TagInfoArrayWrapper> cachedRef = this.tagInfoIndexCache.get(wrapper);
        TagInfoArrayWrapper cached = cachedRef != null ? cachedRef.get() : null;
        if (cached != null)
        {
            wrapper = cached;
        }
        else
        {
            this.tagInfoIndexCache.put(wrapper, new WeakReference<>(wrapper));
        }

        return wrapper;
    }

    private static final class TagInfoArrayWrapper
    {
        private final TagInfo[] tagInfos;
        private final int hashCode;

        public TagInfoArrayWrapper(TagInfo[] tagInfos)
        {
            this.tagInfos = tagInfos;

            int hashCode = 1;
            for (TagInfo element : tagInfos)
            {
                // Element identity hashes are used so that the hash agrees with equals, which
                // compares elements with ==.
                hashCode = 31 * hashCode + (element != null ? System.identityHashCode(element) : 0);
            }
            this.hashCode = hashCode;
        }

        @Override
        public int hashCode() { return this.hashCode; }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof TagInfoArrayWrapper)) { return false; }

            TagInfoArrayWrapper other = (TagInfoArrayWrapper)obj;

            if (this.tagInfos == other.tagInfos) { return true; }

            if (this.tagInfos == null || other.tagInfos == null) { return false; }

            if (this.tagInfos.length != other.tagInfos.length) { return false; }

            for (int i=0; i<this.tagInfos.length; i++)
            {
                if (tagInfos[i] != other.tagInfos[i]) { return false; }
            }

            return true;
        }

        public TagInfo[] array() { return this.tagInfos; }
    }
}
