package com.tridium.platform.daemon.message;

import java.text.MessageFormat;

import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;

/**
  * XmlResponseMessage is a subclass of {@link DaemonMessage} that
  * returns a <code>GET</code> method and processes the response
  * as an XML document.  An error message is stored in the
  * <code>&lt;message&gt;</code> tag, either localized or
  * nonlocalized.
  *
  */
public abstract class XmlResponseMessage 
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  /**
    * @return GET
    */
  public final String getMethod()
  {
    return "GET";
  }

  /**
    * @return body xml
    */
  public XElem getResponse()
  {
    return response;
  }

  /**
    * Set the body xml.
    *
    * @param value the response xml
    */
  public void setResponse(XElem value)
  {
    response = value;
  }

  /**
    * Store an error message.
    */
  public void setErrorMessage(String value)
  {
    errorMessage = value;
  }

  /**
    * @return the error message from the response xml document
    */
  public String getErrorMessage()
  {
    // The message is parsed once and cached; later calls return the cached value. Throws if no
    // response has arrived yet.
    if (errorMessage == null)
    {
      if (response == null)
      {
        throw new IllegalStateException("no response to check");
      }

      // There may be an indirect path (<error><message>...),
      // or the message may be inline (<error>...).
      // If the former, we really just want the message tag.

      XElem statusElem = response;

      // Only an error root yields text; on any other root this returns null.
      if (statusElem.name().equals("error"))
      {
        if (statusElem.elem("message") != null)
        {
          statusElem = statusElem.elem("message");
        }

        // Look for localized first.

        String text     = null;
        XElem  msgElem  = statusElem.elem("localized");

        if (msgElem != null)
        {
          // Each lexArg value fills one MessageFormat placeholder, in document order.
          XElem[] argElems  = msgElem.elems("lexArg");
          String[] argStrings = new String[argElems.length];

          for (int i = 0; i < argElems.length; ++i)
          {
            argStrings[i] = argElems[i].get("value");
          }

          // Lexicon text is used first; a missing key falls back to the nonlocalized text.
          text = Lexicon.make(msgElem.get("module")).get(msgElem.get("key"), null);

          // Formatting is skipped when there are no args, so literal braces or quotes in the text
          // stay as they are.
          if (text != null && argStrings.length > 0)
          {
            text = MessageFormat.format(text, (Object[])argStrings);
          }
        }

        if (text == null)
        {
          msgElem = statusElem.elem("nonlocalized");

          if (msgElem != null)
          {
            text = msgElem.get("text");
          }
        }

        if (text != null)
        {
          errorMessage = text;
        }
      }
    }

    return errorMessage;
  }

  /**
    * @return {@link #STATUS_SUCCESS}, {@link #STATUS_INCOMPLETE}, or {@link #STATUS_ERROR}
    */
  public int getStatus()
  {
    // A stored error message forces STATUS_ERROR, whatever the response holds.
    if (errorMessage == null)
    {
      if (response == null)
      {
        // No response yet means the exchange is still in progress.
        return STATUS_INCOMPLETE;
      }
      else if (response.name().equals("error"))
      {
        return STATUS_ERROR;
      }
      else
      {
        return STATUS_SUCCESS;
      }
    }

    return STATUS_ERROR;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private XElem response     = null;
  private String errorMessage = null;

  ////////////////////////////////////////////////////////////////
  // Status Code
  ////////////////////////////////////////////////////////////////

  /**
    * Normal status.
    */
  public static final int STATUS_SUCCESS  = 0;

  /**
    * Message is incomplete.
    */
  public static final int STATUS_INCOMPLETE = 1;

  /**
    * Error status.
    */
  public static final int STATUS_ERROR    = 2;

}
