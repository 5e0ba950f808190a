package com.tridium.edgeIo.discover;

import com.tridium.edgeIo.BEdgeIoNetwork;
import com.tridium.edgeIo.datatypes.BEdgeIoPointDiscoverParams;
import com.tridium.edgeIo.enums.BEdgeIoTypeEnum;
import com.tridium.edgeIo.point.BEdgeIoPointDeviceExt;
import com.tridium.platEdgeIo.BEdgeIoPlatformService;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUnrestrictedFolder;

/**
 * Read the available point capabilities from the platform's point description
 * file, create the items in the point extension's virtual folder.
 * 
 * If the description file cannot be read, a built-in default description is used.
 */
@NiagaraType
public class BEdgeIoPointDiscoverJob extends BJob
{
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgeIoPointDiscoverJob.class);

  /**
   *  default constructor.
   */
  public BEdgeIoPointDiscoverJob()
  {
  }

  /**
   *  constructor .
   */
  public BEdgeIoPointDiscoverJob(BEdgeIoNetwork n)
  {
    super();
    net = n;
  }

  /**
   * Discover the points listed in the point description file.
   * @param cx the Context for the job
   */
  public void doRun(Context cx) throws Exception
  {
    // Fails with a NullPointerException when built with the default constructor, since net is then
    // null.
    BEdgeIoPointDeviceExt pntExt = net.getLocal().getPoints();

    BUnrestrictedFolder fldr = new BUnrestrictedFolder();
    JPoints[] jpts = getJPointArray();
    for (int i = 0; i < jpts.length; i++)
    {
      BEdgeIoTypeEnum typ = jpts[i].getIoType();
      int[] idx   = jpts[i].idx;
      int[] ids   = jpts[i].ids;
      String modes  = jpts[i].modes;
      
      // Iterates over ids but indexes idx too; a group with more ids than idx throws
      // ArrayIndexOutOfBoundsException.
      for (int n=0; n<ids.length; n++)
      {
        BEdgeIoPointDiscoverParams pdp = new BEdgeIoPointDiscoverParams( typ, idx[n], ids[n], modes);
        // "d?" makes the folder assign a unique name to each entry.
        fldr.add("d?", pdp);
      }
    }
    
    // Discovered points go to the point extension in one batch; success follows only if that
    // returns.
    pntExt.fireDiscoveredPoints(fldr);
    success();
  }

  /**
   * Cancel discovery.
   * @param cx the Context for the job
   */
  public void doCancel(Context cx) throws Exception
  {
  }

  /**
   * Return the array of point groups described in the point description file.
   * @throws Exception 
   */
  public JPoints[] getJPointArray() throws Exception
  {
    BEdgeIoPlatformService service = (BEdgeIoPlatformService) Sys.getService(BEdgeIoPlatformService.TYPE);

    byte[] incoming;
    try
    {
      // Any failure to read the platform file falls back to the built-in description below.
      incoming = service.pointDescriptionFileRead();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      net.getLocal().getLogger().warning("Failed to open point description file, open default!");
      // The fallback is parsed the same way as the file, so it must keep the same JSON layout.
      incoming = pointDescriptor.getBytes(Charset.forName("UTF-8"));
    }
    return JDescriptionFileReader.parse( new ByteArrayInputStream(incoming) );
  }

  BEdgeIoNetwork net = null;
  
  /**
   * The default point description file's content.
   */
  static final String pointDescriptor = 
      "{ \"points\" : ["
      + "    { \"type\" : \"UI\", \"idx\" : \"1-5\", \"ids\" : \"201-205\", \"modes\" : \"voltageInput, resistanceInput, pulseInput\" },"
      + "    { \"type\" : \"AO\", \"idx\" : \"1-2\", \"ids\" : \"301-302\", \"modes\" : \"voltageOutput\" },"
      + "    { \"type\" : \"DO\", \"idx\" : \"1-3\", \"ids\" : \"501-503\", \"modes\" : \"dryContactOutput\" }"
      + " ]}"; 
  
}
