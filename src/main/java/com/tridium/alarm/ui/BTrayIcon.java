/*
 * Wraps a native desktop tray icon as a Baja component. A static initializer loads the trayIcon
 * library, image handles come from the static native loadImage, and show, updateTrayIcon and hide
 * drive the native icon through an opaque peer handle. show returns at once and creates the icon
 * on a new thread, while update and hide run on the calling thread. All three touch the peer only
 * under one lock shared by every instance, and a positive peer means the icon is on screen.
 * fireClicked and fireDoubleClicked pass click events to registered TrayIconListener objects.
 */
package com.tridium.alarm.ui;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrayIcon manages displaying a tray icon on the desktop. The icon is
 * shown on a separate thread so the caller is never blocked.
 */
public class BTrayIcon
    extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrayIcon.class);

  // one-time from static initializer to load native library
  static
  {
    // The load runs under doPrivileged so it uses this class's own permissions rather than those
    // of whoever first touches the class. A failure is printed and swallowed, so the class still
    // loads; later native calls then raise UnsatisfiedLinkError.
    try
    {   
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {   
        public Object run()
        {
          System.loadLibrary("trayIcon");
          return null;
        }   
      });
    }
    catch (Throwable e) 
    {   
      System.out.println("ERROR: Cannot load trayIcon native library");
      System.out.println("  " + e);
    }
  }

  public BTrayIcon make()
  {
    return new BTrayIcon();
  }

  public BTrayIcon()
  {
    // Loads the default image by the platform library file name that System.mapLibraryName builds,
    // e.g. "trayIcon.dll" on Windows; loadImage yields -1 if the native call cannot be linked.
    nativeImage = loadImage(System.mapLibraryName("trayIcon"));
    toolTip = "Niagara Alarms";
  }

  public BTrayIcon(int image, String toolTip)
  {
    this.nativeImage = image;
    this.toolTip    = toolTip;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public boolean isShowing() { return nativePeer > 0L; }

  public int getImage() { return nativeImage; }

  public String getToolTip() { return toolTip; }

  public void setImage(int image)       { this.nativeImage = image; }

  public void setToolTip(String tip) { this.toolTip    = tip; }

  public void show()
  {
    doShow();
  }

  public void updateTrayIcon() { updateTrayIcon(nativeImage, toolTip); }
  public void updateTrayIcon(String toolTip)   { updateTrayIcon(nativeImage, toolTip); }
  public void updateTrayIcon(int image) { updateTrayIcon(image, toolTip); }

  public void updateTrayIcon(int image, String toolTip)
  {
    // The fields are set before taking the lock, so a show thread that has not yet run will pick
    // up this image and tip when it does.
    this.nativeImage = image;
    this.toolTip     = toolTip;
    synchronized(NATIVE_PEER_LOCK)
    {
      // Until the show thread has stored a positive peer there is nothing to update, and the call
      // only changes the stored fields.
      if (nativePeer > 0L)
        nativePeer = nativeUpdate(nativeImage, toolTip, nativePeer);
    }
  }

  public void hide()
  {
    synchronized(NATIVE_PEER_LOCK)
    {
      if (nativePeer > 0L)
        nativeHide(nativePeer);
      // Reset even when nothing was shown, so isShowing reports false after any hide.
      nativePeer = 0L;
    }
  }

  private void doShow()
  {
    // A fresh thread per call keeps the possibly slow native show off the caller; the fields are
    // read inside the lock at run time, not when show was called.
    Thread thread = new Thread()
    {
      public void run()
      {
        synchronized(NATIVE_PEER_LOCK)
        {
          // The current peer is passed in and the returned handle replaces it.
          nativePeer = nativeShow(nativeImage, toolTip, nativePeer);
        }
      }
    };
    thread.start();
  }

////////////////////////////////////////////////////////////////
// Event Listeners
////////////////////////////////////////////////////////////////

  /**
   * Fire onTrayIconClicked() on each of the registered listeners.
   */
  public void fireClicked()
  {
    // Dispatch walks a copy so a listener may add or remove listeners during the callback without
    // disturbing this loop.
    Vector<TrayIconListener> listenersClone = (Vector<TrayIconListener>)listeners.clone();
    Enumeration<TrayIconListener> e = listenersClone.elements();
    while(e.hasMoreElements())
    {
      TrayIconListener listener = e.nextElement();
      listener.onTrayIconClicked(this);
    }
  }

  /**
   * Fire onTrayIconDoubleClicked() on each of the registered listeners.
   */
  public void fireDoubleClicked()
  {
    // Same copy-then-iterate pattern as fireClicked.
    Vector<TrayIconListener> listenersClone = (Vector<TrayIconListener>)listeners.clone();
    Enumeration<TrayIconListener> e = listenersClone.elements();
    while(e.hasMoreElements())
    {
      TrayIconListener listener = e.nextElement();
      listener.onTrayIconDoubleClicked(this);
    }
  }

  public void addTrayIconListener(TrayIconListener listener)
  {
    listeners.addElement(listener);
  }

  public void removeTrayIconListener(TrayIconListener listener)
  {
    listeners.removeElement(listener);
  }

////////////////////////////////////////////////////////////////
// Native
////////////////////////////////////////////////////////////////

  private native long nativeShow(int nativeImage, String toolTip, long nativePeer);
  /**
   * Also synchronized on this instance, in addition to the shared peer lock held by
   * updateTrayIcon.
   */
  private synchronized native long nativeUpdate(int nativeImage, String toolTip, long nativePeer);
  private native void nativeHide(long nativePeer);

  private static synchronized native int nativeLoadImage(String name, int curLength) throws UnsatisfiedLinkError;
  private static synchronized native int nativeFreeImage(int nativeImage) throws UnsatisfiedLinkError;

  public static int loadImage(String imageResName)
  {
    return loadImage(imageResName, 0);
  }

  /**
   * Returns the native image handle, or -1 when the native library is not linked.
   */
  public static int loadImage(String imageResName, int curLength)
  {
    try
    {
      return nativeLoadImage(imageResName, curLength);
    }
    catch(UnsatisfiedLinkError e)
    {
      e.printStackTrace();
      return -1;
    }
  }

  protected static void freeImage(int nativeImage)
  {
    try
    {
      nativeFreeImage(nativeImage);
    }
    catch(UnsatisfiedLinkError e)
    {
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Test Driver
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
  {
    // Times show against a following update; because show only starts a thread, the first figure
    // measures thread start-up, not icon creation.
    BTrayIcon tt = new BTrayIcon();

    long s = System.currentTimeMillis();

    tt.show();

    long mid = System.currentTimeMillis();

    tt.updateTrayIcon("77 UnAcked Alarms");

    long e = System.currentTimeMillis();

    System.out.println("show: " + (mid - s) + "ms");
    System.out.println("end: " + (e - mid) + "ms");
    System.out.println("total: " + (e - s) + "ms");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private        long nativePeer;
  /**
   * Image handle from loadImage, or -1 if loading failed; nativePeer beside it holds the native
   * icon handle, positive only while shown.
   */
  private        int nativeImage;
  private        String toolTip;
  private        Vector<TrayIconListener> listeners = new Vector<TrayIconListener>();

  /**
   * Static, so show, update and hide on every BTrayIcon instance are serialized against one
   * another.
   */
  private static final Object NATIVE_PEER_LOCK = new Object();

  public static int YELLOW_ICON = 0;
  public static int GRAY_ICON = 1;
  public static int GREEN_ICON  = 2;
  public static int RED_ICON    = 3;
  public static int WHITE_ICON  = 4;
}
