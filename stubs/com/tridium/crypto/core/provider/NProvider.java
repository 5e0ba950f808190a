// Stand-in for the framework's crypto core (com.tridium.crypto.core.provider): a snapshot of a JCA
// provider (name, version, description, services by type) that can travel as text.
package com.tridium.crypto.core.provider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NProvider
  implements IProvider
{
  private NProvider(String name, double version, String description, Map<String, Map<String, String>> sections)
  {
    this.name = name;
    this.version = version;
    this.description = description;
    this.sections = sections;
  }

  public static NProvider make(Provider p)
  {
    Map<String, Map<String, String>> s = new TreeMap<>();
    for (Provider.Service svc : p.getServices())
      s.computeIfAbsent(svc.getType(), k -> new TreeMap<>()).put(svc.getAlgorithm(), svc.getClassName());
    return new NProvider(p.getName(), p.getVersion(), p.getInfo(), s);
  }

  /** The providers installed in this JVM. */
  public static NProvider[] getProviders()
  {
    Provider[] ps = Security.getProviders();
    NProvider[] r = new NProvider[ps.length];
    for (int i = 0; i < ps.length; i++) r[i] = make(ps[i]);
    return r;
  }

  public String getName() { return name; }
  public double getVersion() { return version; }
  public String getDescription() { return description; }

  public Enumeration<? extends IProviderSection> sections()
  {
    List<IProviderSection> list = new ArrayList<>();
    for (Map.Entry<String, Map<String, String>> e : sections.entrySet())
    {
      List<IProviderEntry> entries = new ArrayList<>();
      for (Map.Entry<String, String> x : e.getValue().entrySet())
        entries.add(new IProviderEntry() { public String getKey() { return x.getKey(); } public String getValue() { return x.getValue(); } });
      String sectionName = e.getKey();
      list.add(new IProviderSection()
      {
        public String getName() { return sectionName; }
        public Enumeration<? extends IProviderEntry> entries() { return Collections.enumeration(entries); }
      });
    }
    return Collections.enumeration(list);
  }

  /** Lines: name, version, description (base64), then "type algorithm class" per service. */
  public String encodeToString()
  {
    StringBuilder b = new StringBuilder(name).append('\n').append(version).append('\n')
      .append(Base64.getEncoder().encodeToString(description.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    for (Map.Entry<String, Map<String, String>> e : sections.entrySet())
      for (Map.Entry<String, String> x : e.getValue().entrySet())
        b.append('\n').append(e.getKey()).append(' ').append(x.getKey()).append(' ').append(x.getValue());
    return b.toString();
  }

  public static NProvider decodeFromString(String s)
  {
    String[] lines = s.split("\n");
    Map<String, Map<String, String>> sections = new TreeMap<>();
    for (int i = 3; i < lines.length; i++)
    {
      String[] f = lines[i].split(" ", 3);
      sections.computeIfAbsent(f[0], k -> new TreeMap<>()).put(f[1], f.length > 2 ? f[2] : "");
    }
    return new NProvider(lines[0], Double.parseDouble(lines[1]),
      new String(Base64.getDecoder().decode(lines[2]), java.nio.charset.StandardCharsets.UTF_8), sections);
  }

  private final String name;
  private final double version;
  private final String description;
  private final Map<String, Map<String, String>> sections;
}
