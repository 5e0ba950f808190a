package com.tridium.platform.ui.util;

import com.tridium.ui.util.ValidatingTextController;

/**
 * PortConfigController is a text-change controller for text controls that
 * have to be a valid port number between 1 and 65535.
 *
 */
public class PortConfigController extends ValidatingTextController
{
  protected boolean valid(String updatedText)
  {
    // Empty text is accepted so the user can clear the field while typing.
    if ((updatedText == null)||
        (updatedText.length() == 0))
    {
      return true;
    }
    // A leading zero is rejected, which also rules out "0" itself, so the lowest value is 1.
    if (updatedText.startsWith("0"))
    {
      return false;
    }
    for (int i = 0; i < updatedText.length(); i++)
    {
      if (!Character.isDigit(updatedText.charAt(i)))
      {
        return false;
      }
    }
    try
    {
      if (Integer.parseInt(updatedText) > 65535)
      {
        return false;
      }
    }
    catch (NumberFormatException e)
    {
      // too many digits for an int
      return false;
    }
    return true;
  }
}
