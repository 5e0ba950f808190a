package com.tridium.platHwScan.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BValueBinding;

/**
 * BHardwareScanReferenceTableBinding serves as a <code>javax.baja.ui.BValueBinding</code>
 * for the <code>BHardwareScanServiceReferenceTable</code>.
 */
public class BHardwareScanReferenceTableBinding
  extends BValueBinding
{

///////////////////////////////////////////////////////////////////////////
// Constructors/Initialization/target Methods
///////////////////////////////////////////////////////////////////////////

/**
 * @return Type
 */
public Type getType()
{
  // Returning TYPE lets the framework check isParentLegal against this binding's own type rather
  // than the base value binding.
  return TYPE;
}

/**
 * Type.
 */
public final static Type TYPE = Sys.loadType(BHardwareScanReferenceTableBinding.class);

/**
 * Value changed.
 */
public void targetChanged()
{
  ((BHardwareScanServiceReferenceTable)getWidget()).reload();
  // The table is rebuilt before the base class is told about the change, so it always shows the
  // service's current references.
  super.targetChanged();
}

///////////////////////////////////////////////////////////////////////////
// Parent Restrictions
///////////////////////////////////////////////////////////////////////////

/**
 * Only allow binding below a BHardwareScanServiceReference Table.
 *
 * @param parent The <code>BComponent</code> parent of this binding.
 *
 */
public boolean isParentLegal(BComponent parent)
{
  // targetChanged() casts the widget to BHardwareScanServiceReferenceTable. This check keeps that
  // cast from failing.
  return (parent instanceof BHardwareScanServiceReferenceTable);
}
}
