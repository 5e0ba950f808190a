/*
 * Turns Jetty session and servlet context objects into nested maps of their diagnostic values for
 * logging. The public method takes an HttpSession and adds its id and a nested map for its servlet
 * context. For Jetty sessions it also adds the context path, validity and attributes. The context
 * map is built the same way from the context's own attributes and init parameters, and null inputs
 * give empty maps.
 */
package com.tridium.jetty;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.Session;

/**
 * JettyDiagUtil is a utility class that can print the properties of a variety
 * of Jetty operational/diagnostic objects.
 */
public class JettyDiagUtil
{
  static public Map<String, Object> getProperties(HttpSession httpSession)
  {
    Map<String, Object> valueMap = new HashMap<>();
    if (httpSession != null)
    {
      valueMap.put("id", httpSession.getId());
      valueMap.put("servletContext", getProperties(httpSession.getServletContext()));
      if (httpSession instanceof Session)
      {
        Session session = (Session) httpSession;
        valueMap.put("contextPath", session.getContextPath());
        valueMap.put("valid", session.isValid());
        // Attributes are read only from a valid session, because the servlet API throws
        // IllegalStateException when attributes are read from an invalidated session.
        if (session.isValid())
        {
          valueMap.put("attributes", getEnumProperties(session.getAttributeNames(), session::getAttribute));
        }
      }
    }
    return valueMap;
  }

  static private Map<String, Object> getProperties(ServletContext servletContext)
  {
    Map<String, Object> valueMap = new HashMap<>();
    if (servletContext != null)
    {
      valueMap.put("servletContextName", servletContext.getServletContextName());
      valueMap.put("contextPath", servletContext.getContextPath());
      valueMap.put("attributes", getEnumProperties(servletContext.getAttributeNames(), servletContext::getAttribute));
      valueMap.put("initParameters", getEnumProperties(servletContext.getInitParameterNames(), servletContext::getInitParameter));
      valueMap.put("serverInfo", servletContext.getServerInfo());
      valueMap.put("sessionCookieConfig", servletContext.getSessionCookieConfig());
    }
    return valueMap;
  }

  /**
   * Consumes the enumeration and maps each name to the value the function returns for it; a
   * repeated name keeps the last value.
   */
  static private Map<String, Object> getEnumProperties(Enumeration<String> keyEnum, Function<String, Object> valueFunction)
  {
    Map<String, Object> valueMap = new HashMap<>();
    while (keyEnum.hasMoreElements())
    {
      String name = keyEnum.nextElement();
      valueMap.put(name, valueFunction.apply(name));
    }
    return valueMap;
  }
}
