/*
 * A tag info list that refuses a second tag: checkAdd rejects any add once a TagInfo child exists,
 * and getSingleTag hands back that one tag.
 */
package com.tridium.tagdictionary;

import java.util.Iterator;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagInfo;
import javax.baja.tagdictionary.BTagInfoList;

/**
 * BSingletonTagInfoList is a tag info list that holds at most one tag.
 */
@NiagaraType
public class BSingletonTagInfoList extends BTagInfoList {
   @Override
   public Type getType() {
       return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BSingletonTagInfoList.class);

   @Override
   public void checkAdd(String slotName, BValue value, int flags, BFacets facets, Context cx) {
     // Adding is refused whenever any TagInfo child is already present, whatever the new value's
     // type, and a localized runtime exception is thrown.
     if (getChildren(TagInfo.class).length > 0) {
        throw new LocalizableRuntimeException("tagdictionary", "singletonTagInfoList.singleTagOnly.message");
     }
      // otherwise call super to continue normal add process
      super.checkAdd(slotName, value, flags, facets, cx);
   }

   public TagInfo getSingleTag() {
      // Returns the first tag from the iterator, or null when the list is empty.
      Iterator<TagInfo> iterator = iterator();
      if (iterator.hasNext()) {
         return iterator.next();
   	}
      return null;
   }
}
