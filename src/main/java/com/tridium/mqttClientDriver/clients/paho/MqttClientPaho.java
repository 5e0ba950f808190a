package com.tridium.mqttClientDriver.clients.paho;

import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.generic.IGenericConnectionOptions;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.clients.MqttClientValidations;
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
 * Acts as its own Paho callback, so messageArrived and connectionLost run for whichever client
 * connect created last.
 */
public class MqttClientPaho implements INiagaraMqttClient, MqttCallback {

  /* Logger for abstractMqttDriver
   */
  protected final static Logger logger = Logger.getLogger("abstractMqttDriver.mqttClient");

  /**
   * Null until the first successful connect; a new pool is made on each connect and shut down on
   * disconnect or connection loss.
   */
  private ThreadPoolExecutor executorService;
  /**
   * Replaced on every connect; while it is null, isConnected reports false.
   */
  private MqttAsyncClient mqttClient;

  private BAbstractMqttDevice device;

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
   * Static, so it is shared by every instance of this class: once one publish failure is logged,
   * later failures are not logged while the flag stays true.
   */
  static boolean pubErrorLogged = false;

  private IGenericConnectionOptions options;

  /**
   * With the unbounded LinkedBlockingQueue used in connect, the pool keeps to corePoolSize
   * threads, so queued tasks run one at a time in submission order; poolKeepAlive is in
   * milliseconds.
   */
  int corePoolSize = 1;
  int maximumPoolSize = 5;
  int poolKeepAlive = 500;

  /**
   * Count of leading characters that generateClientId removes from the id Paho generates.
   */
  public static final int PAHO_PREFIX_LENGTH = 4;

  /**
   * Construct a Niagara MQTT Client
   * Get MQTT parameters from the device and connection options
   * @param options
   */
  @SuppressWarnings("resource")
  public MqttClientPaho(IGenericConnectionOptions options) {
    this.options = options;
    this.device = (BAbstractMqttDevice) options.getDevice();

    // If validation throws, construction stops before any setting is copied.
    MqttClientValidations.getMqttClientValidationsInstance()
      .validateMQTTParams(this.device, options);
    this.ipAddress = options.getBrokerEndpoint();
    this.port = options.getBrokerPort();
    this.cleanSession =  ((BAbstractMqttDevice) options.getDevice()).getCleanSession();
    this.enableLWT = ((BAbstractMqttDevice) options.getDevice()).getEnableLWT();
    this.topicLWT = ((BAbstractMqttDevice) options.getDevice()).getTopicForLWT();
    this.qosLWT = ((BAbstractMqttDevice) options.getDevice()).getQosForLWT().getOrdinal();
    this.retainedForLWT = ((BAbstractMqttDevice) options.getDevice()).getRetainedForLWT();
    this.messageForLWT = ((BAbstractMqttDevice) options.getDevice()).getMessageForLWT();
    this.keepAlive = ((BAbstractMqttDevice) options.getDevice()).getKeepAlive();
    this.connectionTimeout = ((BAbstractMqttDevice) options.getDevice()).getConnectionTimeout();
    // Every connection type except Anonymous uses TLS; setLoginOptions adds a username and
    // password only for UserLoginOverSSL.
    this.enableSSL = (options.getConnectionType() != BMqttConnectionType.Anonymous) ? true : false;
    this.username = options.getUsernameAndPassword().getUsername();
    this.password = options.getUsernameAndPassword().getPassword();
    this.clientID = options.getClientID();
  }


  /**
   * Takes Paho's generated id and drops its first PAHO_PREFIX_LENGTH characters, so a 20-character
   * id comes back with 16 characters.
   */
  public static String generateClientId()
  {
    String clientId =  MqttAsyncClient.generateClientId();
    clientId = clientId.substring(PAHO_PREFIX_LENGTH);
    return clientId;
  }


