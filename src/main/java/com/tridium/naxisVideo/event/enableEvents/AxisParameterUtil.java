/*
 * Static helpers that read, update and add Axis camera parameters over HTTP. Each builds an
 * AxisVideoReadParameterGroupReq to the camera's URL address and web port. It authenticates with
 * the credentials' username and the key from getUpdatedVideoKey, set both as a username/password
 * pair and as a Basic authorization header, with 5 retries and a 20000 response timeout. A send
 * error is printed and treated like a missing response, which each method turns into its own
 * checked exception. queryGroup builds on readGroup, while updateParameter and addParameterGroup
 * each send their own request.
 */
package com.tridium.naxisVideo.event.enableEvents;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.naxisVideo.messages.AxisVideoReadParameterGroupReq;
import com.tridium.naxisVideo.util.AxisHttpUtil;
import com.tridium.naxisVideo.util.BAxisUserNameAndPassword;
import com.tridium.ndriver.datatypes.BIpAddress;

import javax.baja.security.BPassword;

/**
 * Helper class to simplify Axis parameter reading and setting.
 */
public class AxisParameterUtil
{

  /**
   * The description holds the group pattern that could not be read, and toString wraps it for
   * display in the proxy's failure text.
   */
  public static class ReadGroupException extends Exception
  {
    public String description;
    public ReadGroupException(String description)
    {
      this.description = description;
    }

    public String toString()
    {
      return "Unable to Read Parameter Group (" + description + ')';
    }
  }

  /**
   * Carries both the pattern that was read and the value that could not be located in the
   * response.
   */
  public static class ParameterNotFoundException extends Exception
  {
    public String groupPatternWithWildCards;
    public String queryForString;
    public ParameterNotFoundException(String groupPatternWithWildCards, String queryForString)
    {
      this.groupPatternWithWildCards = groupPatternWithWildCards;
      this.queryForString = queryForString;
    }
    public String toString()
    {
      return "ParameterNotFound (" + groupPatternWithWildCards + '=' + queryForString + ')';
    }
  }

  /**
   * toString adds a hint about the camera's event server limit, because adding groups is how new
   * entries are created.
   */
  public static class UnableToAddGroupException extends Exception
  {
    public String addGroupCmd;
    public UnableToAddGroupException(String addGroupCmd)
    {
      this.addGroupCmd = addGroupCmd;
    }
    public String toString()
    {
      return "Unable to Add Parameter Group (" + addGroupCmd + ")\n" + "The maximum number of event server entries permitted by the camera may have been exceeded. Check the camera's 'Event' configuration page.";
    }
  }

  public static class UnableToUpdateParameterException extends Exception
  {
    public String updateParameterCmd;
    public UnableToUpdateParameterException(String updateParameterCmd)
    {
      this.updateParameterCmd = updateParameterCmd;
    }
    public String toString()
    {
      return "Unable to Update Parameter (" + updateParameterCmd + ')';
    }
  }

  /**
   * Reads the parameter group and looks up the key holding the queried value.
   * @param parameterKeyPattern group pattern to read
   * @param queryParameterValue value to search for
   * @return the key found for the value
   * @throws ReadGroupException
   * @throws ParameterNotFoundException
   */
  public static String queryGroup(
      BAxisVideoCamera avCamera,
      String parameterKeyPattern,
      String queryParameterValue) throws ReadGroupException, ParameterNotFoundException
  {
    // inspectRightHtml returns null when the value is absent from the response, and that null
    // becomes a ParameterNotFoundException rather than being returned.
    String key;
    String strRsp = readGroup(avCamera, parameterKeyPattern);
    key = AxisHttpUtil.inspectRightHtml(queryParameterValue, strRsp);
    if (key == null) throw new ParameterNotFoundException(parameterKeyPattern, queryParameterValue);
    return key;
  }

