/*
 * Base learn for trend log discovery, whose discovered items are BDiscoveryLog objects shown with
 * a history icon under name, object id, data type and description columns. When a discovery job
 * ends, its BDiscoveryLog children are kept in lastLearn and shown as roots, where a manager's
 * state can save and later replay them.
 */
package com.tridium.bacnet.ui.history;

import com.tridium.bacnet.job.BDiscoveryLog;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BIcon;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

public abstract class TrendLogLearn extends MgrLearn
{
   public TrendLogLearn(BAbstractManager manager) { super(manager); }

  /**
   * Convenience to cast learn item to BDiscoveryLog.
   */
   protected BDiscoveryLog disc(Object o)
   {
     return (BDiscoveryLog)o;
   }

   public BImage getIcon(Object d)
   {  
     return logIcon;
   }

   /**
    * The same column array is returned on every call.
    */
   protected MgrColumn[] makeColumns()
   {  
      return dcols;
   }
 
   public void jobComplete(BJob job) 
   {
    // Each completed job replaces the previous results; this array is what a manager's state saves
    // and passes back to updateRoots.
    lastLearn = (BDiscoveryLog[])job.getChildren(BDiscoveryLog.class);
    updateRoots(lastLearn);
   }

   BDiscoveryLog[] lastLearn;
   
   int idNdx;
   

   
   static Lexicon lex = UiLexicon.makeUiLexicon(TrendLogLearn.class);

   static BImage logIcon = BImage.make(BIcon.std("history.png"));

   static String lexName = lex.getText("learn.objectName");
   static String lexObjectId = lex.getText("learn.objectId");
   static String lexType = lex.getText("historyManager.type");
   static String lexDescription = lex.getText("historyManager.description");

   MgrColumn dcolName          = new MgrColumn.Prop(lexName, BDiscoveryLog.objectName, 0);
   MgrColumn dcolObjectId      = new MgrColumn.Prop(lexObjectId, BDiscoveryLog.objectId, 0);
   MgrColumn dcolType          = new MgrColumn.Prop(lexType, BDiscoveryLog.dataType, 0);
   MgrColumn dcolDescription    = new MgrColumn.Prop(lexDescription, BDiscoveryLog.description, 0);

   MgrColumn[] dcols = new MgrColumn[] {
      dcolName,
      dcolObjectId,
      dcolType,
      dcolDescription,
   };
   
}
