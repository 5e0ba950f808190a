// Stand-in for the UI toolkit's style sheet target (javax.baja.ui.style.IStylable): something that
// carries a style id and style classes.
package javax.baja.ui.style;

public interface IStylable
{
  String getStyleId();
  void setStyleId(String id);
  String getStyleClasses();
  void setStyleClasses(String classes);
  String getStyleSelector();
}
