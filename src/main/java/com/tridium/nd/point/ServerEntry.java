/*
 * Serves one point subscription on the station side of a point channel. The constructor reads the
 * request fields, and init resolves the ord, checks operator read permission, builds the first
 * reply through update and, if that reply has no error, hands the entry to the channel's server
 * worker. The worker polls sendUpdate and then calls update, sharing the changed, lastSent and
 * component fields with it. The static helpers encode actions and tags into "action" and "tag"
 * tuples, and messageToActions and messageToTags decode those same tuple fields.
 */
package com.tridium.nd.point;

import com.tridium.fox.message.FoxBoolean;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.sys.tag.ComponentTags;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BIStatus;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;

/**
 * Entries are ordered only by messageId.
 */
public class ServerEntry implements Comparable<ServerEntry>
{
  /**
   * mid, pid, t, minSend and maxSend are required. fetchActions defaults to false and
   * fetchRemoteTags to null, which means no metadata is sent. The first character of t later
   * selects the value encoding in targetToMessage.
   */
  public ServerEntry(FoxMessage in)
    throws Exception
  {
    messageId  = in.getInt("mid");
    pointId    = in.getString("pid");
    type       = in.getString("t").intern();
    minSendTime  = in.getInt("minSend");
    maxSendTime  = in.getInt("maxSend");
    sendActions  = in.getBoolean("fetchActions", false);
    tagsToSend  = in.getString("fetchRemoteTags", null);
  }

  /**
   * Returns either an error "pt" message carrying only mid and err, or the first update. The
   * channel must be stored before update runs, because the 'v' encoding in targetToMessage goes
   * through it.
   */
  public FoxMessage init(BPointChannel channel)
  {
    this.channel = channel;

    FoxMessage err = new FoxMessage("pt");
    err.add("mid", messageId);
    try
    {
      // resolve the path
      try
        {
          // The property path inside the resolved component is kept for update. When it is null,
          // update uses the component itself as the target.
          OrdTarget t = BOrd.make(pointId).resolve(Sys.getStation());
          this.component = t.getComponent();
          this.path = t.getPropertyPathInComponent();
        }
      catch(NullOrdException e)
        {
          err.add("err", "Null ord: " + pointId);
          return err;
        }
      catch(UnresolvedException e)
        {
          err.add("err", "Unresolved ord: " + pointId);
          return err;
        }

      // check permissions
      this.permissions = channel.getPermissionsFor(component);
      // Permission is checked before any value is read. The outer catch also covers failures of
      // the resolve and of getPermissionsFor.
      if (!permissions.hasOperatorRead())
      {
        err.add("err", "Invalid permissions");
        return err;
      }
    }
    catch(Throwable e)
    {
      channel.log.error("Cannot init: " + pointId, e);
      err.add("err", e.toString());
      return err;
    }

    // fetch current value
    FoxMessage msg  = update(channel.log);
    // Both times get the same tick, so lastSentToString reports "onSub" until the worker sends
    // again.
    this.lastSent   = this.subTime = Clock.ticks();

    // return message
    boolean ok = msg.getString("err", null) == null;
    // A removed component or an unresolved path produces an error reply and no subscription.
    if (ok) channel.getServerWorker().sub(this);

    return msg;
  }

  /**
   * The max interval wins over everything else, and an unmounted component forces a send so that
   * update can report the removal. For example, with lastSent=1000, minSend=500 and maxSend=5000:
   * a change seen at 1400 gives false, the same change at 1600 gives true, and an unchanged entry
   * at 6001 gives true, because the test is strictly greater than 6000.
   */
  public boolean sendUpdate(long ticksNow)
  {
    // if past our maxSend time, we always send
    long nextMax = lastSent + maxSendTime;
    if (ticksNow > nextMax)
    {
      return true;
    }

    // if it has been unmounted, then force a send
    if (!component.isMounted())
      return true;

    // if no change, no need to send
    if (!changed) return false;

    // if before our minSend, then don't send
    long nextMin = lastSent + minSendTime;
    if (nextMin > ticksNow)
    {
      return false;
    }

    // send the update
    return true;
  }

