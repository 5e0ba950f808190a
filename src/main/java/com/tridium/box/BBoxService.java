package com.tridium.box;

import com.tridium.box.env.BBajaScriptClientEnv;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.json.JSONWriter;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.box.BBoxClientEnv;
import javax.baja.license.Feature;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Localizable;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.baja.xml.XWriter;

/**
 * <code>BBoxService</code> manages a set of {@link BBoxChannel}s and dispatches
 * BOX requests to them.
 *
 */
public final class BBoxService
       extends BAbstractService
       implements BIRestrictedComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "servlet"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code servlet} property.
   * @see com.tridium.box.BBoxService#getServlet
   * @see com.tridium.box.BBoxService#setServlet
   */
  public static final Property servlet = newProperty(4, new BBoxServlet(), null); 
  
  /**
   * Get the {@code servlet} property.
   * @see com.tridium.box.BBoxService#servlet
   */
  public BBoxServlet getServlet() { return (BBoxServlet)get(servlet); } 
  
  /**
   * Set the {@code servlet} property.
   * @see com.tridium.box.BBoxService#servlet
   */
  public void setServlet(BBoxServlet v) { set(servlet, v, null); } 

////////////////////////////////////////////////////////////////
// Property "webSocketAcceptor"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code webSocketAcceptor} property.
   * @see com.tridium.box.BBoxService#getWebSocketAcceptor
   * @see com.tridium.box.BBoxService#setWebSocketAcceptor
   */
  public static final Property webSocketAcceptor = newProperty(0, new BBoxWebSocketAcceptor(), null); 
  
  /**
   * Get the {@code webSocketAcceptor} property.
   * @see com.tridium.box.BBoxService#webSocketAcceptor
   */
  public BBoxWebSocketAcceptor getWebSocketAcceptor() { return (BBoxWebSocketAcceptor)get(webSocketAcceptor); } 
  
  /**
   * Set the {@code webSocketAcceptor} property.
   * @see com.tridium.box.BBoxService#webSocketAcceptor
   */
  public void setWebSocketAcceptor(BBoxWebSocketAcceptor v) { set(webSocketAcceptor, v, null); } 

////////////////////////////////////////////////////////////////
// Property "foxAcceptor"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code foxAcceptor} property.
   * @see com.tridium.box.BBoxService#getFoxAcceptor
   * @see com.tridium.box.BBoxService#setFoxAcceptor
   */
  public static final Property foxAcceptor = newProperty(0, new BFoxBoxAcceptor(), null); 
  
  /**
   * Get the {@code foxAcceptor} property.
   * @see com.tridium.box.BBoxService#foxAcceptor
   */
  public BFoxBoxAcceptor getFoxAcceptor() { return (BFoxBoxAcceptor)get(foxAcceptor); } 
  
  /**
   * Set the {@code foxAcceptor} property.
   * @see com.tridium.box.BBoxService#foxAcceptor
   */
  public void setFoxAcceptor(BFoxBoxAcceptor v) { set(foxAcceptor, v, null); } 

////////////////////////////////////////////////////////////////
// Property "sys"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code sys} property.
   * @see com.tridium.box.BBoxService#getSys
   * @see com.tridium.box.BBoxService#setSys
   */
  public static final Property sys = newProperty(0, new BSysChannel(), null); 
  
  /**
   * Get the {@code sys} property.
   * @see com.tridium.box.BBoxService#sys
   */
  public BSysChannel getSys() { return (BSysChannel)get(sys); } 
  
  /**
   * Set the {@code sys} property.
   * @see com.tridium.box.BBoxService#sys
   */
  public void setSys(BSysChannel v) { set(sys, v, null); } 

////////////////////////////////////////////////////////////////
// Property "reg"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code reg} property.
   * @see com.tridium.box.BBoxService#getReg
   * @see com.tridium.box.BBoxService#setReg
   */
  public static final Property reg = newProperty(0, new BRegistryChannel(), null); 
  
  /**
   * Get the {@code reg} property.
   * @see com.tridium.box.BBoxService#reg
   */
  public BRegistryChannel getReg() { return (BRegistryChannel)get(reg); } 
  
  /**
   * Set the {@code reg} property.
   * @see com.tridium.box.BBoxService#reg
   */
  public void setReg(BRegistryChannel v) { set(reg, v, null); } 

