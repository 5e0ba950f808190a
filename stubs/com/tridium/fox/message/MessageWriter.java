// Stand-in for the framework's fox protocol (com.tridium.fox.message): writes messages in their
// wire form (FoxMessage.write) to a stream.
package com.tridium.fox.message;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class MessageWriter
  extends DataOutputStream
{
  public MessageWriter(OutputStream out) { super(out); }
}
