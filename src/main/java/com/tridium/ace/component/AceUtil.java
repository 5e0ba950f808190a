/*
 * Helpers that drive a remote controller over an ACE link, plus bit packing for a component's
 * 32-bit meta word. The add, rename, link and remove helpers build request messages and post them
 * to the device's network with postAsync, so the controller is changed off the caller's thread.
 * Each of them does nothing when the device is null or the context is BNNetwork.noWrite, which
 * lets local changes that came from the controller avoid being sent back. The query and read
 * helpers send one blocking request each and turn error replies into exceptions. The meta helpers
 * copy fields between an int and a BitSet: security groups in bits 0-3, x in 8-15, y in 16-23 and
 * width in 24-28.
 */
package com.tridium.ace.component;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.BAceNetwork;
import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ace.enums.BAceCompQueryTypeEnum;
import com.tridium.ace.message.AceComponentQuery;
import com.tridium.ace.message.AceComponentQueryResp;
import com.tridium.ace.message.AceComponentReq;
import com.tridium.ace.message.AceComponentReqResp;
import com.tridium.ace.message.AceError;
import com.tridium.ace.message.AceInvoke;
import com.tridium.ace.message.AceLinkReq;
import com.tridium.ace.message.AceMessage;
import com.tridium.ace.message.AceObjPropValue;
import com.tridium.ace.message.AceRead;
import com.tridium.ace.message.AceReadResponse;
import com.tridium.ace.message.AceWrite;
import com.tridium.ace.sys.AceException;
import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.datatypes.BAddress;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.IntHashMap;
import javax.baja.status.BIStatusValue;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;

public class AceUtil
{
  /**
   * Invoke an action on a remote component in the controller
   */
  public static boolean invokeAction(NComm comm, BAddress adr, int objectId, int pid, BAcePrimitive v, boolean expectResp)
  {
    return invokeAction(comm, adr, objectId, pid, v, expectResp, 0);
  }
  
