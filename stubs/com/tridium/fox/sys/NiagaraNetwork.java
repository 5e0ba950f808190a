// Stand-in for the framework's fox protocol (com.tridium.fox.sys.NiagaraNetwork): the network of
// remote stations this one knows, by name.
package com.tridium.fox.sys;

public interface NiagaraNetwork
{
  NiagaraStation getStation(String name);
}
