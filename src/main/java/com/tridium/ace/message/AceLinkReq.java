/*
 * Encodes a type 9 request to add or delete a link between two component slots. Each factory
 * method takes the source and target component full path names and slot names from a BAceLink,
 * sets the action and takes a new tag. Encoding writes the action ordinal and then four
 * length-prefixed strings. Decoding is not provided, and the factory builds replies to type 9 as
 * AceAck.
 */
package com.tridium.ace.message;

import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.BAceLink;
import com.tridium.ace.enums.BAceReqActionTypeEnum;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import javax.baja.sys.BajaRuntimeException;

public class AceLinkReq
  extends AceMessage
{
  public AceLinkReq()
  {
    super(9);
  }

  public static AceLinkReq makeAdd(BAceLink link)
  {
    AceLinkReq nal = new AceLinkReq();
    // Both link endpoints must be BAceComponent instances, or these casts throw
    // ClassCastException.
    nal.srcComp = ((BAceComponent) link.getSourceComponent()).getAceFullPathName();
    nal.srcSlot = link.getSourceSlot().getName();
    nal.tgtComp = ((BAceComponent) link.getTargetComponent()).getAceFullPathName();
    nal.tgtSlot = link.getTargetSlot().getName();
    nal.action = BAceReqActionTypeEnum.add;
    nal.setNextTag();
    return nal;
  }

  public static AceLinkReq makeRemove(BAceLink link)
  {
    AceLinkReq nal = new AceLinkReq();
    nal.srcComp = ((BAceComponent) link.getSourceComponent()).getAceFullPathName();
    nal.srcSlot = link.getSourceSlot().getName();
    nal.tgtComp = ((BAceComponent) link.getTargetComponent()).getAceFullPathName();
    nal.tgtSlot = link.getTargetSlot().getName();
    nal.action = BAceReqActionTypeEnum.delete;
    nal.setNextTag();
    return nal;
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned8(action.getOrdinal());
    addString(out, srcComp, MAX_ASTRING_LENGTH);
    addString(out, srcSlot, MAX_SLOT_NAME_LENGTH);
    addString(out, tgtComp, MAX_ASTRING_LENGTH);
    addString(out, tgtSlot, MAX_SLOT_NAME_LENGTH);
  }

  /**
   * Rejects a string longer than maxLen before writing it, which limits paths to 255 characters
   * and slot names to 32. For example, a 33-character slot name throws BajaRuntimeException during
   * encoding, after the action byte and any earlier strings have already been written.
   */
  private void addString(TypedOutputStream out, String s, int maxLen)
  {
    if (s.length() > maxLen)
    {
      throw new BajaRuntimeException("Name exceeds maximum allowed length");
    }

    out.writeUnsigned8(s.length());
    out.writeCharArray(s, s.length());
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append("action:").append(action);
    sb.append("link:").append(srcComp).append(".").append(srcSlot).append(">>").append(tgtComp).append(".").append(tgtSlot).append("\n");
  }

  String srcComp;

  String srcSlot;

  String tgtComp;

  String tgtSlot;

  BAceReqActionTypeEnum action;
}
