/*
 * Checks two edge I/O messages at the byte level: a driver-parameter message built from driver
 * params, and an analog update that is encoded and then read back through a typed input stream.
 */
package com.tridium.edgeIo.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.edgeIo.datatypes.BEdgeIoDriverParams;
import com.tridium.ndriver.io.TypedInputStream;

import org.junit.jupiter.api.Test;

class EdgeIoMessagesTest
{
  @Test
  void driverParamsSendZeroTimeoutWhenCommLossDefaultsAreOff()
  {
    BEdgeIoDriverParams params = new BEdgeIoDriverParams();
    params.setPollDelay(300);
    params.setDebugLevel(2);
    params.setCommLossTimeout(60);
    params.setEnableCommLossDefaults(false);
    // With comm-loss defaults off, the expected bytes end in zero even though the timeout was set
    // to 60.
    assertArrayEquals(new byte[] { 7, 1, 44, 2, 0, 0 }, new SetDriverParam(params).toByteArray());

    params.setEnableCommLossDefaults(true);
    // Turning the flag on changes only the last expected byte, from 0 to 60, so the timeout
    // reaches the message once defaults are enabled.
    assertArrayEquals(new byte[] { 7, 1, 44, 2, 0, 60 }, new SetDriverParam(params).toByteArray());
  }

  @Test
  void updateAnalogDecodesWhatItEncodes()
  {
    byte[] bytes = new UpdateAnalog(0x1203, 21.5f).toByteArray();
    TypedInputStream in = new TypedInputStream(bytes, 0, bytes.length);
    // The message type is read first as an unsigned byte, which leaves the stream at the body that
    // fromInputStream then decodes.
    assertEquals(BEdgeIoMessageTypeEnum.UPDATE_ANALOG, in.readUnsigned8());
    UpdateAnalog msg = new UpdateAnalog();
    msg.fromInputStream(in);
    assertEquals(0x1203, msg.pointId);
    assertEquals(21.5f, msg.value);
  }
}
