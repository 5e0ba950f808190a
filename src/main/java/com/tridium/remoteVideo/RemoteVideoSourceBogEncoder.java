/*
 * Writes a bog XML document describing one remote video source. The document holds the source's
 * device network and, nested inside it, the chain of navigation ancestors down to the video source
 * component. encodeVideoSource sets the shared state, pops the network and encodes it inside a
 * "Container" element. While that runs, the encodingComponent hook pops the next ancestor each
 * time the most recently encoded ancestor comes up. shouldSkip keeps ancestors still on the stack
 * out of their normal slot position, so they appear only through that nesting.
 */
package com.tridium.remoteVideo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Stack;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class RemoteVideoSourceBogEncoder
    extends BogEncoderCopy
{
  public RemoteVideoSourceBogEncoder( File f, Context cx )
      throws IOException
  {
    super(f, cx);
  }

  public RemoteVideoSourceBogEncoder( File f ) throws IOException
  {
    super(f);
  }

  public RemoteVideoSourceBogEncoder( OutputStream out, Context cx ) throws IOException
  {
    super(out, cx);
  }

  public RemoteVideoSourceBogEncoder( OutputStream out ) throws IOException
  {
    super(out);
  }

  /**
   * Records navAncestor as the component whose encoding will trigger the next level of nesting.
   */
  protected void encodeVideoSrcNavAncestor( String navAncestorName, BComponent navAncestor ) throws IOException
  {
    w( "<!-- foo -->\n");
    mostRecentVideoSrcNavAncestor = navAncestor;
    indent(indent);
    encode(navAncestorName, navAncestor, Integer.MAX_VALUE);
  }

  /**
   * Nests the chain one level at a time. The stack is popped top first, so the caller must push
   * from the video source's parent upward, with the network on top: for example [parent,
   * grandparent, network]. Once the stack is empty, the video source component is encoded once.
   * When the hook next fires for it, a token element is written.
   */
  protected void encodingComponent( BComponent c )
      throws IOException
  {
    if( ancestryStack != null && mostRecentVideoSrcNavAncestor == c )
    {
      if( ancestryStack.size() > 0 )
      {
        BComponent ancestor = ancestryStack.pop();
        encodeVideoSrcNavAncestor(ancestor.getName(), ancestor);
      }
      else if( !encodedVideoSrcComponent )
      {
        encodedVideoSrcComponent = true;
        encodeVideoSrcNavAncestor(videoSrcComponent.getName(), videoSrcComponent);
      }
      else if( mostRecentVideoSrcNavAncestor == videoSrcComponent )
      {
        // A value of Math.random() such as 0.4567 gives "videoSourceToken456", so the name is
        // always one of 1000 possibilities.
        String nameThatIsHighlyLikelyToBeUnique = "videoSourceToken" +
            ((int) (Math.random() * 1000));
        indent(indent).w( "<p n=\"" + nameThatIsHighlyLikelyToBeUnique + "\" t=\"rv:RemoteVideoSourceToken\" />\n");
      }
    }
  }

  /**
   * Relies on ancestryStack having been set by encodeVideoSource. Skipping a still-stacked
   * ancestor here stops it from being encoded twice.
   */
  protected boolean shouldSkip( BComplex c, Property p, int flags )
      throws IOException
  {
    if( p.isDynamic()) return true;
    BValue v = c.get(p);
    for( Enumeration<BComponent> e = ancestryStack.elements(); e.hasMoreElements(); )
    {
      if( e.nextElement() == v )
        return true;
    }
    return false;
  }

  public void encodeVideoSource( Stack<BComponent> ancestryStack, BComponent videoSrcComponent ) throws IOException
  {
    this.ancestryStack = ancestryStack;
    this.videoSrcComponent = videoSrcComponent;
    this.encodedVideoSrcComponent = false;

    // The top of the stack must be a BDeviceNetwork, or the cast throws.
    BDeviceNetwork videoSrcNet = (BDeviceNetwork) ancestryStack.pop();
    mostRecentVideoSrcNavAncestor = videoSrcNet;

    setEncodeTransients(true);

    w( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    w( "<bajaObjectGraph version=\"1.0\">\n");
    indent++;
    indent(indent).w("<p n=\"Container\" m=\"rv=remoteVideo\" t=\"rv:RemoteVideoSource\">\n");
    indent++;
    indent(indent);
    encode(videoSrcNet.getName(), videoSrcNet, Integer.MAX_VALUE);
    indent--;
    indent(indent).w("</p>\n");
    w( "</bajaObjectGraph>\n");
    flush();
  }

  protected BComponent mostRecentVideoSrcNavAncestor;
  protected Stack<BComponent> ancestryStack;
  protected BComponent videoSrcComponent;
  protected boolean encodedVideoSrcComponent;
}