////////////////////////////////////////////////////////////////
// Property "timeZone"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code timeZone} property.
   * @see com.tridium.box.BBoxService#getTimeZone
   * @see com.tridium.box.BBoxService#setTimeZone
   */
  public static final Property timeZone = newProperty(0, new BTimeZoneChannel(), null); 
  
  /**
   * Get the {@code timeZone} property.
   * @see com.tridium.box.BBoxService#timeZone
   */
  public BTimeZoneChannel getTimeZone() { return (BTimeZoneChannel)get(timeZone); } 
  
  /**
   * Set the {@code timeZone} property.
   * @see com.tridium.box.BBoxService#timeZone
   */
  public void setTimeZone(BTimeZoneChannel v) { set(timeZone, v, null); } 

////////////////////////////////////////////////////////////////
// Property "unit"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code unit} property.
   * @see com.tridium.box.BBoxService#getUnit
   * @see com.tridium.box.BBoxService#setUnit
   */
  public static final Property unit = newProperty(0, new BUnitChannel(), null); 
  
  /**
   * Get the {@code unit} property.
   * @see com.tridium.box.BBoxService#unit
   */
  public BUnitChannel getUnit() { return (BUnitChannel)get(unit); } 
  
  /**
   * Set the {@code unit} property.
   * @see com.tridium.box.BBoxService#unit
   */
  public void setUnit(BUnitChannel v) { set(unit, v, null); } 

////////////////////////////////////////////////////////////////
// Property "history"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code history} property.
   * @see com.tridium.box.BBoxService#getHistory
   * @see com.tridium.box.BBoxService#setHistory
   */
  public static final Property history = newProperty(0, new BHistoryChannel(), null); 
  
  /**
   * Get the {@code history} property.
   * @see com.tridium.box.BBoxService#history
   */
  public BHistoryChannel getHistory() { return (BHistoryChannel)get(history); } 
  
  /**
   * Set the {@code history} property.
   * @see com.tridium.box.BBoxService#history
   */
  public void setHistory(BHistoryChannel v) { set(history, v, null); } 

////////////////////////////////////////////////////////////////
// Property "alarm"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarm} property.
   * @see com.tridium.box.BBoxService#getAlarm
   * @see com.tridium.box.BBoxService#setAlarm
   */
  public static final Property alarm = newProperty(0, new BAlarmChannel(), null); 
  
  /**
   * Get the {@code alarm} property.
   * @see com.tridium.box.BBoxService#alarm
   */
  public BAlarmChannel getAlarm() { return (BAlarmChannel)get(alarm); } 
  
  /**
   * Set the {@code alarm} property.
   * @see com.tridium.box.BBoxService#alarm
   */
  public void setAlarm(BAlarmChannel v) { set(alarm, v, null); } 

////////////////////////////////////////////////////////////////
// Property "ssession"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code ssession} property.
   * @see com.tridium.box.BBoxService#getSsession
   * @see com.tridium.box.BBoxService#setSsession
   */
  public static final Property ssession = newProperty(0, new BServerSessionChannel(), null); 
  
  /**
   * Get the {@code ssession} property.
   * @see com.tridium.box.BBoxService#ssession
   */
  public BServerSessionChannel getSsession() { return (BServerSessionChannel)get(ssession); } 
  
  /**
   * Set the {@code ssession} property.
   * @see com.tridium.box.BBoxService#ssession
   */
  public void setSsession(BServerSessionChannel v) { set(ssession, v, null); } 

////////////////////////////////////////////////////////////////
// Property "ord"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code ord} property.
   * @see com.tridium.box.BBoxService#getOrd
   * @see com.tridium.box.BBoxService#setOrd
   */
  public static final Property ord = newProperty(0, new BOrdChannel(), null); 
  
  /**
   * Get the {@code ord} property.
   * @see com.tridium.box.BBoxService#ord
   */
  public BOrdChannel getOrd() { return (BOrdChannel)get(ord); } 
  
  /**
   * Set the {@code ord} property.
   * @see com.tridium.box.BBoxService#ord
   */
  public void setOrd(BOrdChannel v) { set(ord, v, null); } 

