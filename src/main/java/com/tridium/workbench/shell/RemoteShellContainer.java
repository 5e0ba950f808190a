/*
 * Gives callers one API for the environment hosting the remote shell. Through it they read the
 * code base, document base and parameters, show status text or documents, and run JavaScript. Two
 * static makers pick the implementation. One forwards each call straight to an Applet and its
 * AppletContext. The other looks up same-named public methods on an arbitrary panel object once,
 * at construction, and calls them by reflection afterward. In the reflection wrapper and in
 * JavaScript execution, failures are printed and become false, null or no action instead of being
 * thrown.
 */
package com.tridium.workbench.shell;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import netscape.javascript.JSObject;

/**
 * Common view of the container hosting the remote shell, either an
 * applet or a Web Start panel.
 */
public abstract class RemoteShellContainer
{
  
  public abstract boolean isActive();
  public abstract URL getCodeBase();
  public abstract URL getDocumentBase();
  public abstract String getParameter(String key);
  public abstract void showStatus(String status);
  public abstract void showDocument(URL url);
  public abstract void showDocument(URL url, String target);
  public abstract Applet getApplet();
  public abstract void executeJs(String js);
  
  ///////////////////////////////////////////////////////////////////////////////////
  // Makers
  ///////////////////////////////////////////////////////////////////////////////////  
  
  public static RemoteShellContainer makeForApplet(Applet applet)
  {
    return new AppletWrapper(applet);
  }

  /**
   * Throws if the panel lacks any of the eight looked-up methods, so a returned container always
   * has every handle resolved.
   */
  public static RemoteShellContainer makeForWebStart(Object panel) throws Exception
  {
    return new WebStartReflectionWrapper(panel);
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // Applet wrapper
  ///////////////////////////////////////////////////////////////////////////////////  
  
  private static class AppletWrapper extends RemoteShellContainer
  {
    AppletWrapper(Applet a) { this.applet = a; }
    public boolean isActive() { return applet.isActive(); }
    public URL getCodeBase() { return applet.getCodeBase(); }
    public URL getDocumentBase() { return applet.getDocumentBase(); }
    public String getParameter(String key) { return applet.getParameter(key); }
    /**
     * The AppletContext is fetched again on every call, not cached.
     */
    public void showStatus(String status) { applet.getAppletContext().showStatus(status); }
    public void showDocument(URL url) { applet.getAppletContext().showDocument(url); }
    public void showDocument(URL url, String target) { applet.getAppletContext().showDocument(url, target); }
    public Applet getApplet() { return applet; }

    public void executeJs(String js) 
    {
      try
      {
        // getWindow is static, so it is found by name and invoked with a null receiver. Any
        // failure, from the lookup, the invocation or eval, ends in the catch below and is only
        // logged.
        Method getWindow = JSObject.class.getMethod("getWindow", Applet.class);
        JSObject window = (JSObject)getWindow.invoke(null, applet);
        window.eval(js);
      }
      catch(Exception e)
      {
        System.err.println("ERROR: could not run JS");
        e.printStackTrace();
      }
    }

    /**
     * The applet every method above delegates to.
     */
    private Applet applet;
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // Web Start wrapper - calls the panel's methods via reflection
  ///////////////////////////////////////////////////////////////////////////////////  

  private static class WebStartReflectionWrapper extends RemoteShellContainer
  {
    WebStartReflectionWrapper(Object obj) throws Exception
    {
      this.container = obj;
      Class cls = obj.getClass();
      // getMethod sees only public methods, inherited ones included. A missing one raises
      // NoSuchMethodException out of this constructor.
      this.isActive = cls.getMethod("isActive");
      this.getCodeBase = cls.getMethod("getCodeBase");
      this.getDocumentBase = cls.getMethod("getDocumentBase");
      this.getParameter = cls.getMethod("getParameter", new Class[] { String.class });
      this.showStatus = cls.getMethod("showStatus", new Class[] { String.class });
      this.showDocumentU = cls.getMethod("showDocument", new Class[] { URL.class });
      this.showDocumentUS = cls.getMethod("showDocument", new Class[] { URL.class, String.class });
      this.executeJs = cls.getMethod("executeJs", new Class[] { String.class });
    }

    public boolean isActive()
    { 
      // An exception thrown by the panel's own method arrives wrapped in
      // InvocationTargetException. It is printed, and the container reports itself inactive.
      try { return (Boolean)isActive.invoke(container); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); return false; }
    }
    
    public URL getCodeBase()
    { 
      try { return (URL)getCodeBase.invoke(container); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); return null; }
    }

    public URL getDocumentBase()
    { 
      try { return (URL)getDocumentBase.invoke(container); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); return null; }
    }

    public String getParameter(String key) 
    { 
      // The key is passed as the single argument, unchanged. On failure the caller gets null, the
      // same as an absent parameter.
      try { return (String)getParameter.invoke(container, key); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); return null; }
    }
    
    public void showStatus(String status)
    { 
      try { showStatus.invoke(container, status); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); }
    }
    
    public void showDocument(URL url) 
    { 
      try { showDocumentU.invoke(container, url); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); }
    } 
    
    public void showDocument(URL url, String target) 
    { 
      try { showDocumentUS.invoke(container, url, target); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); }
    }
    
    /**
     * Always null here, so callers that need an Applet must handle this case.
     */
    public Applet getApplet() { return null; }

    public void executeJs(String js) 
    {
      try { executeJs.invoke(container, js); } 
      catch(InvocationTargetException | IllegalAccessException e) { err(e); }
    }
      
    /**
     * Prints only the stack trace, with no message of its own.
     */
    private void err(Exception e) { e.printStackTrace(); }
    /**
     * Resolved once in the constructor and reused on every call. The U and US suffixes keep apart
     * the one-argument and two-argument showDocument overloads.
     */
    private Method isActive, getCodeBase, getDocumentBase, 
                   getParameter, showStatus, showDocumentU, showDocumentUS,
                   executeJs;
    /**
     * The receiver for every reflective invoke in this wrapper.
     */
    private Object container;
  }
}
