package com.tridium.mqttClientDriver.clients.paho;

import com.tridium.mqttClientDriver.BAbstractMqttDriverDevice;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.clients.MqttClientValidationsDriverDevice;
import com.tridium.mqttClientDriver.proxyExt.subscribers.BMqttClientAbstractSubscriberPoint;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;
import com.tridium.mqttClientDriver.util.MqttActions;
import com.tridium.mqttClientDriver.util.MqttSubscriberTopics;
import com.tridium.nre.util.NamedThreadFactory;
import com.tridium.platcrypto.core.BCertManagerService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Registered as callback on each client it creates, so it handles messages and losses for the most
 * recent connection.
 */
public class MqttClientPahoDriverDevice implements INiagaraMqttClient, MqttCallback {

  /* Logger for abstractMqttDriver
   */
  protected final static Logger logger = Logger.getLogger("abstractMqttDriver.mqttClient");

  /**
   * Stays null until connect succeeds; disconnect and connectionLost shut it down, and the next
   * connect replaces it.
   */
  private ThreadPoolExecutor executorService;
  /**
   * While this is null, isConnected reports false and publish and single-topic subscribe do
   * nothing.
   */
  private MqttAsyncClient mqttClient;

  private BAbstractMqttDriverDevice device;

  private String ipAddress;
  private int port;
  private boolean cleanSession;
  private boolean enableLWT;
  private String topicLWT;
  private int qosLWT;
  private boolean retainedForLWT;
  private String messageForLWT;
  private int keepAlive;
  private int connectionTimeout;

  private boolean enableSSL;

  private String username;
  private BPassword password;

  private String clientID;

  /**
   * This flag is separate from MqttClientPaho's. It is shared by all instances of this class, so
   * after one publish failure is logged, later ones are not while it stays true.
   */
  static boolean pubErrorLogged = false;

  /**
   * Because connect pairs these with an unbounded queue, the pool runs on corePoolSize threads and
   * tasks execute one at a time in order; poolKeepAlive is in milliseconds.
   */
  int corePoolSize = 1;
  int maximumPoolSize = 5;
  int poolKeepAlive = 500;

  /**
   * Construct a Niagara MQTT Client
   * Get MQTT parameters from the device
   * @param device
   */
  public MqttClientPahoDriverDevice(BAbstractMqttDriverDevice device) {

    // Validation runs before device is stored, so a failure leaves no settings copied.
    MqttClientValidationsDriverDevice.getMqttClientValidationsInstance()
      .validateMQTTParams(device);
    this.device = device;
    this.ipAddress = this.device.getBrokerIpAddress();
    this.port = this.device.getBrokerPort();
    this.cleanSession =  this.device.getCleanSession();
    this.enableLWT = this.device.getEnableLWT();
    this.topicLWT = this.device.getTopicForLWT();
    this.qosLWT = this.device.getQosForLWT().getOrdinal();
    this.retainedForLWT = this.device.getRetainedForLWT();
    this.messageForLWT = this.device.getMessageForLWT();
    this.keepAlive = this.device.getKeepAlive();
    this.connectionTimeout = this.device.getConnectionTimeout();
    // Any connection type other than Anonymous turns on TLS; credentials are added only for
    // UserLoginOverSSL.
    this.enableSSL = (this.device.getConnectionType() != BMqttConnectionType.Anonymous) ? true : false;
    this.username = this.device.getUsernameAndPassword().getUsername();
    this.password = this.device.getUsernameAndPassword().getPassword();
    this.clientID = this.device.getClientID();
  }


  /**
   * Uses MqttClientPaho's prefix length, so both client kinds trim Paho's generated id the same
   * way.
   */
  public static String generateClientId()
  {
    String clientId =  MqttAsyncClient.generateClientId();
    clientId = clientId.substring(MqttClientPaho.PAHO_PREFIX_LENGTH);
    return clientId;
  }