////////////////////////////////////////////////////////////////
// Property "transfer"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code transfer} property.
   * @see com.tridium.box.BBoxService#getTransfer
   * @see com.tridium.box.BBoxService#setTransfer
   */
  public static final Property transfer = newProperty(0, new BTransferChannel(), null); 
  
  /**
   * Get the {@code transfer} property.
   * @see com.tridium.box.BBoxService#transfer
   */
  public BTransferChannel getTransfer() { return (BTransferChannel)get(transfer); } 
  
  /**
   * Set the {@code transfer} property.
   * @see com.tridium.box.BBoxService#transfer
   */
  public void setTransfer(BTransferChannel v) { set(transfer, v, null); } 

////////////////////////////////////////////////////////////////
// Property "serverCacheConfig"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code serverCacheConfig} property.
   * @see com.tridium.box.BBoxService#getServerCacheConfig
   * @see com.tridium.box.BBoxService#setServerCacheConfig
   */
  public static final Property serverCacheConfig = newProperty(0, BServerCacheConfig.medium, null); 
  
  /**
   * Get the {@code serverCacheConfig} property.
   * @see com.tridium.box.BBoxService#serverCacheConfig
   */
  public BServerCacheConfig getServerCacheConfig() { return (BServerCacheConfig)get(serverCacheConfig); } 
  
  /**
   * Set the {@code serverCacheConfig} property.
   * @see com.tridium.box.BBoxService#serverCacheConfig
   */
  public void setServerCacheConfig(BServerCacheConfig v) { set(serverCacheConfig, v, null); } 

////////////////////////////////////////////////////////////////
// Property "enableWebStorage"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code enableWebStorage} property.
   * @see com.tridium.box.BBoxService#getEnableWebStorage
   * @see com.tridium.box.BBoxService#setEnableWebStorage
   */
  public static final Property enableWebStorage = newProperty(0, true, null); 
  
  /**
   * Get the {@code enableWebStorage} property.
   * @see com.tridium.box.BBoxService#enableWebStorage
   */
  public boolean getEnableWebStorage() { return getBoolean(enableWebStorage); } 
  
  /**
   * Set the {@code enableWebStorage} property.
   * @see com.tridium.box.BBoxService#enableWebStorage
   */
  public void setEnableWebStorage(boolean v) { setBoolean(enableWebStorage, v, null); } 

