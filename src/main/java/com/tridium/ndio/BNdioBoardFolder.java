/*
 * Passes board additions and removals in this folder on to the owning ndio network, so boards
 * placed under a folder are handled just like boards placed directly on the network.
 */
package com.tridium.ndio;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Model a folder of BNdioBoards on a
 * BNdioNetwork.
 */
public class BNdioBoardFolder extends BDeviceFolder
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BNdioBoardFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


//////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////

/**
 * Notify the network when a board is added.
 */
@Override
public void added(Property property, Context context)
{
	super.added(property, context);
	// Only board slots added while this folder is running reach the network; other child types are
	// ignored.
	if (isRunning() && property.getType().is(BNdioBoard.TYPE) )
	{
		BNdioNetwork network = (BNdioNetwork)getNetwork();
		network.handleBoardAdded((BNdioBoard) get(property));
	}
}

@Override
public void removed(Property property, BValue oldValue, Context context)
{
  super.removed(property, oldValue, context);
	// The removed board is taken from oldValue, since the slot no longer holds it; the instanceof
	// check guards the cast before the network is told.
	if (isRunning() && property.getType().is(BNdioBoard.TYPE))
	{
		BNdioNetwork network = (BNdioNetwork)getNetwork();
      if (oldValue instanceof BNdioBoard)
      {
        BNdioBoard board = (BNdioBoard)oldValue;
        network.handleBoardRemoved(board);
      } 
	}
}
}
