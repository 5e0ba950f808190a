package com.tridium.orion;

/**
 * One step of an Orion app's schema upgrade: it takes the app's tables from one schema version to
 * a later one (OrionAppSchemaManager chains the steps).
 */
public interface ISchemaUpgrader
{
  BSchemaVersion getFromVersion();

  BSchemaVersion getToVersion();

  /** Upgrade the app's tables in the database; the session's transaction is committed by the caller. */
  void upgrade(BLocalOrionDatabase db, BIOrionApp app, OrionSession session)
    throws Exception;
}
