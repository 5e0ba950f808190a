/*
 * Holds two parallel arrays of simple values as an immutable, ordered list of pairs. Every first
 * value shares one type and every second value shares one type, though the two types may differ.
 * Factory methods build lists from arrays, from single values or from Pair objects, and union and
 * difference combine two lists into a new one. Encoding writes both type names followed by each
 * escaped pair, all joined by semicolons, and decoding reverses that; hashCode is also built from
 * the encoded string. An empty list serves as both DEFAULT and NULL.
 */
package com.tridium.exporttags.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * A class hold an array of paired simple values.  Note that the
 * two simple values do not need to be of the same type.
 */
public final class BSimplePairList
   extends BSimple
{
   /**
    * Stores the given arrays as they are; the factory that takes outside arrays copies them first.
    */
   private BSimplePairList(BSimple[] sims1, BSimple[] sims2)
   {
      this.sims1 = sims1;
      this.sims2 = sims2;
   }

   public static BSimplePairList make(BSimple[] sims1, BSimple[] sims2)
   {
      // Validation runs first, so null arrays, unequal lengths or mixed types fail before any
      // copying.
      validate(sims1, sims2);

      // copy
      BSimple[] sims1Copy = new BSimple[sims1.length];
      // Copying keeps later writes to the caller's arrays from reaching this list.
      System.arraycopy(sims1, 0, sims1Copy, 0, sims1.length);
      BSimple[] sims2Copy = new BSimple[sims2.length];
      System.arraycopy(sims2, 0, sims2Copy, 0, sims2.length);

      return new BSimplePairList(sims1Copy, sims2Copy);
   }

   public static BSimplePairList make(BSimple sim1, BSimple sim2)
   {
      // Both values must be present; the result is a one-pair list.
      if (sim1 == null)
         throw new BajaRuntimeException("Null Simple for Pair List");
      if (sim2 == null)
         throw new BajaRuntimeException("Null Simple for Pair List");
      return new BSimplePairList(new BSimple[] {sim1}, new BSimple[] {sim2});
   }

   public static BSimplePairList make(final Pair[] pairs)
   {
      // Pairs are split into the two parallel arrays in their given order.
      BSimple[] sims1 = new BSimple[pairs.length];
      BSimple[] sims2 = new BSimple[pairs.length];
      for (int i = 0; i < pairs.length; i++)
      {
         sims1[i] = pairs[i].getSimple1();
         sims2[i] = pairs[i].getSimple2();
      }
      return new BSimplePairList(sims1, sims2);
   }

   public static BSimplePairList union(final BSimplePairList list1, final BSimplePairList list2)
   {
      // When one side is empty, the other list itself is returned rather than a new one.
      if (list1.isNull())
         return list2;
      if (list2.isNull())
         return list1;

      // Entries of list2 are put after those of list1, so when a first value is in both lists,
      // list2's second value wins while the key keeps its position from list1. For example, the
      // union of [a->1, b->2] and [b->3, c->4] gives [a->1, b->3, c->4].
      final Map<BSimple, BSimple> map = new LinkedHashMap<BSimple, BSimple>(); // must preserve insertion order
      for (int i = 0; i < list1.sims1.length; i++)
         map.put(list1.sims1[i], list1.sims2[i]);
      for (int i = 0; i < list2.sims1.length; i++)
         map.put(list2.sims1[i], list2.sims2[i]);

      BSimple[] sims1 = new BSimple[map.size()];
      BSimple[] sims2 = new BSimple[sims1.length];
      sims1 = map.keySet().toArray(sims1); // this preserves order in the keySet iteration
      for (int i = 0; i < sims1.length; i++) sims2[i] = map.get(sims1[i]);
      // Validation catches two lists whose first types or second types differ from each other.
      validate(sims1, sims2);
      return new BSimplePairList(sims1, sims2);
   }

   public static BSimplePairList difference(final BSimplePairList list1, final BSimplePairList list2)
   {
      // Nothing can remain when list1 is empty, and an empty list2 removes nothing.
      if (list1.isNull())
         return NULL;
      if (list2.isNull())
         return list1;

      Array<Pair> pairsArray = new Array<Pair>(Pair.class);
      for (int i = 0; i < list1.size(); i++)
         pairsArray.add(list1.getPair(i));

      final Pair[] pairs2 = new Pair[list2.size()];
      for (int i = 0; i < list2.size(); i++)
         pairs2[i] = list2.getPair(i);

      // Keeps a pair of list1 only if no pair in list2 matches it in both values; a pair that
      // matches only on its first value stays. For example, [a->1, b->2] minus [b->2, a->9] gives
      // [a->1].
      pairsArray = pairsArray.filter(
         new IFilter()
         {
            public boolean accept(final Object obj)
            {
               final Pair p = (Pair)obj;
               for (int i = 0; i < pairs2.length; i++)
                  if (p.getSimple1().equals(pairs2[i].getSimple1()) &&
                      p.getSimple2().equals(pairs2[i].getSimple2()))
                      return false;

               return true;
            }
         }
      );
      return make((Pair[])pairsArray.trim());
   }

   /**
    * Throws BajaRuntimeException unless both arrays exist, have the same length and each hold one
    * type throughout; the type of element zero sets the type the rest must match.
    */
   private static void validate(BSimple[] sims1, BSimple[] sims2) throws BajaRuntimeException
   {
      if (sims1 == null)
         throw new BajaRuntimeException("Null Simple array for Pair List");
      if (sims2 == null)
         throw new BajaRuntimeException("Null Simple array for Pair List");
      if (sims1.length != sims2.length)
         throw new BajaRuntimeException("Pair arrays are not equal in length");

      /* make sure that each group of simples has all the same type */
      Type sim1Type = null;
      for (int i = 0; i < sims1.length; i++)
      {
         if (i == 0)
            sim1Type = sims1[i].getType();
         else if (!sims1[i].getType().equals(sim1Type))
            throw new BajaRuntimeException("Simple array must be all be same Type!");
      }

      Type sim2Type = null;
      for (int i = 0; i < sims2.length; i++)
      {
         if (i == 0)
            sim2Type = sims2[i].getType();
         else if (!sims2[i].getType().equals(sim2Type))
            throw new BajaRuntimeException("Simple array must be all be same Type!");
      }
   }

   //***************** Access Methods *****************

   public boolean isNull()
   {
      // Any list with no pairs counts as null, not only the NULL constant.
      return sims1.length == 0;
   }

   public int size()
   {
      return sims1.length;
   }

   public Pair getPair(int i)
   {
      // Builds a new Pair on each call; an index outside 0 to size()-1 throws from the array
      // access.
      return Pair.make(sims1[i], sims2[i]);
   }


   //***************** Encode *****************

   @SuppressWarnings({"RedundantThrows"})
   public BObject decode(DataInput decoder) throws IOException
   {
      // The binary form is the string form written as one UTF string.
      return decodeFromString(decoder.readUTF());
   }

   public BObject decodeFromString(String s) throws IOException
   {
      // An empty string decodes to DEFAULT, which matches the empty string that encodeToString
      // writes for an empty list.
      if (s.length() == 0) return DEFAULT;

      final String[] strs = TextUtil.splitAndTrim(s, delim);

      // Enforces extra length restrictions to ensure equal length arrays
      // (since encode writes "type;type" we need to subtract two here, then divide by two)
      if (strs.length % 2 != 0)
         throw new IOException("Invalid Simple array Length (must be even): " + strs.length);

      // The first two tokens are type names, so six tokens give (6 - 2) / 2 = 2 pairs.
      final BSimple[] sims1 = new BSimple[(strs.length - 2) / 2];
      final BSimple[] sims2 = new BSimple[sims1.length];

      BSimple sim1Default = null, sim2Default = null;

      // Tokens 0 and 1 create blank instances of the two types, which are then used as decoders.
      // After that, even indexes fill sims1 and odd indexes fill sims2 and advance count. With six
      // tokens, tokens 2 and 3 become pair 0 and tokens 4 and 5 become pair 1.
      for (int i = 0, count = 0; i < strs.length; i++)
      {
         if (i == 0)
            sim1Default = (BSimple)Sys.getType(strs[i]).getInstance();
         else if (i == 1)
            sim2Default = (BSimple)Sys.getType(strs[i]).getInstance();
         else if (i == 0 || i % 2 == 0)
            sims1[count] = (BSimple)sim1Default.decodeFromString(SlotPath.unescape((strs[i])));
         else
            sims2[count++] = (BSimple)sim2Default.decodeFromString(SlotPath.unescape(strs[i]));
      }

      return new BSimplePairList(sims1, sims2);
   }

   @SuppressWarnings({"RedundantThrows"})
   public void encode(DataOutput encoder) throws IOException
   {
      encoder.writeUTF(encodeToString());
   }

   public String encodeToString() throws IOException
   {
      // Type names come from element zero only, which validate makes stand for the whole array.
      // One pair encodes as typeOne;typeTwo;value1;value2, with each value slot-path escaped here
      // and unescaped on decode.
      final StringBuffer buff = new StringBuffer();
      if (sims1.length > 0)
      {
         buff.append(sims1[0].getType().toString()); // add types to the front
         buff.append(delim);
         buff.append(sims2[0].getType().toString()); // add types to the front
         for (int i = 0; i < sims1.length; i++)
         {
            buff.append(delim);
            buff.append(SlotPath.escape(sims1[i].encodeToString()));
            buff.append(delim);
            buff.append(SlotPath.escape(sims2[i].encodeToString()));
         }
      }
      return buff.toString();
   }

   //***************** Equals *****************

   public boolean equals(Object obj)
   {
      if (obj == null) return false;
      if (!(obj instanceof BSimplePairList)) return false;
      BSimplePairList r = (BSimplePairList)obj;
      if (sims1.length != r.sims1.length) return false;
      if (sims2.length != r.sims2.length) return false;
      // Order matters: the same pairs in a different order are not equal.
      for (int i = 0; i < sims1.length; i++)
      {
         if (!sims1[i].equals(r.sims1[i])) return false;
         if (!sims2[i].equals(r.sims2[i])) return false;
      }
      return true;
   }

   public int hashCode()
   {
      // The hash is computed once from the encoded string and cached in the field, with -1 meaning
      // it has not been computed yet; if encoding fails, the identity hash is used instead.
      if (hashCode == -1)
      {
         try
         {
            hashCode = encodeToString().hashCode();
         }
         catch (IOException e)
         {
            hashCode = System.identityHashCode(this);
         }
      }
      return hashCode;
   }

   public String toString(Context cx)
   {
      StringBuffer buff = new StringBuffer();
      // Renders the pairs as first -> second, separated by commas, for example a -> 1, b -> 2.
      for (int i = 0; i < sims1.length; i++)
      {
         if (i > 0) buff.append(", ");
         buff.append(sims1[i].toString(cx));
         buff.append(" -> ");
         buff.append(sims2[i].toString(cx));
      }
      return buff.toString();
   }

   //*************************************************************************
   //*************************************************************************
   //*************************************************************************

   public static final class Pair
   {
      /**
       * Pair only holds the two values and does no null or type checks.
       */
      public static Pair make(BSimple sim1, BSimple sim2)
      {
         Pair p = new Pair();
         p.sim1 = sim1; p.sim2 = sim2;
         return p;
      }

      public BSimple getSimple1()
      {
         return sim1;
      }

      public BSimple getSimple2()
      {
         return sim2;
      }

      private BSimple sim1, sim2;
   }

   //*************************************************************************
   // Fields
   //*************************************************************************

   private BSimple[] sims1;
   private BSimple[] sims2;

   private int hashCode = -1;

   /**
    * One shared empty instance serves as both DEFAULT and NULL.
    */
   public static final BSimplePairList DEFAULT = new BSimplePairList(new BSimple[0], new BSimple[0]);
   public static final BSimplePairList NULL = DEFAULT;

   /**
    * Separates the type names and the values in the encoded string.
    */
   private static final char delim = ';';

   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
   /*@ $com.tridium.exporttags.util.BSimplePairList(789275469)1.0$ @*/

   //region Type
   
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSimplePairList.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
