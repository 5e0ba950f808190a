// Stand-in for the platform CCN service's comm settings (com.tridium.platCcn): the serial port, host
// baud rate, the station's own bus address, the reply timeout and the acknowledger flags.
package com.tridium.platCcn;

public class CcnCommProps
{
  public CcnCommProps(String commPort, int baudRate, byte elemAddr, byte busAddr, short responseTimeout,
                      boolean alarmAcknowledger, boolean broadcastAcknowledger)
  {
    this.commPort = commPort;
    this.baudRate = baudRate;
    this.elemAddr = elemAddr;
    this.busAddr = busAddr;
    this.responseTimeout = responseTimeout;
    this.alarmAcknowledger = alarmAcknowledger;
    this.broadcastAcknowledger = broadcastAcknowledger;
  }

  public String getCommPort() { return commPort; }
  public int getBaudRate() { return baudRate; }
  public int getElemAddr() { return elemAddr & 0xFF; }
  public int getBusAddr() { return busAddr & 0xFF; }
  /** Milliseconds; the network hands it in as a short, so it is read back as unsigned. */
  public int getResponseTimeout() { return responseTimeout & 0xFFFF; }
  public boolean isAlarmAcknowledger() { return alarmAcknowledger; }
  public boolean isBroadcastAcknowledger() { return broadcastAcknowledger; }

  private final String commPort;
  private final int baudRate;
  private final byte elemAddr, busAddr;
  private final short responseTimeout;
  private final boolean alarmAcknowledger, broadcastAcknowledger;
}
