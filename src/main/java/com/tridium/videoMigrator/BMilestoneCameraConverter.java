package com.tridium.videoMigrator;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.BMilestoneCameraDeviceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

@NiagaraType
public class BMilestoneCameraConverter extends BComponent implements BIBogElementConverter
{
  //Properties
  public static final String VIDEO_DEVICE_ID = "videoDeviceId";
  public static final String CAMERA_ID = "cameraId";
  public static final String MILESTONE_GUID = "milestoneGuid";

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMilestoneCameraConverter.class);

  private static final List<String> convertTypes = new ArrayList<>();
  static
  {
    convertTypes.add("nmilestone:MilestoneCamera");
  }

  // The GUID of each camera element seen, by its slot path: every element is converted before the
  // decoded cameras are, and one converter serves them all.
  private final Map<String, String> cameraGuids = new HashMap<>();
  private static Lexicon lex = Lexicon.make("videoMigrator");

  @Override
  public List<String> getConvertTypes()
  {
    return convertTypes;
  }
  
  public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion) throws Exception
  {

    log.info("x = " + x + "\t typeSpecName = " + typeSpecName + "\t sourceVersion = " + sourceVersion);
    log.info("Camera id is = " + extractCameraIdFromString("Camera1"));
    
    //Loop through MilestoneCameras parent elements ...
    for (XElem ptag : x.elems())
    {
      // Slot elements are matched by their "n" attribute, ignoring case.
      if( ptag.get("n").equalsIgnoreCase(VIDEO_DEVICE_ID))
      {
      //Loop through child elements of videoDeviceId
        for (XElem childElement : ptag.elems())
        {
          if (childElement.get("n").equalsIgnoreCase(CAMERA_ID))
          {
            log.info(lex.getText("MilestoneCamera.ExtractAndSetNumberFromCameraId"));
            // Replaces the stored cameraId value with its trailing number; "Camera12" becomes
            // "12", and a value with no trailing digits becomes "-1".
            childElement.setAttr("v",String.valueOf(extractCameraIdFromString(childElement.get("v"))));
          }
        }
      }
      else if(ptag.get("n").equalsIgnoreCase(MILESTONE_GUID))
      {
        log.info(lex.getText("MilestoneCamera.GetCameraGuid"));
        // The GUID is held in this converter, under the camera's path, so convertComplex can
        // apply it later to that camera.
        cameraGuids.put(path(x), ptag.get("v"));
      }
    }

    return x;
  }

  // Parses the digits following the last non-digit character; -1 if there are none.
  public int extractCameraIdFromString(String sName)
  {
    char[] chars = sName.toCharArray();
    // Scans from the end for the first non-digit; in "Cam07" it stops at 'm' and parses "07" as 7.
    for (int i=chars.length-1; i >= 0; i--)
    {
      if (!Character.isDigit(chars[i]))
      {
        ++i;
        // A string ending in a non-digit gives -1; a run of digits too large for an int makes
        // parseInt throw NumberFormatException.
        return i < chars.length ? Integer.parseInt(sName.substring(i)) : -1;
      }
    }
    return chars.length > 0 ? Integer.parseInt(sName) : -1;
  }
  
  @Override
  public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
    throws Exception
  {
    log.info("ConvertComplex() called on " + toConvert);
    if (!(toConvert instanceof BMilestoneCamera))
    {
      return;
    }

    // The GUID is only present if convertXElem saw a milestoneGuid element in this camera;
    // otherwise the device id keeps its current GUID.
    String cameraGuid = cameraGuids.remove(path(toConvert));
    if(cameraGuid != null)
    {
      log.info(lex.getText("MilestoneCamera.UpdateCameraGuid"));
      ((BMilestoneCameraDeviceId)((BMilestoneCamera)toConvert).getVideoDeviceId()).setCameraGuid(cameraGuid);
    }
    else
    {
      log.info(lex.getText("MilestoneCamera.NoCameraGuid"));
    }
    
  }

  // The slot path of an element of the bog (the root element has no name) and of a decoded complex.
  private static String path(XElem x) { return x == null || x.get("n", null) == null ? "" : path(x.parent()) + '/' + x.get("n"); }

  private static String path(BComplex c) { return c.getParent() == null ? "" : path(c.getParent()) + '/' + c.getName(); }
}
