// Stand-in for the framework's crypto core (com.tridium.crypto.core.io): the exemption store kept in a
// file, one encoded exemption a line. Changes stay in memory until save().
package com.tridium.crypto.core.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tridium.crypto.core.cert.NHostExemption;

public class CoreExemptionStore
  implements ICoreExemptionStore
{
  public CoreExemptionStore(File file) { this.file = file; }

  public synchronized void load() throws Exception
  {
    Map<String, NHostExemption> m = new LinkedHashMap<>();
    if (file.isFile())
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        if (!line.trim().isEmpty())
        {
          NHostExemption e = NHostExemption.decodeFromString(line.trim());
          m.put(e.getHost(), e);
        }
    map = m;
  }

  public synchronized void save() throws Exception
  {
    List<String> lines = new ArrayList<>();
    for (NHostExemption e : map().values())
      if (!e.isTransient()) lines.add(e.encodeToString());
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
  }

  public long getLastModified() { return file.lastModified(); }
  public boolean isReadOnly() { return false; }

  public synchronized Enumeration<NHostExemption> exemptions() throws Exception
  {
    return Collections.enumeration(new ArrayList<>(map().values()));
  }

  public synchronized NHostExemption getExemption(String host) throws Exception { return map().get(host); }
  public synchronized void setExemption(NHostExemption exemption) throws Exception { map().put(exemption.getHost(), exemption); }
  public synchronized void deleteExemption(String host) throws Exception { map().remove(host); }

  private Map<String, NHostExemption> map() throws Exception
  {
    if (map == null) load();
    return map;
  }

  private final File file;
  private Map<String, NHostExemption> map;
}
