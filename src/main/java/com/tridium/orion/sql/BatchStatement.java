package com.tridium.orion.sql;

import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionType;

/**
 * A batch of one kind of statement (insert, update, persist or delete) for the objects of one
 * Orion type: objects are added, then run together by execute.
 */
public interface BatchStatement
{
  /** Add an object of the batch's type. */
  void add(BIOrionObject object);

  BIOrionObject get(int index);

  int size();

  void clear();

  OrionType getOrionType();

  /** How many statements are sent at a time; 0 sends them all at once. */
  void setChunkSize(int chunkSize);

  int getChunkSize();

  /** Run the statements for the objects added, then clear the batch. */
  void execute();
}
