/*
 * Converts objects of the "axisVideo" module into their "naxisVideo" counterparts during an
 * upgrade. upgrade checks the module name, then chooses a path by type name. A network becomes a
 * fresh BAxisVideoNetwork. A camera is rebuilt by reading nested slot values of the original
 * through the inherited getString, getValue and getInt helpers, each given a path of slot names.
 * Any other type is created by getInstance under the same type name in "naxisVideo".
 */
package com.tridium.naxisVideo.upgrade;

import com.tridium.driver.upgrade.Upgrade;
import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.BAxisVideoNetwork;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.naxisVideo.util.BAxisUserNameAndPassword;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;
import com.tridium.nvideo.upgrade.NVideoUpgrade;

import javax.baja.security.BPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/**
 * AxisUpgrade handles the auto-upgrading of Axis Video Station and object data
 *
 *
 */
public class AxisUpgrade
  extends Upgrade
{
///////////////////////////////////////////////////////////////
// Public
///////////////////////////////////////////////////////////////

  public String[] upgradableClasses() { return classes; }

  public BValue upgrade(BValue origObj, BValue newObj)
  {
    Type typ = origObj.getType();
    // Objects from any other module return null, so nothing is produced for them.
    if( !typ.getModule().getModuleName().equals( "axisVideo" ) )
      return null;

    if( typ.getTypeName().equals( "AxisVideoNetwork" ) )
      return upgradeNetwork( (BComplex)origObj );

    if( typ.getTypeName().equals( "AxisVideoCamera" ) )
      return upgradeCamera( (BComplex)origObj );

    // Handles every type other than network and camera, such as "AxisVideoEventFolder", which
    // becomes an instance of "naxisVideo:AxisVideoEventFolder".
    return getInstance( "naxisVideo", typ.getTypeName() );
  }

///////////////////////////////////////////////////////////////
// Network
///////////////////////////////////////////////////////////////
  private BValue upgradeNetwork( BComplex origObj )
  {
    // No slot of the original network is read, so the new network keeps its own initial values.
    return new BAxisVideoNetwork();
  }

///////////////////////////////////////////////////////////////
// Camera
///////////////////////////////////////////////////////////////
  private BValue upgradeCamera( BComplex origObj )
  {
    // Each value read below is copied onto this new camera, which is returned once all of them are
    // set.
    BAxisVideoCamera dcam = new BAxisVideoCamera();

    // Update the device ID description
    String sdescr = getString( origObj, new String[] { "deviceId", "description" } );
    dcam.getVideoDeviceId().setDescription( sdescr );

    // Update the device ID urlAddress
    String surl = getString( origObj, new String[] { "deviceId", "urlAddress" } );
    ((BAxisVideoCameraDeviceId)dcam.getVideoDeviceId()).setUrlAddress( surl );

    // Update the credentials
    String susername = getString( origObj, new String[] { "communicator", "credentials", "username" } );
    // The password is read as a BPassword value, not through getString, and is passed on in that
    // form.
    BPassword spassword = (BPassword)getValue( origObj, new String[] { "communicator", "credentials", "password" } );
    BAxisUserNameAndPassword userNamePasswrd = new BAxisUserNameAndPassword();
    userNamePasswrd.setUsername( susername );
    userNamePasswrd.setPassword( spassword );
    // The username and password are combined into one new BAxisUserNameAndPassword before being
    // set as the camera credentials.
    dcam.setCredentials( userNamePasswrd );

    // The cast to BBoolean requires the slot to hold a boolean value; any other type throws
    // ClassCastException.
    boolean brtsp = ((BBoolean)getValue( origObj, new String[] { "communicator", "useRtspStream" } )).getBoolean();
    dcam.setUseRtspStream( brtsp );

    boolean btcp = ((BBoolean)getValue( origObj, new String[] { "communicator", "useTcpTransport" } )).getBoolean();
    dcam.setUseTcpTransport( btcp );

    // Update the RTSP credentials
    String srtusername = getString( origObj, new String[] { "communicator", "rtspUsername" } );
    // The RTSP login is kept separate from the main credentials above and is set on its own camera
    // slots.
    BPassword srtpassword = (BPassword)getValue( origObj, new String[] { "communicator", "rtspPassword" } );
    dcam.setRtspUsername( srtusername );
    dcam.setRtspPassword( srtpassword );

    // Update the host name
    String shostname = getString( origObj, new String[] { "communicator", "hostName" } );
    dcam.setHostName( shostname );

    // Update the control port
    int iControlPort = getInt( origObj, new String[] { "communicator", "controlPort" } );
    dcam.setControlPort( iControlPort );

    // Update the data port
    int idataPort = getInt( origObj, new String[] { "communicator", "dataPort" } );
    dcam.setDataPort( idataPort );

    // Update the video platform features
    BValue v = getValue( origObj, new String[] { "pingParameters" } );
    // The old pingParameters slot is converted by NVideoUpgrade into a BVideoCameraInfo, which
    // becomes the new camera's PTZ support setting.
    BVideoCameraInfo ci = NVideoUpgrade.upgradeCameraInfo( (BComplex)v, null );
    dcam.setPtzSupport( ci );

    return dcam;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private final static String[] classes = new String[]
    {
      "axisVideo:AxisVideoCamera",
      "axisVideo:AxisVideoDeviceFolder",
      "axisVideo:AxisVideoNetwork",
      "axisVideo:AxisVideoEventsReceiver",
      "axisVideo:AxisVideoPanTiltZoomSettings",
      "axisVideo:AxisVideoResolutionSettings",
      "axisVideo:AxisVideoEventCameraExt",
      "axisVideo:AxisVideoEventDiscoveryLeaf",
      "axisVideo:AxisVideoEventDiscoveryList",
      "axisVideo:AxisVideoEventDiscoveryPreferences",
      "axisVideo:AxisVideoEventFolder",
      "axisVideo:AxisVideoEventPointId",
      "axisVideo:AxisVideoEventProxyExt",
      "axisVideo:AxisVideoCameraDeviceId",
    };
}