  /**
   * The timeout can only raise the message's own response timeout, so passing 0 keeps the default.
   * When no reply is expected, true means only that the message was sent, not that the controller
   * acted on it. Any exception is printed and reported as false.
   */
  public static boolean invokeAction(NComm comm, BAddress adr, int objectId, int pid, BAcePrimitive v, boolean expectResp, int timeout)
  {
    try
    {
      AceInvoke msg = AceInvoke.make(objectId, pid, v);
      msg.setAddress(adr);
      if (timeout > msg.getResponseTimeOut())
        msg.setResponseTimeOut(timeout);
      if (expectResp)
      {
        AceMessage rsp = (AceMessage)comm.sendRequest(msg);
        if (rsp.isError()) return false;
        return true;
      }
      else
      {
        comm.sendMessage(msg);
        return true;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Add a new component to the controller. This runs asynchronously.
   */
  public static void addComponent(final BAceComponent cp, Context cx)
  {
    // The device and context are checked on the caller's thread, before any job is posted.
    final BAceDevice dev = cp.dev();
    if (dev == null || BNNetwork.noWrite.equals(cx)) return;
    
    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          AceComponentReq msg;
          AceMessage rsp;

          // The add request must succeed first, because its reply carries the object id that every
          // later write and link uses.
          msg = AceComponentReq.makeAdd(cp);
          msg.setAddress(dev.getAddress());
          rsp = (AceMessage)dev.getAceNetwork().ncomm().sendRequest(msg);
          if (rsp.isError()) return;
          int oid = ((AceComponentReqResp)rsp).getObjectId();
          cp.setObjectId(oid);
          // noWrite stops the meta update from being echoed to the controller as a separate write.
          // The meta value then goes out as property 0 in the first entry of the batched write
          // below.
          cp.updateMeta(BNNetwork.noWrite);
    
          AceWrite wmsg = AceWrite.make(oid, 0, cp.getPrimitive(BAceComponent.meta));
          wmsg.setAddress(dev.getAddress());
          for(IntHashMap.Iterator it = cp.getPropTable().iterator(); it.hasNext(); )
          {
            Property p = (Property)it.next();
            int pId = it.key();
            // Ids below 2 are skipped, and id 0 is already in the message as the meta value.
            if (pId < 2) continue;
            
            BValue val = cp.get(p.getName());
            // Config properties are always sent. Input properties are sent only when no link feeds
            // them and they hold a non-default value. Read-only properties are never sent, and
            // neither are properties with no primitive form.
            boolean isConfig = p.getFacets().getb("config", false);  
            boolean isModInput = p.getFacets().getb("input", false) 
                && !Flags.isLinkTarget(cp, p) 
                && !AceUtil.isDefaultValue(val);
            
            if ((isConfig || isModInput) && !Flags.isReadonly(cp, p))
            {
              BAcePrimitive prim = cp.getPrimitive(p);
              if (prim == null) continue;
              wmsg.addPropValue(oid, pId, prim);
            }
          }

          if (wmsg != null) 
          {
            if (RD_WR_LOG.isLoggable(Level.FINE))
              RD_WR_LOG.fine("send:" + wmsg.toTraceString());
            // All property values go to the controller in a single write request.
            rsp = (AceMessage)dev.getAceNetwork().ncomm().sendRequest(wmsg);
            if (RD_WR_LOG.isLoggable(Level.FINE))
              RD_WR_LOG.fine("rcv:" + rsp.toTraceString());
          }

          // Links that target this component are re-created only when their source already has a
          // controller object id (>= 0). Knobs, the links this component is the source of, are
          // re-created only when their target has one. Each addLink call uses a null context, so
          // it passes the noWrite check and posts a job of its own.
          BLink[] lnks = cp.getLinks();
          for(BLink lnk: lnks)
          {
            if (((BAceLink)lnk).getSourceAceComponent().getObjectId() >= 0)
              addLink(cp, (BAceLink)lnk, null);
          }          
          Knob[] knbs = cp.getKnobs();
          for(Knob knb: knbs)
          {
            if (((BAceComponent)knb.getTargetComponent()).getObjectId() >= 0)
              addLink(cp, (BAceLink)knb.getLink(), null);
          }                    
          // The app component is re-ordered only when at least one link or knob was found, whether
          // or not any of them was re-created.
          if (lnks.length > 0 || knbs.length > 0) 
            BAceComponent.getAppComp(cp).autoOrder();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    };    
    dev.getAceNetwork().postAsync(r);      
  }
  
  /**
   * Check if the specified value is a default value (null status or equal to its type's default instance).
   */
  private static boolean isDefaultValue(BValue val)
  {    
    // A value whose status is null counts as default even when its payload differs from the type's
    // default instance.
    if ((val instanceof BIStatusValue) && ((BIStatusValue)val).getStatus().isNull())
      return true;
    return val.getType().getInstance().equivalent(val);
  }
  
  /**
   * Rename a component in the controller. This runs asynchronously.
   */
  public static void renameComponent(final BAceComponent cp, final Property prop, final String pathName, 
                                     final String oldName, final String newName, Context cx)
  {
    final BAceDevice dev = cp.dev();
    if (dev == null || BNNetwork.noWrite.equals(cx)) return;
    
    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          AceComponentReq msg;
          AceMessage rsp;

          // The controller finds the component by its old full name, pathName followed by oldName,
          // and gives it newName.
          msg = AceComponentReq.makeRename(pathName + oldName, newName);
          msg.setAddress(dev.getAddress());
          rsp = (AceMessage)dev.getAceNetwork().ncomm().sendRequest(msg);
          if (rsp.isError()) 
          {
            BAceComponent.LOG.severe("Unable to rename " + oldName + " to " + newName);
            // When the controller refuses, the local component gets its old name back. noWrite
            // keeps this undo from being sent to the controller as another rename.
            cp.rename(prop, oldName, BNNetwork.noWrite);
            return;
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    };    
    dev.getAceNetwork().postAsync(r);      
  }
  
  /**
   * Add a new link in the controller. This runs asynchronously.
   */
  public static void addLink(final BAceComponent cp, final BAceLink lk, Context cx)
  {
    final BAceDevice dev = cp.dev();
    if (dev == null || BNNetwork.noWrite.equals(cx)) return;
    
    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          AceLinkReq msg;
          AceMessage rsp;

          msg = AceLinkReq.makeAdd(lk);
          msg.setAddress(dev.getAddress());
          rsp = (AceMessage)dev.getAceNetwork().ncomm().sendRequest(msg);
          if (rsp.isError()) 
          {
            // A refused link is only logged; the local link stays as it is.
            dev.getAceNetwork().log().warning("Failed to addLink:" + lk);
            return;
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    };    
    dev.getAceNetwork().postAsync(r);      
  }  
 
  /**
   * Remove a component from the controller. This runs asynchronously.
   */
  public static void removeComponent(BAceComponent parent, final BAceComponent cp, final Context cx)
  {
    // The device is taken from the parent, not from the component being removed.
    final BAceDevice dev = parent.dev();
    if (dev == null || BNNetwork.noWrite.equals(cx)) return;

    cp.verifyRegistration(false);

    // The remove message and its full path are built on the calling thread, so the path reflects
    // the component at call time rather than when the job runs.
    final AceComponentReq msg = AceComponentReq.makeRemove(cp.getAceFullPathName());
    msg.setAddress(dev.getAddress());

    Runnable r = new Runnable()
    {
      public void run()
      {
        try
        {
          AceMessage rsp = (AceMessage)dev.getAceNetwork().ncomm().sendRequest(msg);
          if (rsp.isError())
          {
            // A refused delete is only logged; nothing is restored locally.
            dev.getAceNetwork().log().warning("Failed to delete component " + cp.getDisplayName(cx));
            return;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    };
    dev.getAceNetwork().postAsync(r);
  }

  /**
   * Remove a link from the controller. This runs asynchronously.
   */
  public static void removeLink(BAceComponent cp, final BAceLink lk, Context cx)
  {
    final BAceDevice dev = cp.dev();
    if (dev == null || BNNetwork.noWrite.equals(cx)) return;

    try
    {
      // The message is built on the calling thread. Any Throwable from building it or posting the
      // job is printed and swallowed, so the caller never sees a failure.
      final AceLinkReq msg = AceLinkReq.makeRemove(lk);
      msg.setAddress(dev.getAddress());

      Runnable r = new Runnable()
      {
        public void run()
        {
          try
          {
            AceMessage rsp = (AceMessage)dev.getAceNetwork().ncomm().sendRequest(msg);
            if (rsp.isError())
              dev.getAceNetwork().log().warning("Failed to removeLink:" + lk);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      };
      dev.getAceNetwork().postAsync(r);
    }
    catch (Throwable e)
    {
      System.out.println(e);
    }
  }

  /**
   * An empty job whose only effect is to clear its flag once the network runs it.
   */
  private static class AsyncWait implements Runnable
  {
    public void run() { wait = false; }
    /**
     * volatile makes the network thread's write visible to the thread polling the flag in
     * asyncWait.
     */
    volatile boolean wait = true;
  }
  
  /**
   * Blocks the caller until the network has run the posted marker job, checking every 50 ms. There
   * is no timeout, so if the job never runs the caller stays blocked. When postAsync runs jobs in
   * order, this also waits for jobs posted before it.
   */
  public static void asyncWait(BAceNetwork net)
  {
    AsyncWait r = new AsyncWait();
    net.postAsync(r);
    while(r.wait) DrUtil.wait(50);
  }
  
  /**
   * Each getter sends one query of the matching kind and returns one field of the reply. Error
   * replies arrive as BajaException from sendQuery.
   */
  public static String getCompType(NComm comm, BAddress adr, String compName)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, compName, BAceCompQueryTypeEnum.compType);
    return resp.getCompType();
  }

  public static String getCompType(NComm comm, BAddress adr, int objectId)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, objectId, BAceCompQueryTypeEnum.compType);
    return resp.getCompType();
  }
  
  public static String getName(NComm comm, BAddress adr, String compName)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, compName, BAceCompQueryTypeEnum.name);
    return resp.getName();
  }

  public static String getName(NComm comm, BAddress adr, int objectId)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, objectId, BAceCompQueryTypeEnum.name);
    return resp.getName();
  }
  
  public static String getFullName(NComm comm, BAddress adr, int objectId)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, objectId, BAceCompQueryTypeEnum.fullName);
    return resp.getFullName();
  }  
  
  public static int getObjectId(NComm comm, BAddress adr, String compName)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, compName, BAceCompQueryTypeEnum.objectId);
    return resp.getObjectId();
  }

  public static int getParentId(NComm comm, BAddress adr, String compName)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, compName, BAceCompQueryTypeEnum.parentId);
    return resp.getParentId();
  }

  public static int getParentId(NComm comm, BAddress adr, int objectId)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, objectId, BAceCompQueryTypeEnum.parentId);
    return resp.getParentId();
  }  
  
  public static int[] getChildren(NComm comm, BAddress adr, String compName)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, compName, BAceCompQueryTypeEnum.children);
    return resp.getChildren();
  }

  public static int[] getChildren(NComm comm, BAddress adr, int objectId)
      throws Exception
  {
    AceComponentQueryResp resp = sendQuery(comm, adr, objectId, BAceCompQueryTypeEnum.children);
    return resp.getChildren();
  }  
  
  public static AceComponentQueryResp sendQuery(NComm comm, BAddress adr, String compName, BAceCompQueryTypeEnum action)
    throws Exception
  {
    // The app root cannot be addressed by name, and a leading "app." is stripped. For example
    // "app.folder1.ramp" becomes "folder1.ramp", while "app." becomes empty and is rejected below.
    if (compName.equalsIgnoreCase("app"))  
      throw new BajaException("Can not query app object by name");
    if (compName.startsWith("app."))
      compName = compName.substring(compName.indexOf('.') + 1);
        
    if (compName.length() == 0)
      throw new BajaException("Invalid name");
    
    AceComponentQuery queryReg = AceComponentQuery.make(compName, action);
    queryReg.setAddress(adr);
    AceMessage resp = (AceMessage)comm.sendRequest(queryReg);
    // An error reply is turned into an exception carrying its message, so callers only ever get a
    // genuine query response back.
    if (resp.isError()) throw new BajaException(((AceError)resp).toExceptionMessage());
    return (AceComponentQueryResp)resp;
  }
  
  public static AceComponentQueryResp sendQuery(BAceDevice dev, int objectId, BAceCompQueryTypeEnum action)
    throws Exception
  {
    return sendQuery(dev.getAceNetwork().ncomm(), dev.getAddress(), objectId, action);
  }
  
  /**
   * Lookup by object id skips the name checks and sends the id unchanged.
   */
  public static AceComponentQueryResp sendQuery(NComm comm, BAddress adr, int objectId, BAceCompQueryTypeEnum action)
    throws Exception
  {
    AceComponentQuery queryReg = AceComponentQuery.make(objectId, action);
    queryReg.setAddress(adr);
    AceMessage resp = (AceMessage)comm.sendRequest(queryReg);
    if (resp.isError()) throw new BajaException(((AceError)resp).toExceptionMessage());
    return (AceComponentQueryResp)resp;
  }
  
  /**
   * Find the first instance of an ace component type inside the folders under the app.
   */
  public static int findService(BAceDevice dev, String type) throws Exception
  {
    return findService(dev.getAceNetwork().ncomm(), dev.getAddress(), type);
  }
  
  /**
   * Searches one level deep: the Folder children of object 0, then the direct children of each
   * folder. It returns the first match found in folder order, or -1. A match is accepted only when
   * its id is greater than 0.
   */
  public static int findService(NComm comm, BAddress adr, String type) throws Exception
  {
    int[] folders = findTypeInstances(comm, adr, "core.sys::Folder", 0);
    for(int id: folders)
    {
      int tgt = findFirstType(comm, adr, type, id);
      if (tgt > 0) return tgt;
    }
    return -1;
  }
  
  /**
   * Sends one children query and then one type query per child, so N children cost N+1 round
   * trips. Type names are compared exactly, case included. It returns -1 when no child matches or
   * there are no children.
   */
  public static int  findFirstType(NComm comm, BAddress adr, String type, int objectId) throws Exception
  {
    int[] children = getChildren(comm, adr, objectId);
    for(int id: children)
    {
      String typ = getCompType(comm, adr, id);
      if (typ.equals(type)) return id;
    }
    return -1;
  }
  
  public static int[] findTypeInstances(NComm comm, BAddress adr, String type, int objectId) throws Exception
  {
    // Like findFirstType, but it collects every matching direct child in the order the controller
    // returned them. It returns an empty array when none match.
    int[] children = getChildren(comm, adr, objectId);
    ArrayList<Integer> typs = new ArrayList<>();
    for(int id: children)
    {
      String typ = getCompType(comm, adr, id);
      if (typ.equals(type)) typs.add(id);
    }
    return typs.stream().mapToInt(Integer::intValue).toArray();
  }
  
  /**
   * Read property values of the specified ace component.
   */
  public static AceObjPropValue[] readProps(NComm comm, BAddress adr, int objectId, int propId)
      throws Exception
  {
    // propId is passed unchanged. The reply can hold several values, and all of them are returned
    // in the order the response gives.
    AceRead readReq = AceRead.make(objectId, propId);
    readReq.setAddress(adr);
    if (RD_WR_LOG.isLoggable(Level.FINE))
      RD_WR_LOG.fine("send:" + readReq.toTraceString());
    AceMessage resp = (AceMessage)comm.sendRequest(readReq);
    if (RD_WR_LOG.isLoggable(Level.FINE))
      RD_WR_LOG.fine("rcv:" + resp.toTraceString());
    if (resp.isError())
      throw new Exception(((AceError)resp).toExceptionMessage());
    AceReadResponse rrsp = (AceReadResponse)resp;
    return rrsp.getPropVals();
  }

  public static boolean readBoolean(NComm comm, BAddress adr, int objectId, int propId)
        throws Exception
  {
    // Each typed reader uses only the first returned value and converts it through the primitive's
    // accessor for that type.
    return readProps(comm, adr, objectId, propId)[0].primVal.getBoolean();
  }

  public static int readInt(NComm comm, BAddress adr, int objectId, int propId)
        throws Exception
  {
    return readProps(comm, adr, objectId, propId)[0].primVal.getInt();  
  }

  public static long readLong(NComm comm, BAddress adr, int objectId, int propId)
        throws Exception
  {
    return readProps(comm, adr, objectId, propId)[0].primVal.getLong();  
  }

  public static float readFloat(NComm comm, BAddress adr, int objectId, int propId)
        throws Exception
  {
    return readProps(comm, adr, objectId, propId)[0].primVal.getFloat();
  }

  public static double readDouble(NComm comm, BAddress adr, int objectId, int propId)
        throws Exception
  {
    return readProps(comm, adr, objectId, propId)[0].primVal.getDouble();
  }

  public static String readString(NComm comm, BAddress adr, int objectId, int propId)
        throws Exception
  {
    return readProps(comm, adr, objectId, propId)[0].primVal.getString();
  }
    /**
   * Decodes the security groups bits from the meta into an int.
   */
  public static int decodeSecurityGroupsFromMeta(int meta)
  {
    BitSet metaBits = encodeFromInt(meta);
    // Takes bits 0-3. For example meta 773 (0x305) gives security groups 5; the 3 in bits 8-15 is
    // the x field and is ignored here.
    return extractElementFromMetaBits(metaBits, SECGROUPS_BIT_OFFSET, SECGROUPS_BIT_LENGTH);
  }

  public static BWsAnnotation decodeWsAnnotationFromMeta(int meta)
  {
    BitSet metaBits = encodeFromInt(meta);
    // Each field is read least significant bit first from its window. For example meta 33882880
    // decodes to x 3 (bits 8-15), y 5 (bits 16-23) and width 2 (bits 24-28).
    int x = extractElementFromMetaBits(metaBits, X_BIT_OFFSET, X_BIT_LENGTH);
    int y = extractElementFromMetaBits(metaBits, Y_BIT_OFFSET, Y_BIT_LENGTH);
    int width = extractElementFromMetaBits(metaBits, WIDTH_BIT_OFFSET, WIDTH_BIT_LENGTH);

    return BWsAnnotation.make(x, y, width);
  }

  /**
   * Converts Security Group data from an int and inserts it into Meta.
   * If the security groups are larger than allotted size this will
   * throw an AceException.
   */
  public static int encodeSecurityGroupsToMeta(int meta, int securityGroups)
  {
    BitSet metaBits = encodeFromInt(meta);

    BitSet secGroupBits = encodeFromInt(securityGroups);

    // BitSet length is the highest set bit plus one, so any value from 0 to 15 fits. 16 has length
    // 5 and is rejected, and a negative value has length 32 and is rejected too.
    if(secGroupBits.length() > SECGROUPS_BIT_LENGTH) {
      throw new AceException(lex.getText("annotation.securityGroupsError"));
    }
    // Only bits 0-3 of meta are replaced; every other bit is kept.
    metaBits = AceUtil.addElementToMeta(metaBits, secGroupBits, 0, SECGROUPS_BIT_LENGTH);

    return AceUtil.decodeMetaToInt(metaBits);
  }

  /**
   * Converts the WsAnnotation into bits and sets on the meta.
   * If the annotation values are larger than allotted size this will throw an AceException.
   */
  public static int encodeWsAnnotationToMeta(int meta, BWsAnnotation annotation)
  {
    BitSet metaBits = encodeFromInt(meta);

    BitSet x = encodeFromInt(annotation.p);
    BitSet y = encodeFromInt(annotation.q);
    BitSet width = encodeFromInt(annotation.wixelWidth);

    // Each field is round-tripped through its bit form, and the encode stops if the result differs
    // from the input.
    int xi = decodeMetaToInt(x);
    int yi = decodeMetaToInt(y);
    int widthi = decodeMetaToInt(width);
    if ((xi != annotation.p) || (yi != annotation.q) || (widthi != annotation
                                                                   .wixelWidth)) {
      throw new AceException(lex.getText("annotation.valueConversionError", new Object[] { Integer.valueOf(xi + ':' + annotation.p + '|' + yi + ':' + annotation.q + '|' + widthi + ':' + annotation.wixelWidth) }));
    }

    // Each field has to fit its window: x and y take 0-255 and width takes 0-31. For example x =
    // 256 has length 9 and is rejected, and so does any negative value, whose length is 32.
    if ((x.length() > X_BIT_LENGTH) || (y.length() > Y_BIT_LENGTH) || (width.length() > WIDTH_BIT_LENGTH)) {
      throw new AceException(lex.getText("annotation.wsAnnotationError"));
    }

    // Each call clears its window before setting bits, so the old x, y and width are replaced
    // while bits 0-7 (security groups) and 29-31 are kept.
    metaBits = AceUtil.addElementToMeta(metaBits, x, X_BIT_OFFSET, X_BIT_LENGTH);
    metaBits = AceUtil.addElementToMeta(metaBits, y, Y_BIT_OFFSET, Y_BIT_LENGTH);
    metaBits = AceUtil.addElementToMeta(metaBits, width, WIDTH_BIT_OFFSET, WIDTH_BIT_LENGTH);
    return AceUtil.decodeMetaToInt(metaBits);
  }

  private static int decodeMetaToInt(BitSet b)
  {
    // The check runs before the sum, so a BitSet with a bit above 31 never reaches it.
    if (b.length() > META_SIZE) {
      throw new AceException(lex.getText("annotation.metaDecodeError"));
    }

    int result = 0;

    for (int i = 0; i < b.length(); i++) {
      // A set bit 31 adds 1 << 31, which is Integer.MIN_VALUE, so a word with the top bit set
      // comes back as the same negative int.
      result += b.get(i) ? 1 << i : 0 ;
    }
    return result;
  }

  private static BitSet encodeFromInt(int value) {
    BitSet bitSet = new BitSet();
    // The unsigned shift lets a negative value finish after 32 steps and set bit 31. value % 2 is
    // -1 for odd negative values, which the != 0 test still counts as a set bit.
    for (int i = 0; value != 0; i++) {
      if ((value % 2) != 0) {
        bitSet.set(i);
      }
      value = value >>> 1;
    }
    return bitSet;
  }

  private static BitSet addElementToMeta(BitSet meta, BitSet toAdd, int offset, int length) {
    // Clears the window [offset, offset + length) and then ORs in toAdd shifted up by offset. The
    // same meta BitSet is changed in place and returned.
    meta.clear(offset, offset + length);
    for (int i = 0; i < toAdd.length(); i++) {
      if (toAdd.get(i))
          meta.set(i + offset);
    }
    return meta;
  }

  private static int extractElementFromMetaBits(BitSet meta, int bitOffset, int bitCount) {
    int result = 0;
    // Reads exactly bitCount bits starting at bitOffset, least significant first. Bits beyond the
    // BitSet's length read as 0.
    for (int i = 0; i < bitCount; i++) {
      result += meta.get(i + bitOffset) ? 1 << i : 0 ;
    }
    return result;
  }


//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  /**
   * Lexicon for reporting annotation errors.
   */
  public static final Lexicon lex = Lexicon.make("ace");

  /**
   * Shares the network's read/write trace logger, so write traces from addComponent and read
   * traces from readProps show up together with the network's own.
   */
  private static Logger RD_WR_LOG = BAceNetwork.RD_WR_LOG;

  /**
   * Layout of the meta word: security groups in bits 0-3, x in 8-15, y in 16-23, width in 24-28.
   * The offsets and lengths must not overlap, or one encode would overwrite another field.
   */
  private static int X_BIT_OFFSET = 8;
  private static int Y_BIT_OFFSET = 16;
  private static int WIDTH_BIT_OFFSET = 24;
  private static int X_BIT_LENGTH = 8;
  private static int Y_BIT_LENGTH = 8;
  private static int WIDTH_BIT_LENGTH = 5;
  private static int SECGROUPS_BIT_OFFSET = 0;
  private static int SECGROUPS_BIT_LENGTH = 4;
  /**
   * Limit that decodeMetaToInt checks before converting a BitSet, since anything longer than 32
   * bits cannot fit in an int.
   */
  private static int META_SIZE = 32;
}
