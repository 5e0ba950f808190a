/*
 * Helpers that build, tidy and resolve slot paths between components for export tags.
 * getRelativeSlotPath walks parent links from a selected component up to a base to form a "slot:"
 * string. filterInvalidSlashesFromPath collapses repeated slashes and drops a trailing one.
 * createFolderPath follows a single slot ord down from a base, creating each missing folder of a
 * given type and first giving it a display name through updateDisplayNames.
 */
package com.tridium.exporttags.util;

import com.tridium.exporttags.BNiagaraExportTag;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;

/*
 * Export/Import Tag Util class
 */
public final class ExportTagUtil
{
   public static String getRelativeSlotPath(final BComponent base, BComponent sel)
   {
      if ((base == null) || (sel == null))
         return null;

      // Names are gathered leaf first; if sel never reaches base, the walk stops when a parent is
      // null and the path starts from the root instead.
      Array<String> slots = new Array<String>(String.class);
      if (sel != base)
      {
         while ((sel != null) && (sel != base))
         {
            slots.add(sel.getName());
            sel = (BComponent)sel.getParent();
         }
      }

      // Reversing puts names root to leaf, e.g. base A with sel A/B/C collects C,B and yields
      // "slot:B/C"; sel equal to base yields just "slot:".
      slots = slots.reverse();
      String[] slotStrs = (String[])slots.trim();

      StringBuffer buff = new StringBuffer();
      buff.append("slot:");
      for (int i = 0; i < slotStrs.length; i++)
      {
         if (i > 0)
            buff.append("/");
         buff.append(slotStrs[i]);
      }

      return buff.toString();
   }

   public static String filterInvalidSlashesFromPath(String path)
   {
      if (path.length() == 0)
         return path;
      // "slot:/" is returned untouched so its only slash is not stripped below.
      if (path.equals("slot:/"))
         return path;

      final StringBuffer buff = new StringBuffer(path.trim()); // this will be a working buffer

      // Repeats until no double slash is left, so "slot:a///b" becomes "slot:a//b" and then
      // "slot:a/b".
      while (buff.indexOf("//") > -1) // replace all occurences of double slashes
         TextUtil.replace(buff, "//", "/");

      if (buff.length() == 0 || buff.toString().equals("slot:/"))
         return buff.toString();

      if (buff.charAt(buff.length() - 1) == '/')
         buff.deleteCharAt(buff.length() - 1);

      return buff.toString();
   }

   public static BComponent createFolderPath(final BComponent base, final BComponent source,
      final BOrd slotPathOrd, final Type folderType, final Context cx)
      throws Exception
   {
      // A null ord means no folders are wanted, so the base itself is the target.
      if (slotPathOrd.isNull()) return base;

      final OrdQuery[] queries = slotPathOrd.parse();
      // Only a single slot query is accepted; any other ord raises the shouldUseSlot error naming
      // the ord and the source component.
      if (queries.length != 1)
         throw new ExportTagException("expTag.shouldUseSlot", new String[]
         {
            slotPathOrd.toString(),
            source.toPathString()
         });

      if (!(queries[0] instanceof SlotPath))
         throw new ExportTagException("expTag.shouldUseSlot", new String[]
         {
            slotPathOrd.toString(),
            source.toPathString()
         });

      final SlotPath path = (SlotPath)queries[0];
      final String[] names = path.getNames();

      BComponent currentParent = base;
      for (int i = 0; i < names.length; i++)
      {
         // An existing child is reused whatever its type; only missing names are created.
         BComponent comp = (BComponent)currentParent.get(names[i]);
         if (comp == null)
         {
            // The parent maps the escaped slot name to its unescaped text before the child is
            // added.
            updateDisplayNames(currentParent, names[i], SlotPath.unescape(names[i]));

            comp = (BComponent)folderType.getInstance();
            currentParent.add(names[i], comp, cx);
         }
         currentParent = comp;
      }

      return currentParent;
   }

   public static void updateDisplayNames(final BComponent comp, final String name,
      final String displayName)
   {
      // Any old entry for the name is dropped; a new one is kept only when it is non-empty and
      // differs from the name, and an emptied map removes the slot.
      BNameMap displayNamesMap = (BNameMap)comp.get("displayNames");

      if (displayNamesMap != null)
      {
         displayNamesMap = BNameMap.remove(displayNamesMap, name); // remove existing mapping
         if ((!name.equals(displayName)) && (displayName.length() > 0))
         {
            displayNamesMap = BNameMap.make(displayNamesMap, name, displayName);
            comp.set("displayNames", displayNamesMap);
         }
         else if (!displayNamesMap.isNull())
            comp.set("displayNames", displayNamesMap);
         else
            comp.remove("displayNames");
      }
      else
         if ((!name.equals(displayName)) && (displayName.length() > 0))
         {
            displayNamesMap = BNameMap.make(BNameMap.DEFAULT, name, displayName);
            comp.add("displayNames", displayNamesMap, 261);
         }
   }

   static public final Log log = Log.getLog(BNiagaraExportTag.TYPE.getModule().getModuleName());
}
