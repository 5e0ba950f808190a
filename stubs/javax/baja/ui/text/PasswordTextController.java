// Stand-in for the UI toolkit's password text controller (javax.baja.ui.text): the input hooks of a
// password field, whose text may be typed but not copied out.
package javax.baja.ui.text;

public class PasswordTextController
  extends TextController
{
}
