// Stand-in for the LonWorks driver framework's application buffer: one LON message with its addressing and service (javax.baja.lonworks.io).
package javax.baja.lonworks.io;

public abstract class AppBuffer
{
}

