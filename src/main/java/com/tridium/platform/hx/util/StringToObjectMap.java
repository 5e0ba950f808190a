/*
 * Stores values under lower-cased keys in the inherited HashMap, while the originalKeys set keeps
 * the last spelling each key was put with. put, putAll, remove and clear keep both stores in step,
 * so keySet returns the original spellings while containsKey, get and getString ignore case.
 * getString turns a found value, or the given default, into text, using a Context when one is
 * passed.
 */
package com.tridium.platform.hx.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.util.LexiconText;

/**
 * StringToObjectMap provides a map of String to Object where the keys are
 * treated as case-insensitive.  This will preserve the original case of the key
 * when retrieving entries  
 *
 */
public class StringToObjectMap<V> extends HashMap<String, V>
{
   public StringToObjectMap() {}

   public StringToObjectMap(int initialCapacity)
   {
      super(initialCapacity);
   }

   public StringToObjectMap(int initialCapacity, float loadFactor)
   {
      super(initialCapacity, loadFactor);
   }

   public StringToObjectMap(Map<? extends String, ? extends V> t)
   {
      putAll(t);
   }

   public boolean containsKey(Object key)
   {
      return super.containsKey(TextUtil.toLowerCase((String)key));
   }

   public Object get(String key)
   {
      return super.get(TextUtil.toLowerCase(key));
   }

   public V put(String key, V value)
   {
      String lowerCaseKey = TextUtil.toLowerCase(key);
      // Drops any earlier spelling of the same key, so putting "Name" after "NAME" leaves only
      // "Name" in originalKeys and overwrites the entry "name".
      originalKeys.removeIf(k -> lowerCaseKey.equals(TextUtil.toLowerCase(k)));
      originalKeys.add(key);
      return super.put(lowerCaseKey, value);
   }

   public void putAll(java.util.Map<? extends String,? extends V> t)
   {
      if (t == null)
      {
         return;
      }

      // Each entry goes through put so originalKeys stays in step.
      for (Object o : t.keySet())
      {
         String key = (String)o;
         put(key, t.get(key));
      }
   }

   public Set<String> keySet()
   {
      // Returns a copy, so changing the returned set does not change the map.
      return new HashSet<String>(originalKeys);
   }

   public void clear()
   {
      super.clear();
      originalKeys.clear();
   }

   public V remove(Object key)
   {
      String lowerCaseKey = TextUtil.toLowerCase((String)key);
      for (String originalKey : originalKeys)
      {
         if (lowerCaseKey.equals(TextUtil.toLowerCase(originalKey)))
         {
            // Returning right after removing from the set stops the loop from going on over the
            // set it just changed.
            originalKeys.remove(originalKey);
            return super.remove(lowerCaseKey);
         }
      }
      return null;
   }

   public String getString(String key, Object defaultValue)
   {
      return getString(key, defaultValue, null);
   }

   public String getString(String key, Object defaultValue, Context cx)
   {
      String lcKey = TextUtil.toLowerCase(key);
      // Tests whether the key is present rather than whether its value is null, so a key mapped to
      // null gives "null" instead of the default.
      return super.containsKey(lcKey) ?
         getString(super.get(lcKey), cx) : getString(defaultValue, cx);
   }

   private String getString(Object obj, Context cx)
   {
      if (obj instanceof LexiconText)
      {
         return ((LexiconText)obj).getHtmlSafeText(cx);
      }
      else if (obj instanceof BObject)
      {
         return ((BObject)obj).toString(cx);
      }
      else
      {
         return String.valueOf(obj);
      }
   }

   private HashSet<String> originalKeys = new HashSet<String>();
}
