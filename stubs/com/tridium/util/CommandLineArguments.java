// Stand-in for the framework's command line parser (com.tridium.util.CommandLineArguments): "-name:value"
// or "-name" arguments are options, the rest parameters (an empty one when all are options).
package com.tridium.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandLineArguments
{
  public CommandLineArguments(String[] args)
  {
    List<String> params = new ArrayList<>();
    for (String a : args)
    {
      if (a.startsWith("-") && a.length() > 1)
      {
        int i = a.indexOf(':');
        if (i < 0) map.put(a.substring(1), "");
        else map.put(a.substring(1, i), a.substring(i + 1));
      }
      else params.add(a);
    }
    if (params.isEmpty() && args.length > 0) params.add("");   // options only: one empty parameter (no command)
    options = map.keySet().toArray(new String[0]);
    optionValues = map.values().toArray(new String[0]);
    parameters = params.toArray(new String[0]);
  }

  public String getOption(String name) { return map.get(name); }
  public String getOption(String name, String def) { String v = map.get(name); return v != null ? v : def; }
  public boolean hasOption(String name) { return map.containsKey(name); }
  /** The option's value as a number, the default when it is not given. */
  public int getIntOption(String name, int def) { String v = map.get(name); return v == null ? def : Integer.parseInt(v.trim()); }
  /** True when -usage, -? or -help is given. */
  public boolean hasHelpOption() { return hasOption("usage") || hasOption("?") || hasOption("help"); }

  public final String[] options;
  /** The value of each option (parallel to options; "" for a bare -name). */
  public final String[] optionValues;
  public final String[] parameters;
  private final Map<String, String> map = new LinkedHashMap<>();
}