  /**
   * Failures are reported in the err field of the returned message rather than thrown.
   */
  public FoxMessage update(FoxLog log)
  {
    FoxMessage msg = new FoxMessage("pt");
    msg.add("mid", messageId);

    try
    {
      if (!component.isMounted())
      {
        msg.add("err", "Component removed");
        return msg;
      }

      // read the target
      BValue target = component;
      if (path != null)
      {
        for (int i=0; i<path.length; ++i)
        {
          // Each step casts the current value to BComplex. A null step gives "Unresolved path",
          // and a non-complex step throws, which the catch below turns into err.
          target = ((BComplex)target).get(path[i]);
          if (target == null)
          {
            msg.add("err", "Unresolved path");
            return msg;
          }
        }
      }

      // add current value
      targetToMessage(channel, type, target, msg);

      // add action metadata
      if (sendActions)
      {
        msg.add(actionsToMessage(component, permissions, log, false));
        // The flag is cleared once the metadata has been added, so only one update carries the
        // action list.
        sendActions = false;
      }

      // add requested tag metadata
      if (tagsToSend != null)
      {
        msg.add(tagsToMessage(component, permissions, log, tagsToSend));
        // Cleared for the same reason, so the tags travel in only one reply.
        tagsToSend = null;
      }
    }
    catch(Exception e)
    {
      log.error("update", e);
      msg.add("err", e.toString());
    }

    return msg;
  }

  /**
   * The type letters are n (numeric), b (boolean), e (enum ordinal), v (channel-encoded value),
   * and anything else is sent as a string. A failed cast, or an empty type string failing at
   * charAt, becomes "Type mismatch".
   */
  public static FoxMessage targetToMessage(BPointChannel channel,
                                      String type, BObject target, FoxMessage msg)
  {
    try
    {
      try
      {
        switch(type.charAt(0))
        {
          // numeric
          case 'n': msg.add("v", ((BINumeric)target).getNumeric()); break;

          // boolean
          case 'b': msg.add("v", ((BIBoolean)target).getBoolean()); break;

          // enum
          case 'e': msg.add("v", ((BIEnum)target).getEnum().getOrdinal());break;

          // value
          case 'v':
                if(target instanceof BComponent) {
                  System.out.println("Error: target to message is a component: " +target.getType());
                }

                msg.add("v", channel.encodeValueToString((BValue)target));
                break;

          default:
          {
            String str;
            // A status value is reduced to its plain value here, because its status is sent
            // separately under "s".
            if (target instanceof BIStatusValue)
              str = ((BIStatusValue)target).getStatusValue().getValueValue().toString(null);
            else
              str = target.toString(null);
            msg.add("v", str);
            break;
          }
        }
      }
      catch(Exception e)
      {
        msg.add("err", "Type mismatch " + type + " != " + target.getType());
        return msg;
      }

      // add status
      BStatus status = BStatus.ok;
      if (target instanceof BIStatus) status = ((BIStatus)target).getStatus();
      // Status defaults to ok for targets that are not BIStatus. A type mismatch returns earlier,
      // so no "s" field is added in that case.
      msg.add("s", status.encodeToString());

      return msg;
    }
    catch(Exception e)
    {
      msg.add("err", "Internal error " + e);
      return msg;
    }
  }

  /**
   * A missing param or return leaves that type null, missing flags give 0, and missing facets give
   * BFacets.NULL. Any failure in any tuple discards all of them and returns an empty array, never
   * a partial one.
   */
  public static BVirtualAction[] messageToActions(FoxMessage msgList, FoxLog log)
  {
    try
    {
      // get the action tuples
      FoxTuple[] tuples = msgList.list("action");
      BVirtualAction[] actions = new BVirtualAction[tuples.length];
      for(int i=0; i<actions.length; ++i)
      {
        FoxMessage msg = (FoxMessage)tuples[i];

        // parse name, display name
        String name = msg.getString("name");
        String display = "";
        FoxTuple displayTup = msg.getOptional("display");
        if (displayTup != null)
          display = ((FoxString)displayTup).value;
        String paramTypeStr = msg.getString("param", null);
        String returnTypeStr = msg.getString("return", null);
        String flagsStr = msg.getString("flags", null);
        String facetsStr = msg.getString("facets", null);

        // parse param, return, flags, facets
        Type paramType = null;
        if (paramTypeStr != null) paramType = Sys.getType(paramTypeStr);
        Type returnType = null;
        if (returnTypeStr != null) returnType = Sys.getType(returnTypeStr);
        int flags = 0;
        if (flagsStr != null) flags = Flags.decodeFromString(flagsStr);
        BFacets facets = BFacets.NULL;
        if (facetsStr != null) facets = BFacets.make(facetsStr);

        // optional "frozen" boolean, stored in the nVirtualFroz facet
        FoxTuple frozenTup = msg.getOptional("frozen");
        // The frozen flag is carried as the nVirtualFroz facet, layered on top of the decoded
        // facets.
        if (frozenTup != null)
          facets = BFacets.make(facets, "nVirtualFroz", BBoolean.make(((FoxBoolean)frozenTup).value));

        // create BVirtualAction instance
        actions[i] = new BVirtualAction(name, display, returnType, paramType, flags, facets);
      }
      return actions;
    }
    catch(Exception e)
    {
      log.error("messageToActions", e);
      return new BVirtualAction[0];
    }
  }

