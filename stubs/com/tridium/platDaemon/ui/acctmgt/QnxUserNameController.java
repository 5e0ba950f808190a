// Stand-in for the platform tools' account controls (com.tridium.platDaemon.ui.acctmgt): the text
// controller of a platform user name field, which takes only the characters a platform user name
// may hold (letters, digits, '.', '_' and '-').
package com.tridium.platDaemon.ui.acctmgt;

import javax.baja.ui.text.TextController;

public class QnxUserNameController
  extends TextController
{
  public boolean acceptText(String s) { return s.matches("[A-Za-z0-9._-]*"); }
}
