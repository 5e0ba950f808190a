/*
 * Names five peer roles with ordinals 0 to 4, used as the peer type setting of the token pass
 * configuration; instances are made from an ordinal or a tag.
 */
package com.tridium.aapup.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPupPeerTypeEnum
      extends BFrozenEnum {

   public static final int IRRESPONSIBLE_PEER          = 0;
   public static final int FULL_ADMIN_ROUND_ROBIN      = 1;
   public static final int FULL_ADMIN_PRIORITIZED      = 2;
   public static final int SLAVE = 3;
   public static final int UNKNOWN = 4;

   public static final BPupPeerTypeEnum irresponsiblePeer        = new BPupPeerTypeEnum(IRRESPONSIBLE_PEER);
   public static final BPupPeerTypeEnum fullAdminRoundRobin      = new BPupPeerTypeEnum(FULL_ADMIN_ROUND_ROBIN);
   public static final BPupPeerTypeEnum fullAdminPrioritized     = new BPupPeerTypeEnum(FULL_ADMIN_PRIORITIZED);
   public static final BPupPeerTypeEnum slave = new BPupPeerTypeEnum(SLAVE);
   public static final BPupPeerTypeEnum unknown = new BPupPeerTypeEnum(UNKNOWN);

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPupPeerTypeEnum.class);

   public static BPupPeerTypeEnum make(int ordinal) {
      // irresponsiblePeer supplies the range that all five constants share.
      return (BPupPeerTypeEnum) irresponsiblePeer.getRange().get(ordinal, false);
   }

   public static BPupPeerTypeEnum make(String tag) {
      return (BPupPeerTypeEnum) irresponsiblePeer.getRange().get(tag);
   }

   private BPupPeerTypeEnum(int ordinal) {
      super(ordinal);
   }

   /**
    * DEFAULT is irresponsiblePeer, yet the token pass configuration declares its peerType property
    * with fullAdminRoundRobin, so new configurations start from that value rather than this one.
    */
   public static final BPupPeerTypeEnum DEFAULT = BPupPeerTypeEnum.irresponsiblePeer;

}