  /**
   * Hidden actions are skipped. Operator-flagged actions need operator invoke and all others need
   * admin invoke. If an error occurs, it is logged and the tuples built up to that point are still
   * returned.
   */
  public static FoxMessage actionsToMessage(BComponent component, BPermissions permissions, FoxLog log, boolean virtual)
  {
    FoxMessage msgList = new FoxMessage("actions");
    try
    {
      if (component instanceof BNiagaraVirtualComponent)
      {
        // need to do this before we call getActionsArray below
        ((BNiagaraVirtualComponent)component).niagaraVirtualCompCheckActions();
      }

      Action[] actions = component.getActionsArray();
      for(int i=0; i<actions.length; ++i)
      {

        Action action = actions[i];

        // check action meta data and permissions
        if (Flags.isHidden(component, action)) continue;
        if (!(Flags.isOperator(component, action) ? permissions.hasOperatorInvoke()
          : permissions.hasAdminInvoke()))
          continue;

        // get meta-data
        Type param = action.getParameterType();
        Type ret   = action.getReturnType();
        int flags = component.getFlags(action);
        BFacets facets = component.getSlotFacets(action);

        // construct tuple
        FoxMessage msg = new FoxMessage("action");
        msg.add("name", action.getName());
        msg.add("flags", Flags.encodeToString(flags));
        if (param != null) msg.add("param", param.toString());
        if (ret != null) msg.add("return", ret.toString());
        if (!facets.isNull()) msg.add("facets", facets.encodeToString());

        //  Optional "frozen" boolean -- indicates if the action is "frozen"
        //  We check the "nVirtualFroz" facet first
        //  and if the facet isn't present, we use the action's frozen state
        if (virtual)
        {
          // The nVirtualFroz facet takes precedence, and the action's own frozen state is only the
          // fallback.
          msg.add("frozen", facets.getb("nVirtualFroz", action.isFrozen()));

          //Include action display name in the message, if present
          Property nameMapProperty = component.getProperty("displayNames");
          // In virtual mode a display name is sent only when a displayNames slot of type BNameMap
          // holds an entry for the action. What is sent is the encoded BFormat, not resolved text.
          if ((nameMapProperty != null) && (nameMapProperty.getType().is(BNameMap.TYPE)))
          {
            BNameMap nameMap = (BNameMap) component.get(nameMapProperty);
            BFormat f = nameMap.get(action.getName());
            if (f != null) msg.add("display", f.encodeToString());
          }
        }
        else
        {
          msg.add("display", component.getDisplayName(action, null));
        }

        // add to the list
        msgList.add(msg);
      }
    }
    catch(Exception e)
    {
      log.error("actionsToMessage", e);
    }
    return msgList;
  }

