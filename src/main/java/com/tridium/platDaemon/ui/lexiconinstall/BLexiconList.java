/*
 * A list widget over LexiconDirListModel that turns delete, paste and drag-and-drop into model
 * operations. Delete removes the selected item through the model's deleteFile, but only while the
 * owning view has delete enabled. Paste and drop take the first value of a mark and, if it is a
 * directory, pass it to transferDirectory. dragOver accepts only directories that directly contain
 * a .lexicon file.
 */
package com.tridium.platDaemon.ui.lexiconinstall;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.list.BList;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;

public class BLexiconList extends BList
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  public BLexiconList()
  {
    // The no-argument constructor always throws, so every instance must be given a model.
    throw new UnsupportedOperationException();
  }
  
  public BLexiconList(LexiconDirListModel model)
  {
    super(model);
    // Paste has to be enabled for insertTransferData to be reached.
    setPasteEnabled(true);
  }
  
  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////
  
  public LexiconDirListModel getLexiconDirListModel()
  {
    return (LexiconDirListModel)getModel();
  }
  
  ///////////////////////////////////////////////////////////////
  // BList
  ///////////////////////////////////////////////////////////////

  public CommandArtifact doDelete() throws Exception
  {
    // Honours the flag that BLexiconInstaller.doCheckEnabledStates sets, so the delete key does
    // nothing without a valid selection.
    if (!isDeleteEnabled()) return null;
    getLexiconDirListModel().deleteFile(getSelection().getItem());
    return null;
  }
  
  public CommandArtifact insertTransferData(TransferContext cx) throws Exception
  {
    Mark mark = Mark.getCurrent();
    if (mark != null)
    {
      BObject[] vals = mark.getValues();
      // Only the first marked value is considered; any further values are ignored.
      if (vals[0] instanceof BIDirectory)
        getLexiconDirListModel().transferDirectory((BIDirectory)vals[0]);
    }
    return null;
  }

  public int dragOver(TransferContext cx)
  {
    // Returns a non-zero result only for a mark whose first value is a directory with a direct
    // .lexicon child, the same test LexSelectionFilter applies; anything else yields 0.
    if (cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      if (mark.getValues()[0] instanceof BIDirectory)
      {
        BIFile[] kids = ((BIDirectory)mark.getValues()[0]).listFiles();
        for (int i = 0; i < kids.length; i++)
        {
          if (!kids[i].isDirectory() && 
            (kids[i].getExtension() != null) &&
            kids[i].getExtension().equals("lexicon"))
            return 16;
        }
      }
    }
    return 0;
  }

  public CommandArtifact drop(TransferContext cx) throws Exception
  {
    // Drop repeats only the directory check; the .lexicon test is made in dragOver.
    Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    if (mark.getValues()[0] instanceof BIDirectory)
      getLexiconDirListModel().transferDirectory((BIDirectory)mark.getValues()[0]);
    return null;
  }
    
  ///////////////////////////////////////////////////////////////
  // Class
  ///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLexiconList.class);
  
}
