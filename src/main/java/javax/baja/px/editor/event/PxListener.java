/*
 * A callback that receives every kind of Px editor event through one method.
 */
package javax.baja.px.editor.event;

/**
 * PxListener
 *
 *
 */
public interface PxListener
{
  void pxEvent(PxEvent event);
}
