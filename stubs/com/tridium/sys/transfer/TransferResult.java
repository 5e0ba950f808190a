// Stand-in for the host's transfer (com.tridium.sys.transfer.TransferResult): what a copy into a
// target did: the names the copies were inserted under.
package com.tridium.sys.transfer;

public class TransferResult
{
  public TransferResult(String[] insertNames) { this.insertNames = insertNames.clone(); }

  public String[] getInsertNames() { return insertNames.clone(); }

  private final String[] insertNames;
}
