/*
 * Adapts the AWS IoT device SDK client to the driver's MQTT client interface, authenticating with
 * a certificate and private key taken from the platform keystore. connect must come first: it
 * builds an in-memory keystore for the configured alias, creates the SDK client, applies
 * clean-session, timeout, keep-alive and last-will settings from the device, starts a worker pool
 * and opens the connection. Publish, subscribe and unsubscribe do nothing while disconnected, and
 * otherwise mark the current action in the shared options while they run. Publishes are queued on
 * the pool, and subscriptions hand the pool to a topic object. disconnect closes the connection
 * and stops the pool.
 */
package com.tridium.mqttClientDriver.clients.aws;

import com.amazonaws.services.iot.client.AWSIotConnectionStatus;
import com.amazonaws.services.iot.client.AWSIotMessage;
import com.amazonaws.services.iot.client.AWSIotMqttClient;
import com.amazonaws.services.iot.client.AWSIotQos;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.mqttClientDriver.BAbstractMqttDevice;
import com.tridium.mqttClientDriver.authenticator.IBasicMqttOptions;
import com.tridium.mqttClientDriver.clients.INiagaraMqttClient;
import com.tridium.mqttClientDriver.util.MqttActions;
import com.tridium.nre.util.NamedThreadFactory;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.baja.sys.LocalizableRuntimeException;

public class MqttClientAwsIoT implements INiagaraMqttClient {

  protected final static Logger logger = Logger.getLogger("abstractMqttDriver.mqttClient");

  /**
   * Created in connect and shut down in disconnect; stays null until connect reaches pool
   * creation.
   */
  private ThreadPoolExecutor executorService;
  private final IBasicMqttOptions connectOptions;
  private AWSIotMqttClient awsIotMqttClient;

  //Thread Pool variables
  private static final int corePoolSize = 1;
  private static final int maximumPoolSize = 5;
  private static final int poolKeepAlive = 500;

  public MqttClientAwsIoT(IBasicMqttOptions connectOptions){
    this.connectOptions = connectOptions;
  }