  /*
   * Decodes a tags response, stores the returned tags in tagMap and,
   * if the ext persists fetched tags, adds them to the proxy component.
   */
  public static void messageToTags(FoxMessage msgList, FoxLog log, String requestedTagsToFetch, INiagaraProxyExt ext,
                            Map<String, BIDataValue> tagMap)
  {
    try
    {
      // Persisting writes the tags onto the proxy component. The tagMap, when given, only collects
      // the decoded values.
      boolean persistFetchedTags = ext.persistFetchedTags();

      // if we are not storing tags and we don't have a tagMap to send them in, get out now
      if (!persistFetchedTags && tagMap == null)
        return;

      // target is the component that gets tagged
      BComponent target = ext.getProxyComponentToTag();
      // if we can't find the target to tag, abandon
      if (target == null)
        return;

      // get the tag tuples
      FoxTuple[] tuples = msgList.list("tag");
      // The tag names actually returned are recorded only when persisting, because they are needed
      // only for the readonly cleanup below.
      Set<String> tagIds = persistFetchedTags ? new HashSet<String>(tuples.length) : null;

      for (FoxTuple tuple : tuples)
      {

        FoxMessage msg = (FoxMessage)tuple;

        // parse tag name
        String name = msg.getString("name");
        String encodedValue = msg.getString("val");
        BTypeSpec typeSpec = BTypeSpec.make(msg.getString("type"));
        // The value is decoded by taking the type spec's instance as a simple and decoding the
        // string into it. A failure aborts the remaining tuples through the outer catch.
        BValue val = typeSpec.getInstance().asSimple().decodeFromString(encodedValue).asValue();

        if (tagMap != null)
        {
          tagMap.put(name, (BIDataValue)val);
        }

        if (persistFetchedTags)
        {
          tagIds.add(name);
          String flagsStr = msg.getString("flags", null);
          String facetsStr = msg.getString("facets", null);

          int flags = 0;
          if (flagsStr != null) flags |= Flags.decodeFromString(flagsStr);
          BFacets facets = BFacets.NULL;
          if (facetsStr != null) facets = BFacets.make(facetsStr);
          BPointChannel.addProxyTag(target, name, (BIDataValue) val, flags, facets);
        }
      }

      // remove requested readonly tags that were not returned
      if (tagIds != null)
      {
        // A tag is removed only if it was requested, was not returned, and its property is
        // readonly. For example, with "a;b;c" requested and only a returned, readonly b and c are
        // removed, while an unrequested d is kept.
        List<String> validTagNames = Arrays.asList(requestedTagsToFetch.split(";"));
        BComponentSpace space = target.getComponentSpace();
        // When the component is in a space, all the removals are grouped into one transaction that
        // is committed at the end.
        Transaction transaction = space != null ? space.newTransaction() : null;
        for (Tag tag : new ComponentTags(target))
        {
          String tagId = tag.getId().getQName();

          if (tagIds.contains(tagId) || !validTagNames.contains(tagId))
            continue;

          Property tagProp = target.getProperty(SlotPath.escape(tagId));
          if (tagProp != null && Flags.isReadonly(target, tagProp))
            target.remove(tagProp, transaction);
        }

        if (transaction != null)
          transaction.commit();
      }
    }
    catch(Exception e) {
      log.error("messageToTags", e);
    }
  }

