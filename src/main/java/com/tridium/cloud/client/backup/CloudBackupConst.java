package com.tridium.cloud.client.backup;

/**
 * Defines constants specific to CloudBackup.
 */
@SuppressWarnings("squid:S00115") // Constant names
public interface CloudBackupConst
{
  /**
   * The ordinal, tag and range all describe the same default share mode and should change
   * together.
   */
  int SHARE_MODE_DEFAULT_ORDINAL = 0;
  String SHARE_MODE_DEFAULT_TAG = "default";
  String SHARE_MODE_DEFAULT_RANGE = "default";
}