  public void connect() throws Exception {

    String clientEndpoint = connectOptions.getBrokerEndpoint();
    String clientId = connectOptions.getClientID();
    String alias = connectOptions.getCertificateAlias();
    // A fresh random password on every connect, a 128-bit random number written in base 32. It
    // protects the key entry in the in-memory keystore and is passed to the SDK client so that the
    // client can read that entry back. It is never null, so getKeyStore always takes its password
    // branch from here.
    String keyPassword = new BigInteger(128, new SecureRandom()).toString(32);

    KeyStore keyStore = getKeyStore(alias, keyPassword);

    // getKeyStore throws on any failure, keeping the cause of a bad alias or unreadable key.
    this.awsIotMqttClient = new AWSIotMqttClient(clientEndpoint, clientId, keyStore, keyPassword);

    // Set all the configs for client
    setupClientWithOptions();
    // The pool is created before connect, so publish and subscribe always find it once
    // isConnected is true.
    // The client ID in the thread name tells apart the pools of different devices.
    String threadName = "MQTTThreadPool-" + clientId;
    // With an unbounded queue, ThreadPoolExecutor only starts threads beyond the core size when
    // the queue is full, which never happens. Tasks therefore run on one thread in submission
    // order, and the keep-alive only affects threads above the core size.
    this.executorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, poolKeepAlive,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new NamedThreadFactory(threadName));
    // Connecting last ensures that clean session, keep-alive and the will message are already set,
    // since MQTT sends them in the CONNECT packet.
    awsIotMqttClient.connect();
  }

  /**
   * Copies the certificate and private key stored under the alias in the platform keystore into a
   * new keystore of the JVM default type, using a chain of just that one certificate.
   */
  private static KeyStore getKeyStore(String alias, String password) {
    KeyStore keyStore = null;
    Key privateKey = null;

    try {
      CoreCryptoManager coreCryptoManager = CoreCryptoManager.get();
      ICoreKeyStore kStore = coreCryptoManager.getKeyStore();
      X509Certificate mqttCertificate = kStore.getCertificate(alias);
      Certificate[] certChain = new Certificate[] { mqttCertificate };
      // The key is requested from the platform store with a null password.
      privateKey = getPrivateKey(alias, null);
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading from null initializes an empty store; setKeyEntry throws if the store was never
      // loaded.
      keyStore.load(null);

      if(password != null) {
        keyStore.setKeyEntry(alias, privateKey, password.toCharArray(), certChain);
      } else {
        keyStore.setKeyEntry(alias, privateKey.getEncoded(), certChain);
      }

      return keyStore;

    } catch (Exception e) {
      // Every failure is reported with its cause.
      throw new IllegalStateException("Unable to load certificate or key for alias: " + alias, e);
    }
  }

  private static Key getPrivateKey(String alias, String password) throws Exception {
    CoreCryptoManager coreCryptoManager = CoreCryptoManager.get();
    ICoreKeyStore kStore = coreCryptoManager.getKeyStore();
    return kStore.getKey(alias, (password == null ? null : password.toCharArray()));
  }

  public void disconnect() throws Exception {
    try {
      this.awsIotMqttClient.disconnect();
      logger.fine("Client:" + connectOptions.getClientID() + " disconnected.");
    } finally {
      // Runs even if the disconnect throws; shutdown refuses new tasks but lets tasks already
      // queued finish.
      if (this.executorService != null) {
        this.executorService.shutdown();
      }
    }
  }

  public void publish(String topic, int qos, String message, boolean retained) throws Exception {
    if(isConnected()) {
      connectOptions.setCurrentMqttAction(MqttActions.PUBLISH);
      // Returns once the task is queued, so the action goes back to NONE before the message is
      // actually sent.
      this.executorService.submit(new MqttAwsPubCallable(topic, awsIotMqttClient, qos, message));
      connectOptions.setCurrentMqttAction(MqttActions.NONE);
    }
  }

  public void subscribe(String topic, int qos) throws Exception {
    if(isConnected()) {
      connectOptions.setCurrentMqttAction(MqttActions.SUBSCRIBE);
      try {
        // Maps the numeric level to the SDK enum; the finally below restores NONE even if this
        // call or the subscribe throws.
        AWSIotQos awsIotQos = AWSIotQos.valueOf(qos);
        MqttAwsTopic awsTopic = new MqttAwsTopic(topic, awsIotQos, executorService, connectOptions);
        awsIotMqttClient.subscribe(awsTopic);
      } finally {
        connectOptions.setCurrentMqttAction(MqttActions.NONE);
      }
    }
  }

  public void unsubscribe(String topic) throws Exception {
    if(isConnected()) {
      connectOptions.setCurrentMqttAction(MqttActions.UNSUBSCRIBE);
      this.awsIotMqttClient.unsubscribe(topic);
      connectOptions.setCurrentMqttAction(MqttActions.NONE);
    }
  }

  /**
   * False before connect creates a client, and for any SDK status other than CONNECTED.
   */
  public boolean isConnected() {
    return ((this.awsIotMqttClient != null) &&
            (this.awsIotMqttClient.getConnectionStatus() == AWSIotConnectionStatus.CONNECTED));
  }

  // Multi-topic subscribing not supported by AWS IoT Client Library
  public void subscribe(String[] topics, int[] qos) throws Exception {

    throw new LocalizableRuntimeException("Subscribing to multiple topics is not supported for AWS IoT.",
            null);
  }

  // Multi-topic unsubscribing not supported by AWS IoT Client Library
  public void unsubscribe(String[] topicsArray) throws Exception {

    throw new LocalizableRuntimeException("Unsubscribing from multiple topics is not supported for AWS IoT.",
            null);
  }

  /**
   * Reads the session, timeout and keep-alive settings and the last-will topic, QoS and text from
   * the device, which must be a BAbstractMqttDevice for the casts to succeed; connect calls this
   * after creating the client and before connecting.
   */
  private void setupClientWithOptions() {

    this.awsIotMqttClient.setCleanSession(((BAbstractMqttDevice) connectOptions.getDevice()).getCleanSession());
    this.awsIotMqttClient.setConnectionTimeout(((BAbstractMqttDevice) connectOptions.getDevice()).getConnectionTimeout());
    this.awsIotMqttClient.setKeepAliveInterval(((BAbstractMqttDevice) connectOptions.
            getDevice()).getKeepAlive());

    // The selected entry's ordinal is used directly as the QoS number, so the first entry gives 0
    // and the second gives 1.
    int qos = ((BAbstractMqttDevice) connectOptions.getDevice()).getQosForLWT().getOrdinal();
    AWSIotQos awsQos = AWSIotQos.valueOf(qos);
    AWSIotMessage lwtMsg = new AWSIotMessage(((BAbstractMqttDevice) connectOptions.getDevice()).getTopicForLWT(),
            awsQos, ((BAbstractMqttDevice) connectOptions.getDevice()).getMessageForLWT());

    this.awsIotMqttClient.setWillMessage(lwtMsg);
  }
}
