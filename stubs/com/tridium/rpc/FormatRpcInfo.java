// Stand-in for the framework's format RPC (com.tridium.rpc.FormatRpcInfo): one format to run at the
// station: the ord of the format value and the ord of the object it formats.
package com.tridium.rpc;

public class FormatRpcInfo
  implements java.io.Serializable
{
  public FormatRpcInfo(String formatOrd, String targetOrd) { this.formatOrd = formatOrd; this.targetOrd = targetOrd; }

  public String getFormatOrd() { return formatOrd; }
  public String getTargetOrd() { return targetOrd; }

  private final String formatOrd, targetOrd;
}