  /**
   * Connect to broker according to options and Niagara station
   * @throws Exception
   */
  @Override
  public void connect() throws Exception {
    IMqttToken tok;
    String url = "";
    if(enableSSL){
      url = "ssl://"
        +ipAddress+':'+port;
    }else{
      url = "tcp://"
        +ipAddress+':'+port;
    }
    // The client of a lost or failed connection is closed before it is replaced.
    if (mqttClient != null)
    {
      try
      {
        mqttClient.close();
      }
      catch (Exception e)
      {
        // A failed close is only logged, so the new client can still be created.
        logger.fine("Client:"+clientID+" previous client not closed "+e.getMessage());
      }
    }
    // The callback is registered before connecting, so a message or loss arriving right after the
    // connect completes reaches this object.
    mqttClient = new MqttAsyncClient(url, clientID, null);
    mqttClient.setCallback(this);

    MqttConnectOptions mqttConnectOptions = generateMQTTConnectOptions();

    try {
      tok = mqttClient.connect(mqttConnectOptions);
      // Blocks until the broker accepts or rejects the connection; a failure is logged and
      // rethrown, and no thread pool is created for it.
      tok.waitForCompletion();
    }
    catch(Exception ex)
    {
      logger.warning("Client:"+clientID+" not connect "+ex.getMessage());
      throw ex;
    }
    logger.fine ("Client:"+clientID+" connected.");

    String threadName = "MQTTThreadPool-" + clientID;
    // A fresh pool is needed per connection because disconnect and connectionLost shut the
    // previous one down.
    executorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, poolKeepAlive, TimeUnit.MILLISECONDS,
                                             new LinkedBlockingQueue<>(), new NamedThreadFactory(threadName));
  }

  @Override
  public void subscribe(String[] topics, int[] qosList) throws Exception {

    // Unlike the single-topic form, this neither checks the connection nor waits for the broker's
    // reply; if the call throws, the mark stays at SUBSCRIBEALL.
    options.setCurrentMqttAction(MqttActions.SUBSCRIBEALL);
    mqttClient.subscribe(topics,qosList);
    options.setCurrentMqttAction(MqttActions.NONE);
  }

  @Override
  public void unsubscribe(String[] topicsArray) throws Exception {

    options.setCurrentMqttAction(MqttActions.UNSUBSCRIBEALL);
    mqttClient.unsubscribe(topicsArray);
    options.setCurrentMqttAction(MqttActions.NONE);

  }

  @Override
  public void disconnect() throws Exception {

    // Waits for the broker to complete the disconnect before shutting the pool; shutdown still
    // runs tasks already queued, and any queued publish finds the client disconnected and skips
    // sending.
    IMqttToken tok = mqttClient.disconnect();
    tok.waitForCompletion();
    logger.fine ("Client:"+clientID+" disconnected.");
    executorService.shutdown();

  }

  @Override
  public void publish(String topic, int qos, String message, boolean retained)
      throws Exception 
  {
    // When not connected the message is dropped without an error.
    if( isConnected())
    {
      options.setCurrentMqttAction(MqttActions.PUBLISH);

      // The text is encoded with the platform default charset.
      MqttMessage mqttMessage = new MqttMessage(message.getBytes());
      mqttMessage.setQos(qos);
      mqttMessage.setRetained(retained);

      // The send runs on the pool, so this returns before the broker acknowledges it and the mark
      // is cleared right after queuing.
      executorService.submit(new MqttPubCallable(mqttClient, mqttMessage, topic));

      options.setCurrentMqttAction(MqttActions.NONE);
    }//end if isConnected
  }

  @Override
  public void subscribe(String topic, int qos) throws Exception 
  {
    // Blocks until the broker acknowledges the subscription; does nothing when not connected.
    if( isConnected())
    {
      options.setCurrentMqttAction(MqttActions.SUBSCRIBE);

      IMqttToken tok = mqttClient.subscribe(topic, qos );
      tok.waitForCompletion();

      options.setCurrentMqttAction(MqttActions.NONE);
    }
  }

  @Override
  public void unsubscribe(String topic) throws Exception {
    if( isConnected())
    {
      options.setCurrentMqttAction(MqttActions.UNSUBSCRIBE);

      IMqttToken tok = mqttClient.unsubscribe(topic);
      tok.waitForCompletion();

      options.setCurrentMqttAction(MqttActions.NONE);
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
    // Lets up to 10000 messages wait for acknowledgement at once.
    mqttConnectOptions.setMaxInflight(10000);


    //Login options
    setLoginOptions(mqttConnectOptions);

    //Last Will and Testament options
    setLastWillAndTestamentOptions(mqttConnectOptions);

    return mqttConnectOptions;
  }

  private void setLoginOptions(MqttConnectOptions mqttConnectOptions) throws Exception {
    // Any TLS connection gets the station's client socket factory for the configured TLS version,
    // but only when the crypto manager is a BCertManagerService; otherwise no socket factory is
    // set here.
    if(enableSSL) {
      if (options.getConnectionType() == BMqttConnectionType.UserLoginOverSSL) {
        mqttConnectOptions.setUserName(username);
        mqttConnectOptions.setPassword(password.getValue().toCharArray());
      }

      ICryptoManager cryptoManager = CertManagerFactory.getInstance();
      BCertManagerService bCertManagerService = null;
      SocketFactory socketFactory = null;
      if (cryptoManager instanceof BCertManagerService) {
        bCertManagerService = (BCertManagerService) cryptoManager;
        socketFactory = bCertManagerService.getClientSocketFactory(new ClientTlsParameters(options.getSslVersion().getTag()));
        mqttConnectOptions.setSocketFactory(socketFactory);
      }

    }
  }

  private void setLastWillAndTestamentOptions(MqttConnectOptions mqttConnectOptions)
  {
    // Under the MQTT standard the broker publishes this will message to topicLWT if the client
    // drops without a clean disconnect.
    if(enableLWT)
    {
      mqttConnectOptions.setWill(topicLWT, messageForLWT.getBytes(), qosLWT, retainedForLWT);
    }

  }

  /**
   * Sends one message on a pool thread. The connection is checked again because the task may run
   * after the link dropped; the topic is returned even when the send was skipped, and null only
   * when publish threw.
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
        if (!pubErrorLogged)  {
          logger.fine(BAbstractMqttDevice.lex.getText("publishMessageLost", new Object[]{e.getMessage()}));
          pubErrorLogged = true;
        }
      }
      return null;
    }

  }

  /**
   * Delivers one incoming message to the matching points on a pool thread; returns the topic, or
   * null after logging if updatePoints throws.
   */
  public static class MqttSubsCallable implements Callable<String>
  {
    private String topic;
    private BAbstractMqttDevice device;
    private MqttMessage message;


    public MqttSubsCallable(BAbstractMqttDevice device, String topic, MqttMessage message)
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
        logger.fine(e.getMessage());
      }
      return null;
    }

  }

  /**
   * Removes this client id from the network's list, shuts the pool and, if the device reports no
   * broker connection, blocks this thread in a retry loop: wait, stop if a disconnect is marked,
   * otherwise ask the device to connect again, until the device reports connected.
   */
  @Override
  public void connectionLost(Throwable cause)
  {
    logger.fine(options.getClientID() + ": " + cause.getMessage());

    device.getMqttClientDriverNetwork().removeClientIdFromList(options.getClientID());

    String message = BAbstractMqttDevice.lex.get("connLost");
    executorService.shutdown();
    device.setStatusMessage(message);
    if (!device.isClientConnectedToBroker()){
      do
      {
        try
        {
          // Read on each pass from the mqtt.connectionLostWaitingTime system property in
          // milliseconds, 30000 when unset; for example a value of 5000 retries every 5 seconds.
          int waitingTime =
            AccessController.doPrivileged((PrivilegedAction<Integer>) () ->  Integer.getInteger("mqtt.connectionLostWaitingTime", 30000));
          Thread.sleep(waitingTime);
        }
        catch (InterruptedException e){
          device.setStatusMessage(message);
          Thread.currentThread().interrupt();
          // An interrupt restores the thread's flag and ends the retry loop.
          break;
        }
        if (options.getCurrentMqttAction().equals(MqttActions.DISCONNECT)) break;
        try
        {
          // A failed reconnect is only logged, and the loop tries again after the next wait.
          device.doConnect();
        }
        catch (Exception e)
        {
          logger.info(e.getMessage());
        }
      } while ( !device.isClientConnectedToBroker());
    }
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    // Messages are dropped while the device reports no broker connection.
    if(device.isClientConnectedToBroker()){
      executorService.submit(
        new MqttSubsCallable(device, topic, message)
      );
    }
  }

  /**
   * Each matching point gets its own wrapper around the same message. A failing point does not
   * stop the updates for the remaining points.
   */
  private static void updatePoints(BAbstractMqttDevice device, String topic, MqttMessage message){
    // An exception from this lookup is outside the try below and reaches MqttSubsCallable.call,
    // which logs it.
    MqttSubscriberTopics subscriberMaps = device.getAuthenticator(false).getSubscriberMap();
    try {
      // If finding the points itself fails, the outer handler logs it and no point is updated.
      for(BMqttClientAbstractSubscriberPoint subscriberPoint : subscriberMaps.findAllSubscribedPoints(topic)){
        try {
          MqttMessagePaho pahoMessage = new MqttMessagePaho(message);
          subscriberPoint.saveValueToPoint(pahoMessage);
        } catch ( Exception e ) {
          logger.fine(e.getMessage());
          logger.warning(BAbstractMqttDevice.lex.get("couldNotSubscribe"));
        }
      }

    } catch ( Exception e ) {
      logger.fine(e.getMessage());
      logger.warning(BAbstractMqttDevice.lex.get("couldNotSubscribe"));
    }
  }


  /**
   * No per-delivery tracking is done; publish outcomes are seen only in MqttPubCallable.
   */
  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {

  }

}
