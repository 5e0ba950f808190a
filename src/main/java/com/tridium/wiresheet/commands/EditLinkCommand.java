/*
 * Runs EditRelationCommand's editing under the commands.editLink lexicon key.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;

public class EditLinkCommand extends EditRelationCommand
{ 

  public EditLinkCommand(BWireSheetPane ws)
  { 
    super(ws,"commands.editLink"); 
  } 

}
