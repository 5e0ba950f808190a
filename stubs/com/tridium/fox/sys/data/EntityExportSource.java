// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): something on a station
// that exports its entities to a system index.
package com.tridium.fox.sys.data;

public interface EntityExportSource
{
  boolean isEntityExportEnabled();
}