  /**
   * Reads the parameters matching the given group pattern from the camera.
   * @param groupPatternWithWildCards group pattern to read
   * @return the camera's response as text
   * @throws ReadGroupException
   */
  public static String readGroup(
      BAxisVideoCamera avCamera,
      String groupPatternWithWildCards) throws ReadGroupException
  {
    // Uses the three-argument constructor with the group pattern. The update and add methods below
    // pass an action word instead.
    AxisVideoReadParameterGroupReq readParameterReq =
        new AxisVideoReadParameterGroupReq(new BIpAddress(((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getUrlAddress(),((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getWebPort()), avCamera, groupPatternWithWildCards);
    // The password comes from getUpdatedVideoKey, not from the stored credentials, and the same
    // key feeds both authentication forms.
    String passKey = avCamera.getUpdatedVideoKey();
    BAxisUserNameAndPassword usernameAndPassword = new BAxisUserNameAndPassword();
    usernameAndPassword.setUsername(avCamera.getCredentials().getUsername());
    usernameAndPassword.setPassword(BPassword.make(passKey));
       readParameterReq.setUsernamePassword(usernameAndPassword);
    readParameterReq.addBasicAuthorization(avCamera.getCredentials().getUsername(), passKey);
    readParameterReq.setRetryCount(5);
    readParameterReq.setResponseTimeOut(20000);
    byte[] rsp = null;
    // Any exception from sending is printed and leaves rsp null, so the caller sees only a
    // ReadGroupException naming the pattern.
    try
    {
      rsp = avCamera.getAxisVideoNetwork().hcomm().sendRequest(readParameterReq).getData();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    if (rsp == null)
    {
      throw new ReadGroupException(groupPatternWithWildCards);
    }
    // The bytes are decoded with the platform default charset.
    return new String(rsp);
  }

  /**
   * Sets a single parameter on the camera; the response is only checked for presence.
   * @param avCamera
   * @param key
   * @param value
   * @throws UnableToUpdateParameterException
   */
  public static void updateParameter(
      BAxisVideoCamera avCamera,
      String key,
      String value) throws UnableToUpdateParameterException
  {
    // Sends the "update" action with key and value joined by '='. For example, key "A.Enabled"
    // with value "yes" becomes "A.Enabled=yes".
    AxisVideoReadParameterGroupReq updateParameterReq =
        new AxisVideoReadParameterGroupReq(new BIpAddress(((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getUrlAddress(),((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getWebPort()), avCamera, "update", key + '=' + value, false);
    String passKey = avCamera.getUpdatedVideoKey();
    BAxisUserNameAndPassword usernameAndPassword = new BAxisUserNameAndPassword();
    usernameAndPassword.setUsername(avCamera.getCredentials().getUsername());
    usernameAndPassword.setPassword(BPassword.make(passKey));
       updateParameterReq.setUsernamePassword(usernameAndPassword);
    updateParameterReq.addBasicAuthorization(avCamera.getCredentials().getUsername(), passKey);
    updateParameterReq.setRetryCount(5);
    updateParameterReq.setResponseTimeOut(20000);
    byte[] rsp = null;
    try
    {
      rsp = avCamera.getAxisVideoNetwork().hcomm().sendRequest(updateParameterReq).getData();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    // Only a missing response counts as failure; the body is not inspected.
    if (rsp == null)
    {
      throw new UnableToUpdateParameterException(key + '=' + value);
    }
  }

  /**
   * @param addCmd is sent unescaped to the camera, so all '+' signs need to replace spaces.
   * @return the text preceding " OK" in the camera's response
   * @throws UnableToAddGroupException
   */
  public static String addParameterGroup(
      BAxisVideoCamera avCamera,
      String addCmd) throws UnableToAddGroupException
  {
    // Each run of whitespace collapses to one '+'. For example, "a  b c" becomes "a+b+c", matching
    // the unescaped form the camera expects.
    addCmd = addCmd.replaceAll("\\s+", "+");
    AxisVideoReadParameterGroupReq addParameterGroupReq =
        new AxisVideoReadParameterGroupReq(new BIpAddress(((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getUrlAddress(),((BAxisVideoCameraDeviceId)avCamera.getVideoDeviceId()).getWebPort()), avCamera, "add", addCmd);
    String passKey = avCamera.getUpdatedVideoKey();
    BAxisUserNameAndPassword usernameAndPassword = new BAxisUserNameAndPassword();
    usernameAndPassword.setUsername(avCamera.getCredentials().getUsername());
    usernameAndPassword.setPassword(BPassword.make(passKey));
       addParameterGroupReq.setUsernamePassword(usernameAndPassword);
    addParameterGroupReq.addBasicAuthorization(avCamera.getCredentials().getUsername(), passKey);
    addParameterGroupReq.setRetryCount(5);
    addParameterGroupReq.setResponseTimeOut(20000);
    byte[] rsp = null;
    try
    {
      rsp = avCamera.getAxisVideoNetwork().hcomm().sendRequest(addParameterGroupReq).getData();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    if (rsp == null)
    {
      // The exception carries the command after whitespace replacement, so the logged text is
      // exactly what was sent.
      throw new UnableToAddGroupException(addCmd);
    }
    // A response that does not match the "(.*) OK" pattern yields null and is treated as a failed
    // add, just like no response.
    String results[] = AxisHttpUtil.inspectHtml("(.*) OK", 1, new String(rsp));
    if (results == null) throw new UnableToAddGroupException(addCmd);
    return results[1];
  }

}
