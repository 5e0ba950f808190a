/*
 * Shows a fixed NULL text field and saves BBacnetNull.DEFAULT on every save. Its text is never
 * read, but typing still marks the editor modified and Enter fires actionPerformed through the two
 * constructor links.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetNull;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetNullFE
 */
public class BBacnetNullFE
  extends BWbFieldEditor
{



///////////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////////

  /*-
   class BacnetNullFE {
   properties {
   }
   }
   -*/
/*-begin-BacnetNullFE-*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {return TYPE;}
  public static final Type TYPE = Sys.loadType(BBacnetNullFE.class);

/*-end-BacnetNullFE-*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBacnetNullFE()
  {
    // The single text field is the whole content.
    setContent(field);
    // These links only signal edits; they never feed a value into the save.
    linkTo("lk0", field, BTextField.textModified, setModified);
    linkTo("lk1", field, BTextField.actionPerformed, actionPerformed);
  }

////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////

  @Override
  protected BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    // Neither the argument nor the typed text is used; every save yields the BACnet null value.
    return BBacnetNull.DEFAULT;
  }

/*-begin-BacnetNullFE-supplemental-*/

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private BTextField field = new BTextField("NULL", 6, false);

/*-end-BacnetNullFE-supplemental-*/
}
