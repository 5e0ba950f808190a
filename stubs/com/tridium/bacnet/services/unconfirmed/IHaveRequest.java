// Stand-in for the BACnet driver's I-Have request: a device telling it has an object (com.tridium.bacnet.services.unconfirmed).
package com.tridium.bacnet.services.unconfirmed;

public class IHaveRequest
{
  /** A Who-Has job result ("device,object,name") as a line of text. */
  public static String fromJob(String job)
  {
    String[] f = job.split(",", 3);
    return f.length < 3 ? job + "\n" : "device " + f[0] + " has " + f[1] + " (" + f[2] + ")\n";
  }
}

