// Stand-in for the basic driver framework's serial comm (com.tridium.basicdriver.serial): a comm on
// the serial port of its network's serialPortConfig, opened at start and closed at stop.
package com.tridium.basicdriver.serial;

import com.tridium.basicdriver.comm.Comm;
import com.tridium.basicdriver.comm.CommReceiver;

import javax.baja.serial.BISerialPort;

public class SerialComm extends Comm
{
  public SerialComm(BSerialNetwork network, CommReceiver receiver)
  {
    super(network, receiver);
    this.serialNetwork = network;
  }

  public boolean started()
    throws Exception
  {
    port = serialNetwork.getSerialPortConfig().open(serialNetwork.getName());
    setStreams(port.getInputStream(), port.getOutputStream());
    return super.started();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    if (port != null) port.close();
    port = null;
  }

  private final BSerialNetwork serialNetwork;
  private BISerialPort port;
}
