package com.tridium.alarm.db.file;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The most recently used blocks of an alarm store; a dirty block is written back when it leaves
 * the cache and on flush.
 */
class BlockCache
{
  BlockCache(AlarmStore store, int size)
  {
    this.store = store;
    this.size = size;
  }

  /** The cached block, or null. */
  Block getBlock(int index) { return blocks.get(index); }

  void add(Block block)
    throws IOException
  {
    blocks.put(block.getIndex(), block);
    Iterator<Block> it = blocks.values().iterator();
    while (blocks.size() > size)
    {
      Block eldest = it.next();
      store.writeBlock(eldest);
      it.remove();
    }
  }

  /** Writes every dirty block to the file. */
  void flush()
    throws IOException
  {
    for (Block b : blocks.values()) store.writeBlock(b);
  }

  private final AlarmStore store;
  private final int size;
  private final Map<Integer, Block> blocks = new LinkedHashMap<>(16, 0.75f, true);
}