  // Encodes the requested tags, taken from the component or else from the remote station
  public static FoxMessage tagsToMessage(BComponent component, BPermissions permissions, FoxLog log, String requestedTags)
  {
    FoxMessage msgList = new FoxMessage("tags");
    try
    {
      // Ids are ';'-separated, the same format messageToTags splits.
      String[] tagIds = requestedTags.split(";");

      // Remote tags are fetched only for control points that have a BNiagaraProxyExt, or for
      // virtual components whose gateway parent is the station the adapter names. Otherwise the
      // map stays empty.
      Map<String, BIDataValue> remoteTags = Collections.emptyMap();
      // Both BControlPoint and BNiagaraVirtuals must find the remote tagged component
      if (component.getType().is(BControlPoint.TYPE))
      {
        BControlPoint point = (BControlPoint)component;
        if (point.getProxyExt().getType().is(BNiagaraProxyExt.TYPE))
        {
          BNiagaraProxyExt nProxyExt = (BNiagaraProxyExt)point.getProxyExt();
          remoteTags = BNiagaraProxyExt.doFetchRawRemoteTags(
            Arrays.asList(tagIds), nProxyExt, nProxyExt.getNiagaraStation());
        }
      }
      else if (component.getType().is(BNiagaraVirtualComponent.TYPE))
      {
        BNiagaraVirtualComponent vComp = (BNiagaraVirtualComponent)component;
        BNiagaraVirtualGateway vGateway = vComp.getNiagaraVirtualGateway();
        INiagaraProxyExt ext = vComp.getNiagaraProxyExt();
        if (ext != null && vGateway != null && vGateway.getStationAdapter() != null)
        {
          String stationName = vGateway.getStationAdapter().getStationName();
          BComplex parent = vGateway.getParent();
          // The name comparison makes sure the gateway's parent is the same station the adapter
          // refers to.
          if (parent != null
            && parent.getType().is(BNiagaraStation.TYPE)
            && ((BNiagaraStation)parent).getStationName().equals(stationName))
          {
            remoteTags = BNiagaraProxyExt.doFetchRawRemoteTags(Arrays.asList(tagIds), ext, (BNiagaraStation)parent);
          }
        }
      }
      Tags tags = component.tags();
      for (String tagId : tagIds)
      {
        Optional<BIDataValue> tag;
        try
        {
          // An id that Id.newId rejects is treated as absent instead of aborting the loop, so the
          // remote fallback can still supply it.
          tag = tags.get(Id.newId(tagId));
        }
        catch (Exception e)
        {
          tag = Optional.empty();
          if (log.isTraceOn())
            log.trace("Skipping fetch for invalid requested tag '" + tagId + '\'');
        }
        if (tag.isPresent())
        {
          BIDataValue val = tag.get();
          Property prop = component.getProperty(SlotPath.escape(tagId));
          // a tag backed by a property is only sent if the user may read it
          if (prop != null)
          {
            // Operator-flagged properties need operator read and all others need admin read. A
            // local tag that fails this check is dropped, and because of the else-if the remote
            // value is not tried either.
            if ((Flags.isOperator(component, prop) ? permissions.hasOperatorRead() : permissions.hasAdminRead()))
            {
              int flags = component.getFlags(prop);
              BFacets facets = component.getSlotFacets(prop);
              FoxMessage msg = new FoxMessage("tag");
              msg.add("name", tagId);
              msg.add("type", val.getType().getTypeSpec().encodeToString());
              msg.add("flags", Flags.encodeToString(flags));
              if (!facets.isNull()) msg.add("facets", facets.encodeToString());
              msg.add("val", val.encodeToString());
              msg.add("display", component.getDisplayName(prop, null));
              msgList.add(msg);
            }
          }
          else
          {
            // tag without a backing property; sent without flags and facets
            FoxMessage msg = new FoxMessage("tag");
            msg.add("name", tagId);
            msg.add("type", val.getType().getTypeSpec().encodeToString());
            msg.add("val", val.encodeToString());
            msgList.add(msg);
          }
        }
        else if (remoteTags.containsKey(tagId))
        {
          BIDataValue val = remoteTags.get(tagId);
          FoxMessage msg = new FoxMessage("tag");
          msg.add("name", tagId);
          msg.add("type", val.getType().getTypeSpec().encodeToString());
          msg.add("val", val.encodeToString());
          msgList.add(msg);
        }
      }
    }
    catch(Exception e) {
      log.error("tagsToMessage", e);
    }
    return msgList;
  }

  @Override
  public String toString()
  {
    return "[" + messageId + "] " + pointId;
  }

  public String pathToString()
  {
    // Joins the slot names with '/', and returns "" when the entry targets the component itself.
    if (path == null) return "";
    StringBuffer s = new StringBuffer();
    for(int i=0; i<path.length; ++i)
    {
      if (i > 0) s.append('/');
      s.append(path[i].getName());
    }
    return s.toString();
  }

  public String lastSentToString()
  {
    // Equality holds until the worker first sends after init, because it then sets lastSent to a
    // later tick.
    if (lastSent == subTime)
      return "onSub";
    else
      return BRelTime.toString(Clock.ticks() - lastSent);
  }

  public String subscribeDurationToString()
  {
    return BRelTime.toString(Clock.ticks() - subTime);
  }

  ////////////////////////////////////////////////////////////////
  // Comparable
  ////////////////////////////////////////////////////////////////

  public int compareTo(ServerEntry o)
  {
    // Ascending by messageId. Comparing directly avoids the overflow that subtracting the ids
    // could cause.
    int x = o.messageId;
    if (x == messageId) return 0;
    if (messageId < x) return -1;
    else return 1;
  }

  public final int messageId;
  public final String type;
  public final String pointId;
  /**
   * Send intervals in the same tick units as Clock.ticks, measured from lastSent.
   */
  public int minSendTime;
  public int maxSendTime;
  public long subTime;
  /**
   * Updated by the worker after each send.
   */
  public long lastSent;
  public BComponent component;
  public Property[] path;
  public BPermissions permissions;
  /**
   * Set by the worker's component events and cleared by the worker after each send, always under
   * the worker's lock.
   */
  public boolean changed;
  /**
   * One-shot request flags that update clears after the metadata is added.
   */
  public boolean sendActions;
  public String tagsToSend;
  private BPointChannel channel;
}
