package com.tridium.ccn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tridium.ccn.exceptions.CcnRuntimeException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

class CcnTunnelTest
{
  @Test
  void aTunnelMessageTooShortIsRefusedWithItsErrorCode()
  {
    DatagramPacket packet = new DatagramPacket(new byte[4], 4);
    CcnRuntimeException e = assertThrows(CcnRuntimeException.class,
      () -> new UDPUnsolicitedReceiveProcesser(packet, (DatagramSocket)null, null, 0, 0, false));
    assertEquals(6488178, e.getCode());
  }
}
