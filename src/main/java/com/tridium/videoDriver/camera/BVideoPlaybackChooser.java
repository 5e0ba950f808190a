package com.tridium.videoDriver.camera;

import java.util.Hashtable;
import java.util.ListIterator;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

/**
 * The component allows the end user to choose the video playback
 * from the cameras in the station.
 */
public class BVideoPlaybackChooser
  extends BComponent
{

  //region Properties

  public static final Property mostRecentCameraViewed = newProperty(0, BOrd.NULL, null);

  public BOrd getMostRecentCameraViewed()
  {
    return (BOrd) get(mostRecentCameraViewed);
  }

  ;

  public void setMostRecentCameraViewed(BOrd v)
  {
    set(mostRecentCameraViewed, v, null);
  }

  ;

  public static final Property excludeCameras = newProperty(0, BOrdList.NULL, BFacets.make("multiLine", BBoolean.TRUE));

  public BOrdList getExcludeCameras()
  {
    return (BOrdList) get(excludeCameras);
  }

  ;

  public void setExcludeCameras(BOrdList v)
  {
    set(excludeCameras, v, null);
  }

  ;
  //endregion Properties

  //region Actions

  public static final Action getAllCameras = newAction(2048, null);

  public BOrdList getAllCameras()
  {
    return (BOrdList) invoke(getAllCameras, null, null);
  }

  ;
  //endregion Actions

  //region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BVideoPlaybackChooser.class);
  //endregion Type

  protected Object gettingCachedCameres = new Object();
  /**
   * Guarded by gettingCachedCameres; null means no list has been built yet.
   */
  protected BOrdList cachedCameras = null;
  protected long cachedCamerasTime = 0;

  /**
   * Returns the camera list, rebuilding it only when it is missing or older than 30 seconds, so
   * repeated calls do not walk the whole station each time.
   */
  public BOrdList getAllCamerasUsingCache()
  {
    synchronized (gettingCachedCameres)
    {
      // Refresh the cached camera list every 30 seconds
      if (this.cachedCameras == null || Clock.ticks() - this.cachedCamerasTime > 30 * 1000)
      {
        // The timestamp is taken after the fetch, so the 30 seconds count from when the list was
        // built.
        this.cachedCameras = getAllCameras();
        this.cachedCamerasTime = Clock.ticks();
        return this.cachedCameras;
      }
      else
        return this.cachedCameras;
    }
  }

  /**
   * Read access over fox is enough because this only returns the cached list.
   */
  @NiagaraRpc(transports = @Transport(type = TransportType.fox), permissions = "r")
  public BOrdList getAllCamerasUsingCacheRPC(Object obj, Context cx)
  {
    return getAllCamerasUsingCache();
  }

  /**
   * Walks the station for cameras and returns slot path ords for those not excluded and not in
   * hidden slots.
   */
  public BOrdList doGetAllCameras()
  {
    // Gather all the BIVideoCameras in this station.
    Array<BIVideoCamera> videoCamerasArray = new Array(BIVideoCamera.class);
    getVideoCameras(null, videoCamerasArray);

    // Iterate thru the array and return a BOrdList of the cameras
    ListIterator<BIVideoCamera> i = videoCamerasArray.iterator();
    Array<BOrd> videoCameraOrdsDynamicArray = new Array(BOrd.class);

    BOrdList excludeList = getExcludeCameras();
    // Here we store a hashmap of BComponents to exclude
    Hashtable excludeTable = new Hashtable();
    // Ords that fail to resolve are skipped, so a stale entry in the exclude list does not stop
    // the scan.
    for (int excludeI = 0; excludeI < excludeList.size(); excludeI++)
    {
      BOrd videoCameraOrdToExclude = excludeList.get(excludeI);
      try
      {
        BObject videoCameraObjectToExclude = videoCameraOrdToExclude.get(this);
        // The resolved object is the key, so matching uses the camera object rather than its ord
        // text.
        excludeTable.put(videoCameraObjectToExclude, videoCameraObjectToExclude);
      }
      catch (Exception e)
      {
      }
    }

    // Only get the ords for those not on the exclude list
    while (i.hasNext())
    {
      BIVideoCamera videoCamera = i.next();
      if (!excludeTable.containsKey(videoCamera))
      {
        // Not one of the excluded BComponents.
        if (videoCamera instanceof BComponent)
        {
          // Not if the slot contains the hidden flag (4). This will filter out hidden
          // cameras under cameraDevices
          BComponent parent = (BComponent) (Object) ((BComponent) videoCamera).getParent();
          // The parent is leased before its slot flags are read.
          parent.lease();
          int nFlags = parent.getFlags(parent.getSlot(((BComponent) videoCamera).getName()));
          // Flag 4 is the hidden flag; cameras in hidden slots stay out of the list.
          if ((nFlags & 4) == 0)
          {
            // Use the slot path ord rather than the handle ord.
            BOrd slotPathOrd = ((BComponent) videoCamera).getSlotPathOrd();
            // Slot path ords are used rather than handle ords.
            videoCameraOrdsDynamicArray.add(slotPathOrd);
          }
        }
      }
    }
    // trim() gives an array sized to the cameras actually added; none gives an empty list.
    BOrd[] videoCameraOrds = (BOrd[]) videoCameraOrdsDynamicArray.trim();
    return BOrdList.make(videoCameraOrds);
  }

  ;

  /**
   * Gathers all the video cameras in the station into an array. Recursive
   */
  protected void getVideoCameras(BComponent root, Array<BIVideoCamera> videoCamerasArray)
  {
    // If root is null, begin at station root
    Object o;
    // A null root starts the walk at the station root.
    if (root == null)
    {
      o = Sys.getStation();
    }
    else
      o = root;

    // Service containers and everything below them are not searched.
    if (!(o instanceof BServiceContainer)) // service containers are skipped
    {
      //Gather cameras in this folder level and add to array
      BIVideoCamera[] videoCameras = (BIVideoCamera[]) ((BComponent) o).getChildren(BIVideoCamera.class);
      if (videoCameras != null && videoCameras.length > 0)
      {
        //Add cameras to returnCameras array
        videoCamerasArray.addAll(videoCameras);
      }

      //Call on this method with all the child folders
      BComponent[] childComponents = ((BComponent) o).getChildren(BComponent.class);
      // Every child component is searched, cameras included, so cameras nested under cameras are
      // found too.
      if (childComponents != null && childComponents.length > 0)
      {
        for (int i = 0; i < childComponents.length; i++)
        {
          getVideoCameras(childComponents[i], videoCamerasArray);
        }
      }
    }
  }

  /**
   * Write access is needed because this changes a property.
   */
  @NiagaraRpc(transports = @Transport(type = TransportType.fox), permissions = "w")
  public void setMostRecentViewedRpc(Object obj, Context cx)
  {
    // The argument must be a BOrd, or the cast throws.
    setMostRecentCameraViewed((BOrd) obj);
  }

  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.make("module://videoDriver/icons/playback.png");
}
