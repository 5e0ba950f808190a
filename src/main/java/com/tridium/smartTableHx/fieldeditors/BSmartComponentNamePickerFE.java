/*
 * Edits a component name through an editable drop-down that lists candidate components found under
 * a root component. Subclasses supply the service type to search under and the component type to
 * list. list(Context) picks the root, and loadFromFolder gathers matches recursively through
 * folders. loadName fills both the drop-down and smartItems, and saveName uses smartItems to turn
 * the displayed text back into a name or slot path, so a load must come before a save can
 * translate anything.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public abstract class BSmartComponentNamePickerFE
   extends BComponentNamePickerFE
{
   public Type getType() { return TYPE; }

   public static final Type TYPE = Sys.loadType(BSmartComponentNamePickerFE.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

   BTextDropDown smartField;
   /**
    * Holds one entry per listed component, in the same order as the drop-down entries after the
    * first. It is null before the first load, and stays null if listing throws; saveName then
    * returns the raw text.
    */
   SmartItem[] smartItems;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

   public BSmartComponentNamePickerFE()
   {
      // Slot paths are longer than names, so the field is widened to 60 columns when they are
      // shown.
      int width=20;
      if (showSlotPath()) width=60;
      smartField=new BTextDropDown("",width,true);
      
      setContent(smartField);

      // linkage
      linkTo("a", smartField, BTextDropDown.valueModified, setModified);
      linkTo("b", smartField, BTextDropDown.actionPerformed, actionPerformed);
   }
   public abstract Type getServiceType();
   public abstract Type getTargetType();

   public boolean showSlotPath(){return false;}
   
   public String getNoItemName()
   {
     return Lexicon.make(this.getClass()).getText("none");
   }
   
   public Type getFolderType(){return BFolder.TYPE;}

