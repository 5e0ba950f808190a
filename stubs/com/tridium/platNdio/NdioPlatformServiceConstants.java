// Stand-in for the platform's IO-board daemon client constants (com.tridium.platNdio): the ndio
// enums implement this interface; no constant of it is read by the parts in the build yet.
package com.tridium.platNdio;

public interface NdioPlatformServiceConstants
{
}
