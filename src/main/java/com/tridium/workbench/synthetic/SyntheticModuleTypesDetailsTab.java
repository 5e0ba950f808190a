/*
 * Edits three properties of one synthetic type element: its name, its super type, and whether
 * sub-types are allowed, which is stored inverted as the final attribute. loadValue saves any
 * previously loaded type, then fills the three editors from the element. On the first load only,
 * it links the editors to the plugin's modified and tab-update handlers. saveValue writes the
 * editors back, deriving the class, extends and abstract attributes from them.
 */
package com.tridium.workbench.synthetic;

import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.gx.BInsets;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;

public class SyntheticModuleTypesDetailsTab
{
  public SyntheticModuleTypesDetailsTab(BWbPlugin parent)
  {
    this.parent = parent;

    BBorderPane borderPane = new BBorderPane();
    borderPane.setPadding(BInsets.make(10, 10, 10, 10));
    
    BEdgePane flowPane = new BEdgePane();
    borderPane.setContent(flowPane);
    
    BGridPane gridPane = new BGridPane(2);
    flowPane.setTop(gridPane);
    gridPane.add(null, new BLabel("Type Name"));
    gridPane.add(null, typeFE = new BStringFE());
    
    gridPane.add(null, new BLabel("Super Type"));
    gridPane.add(null, superTypeFE = new BSyntheticTypeSpecFE());
    
    gridPane.add(null, new BLabel("Allow sub-types"));
    gridPane.add(null, finalFE = new BBooleanFE());
    
    content = borderPane;
  }
  