// Load from the actual object to the wiget
   protected void doLoadValue(BObject value, Context cx)
   {
     loadName(value.toString(),cx);
     // Runs after loadName has repopulated the list, so the no-item entry always sits at index 0.
     // It has no SmartItem, so saveName finds no match for it and saves the lexicon text itself.
     if (getNoItemName()!=null) smartField.getList().insertItem(0,getNoItemName());
   }

   public BComponent[] list() throws Exception
   {
      return list(null);
   }

   public BComponent[] list(Context cx) throws Exception
   {
     try
     {
         BValue value = null;

         if (getServiceType() != null)
         {
         // With an OrdTarget context, walks the chain of base targets until a component with a fox
         // session is found, and asks that session for the service.
         if( cx instanceof OrdTarget)
         {
            OrdTarget op = (OrdTarget)cx;
            BFoxSession session = null;
            while (op != null && session == null)
            {
               if( op.get() instanceof BComponent && ((BComponent)op.get()).getSession() instanceof BFoxSession)
               {
                  session = (BFoxSession)((BComponent)op.get()).getSession();
               }
               op = op.getBaseOrdTarget();
            }
            if (session != null)
               value = (BValue)session.getService(getServiceType());
         }
         // Fallback when the context is not an OrdTarget or no fox session was found. The local
         // station's service is used if running in a station, otherwise loadService is used.
         if (value == null)
         {
            if (Sys.getStation() != null)
               value = (BValue)Sys.getService(getServiceType());
            else
               value = loadService(getServiceType());
         }
         }
         else if (Sys.getStation() != null)
         {
            value = (BValue)Sys.getStation();
         }
         else
         {
            value = (BValue)loadStation();
         }

         return loadFromFolder( (BComponent)value);
     }
     catch(ServiceNotFoundException sne) 
     {
       // A missing service produces an empty list rather than an error, so the drop-down just
       // shows no components.
       return new BComponent[0];
     }
     catch (Exception e)
     {
       e.printStackTrace();
       throw e;
     }
   }

   public final BComponent loadStation()
   {
      BWbShell shell = getWbShell();
      BOrd ord = BOrd.make(shell.getActiveOrd(), "station:|slot:/");
      return (BComponent)ord.get();
   }

   /**
    * Leases the root first, then collects its direct children of the target type, then recurses
    * into each folder child depth-first. Example: a root with target A and folder F holding target
    * B returns [A, B].
    */
   public BComponent[] loadFromFolder(BComponent o)
   {
           List<BComponent> components = new ArrayList<>();
           o.lease();
           //First get any direct children
           BComponent[] direct = (BComponent[]) o.getChildren(getTargetType().getTypeClass());

           for (int i = 0; i < direct.length; i++)
           {
             components.add(direct[i]);
           }
           
           //now handle any folders
           BComponent[] folders = (BComponent[]) o.getChildren(getFolderType().getTypeClass());
           for (int j = 0; j < folders.length; j++)
           {
             BComponent[] indirect = loadFromFolder(folders[j]);
             for (int i = 0; i < indirect.length; i++)
             {
               components.add(indirect[i]);
             }
           }
           return components.toArray(new BComponent[components.size()]);
   }

   public void loadName(String name)
   {
     loadName(name,null);
   }
   
   public void loadName(String name,Context cx)
   {
     
      // The text is set before listing, so a name with no matching component still shows in the
      // field.
      smartField.setText(name);
      smartField.getList().removeAllItems();
      smartItems=null;
      try
      {
         BComponent[] components = list(cx);
         try
         {
            // Get rid of the items in the hierarchy that are hidden so the name doesn't get displayed
            // for the hidden component in the lists
            components = Arrays.stream(components).filter(c ->
            {
               BComplex parent = c.getParent();
               // Components with no parent are kept. Otherwise a component is dropped when its
               // slot in the parent is hidden.
               return parent == null || !Flags.isHidden(parent, c.getPropertyInParent());
               })
               .toArray(BComponent[]::new);
         }
         catch (Exception e)
         {
            // If filtering fails, the unfiltered array is used.
            e.printStackTrace();
         }

         smartItems = new SmartItem[components.length];
         SmartItem match = null;
         for(int i = 0; i < smartItems.length; i++)
         {
            SmartItem item = new SmartItem(components[i]);
            smartItems[i] = item;
            // Compares against the name, or the slot path in slot-path mode. If several items
            // match, the last one wins.
            if ((!showSlotPath()&&item.name.equals(name)) ||
              (showSlotPath()&&item.slotPath.equals(name)))
            {
               match = item;
            }
            smartField.getList().addItem(item.icon, item);
         }
         if (match != null)
         {
            // Shows the display name rather than the stored name; saveName maps it back.
            if (showSlotPath())
            {
               smartField.setText(match.slotPath);
            }
            else
            {
               smartField.setText(match.displayName);
            }
         }
      }
      catch(Exception e) { }
   }

   protected BObject doSaveValue(BObject value, Context cx)
   {
      String savename = saveName();

      return BString.make(savename);
    }
    
    @Override
    public  String saveName()
    {
      // Example: an item with name "ahu1" and display name "AHU 1" saves "ahu1" when the field
      // reads "AHU 1". The first equal display name wins. Text that matches nothing is returned
      // unchanged.
      String name=smartField.getText();
      if (smartItems!=null)
      {
        for(int i = 0; i < smartItems.length; i++)
        {
          if (!showSlotPath() && smartItems[i].displayName.equals(name))
          {
              name=smartItems[i].name;
              break;
          }
          else if (showSlotPath()  && smartItems[i].slotPath.equals(name))
          {
              name= smartItems[i].slotPath;
              break;
          }
        }
      }

      return name;
    }    

  /**
   * Snapshot of one component taken at load time. Its toString supplies the drop-down label, so
   * the label follows the same mode as matching and saving.
   */
  public class SmartItem
  {
     SmartItem(BComponent c)
     {
        name = c.getName();
        displayName = c.getDisplayName(null);
        icon = BImage.make(c.getIcon());
        slotPath=c.toDisplayPathString(null);
     }

     @Override
     public String toString() 
     {
       if (showSlotPath()) return slotPath;
       else return displayName; 
     }

     String name;
     String displayName;
     String slotPath;
     BImage icon;
  }

}