////////////////////////////////////////////////////////////////
// Property "logClientErrors"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code logClientErrors} property.
   * @see com.tridium.box.BBoxService#getLogClientErrors
   * @see com.tridium.box.BBoxService#setLogClientErrors
   */
  public static final Property logClientErrors = newProperty(0, false, null); 
  
  /**
   * Get the {@code logClientErrors} property.
   * @see com.tridium.box.BBoxService#logClientErrors
   */
  public boolean getLogClientErrors() { return getBoolean(logClientErrors); } 
  
  /**
   * Set the {@code logClientErrors} property.
   * @see com.tridium.box.BBoxService#logClientErrors
   */
  public void setLogClientErrors(boolean v) { setBoolean(logClientErrors, v, null); } 

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override  
  public Type getType() { return TYPE; } 
  
  /**
   * The type for this object.
   */
  public static final Type TYPE = Sys.loadType(BBoxService.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
   
   ///////////////////////////////////////////////////////////////
   // Service
   ///////////////////////////////////////////////////////////////  
   
   /** Service Types supported by this Service */
   public Type[] getServiceTypes()
   {
      return new Type[] { getType() };
   }   
   
   /*
    * Adds an instance of every concrete box channel type that is not
    * already present as a child of this service.
    */ 
   public void serviceStarted()
      throws Exception
   {
      // The enabled slot's flags are ORed with 4 each time the service starts. Other flag bits are
      // kept.
      setFlags(enabled, getFlags(enabled) | 4);

      for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BBoxChannel.TYPE.getTypeInfo()))
      {
         BBoxChannel channel = (BBoxChannel)t.getInstance();
         
         // Only missing channels are added, so a channel already saved under its name, or one
         // added earlier, is never replaced.
         if (get(channel.getChannelName()) == null)
            add(channel.getChannelName(), channel);
      }
   } 
   
   public BIcon getIcon()
   {
      return icon;
   }

   // watch for changes to serverCacheConfig to automatically
   // update the registry builder manager with the new setting
   public void changed(Property property, Context context)
   {
      // The registry builder is rebuilt only while the service is running. A change made while
      // stopped takes effect from the stored value.
      if (property == serverCacheConfig && isRunning())
         getReg().clearBuilder(getServerCacheConfig());
   }
   
   ///////////////////////////////////////////////////////////////
   // Box Support
   ///////////////////////////////////////////////////////////////

   /**
    * Handles incoming BOX formatted requests and dispatches them to the 
    * appropriate {@link BBoxChannel} to handle the unique request.
    */
   public void handleRequest(Reader input, Writer output, BoxOp op)
      throws Exception
   {
      try
      {
         // The whole request is parsed into memory before anything is written, so a malformed
         // frame fails here with nothing sent, and the outer catch logs it, notifies listeners and
         // rethrows.
         JSONObject frame = new JSONObject(new JSONTokener(input));
         validateBoxFrame(frame, op);

         // logging
         Writer boxOutputWriter;
         boolean traceOn = log.isLoggable(Level.FINE);
         // With no FINE logging and no listeners the response streams straight to the client.
         // Otherwise it is buffered in a StringWriter so the full text can be logged or sent to
         // listeners before it is copied to the real output.
         if (!traceOn && !hasListeners())
            boxOutputWriter = output;
         else
         {
            if (traceOn)
            {
               log.fine(makeLogMsg("BOX Request - " + frame.toString(2), op));
            }
            if (hasListeners())
               notifyListeners(op, BBoxRecordType.request, frame.toString());
            boxOutputWriter = new StringWriter();
         }

         BoxWriter out = new BoxWriter(boxOutputWriter);
         out.object()
            .key(FRAME_VERSION)
               .value("2.1")
            .key(FRAME_PROTOCOL)
               .value("box");

         // The sequence number is echoed only if the request sent one.
         if (frame.has(FRAME_SEQUENCE_NUMBER))
            out.key(FRAME_SEQUENCE_NUMBER)
               .value(frame.getLong(FRAME_SEQUENCE_NUMBER));

         out.key(FRAME_MESSAGES).array();
         handleMessages(frame, out, op);
         out.endArray().endObject();

         boxOutputWriter.flush();

         // logging
         if (boxOutputWriter != output)
         {
            String respStr = boxOutputWriter.toString();
            if (traceOn)
            {
               try
               {
                  JSONObject srespFrame = new JSONObject(respStr);
                  log.fine(makeLogMsg("Response - " + srespFrame.toString(2), op));
               }
               catch (Exception e) { log.log(Level.SEVERE, makeLogMsg("Response - " + respStr, op), e); }
            }
            if (hasListeners())
               notifyListeners(op, BBoxRecordType.response, respStr);
            // This runs only on the buffered path, which copies the captured response to the real
            // output. On the direct path the BoxWriter already wrote to output.
            output.write(respStr);
            output.flush();
         }
      }
      catch (Exception e)
      {
         if (hasListeners())
         {
            StringWriter strWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(strWriter));
            notifyListeners(op, BBoxRecordType.error, strWriter.toString());
         }

         log.log(Level.SEVERE, makeLogMsg("Processing Request", op), e);
         throw e;
      }
   }

   /**
    * Escape the input string to prevent XSS attacks when writing JSON values.
    * 
    * @param str - String to escape
    * @return escaped variant
    */
   private static String escapeXSS(String str)
   {
      if (str == null) return null;
      return XWriter.safeToString(str, false);
   }

   /**
    * Validate/ set the protocol, client environment and version from the BOX
    * request frame.
    */
   private void validateBoxFrame(JSONObject frame, BoxOp op)
      throws Exception
   {
      String protocol = getProtocol(frame);
      String clientEnvTypeSpec = getClientEnvironment(frame);
      String version = getVersion(frame);

      // The protocol must be exactly "box". A missing "p" key throws from getString before this
      // check is reached.
      if (!"box".equals(protocol))
         throw new Exception("Unsupported JSON Protocol: " + protocol);
      // The client environment is a type spec taken from the request and instantiated through the
      // registry. An unknown type makes the whole request fail.
      if (clientEnvTypeSpec != null)
         op.setClientEnv((BBoxClientEnv)Sys.getType(clientEnvTypeSpec).getInstance());
      if (version != null)
         op.setVersion(version);
   }

   private void handleMessages(JSONObject frame, BoxWriter out, BoxOp op)
   {
      JSONArray messages = frame.getJSONArray(FRAME_MESSAGES);
      try
      {
         // If the frame-level session is invalid and any message needs one, every message is
         // answered with the same error and none is dispatched.
         validateFrameServerSession(frame, op);
      }
      catch (Exception e)
      {
         // if the serversession is bad, every message gets the error.
         for (int i = 0, len = messages.length(); i < len; i++)
         {
            out.value(handleMessageError(op, e, messages.getJSONObject(i)));
         }
         return;
      }

      Map<BServerSession, List<JSONObject>> messagesForSessions = new HashMap<>();
      for (int i = 0; i < messages.length(); i++)
      {
         JSONObject m = messages.getJSONObject(i);
         try
         {
            BServerSession serverSession = getServerSession(m, op);
            messagesForSessions.computeIfAbsent(serverSession, k -> new ArrayList<>()).add(m);
         }
         catch (ServerSessionException e)
         {
            // no server session for this message, handle it directly
            handleMessage(m, out, op);
         }
      }

      // Messages for the same server session run inside one postSynchronized call, in the order
      // they appeared in the frame. Messages without a session were already handled inline above,
      // so they are written to the output before any session-bound response.
      messagesForSessions.forEach(((session, msgList) -> session.postSynchronized(() ->
                                                                                  msgList.forEach(m -> handleMessage(m, out, op)))));
   }

   private BServerSession getServerSession(JSONObject boxObject, BoxOp op)
         throws ServerSessionException
   {
       return getSsession().getServerSession(boxObject, op);
   }

   private void validateFrameServerSession(JSONObject frame, BoxOp op)
      throws ServerSessionException
   {
      try
      {
         BServerSession serverSession = getServerSession(frame, op);
         serverSession.renew();
      }
      catch (ServerSessionException e)
      {
         // A missing or bad frame session is tolerated only when every message is an
         // "ssession"/"make" request. One message of any other kind rethrows the original session
         // error.
         JSONArray messages = getMessages(frame);
         for (int i = 0, len = messages.length(); i < len; i++)
            if (requiresServerSession(messages.getJSONObject(i)))
               throw e;
      }
   }

   private static boolean requiresServerSession(JSONObject boxMessage)
   {
      String channelName = getChannelName(boxMessage);
      String key = getKeyName(boxMessage);
      // Only the exact pair channel "ssession" with key "make" can run without a session. Any
      // other channel or key requires one.
      return !"ssession".equals(channelName) || !"make".equals(key);
   }

   /**
    * Handle the messages within the BOX request frame with a {@link BBoxChannel}
    */
   private void handleMessage(JSONObject boxMessage, BoxWriter out, BoxOp op)
   {
      // unpack the requested operation
      String messageType = getMessageType(boxMessage);
      String channelName = getChannelName(boxMessage);
      String keyName = getKeyName(boxMessage);
      long requestNumber = getRequestNumber(boxMessage);

      // only process request message types
      if (!MESSAGE_TYPE_REQUEST.equals(messageType)) return;

      // create message writer
      BoxWriter messageOut = makeMessageWriter(channelName, keyName, requestNumber);
      try
      {
         // Fault and operational checks run per message, so a service that leaves its operational
         // state mid-frame fails only the messages that remain.
         if (isFatalFault()) throw new BoxServiceFatalFaultException(op);
         if (!isOperational()) throw new BoxServiceNonOperationalException(op);

         // find channel to service it
         BBoxChannel channel = (BBoxChannel)get(channelName);
         if (channel == null)
            throw new Exception("Could not find Box Channel to service request: " + channelName);

         // write the body using the channel, if there is a body
         messageOut.key(MESSAGE_BODY);
         // The key name is interned by getKeyName.
         boolean handled = channel.service(keyName, boxMessage.get(MESSAGE_BODY), messageOut, op);
         if (!handled)
            throw new Exception("Unsupported Key: " + keyName + " for Box Channel: " + channelName);

         // closeout message
         messageOut.key(MESSAGE_TYPE).value(MESSAGE_TYPE_RESPONSE_OK);
         messageOut.endObject();
      }
      catch(Throwable e)
      {
         // Throwable, not just Exception, is caught, so even an Error in one channel becomes an
         // error response and the other messages in the frame still run.
         messageOut = handleMessageError(op, e, channelName, keyName, requestNumber);
      }
      out.value(messageOut);
   }

   /**
    * generate responses for message exceptions of various types.
    */
   private BoxWriter handleMessageError(BoxOp op, Throwable e, JSONObject boxMessage)
   {
      String channelName = getChannelName(boxMessage);
      String keyName = getKeyName(boxMessage);
      long requestNumber = getRequestNumber(boxMessage);

      return handleMessageError(op, e, channelName, keyName, requestNumber);
   }

   /**
    * generate responses for message exceptions of various types.
    */
   private BoxWriter handleMessageError(BoxOp op, Throwable e, String channelName, String keyName, long requestNumber)
   {
      // create message error message
      BoxWriter messageOut = makeMessageWriter(channelName, keyName, requestNumber);
      // Comms failures carry their own error type plus a "cf" flag so the client can tell them
      // apart from a generic "BoxError".
      if (e instanceof BoxCommsFailed)
      {
         BoxCommsFailed commsErr = (BoxCommsFailed)e;
         messageOut.key(MESSAGE_ERROR_TYPE).value(commsErr.getBsonErrorType());
         messageOut.key(MESSAGE_COMMS_FAIL).value(true);
      }
      else  // generic box error type
         messageOut.key(MESSAGE_ERROR_TYPE).value("BoxError");

      log.log(Level.SEVERE, makeLogMsg("Request", op), e);
      if (hasListeners())
      {
         StringWriter strWriter = new StringWriter();
         e.printStackTrace(new PrintWriter(strWriter));
         notifyListeners(op, BBoxRecordType.error, strWriter.toString());
      }
      messageOut.key(MESSAGE_TYPE).value(MESSAGE_TYPE_RESPONSE_ERROR);
      encodeException(messageOut.key(MESSAGE_BODY), e, op);
      messageOut.endObject();
      return messageOut;
   }

   /**
    * Creates a response to accompany an error on a niagaraRPC request
    */
   public static void encodeException(JSONWriter writer, Throwable e, Context cx)
   {
      StringWriter stackWriter = new StringWriter();
      String message;

      // Security failures, direct or as the immediate cause, get a fixed localized message with no
      // stack trace. Only one level of cause is checked.
      if (e instanceof SecurityException || (e.getCause() instanceof SecurityException))
      {
         message = Lexicon.make("baja").getText("niagaraRpc.securityMessage");
      }
      else
      {
         // The stack trace is included only when the web service allows it, or when no web service
         // exists (see shouldShowStackTrace). Otherwise "s" is an empty string.
         if (shouldShowStackTrace()) e.printStackTrace(new PrintWriter(stackWriter));
         if (e instanceof BsonDecoderPlugin.BsonException)
         {
            Lexicon decoderLexicon = Lexicon.make(TYPE.getModule(), cx);
            message = decoderLexicon.getHtmlSafeText("decoder.bsonException.message");
         }
         else
         {
            message = (e instanceof Localizable) ? ((Localizable) e).toString(cx) : e.getLocalizedMessage();
         }
      }

      writer
         .object()
            .key("isErr").value(true)
            .key(MESSAGE_CHANNEL_NAME).value(e.getClass().getName())
            .key("m").value(escapeXSS(message))
            .key("s").value(escapeXSS(stackWriter.toString()))
         .endObject();
   }

   private static boolean shouldShowStackTrace()
   {
      try
      {
         BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
         return webService.getShowStackTrace();
      }
      catch(ServiceNotFoundException svcEx)
      {
         // With no web service installed, stack traces default to shown.
         return true;
      }
   }

   /**
    * Makes an initial {@link BoxWriter} for a box message and writes
    * the channel, key and request number to the output
    */
   private static BoxWriter makeMessageWriter(String channelName, String keyName, long requestNumber)
           throws JSONException
   {
      BoxWriter out = new BoxWriter();
      out.object();
      out.key(MESSAGE_CHANNEL_NAME).value(channelName);
      out.key(MESSAGE_KEY).value(keyName);
      out.key(MESSAGE_REQUEST_NUMBER).value(requestNumber);
      return out;
   }

   ///////////////////////////////////////////////////////////////
   // Logging support
   ///////////////////////////////////////////////////////////////

   /** Register the specified listener. */
   public void registerListener(IBoxListener listener)
   {
      // hasListeners is volatile so handleRequest can check it without locking. It is only changed
      // under the listeners lock, keeping it in step with the set.
      synchronized (listeners)
      {
         listeners.add(listener);
         hasListeners = true;
      }
   }

   /** Un-register the specified listener. */
   public void unregisterListener(IBoxListener listener)
   {
      synchronized (listeners)
      {
         listeners.remove(listener);
         hasListeners = !listeners.isEmpty();
      }
   }

   void notifyListeners(Context cx, BBoxRecordType recordType, String data)
   {
      synchronized (listeners)
      {
         // This is rechecked under the lock because the last listener may have been removed after
         // the caller's unlocked hasListeners() check.
         if (hasListeners)
         {
            String userName = (cx.getUser() != null ? cx.getUser().getName() : "");
            BAbsTime timestamp = BAbsTime.now();
            String host = cx.getFacets().gets("remoteHost", "");
            // A port of -1 means the context carries no remotePort facet.
            int port = cx.getFacets().geti("remotePort", -1);
            // One failing listener is logged and skipped, so the others still receive the record.
            for (IBoxListener listener : listeners)
            {
               try
               {
                  listener.newRecord(timestamp, recordType, userName, host, port, data);
               }
               catch (Throwable err)
               {
                  log.log(Level.SEVERE, "Error notifying Listeners", err);
               }
            }
         }
      }
   }

   boolean hasListeners() { return hasListeners; }

   static String makeLogMsg(String title, Context cx)
   {
      if (cx != null)
         return String.format("%s: %s @ %s ( %s )", title, (cx.getUser() != null ? cx.getUser().getName() : ""), cx.getFacets().gets("remoteHost", ""), cx.getFacets().gets("remotePort", ""));
      else
         return String.format("%s: null Context", title);
   }

   public interface IBoxListener
   {
      void newRecord(BAbsTime timestamp, BBoxRecordType recordType, String userName, String host, int port, String data);
   }

   ////////////////////////////////////////////////////////////////
   // Feature Support
   ////////////////////////////////////////////////////////////////

   /*
    * Grab the box license feature and read its session limit
    */
   public final Feature getLicenseFeature()
   {
      Feature feature = Sys.getLicenseManager().getFeature("tridium", "box");
      String limit = feature.get("session.limit", "none");
      // "none" maps to -1 for no limit. Any other value must be an integer, or parseInt throws
      // NumberFormatException. This method is the only place sessionLimit is set.
      sessionLimit = (limit.equals("none") ? -1 : Integer.parseInt(limit));
      return feature;
   }

   final void incrementSessionCount()
   {
      // The monitor is static, so all service instances share one lock. The field is volatile so
      // getSessionCount can read it without locking.
      synchronized (sessionMonitor)
      {
         sessionCount++;
      }
   }

   final void decrementSessionCount()
   {
      synchronized (sessionMonitor)
      {
         sessionCount--;
      }
   }

   /*
    * Obtain the session count
    */
   final int getSessionCount()
   {
      return sessionCount;
   }

   /*
    * Return the session limit, -1 means none
    */
   final int getSessionLimit()
   {
      return sessionLimit;
   }
   
   ///////////////////////////////////////////////////////////////
   // Inner
   ///////////////////////////////////////////////////////////////
   
   /**
    * Generic exception for when box communications with a client fail. The client is
    * sent a comms failure message in response.
    */
   abstract static class BoxCommsFailed extends Exception
   {
      public BoxCommsFailed(String msg)
      {
         super(msg);
      }
      abstract String getBsonErrorType();
   }

   /**
    * Fatal fault in the BOX service
    */
   private class BoxServiceFatalFaultException extends BoxCommsFailed
   {
      public BoxServiceFatalFaultException(Context cx)
      {
         super(Lexicon.make(TYPE.getModule(), cx).getText("service.fatalFault", new Object[] {getFaultCause()}));
      }

      @Override
      String getBsonErrorType() { return "BoxFatalFaultError"; }
   }

   /**
    * BOX Service is non-operational
    */
   private class BoxServiceNonOperationalException extends BoxCommsFailed
   {
      public BoxServiceNonOperationalException(Context cx)
      {
         super(Lexicon.make(TYPE.getModule(), cx).getText("service.notOperational"));
      }

      @Override
      String getBsonErrorType() { return "BoxNonOperationalError"; }
   }

   ///////////////////////////////////////////////////////////////
   // Spy
   ///////////////////////////////////////////////////////////////

   public void spy(SpyWriter out)
      throws Exception
   {
      out.startProps("Session Limit");
      out.prop("Limit", (sessionLimit == -1 ? "none" : String.valueOf(sessionLimit)));
      out.prop("Active Count", sessionCount);
      out.endProps();

      super.spy(out);
   }

   ///////////////////////////////////////////////////////////////
   // private
   ///////////////////////////////////////////////////////////////

   private static String getClientEnvironment(JSONObject boxFrame)
   {
      return boxFrame.has(FRAME_CLIENT_ENV) ? escapeXSS(boxFrame.getString(FRAME_CLIENT_ENV)) : null;
   }

   private static String getChannelName(JSONObject boxMessage)
   {
      // Channel names are slot-path escaped so they match child slot names looked up with get().
      return SlotPath.escape(boxMessage.getString(MESSAGE_CHANNEL_NAME));
   }

   private static String getKeyName(JSONObject boxMessage)
   {
      // intern() makes equal key names the same String instance.
      return escapeXSS(boxMessage.getString(MESSAGE_KEY)).intern();
   }

   private static JSONArray getMessages(JSONObject boxFrame)
   {
      return boxFrame.getJSONArray(FRAME_MESSAGES);
   }

   private static String getMessageType(JSONObject boxMessage)
   {
      return boxMessage.getString(MESSAGE_TYPE);
   }

   private static String getProtocol(JSONObject boxFrame)
   {
      return escapeXSS(boxFrame.getString(FRAME_PROTOCOL));
   }

   private static long getRequestNumber(JSONObject boxMessage)
   {
      return boxMessage.getLong(MESSAGE_REQUEST_NUMBER);
   }

   private static String getVersion(JSONObject boxFrame)
   {
      return boxFrame.has(FRAME_VERSION) ? escapeXSS(boxFrame.getString(FRAME_VERSION)) : null;
   }

   public static final Logger log = Logger.getLogger("box");

   private static final BIcon icon = BIcon.std("navOnly/boxService.png");

   private final Set<IBoxListener> listeners = new HashSet<>();
   private volatile boolean hasListeners = false;

   ///////////////////////////////////////////////////////////////
   // Attributes
   ///////////////////////////////////////////////////////////////

   private static final Object sessionMonitor = new Object();
   private volatile int sessionLimit = -1;
   private volatile int sessionCount = 0;

   // definition
   public final static BBoxClientEnv defaultClientEnv = BBajaScriptClientEnv.INSTANCE;

   // frame
   private final static String FRAME_CLIENT_ENV = "c";
   private final static String FRAME_MESSAGES = "m";
   private final static String FRAME_PROTOCOL = "p";
   private final static String FRAME_SEQUENCE_NUMBER = "n";
   private final static String FRAME_VERSION = "v";

   // Message keys
   private final static String MESSAGE_BODY = "b";
   private final static String MESSAGE_CHANNEL_NAME = "c";
   private final static String MESSAGE_COMMS_FAIL = "cf";
   private final static String MESSAGE_ERROR_TYPE = "et";
   private final static String MESSAGE_KEY = "k";
   private final static String MESSAGE_REQUEST_NUMBER = "r";
   private final static String MESSAGE_TYPE = "t";
   // Message types
   private final static String MESSAGE_TYPE_REQUEST = "rt";
   private final static String MESSAGE_TYPE_RESPONSE_ERROR = "e";
   private final static String MESSAGE_TYPE_RESPONSE_OK = "rp";
}