  public void loadValue(XElem root, XElem moduleXml, Context cx)
  {
    // root is null only before the first load, so the editor links below are made once and not
    // repeated for later types.
    boolean firstLoad = this.root == null;
    if (this.root != null)
      saveValue(cx);
    
    this.root = root;
    this.moduleXml = moduleXml;

    String typeName= root.get("name", "");
    typeFE.loadValue(BString.make(typeName));
    if (firstLoad)
      parent.linkTo(typeFE,  BWbPlugin.pluginModified, BWbPlugin.setModified);

    try
    {
      superTypeFE.setModuleXml(moduleXml);
      superTypeFE.setFilter(
        new BSyntheticTypeSpecFE.Filter()
        {
          // Types from other modules are offered only if the registry knows them as non-final, not
          // a BIMixIn, and either a BComplex or a BFrozenEnum; a type the registry cannot find is
          // accepted. Within the same module, the type being edited is excluded, and a listed type
          // is offered only when its final attribute is exactly false.
          public boolean accept(String module, String type)
          {
            if (!SyntheticModuleTypesDetailsTab.this.moduleXml.get("name").equalsIgnoreCase(module)) {
              try {
                if (Sys.getRegistry().getType(module + ":" + type).isFinal()) {
                  return false;
                }
                else if (Sys.getRegistry().getType(module + ":" + type).is(BIMixIn.TYPE)) {
                  return false;
                }
                else if (Sys.getRegistry().getType(module + ":" + type).is(BComplex.TYPE) || Sys.getRegistry().getType(module + ":" + type).is(BFrozenEnum.TYPE)) {
                  return true;
                }
                else {
                  return false;
                }
              }
              catch (TypeNotFoundException e) {
                return true;
              }
            }
            
            if (SyntheticModuleTypesDetailsTab.this.root.get("name").equalsIgnoreCase(type)) {
              return false;
            }
            
            XElem[] types = SyntheticModuleTypesDetailsTab.this.moduleXml.elem("types").elems("type");
            for(int i = 0; i < types.length; i++) { 
              if (types[i].get("name").equalsIgnoreCase(type)) {
                return "false".equals(types[i].get("final"));
              }
            }
            
            return true;
          }
        });
      
      if (firstLoad)
      {
        parent.linkTo(superTypeFE, BWbPlugin.pluginModified, BWbPlugin.setModified);
        parent.linkTo(superTypeFE, BWbPlugin.actionPerformed, BSyntheticModuleFileView.updateTabs);
        parent.linkTo(superTypeFE, BWbPlugin.pluginModified, BSyntheticModuleFileView.updateTabs);
      }

      // extends holds a Java class name, so it is first matched against every registered type's
      // class name; if several match, the last one stays loaded.
      String extendsClass = root.get("extends", "");
      // Emptied first, so a class found nowhere below leaves no other type's super type in the field.
      superTypeFE.loadValue(BTypeSpec.NULL, cx);
      boolean found = false;
      TypeInfo[] types = Sys.getRegistry().getTypes();
      for (int i = 0; i < types.length; i++) {
        if (types[i].getTypeClassName().equals(extendsClass)) {
          superTypeFE.loadValue(types[i].getTypeSpec(), cx);
          found = true;
        }
      }
      
      if (!found) {
        XElem[] moduleTypes = moduleXml.elem("types").elems("type");
        for (int i = 0; i < moduleTypes.length; i++)
        {
          if (moduleTypes[i].get("class").equals(extendsClass)) {
            // strip the package and the leading "B" of the synthetic class name
            BTypeSpec typeSpec = BTypeSpec.make(moduleXml.get("name"),
              extendsClass.substring(extendsClass.lastIndexOf('.') + 2));
            
            // For example, an extends class of synth.demo.BPump yields a spec with the module's
            // name and the type name Pump.
            superTypeFE.loadValue(typeSpec, cx);
            found = true;
          }
        }
      }
      
// A class that neither search resolves is reported only by printing the exception; the super type
// field stays empty and the final flag below is still loaded.
if (!found) throw new Exception("Unable to find type spec for class "+extendsClass);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    // The checkbox shows the inverse of final, so a type without a final attribute allows
    // sub-types.
    finalFE.loadValue(BBoolean.make(!root.getb("final", false)));

    if (firstLoad)
      parent.linkTo(finalFE,  BWbPlugin.pluginModified, BWbPlugin.setModified);
  }
  
  /**
   * Does nothing before the first load. Any exception is rethrown wrapped in BajaRuntimeException.
   */
  public void saveValue(Context cx)
  {
    try
    {
      if (root != null)
      {
        String typeName = typeFE.saveValue().toString();
        root.setAttr("name", typeName);
        // Follows the synthetic class pattern: name Pump in module demo gives synth.demo.BPump,
        // which loadValue strips back to Pump.
        root.setAttr("class", "synth." + moduleXml.get("name") + ".B" + typeFE.saveValue().toString());
        
        BTypeSpec superTypeSpec = (BTypeSpec)superTypeFE.saveValue();
String extendsName;
// Same-module super types use the synthetic class pattern. Any other super type uses its resolved
// Java class name. An empty one, as loaded for an extends class that no type matches, keeps the class.
if (superTypeSpec.isNull()) {
  extendsName = root.get("extends", "");
}
else if (superTypeSpec.getModuleName().equals(moduleXml.get("name"))) { 
  extendsName = "synth." + moduleXml.get("name") + ".B" + superTypeSpec.getTypeName();
}
else {
  extendsName = superTypeSpec.getResolvedType().getTypeClass().getName(); 
}
root.setAttr("extends", extendsName);
        
        // Inverts the checkbox back, so allowing sub-types means final is false.
        boolean isFinal = !((BBoolean)finalFE.saveValue()).getBoolean();
        root.setAttr("final", isFinal ? "true" : "false");
        // The type is marked abstract only when its super type is a BSimple and the type is not
        // final; with an empty super type the loaded abstract attribute stands for the BSimple test.
        root.setAttr("abstract", (superTypeSpec.isNull() ? root.getb("abstract", false) : superTypeSpec.getResolvedType().is(BSimple.TYPE)) && (!isFinal) ? "true" : "false");
      }
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  public BWidget getContent()
  {
    return content;
  }

  /**
   * Package-visible editors; on first load the super-type editor's modified and action events are
   * also linked to the view's updateTabs.
   */
  BSyntheticTypeSpecFE superTypeFE;
  BStringFE typeFE;
  BBooleanFE finalFE;
  
  private BWidget content;

  private XElem root = null;
  private XElem moduleXml;
  private BWbPlugin parent;
}