  /**
   * Connect to broker according to options and Niagara station
   * @throws Exception
   */
  @Override
  public void connect() throws Exception {
    IMqttToken token;
    String url = "";
    if(enableSSL){
      url = "ssl://"
        +ipAddress+':'+port;
    }else{
      url = "tcp://"
        +ipAddress+':'+port;
    }
    // A new client is created on every call and gets its callback before connecting, so early
    // messages or losses reach this object.
    mqttClient = new MqttAsyncClient(url, clientID, null);
    mqttClient.setCallback(this);

    MqttConnectOptions mqttConnectOptions = generateMQTTConnectOptions();

    try {
      token = mqttClient.connect(mqttConnectOptions);
      // Waits for the broker's answer; a failure is logged and rethrown before any pool is built.
      token.waitForCompletion();
    }
    catch(Exception ex)
    {
      logger.warning("Client:"+clientID+" not connect "+ex.getMessage());
      throw ex;
    }
    logger.fine ("Client:"+clientID+" connected.");

    String threadName = "MQTTThreadPool-" + clientID;
    executorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, poolKeepAlive, TimeUnit.MILLISECONDS,
                                             new LinkedBlockingQueue<>(), new NamedThreadFactory(threadName));
  }

  @Override
  public void subscribe(String[] topics, int[] qosList) throws Exception {

    // Sends the whole topic list in one call without waiting for the broker or checking the
    // connection; if it throws, the mark is left at SUBSCRIBEALL.
    device.setCurrentMqttAction(MqttActions.SUBSCRIBEALL);
    mqttClient.subscribe(topics,qosList);
    device.setCurrentMqttAction(MqttActions.NONE);
  }

  @Override
  public void unsubscribe(String[] topicsArray) throws Exception {

    device.setCurrentMqttAction(MqttActions.UNSUBSCRIBEALL);
    mqttClient.unsubscribe(topicsArray);
    device.setCurrentMqttAction(MqttActions.NONE);

  }

  @Override
  public void disconnect() throws Exception {

    // The pool is shut down only after the broker disconnect completes; queued tasks still run,
    // and queued publishes skip sending because the client is no longer connected.
    IMqttToken tok = mqttClient.disconnect();
    tok.waitForCompletion();
    logger.fine ("Client:"+clientID+" disconnected.");
    executorService.shutdown();

  }

  @Override
  public void publish(String topic, int qos, String message, boolean retained)
      throws Exception 
  {
    // A publish while disconnected is dropped silently.
    if( isConnected())
    {
      device.setCurrentMqttAction(MqttActions.PUBLISH);

      // The platform default charset turns the text into bytes.
      MqttMessage mqttMessage = new MqttMessage(message.getBytes());
      mqttMessage.setQos(qos);
      mqttMessage.setRetained(retained);

      // Queuing returns at once, so the mark is cleared before the message is actually sent.
      executorService.submit(new MqttPubCallable(mqttClient, mqttMessage, topic));

      device.setCurrentMqttAction(MqttActions.NONE);
    }//end if isConnected
  }

  @Override
  public void subscribe(String topic, int qos) throws Exception 
  {
    // Blocks until the broker acknowledges; nothing happens when not connected.
    if( isConnected())
    {
      device.setCurrentMqttAction(MqttActions.SUBSCRIBE);

      IMqttToken tok = mqttClient.subscribe(topic, qos );
      tok.waitForCompletion();

      device.setCurrentMqttAction(MqttActions.NONE);
    }
  }

  @Override
  public void unsubscribe(String topic) throws Exception {
    if( isConnected())
    {
      device.setCurrentMqttAction(MqttActions.UNSUBSCRIBE);

      IMqttToken tok = mqttClient.unsubscribe(topic);
      tok.waitForCompletion();

      device.setCurrentMqttAction(MqttActions.NONE);
    }

  }

  @Override
  public boolean isConnected() 
  {
    return mqttClient !=null && mqttClient.isConnected();
  }


  private MqttConnectOptions generateMQTTConnectOptions() throws Exception
  {
    MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();

    //Set basic options
    mqttConnectOptions.setCleanSession(cleanSession);
    mqttConnectOptions.setConnectionTimeout(connectionTimeout);
    mqttConnectOptions.setKeepAliveInterval(keepAlive);
    // Permits up to 10000 messages awaiting acknowledgement at once.
    mqttConnectOptions.setMaxInflight(10000);


    //Login options
    addLoginOptions(mqttConnectOptions);

    //Last Will and Testament options
    addLastWillAndTestamentOptions(mqttConnectOptions);

    return mqttConnectOptions;
  }

  /**
   * Add login options depending on the connection type
   * @param mqttConnectOptions
   * @throws Exception
   */
  private void addLoginOptions(MqttConnectOptions mqttConnectOptions) throws Exception {
    // The station socket factory with the chosen TLS version is set only when the crypto manager
    // is a BCertManagerService; otherwise this method sets no socket factory.
    if(enableSSL) {
      if (device.getConnectionType() == BMqttConnectionType.UserLoginOverSSL) {
        mqttConnectOptions.setUserName(username);
        mqttConnectOptions.setPassword(password.getValue().toCharArray());
      }

      ICryptoManager cryptoManager = CertManagerFactory.getInstance();
      BCertManagerService bCertManagerService = null;
      SocketFactory socketFactory = null;
      if (cryptoManager instanceof BCertManagerService) {
        bCertManagerService = (BCertManagerService) cryptoManager;
        socketFactory = bCertManagerService.getClientSocketFactory(new ClientTlsParameters(device.getSslVersion().getTag()));
        mqttConnectOptions.setSocketFactory(socketFactory);
      }

    }
  }

  private void addLastWillAndTestamentOptions(MqttConnectOptions mqttConnectOptions)
  {
    // When enabled, the broker sends messageForLWT to topicLWT if this client drops without a
    // clean disconnect, as the MQTT standard defines.
    if(enableLWT)
    {
      mqttConnectOptions.setWill(topicLWT, messageForLWT.getBytes(), qosLWT, retainedForLWT);
    }

  }


  /**
   * Publishes one message on a pool thread after checking the connection again, since it may run
   * after the link dropped; it returns the topic whether or not it sent, and null only if publish
   * threw.
   */
  public static class MqttPubCallable implements Callable<String>
  {
    private MqttAsyncClient mqttClient;
    private MqttMessage mqttMessage;
    private String topic;


    public MqttPubCallable(MqttAsyncClient mqttClient, MqttMessage mqttMessage, String topic)
    {
      this.mqttClient = mqttClient;
      this.mqttMessage = mqttMessage;
      this.topic = topic;
    }

    @Override
    public String call() throws Exception {
      try {
        if(mqttClient !=null && mqttClient.isConnected()){
          mqttClient.publish(topic, mqttMessage);
        }
        return topic;
      }
      catch (Exception e){
        if (!pubErrorLogged) {
          logger.fine(BAbstractMqttDriverDevice.lex.getText("publishMessageLost", new Object[]{e.getMessage()}));
          pubErrorLogged = true;
        }
      }
      return null;
    }
  }

  /**
   * Passes one incoming message to the matching points on a pool thread, returning the topic, or
   * null after logging a failure.
   */
  public static class MqttSubsCallable implements Callable<String>
  {
    private String topic;
    private BAbstractMqttDriverDevice device;
    private MqttMessage message;


    public MqttSubsCallable(BAbstractMqttDriverDevice device, String topic, MqttMessage message)
    {
      this.topic = topic;
      this.device = device;
      this.message =message;
    }

    @Override
    public String call() throws Exception {
      try {
        updatePoints(device, topic, message);
        return topic;
      }
      catch (Exception e){
        logger.fine("Subscription fails. Cause is: " + e.getMessage());
      }
      return null;
    }

  }

  /**
   * Drops this client id from the network's list, shuts the pool and, while the device reports no
   * broker connection, blocks this thread retrying doConnect after each wait until connected or a
   * disconnect is marked.
   */
  @Override
  public void connectionLost(Throwable cause)
  {
    logger.fine(device.getClientID()+": "+cause.getMessage());

    device.getMqttClientDriverNetwork().removeClientIdFromList(device.getClientID());

    String message = BAbstractMqttDriverDevice.lex.get("connLost");
    executorService.shutdown();
    device.setStatusMessage(message);
    if (!device.isClientConnectedToBroker()) {
      do {
        try {
          // The wait comes from the niagara.mqttThreadWaitingTime system property in milliseconds,
          // 3000 when unset, and is read again on each pass.
          int threadWaitingTime =  AccessController.doPrivileged(  (PrivilegedAction<Integer>) () ->  Integer.getInteger("niagara.mqttThreadWaitingTime", 3000));
          Thread.sleep(threadWaitingTime);
        } catch (InterruptedException e) {
          device.setStatusMessage(message);
          Thread.currentThread().interrupt();
          // On interrupt the flag is restored and retrying stops.
          break;
        }
        if (device.getCurrentMqttAction().equals(MqttActions.DISCONNECT)) break;
        try {
          // Failures are logged and the loop retries after the next wait.
          device.doConnect();
        } catch (Exception e) {
          logger.info(e.getMessage());
        }
      } while (!device.isClientConnectedToBroker());
    }
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    // Incoming messages are ignored while the device reports no broker connection.
    if(device.isClientConnectedToBroker()){
      executorService.submit(
        new MqttSubsCallable(device, topic, message)
      );
    }
  }

  /**
   * A failing point does not stop the updates for the remaining points on this topic.
   */
  private static void updatePoints(BAbstractMqttDriverDevice device, String topic, MqttMessage message){
    // The device supplies the topic-to-point map directly; an exception here escapes to
    // MqttSubsCallable.call, which logs it.
    MqttSubscriberTopics subscriberMaps = device.getSubscriberMap();
    try {
      // A failure while finding the points is caught by the outer handler, so no point gets this
      // message.
      for(BMqttClientAbstractSubscriberPoint subscriberPoint : subscriberMaps.findAllSubscribedPoints(topic)){
        try {
          // Each point gets its own wrapper around the same message.
          MqttMessagePaho pahoMessage = new MqttMessagePaho(message);
          subscriberPoint.saveValueToPoint(pahoMessage);
        } catch ( Exception e ) {
          logger.fine(e.getMessage());
          logger.warning(BAbstractMqttDriverDevice.lex.get("couldNotSubscribe"));
        }
      }

    } catch ( Exception e ) {
      logger.fine(e.getMessage());
      logger.warning(BAbstractMqttDriverDevice.lex.get("couldNotSubscribe"));
    }
  }

  /**
   * Delivery confirmations are not tracked; publish errors surface only in MqttPubCallable.
   */
  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {

  }

}
