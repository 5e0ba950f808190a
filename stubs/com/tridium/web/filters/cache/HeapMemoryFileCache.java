// Stand-in for the web server's in-memory file cache (com.tridium.web.filters.cache.HeapMemoryFileCache):
// named caches of file contents by request path, that a warmup fills ahead of the first request.
package com.tridium.web.filters.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.file.BIFile;

public final class HeapMemoryFileCache
{
  private HeapMemoryFileCache() {}

  /** Read the file into the named cache under the path. */
  public static void warmup(String path, String cacheName, BIFile file)
    throws IOException
  {
    byte[] bytes;
    try (InputStream in = file.getInputStream()) { bytes = in.readAllBytes(); }
    CACHES.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<>()).put(path, bytes);
  }

  /** The cached bytes of the path in the named cache; null when not cached. */
  public static byte[] get(String cacheName, String path)
  {
    Map<String, byte[]> c = CACHES.get(cacheName);
    return c == null ? null : c.get(path);
  }

  private static final Map<String, Map<String, byte[]>> CACHES = new ConcurrentHashMap<>();
}
