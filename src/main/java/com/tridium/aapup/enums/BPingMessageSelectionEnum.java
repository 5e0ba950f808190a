/*
 * Defines three ping message choices as a frozen enum with fixed ordinals 0 to 2, shared as
 * singletons and resolved from an ordinal or a tag through the type's enum range. Display text
 * comes from the module lexicon when an entry exists, otherwise from the framework's own display
 * tag.
 */
package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class BPingMessageSelectionEnum
      extends BFrozenEnum {

   public static final int REPORT_EXCEPTION_MESSAGE = 0;
   public static final int SAY_HELLO_MESSAGE        = 1;
   public static final int READ_CHANNEL_ATTRIBUTE_ID  = 2;

   public static final BPingMessageSelectionEnum reportExceptionMessage = new BPingMessageSelectionEnum(REPORT_EXCEPTION_MESSAGE);
   public static final BPingMessageSelectionEnum sayHelloMessage        = new BPingMessageSelectionEnum(SAY_HELLO_MESSAGE);
   public static final BPingMessageSelectionEnum readChannelAttributeID = new BPingMessageSelectionEnum(READ_CHANNEL_ATTRIBUTE_ID);

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPingMessageSelectionEnum.class);

   public static BPingMessageSelectionEnum make(int ordinal) {
      // Any constant could supply the range, since all three share it; reportExceptionMessage is
      // simply the handle used.
      return (BPingMessageSelectionEnum) BPingMessageSelectionEnum.reportExceptionMessage.getRange().get(ordinal, false);
   }

   public static BPingMessageSelectionEnum make(String tag) {
      return (BPingMessageSelectionEnum) reportExceptionMessage.getRange().get(tag);
   }

   private BPingMessageSelectionEnum(int ordinal) {
      super(ordinal);
   }

   public static final BPingMessageSelectionEnum DEFAULT = BPingMessageSelectionEnum.reportExceptionMessage;

   ////////////////////////////////////////////////////////////////
   // Overrides
   ////////////////////////////////////////////////////////////////

   public String getDisplayTag(Context cx) {
      // The lexicon key is the type name, a dot, then this constant's tag; any exception during
      // lookup is swallowed, so the call still falls back to the default display tag.
      try {
         String tag = getTag();
         Lexicon lex = Lexicon.make(TYPE.getModule(), cx);
         String val = lex.get(TYPE.getTypeName() + "." + tag);
         if (val != null) return val;
      } catch (Exception e) {
      }
      return super.getDisplayTag(cx);
   }
}
