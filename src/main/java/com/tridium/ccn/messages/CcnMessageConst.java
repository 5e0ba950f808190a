package com.tridium.ccn.messages;

/**
 * Constants of CCN messages.
 */
public interface CcnMessageConst
{
  /** The name of a table addressed by type and instance rather than by name. */
  byte[] NO_TABLE_NAME = null;
}
