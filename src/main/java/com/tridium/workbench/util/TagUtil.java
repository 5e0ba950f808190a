package com.tridium.workbench.util;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.file.types.bog.BBogSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BModule;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagDictionaryService;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

public interface TagUtil
{
  /**
   * Helper for making the default tag dictionary service.
   * 
   * @return The tag dictionary service object.
   */
  static TagDictionaryService makeTagDictionaryService()
  {
    // Get the TagDictionaryService from the palettes so we can add more tag 
    // dictionaries to it
    BComponent tdService = (BComponent)TagUtil.getTagDictionaryServiceFromPalettes();
    
    // Keep a reference for the purposes of avoiding duplicate namespaces
    // Map of tag dictionaries to their namespaces
    HashMap<String, TagDictionary> tds = new HashMap<String, TagDictionary>();
    
    // Get all tag dictionaries found as top level components in palettes
    Collection<TagDictionary> tagDictionaries = getTagDictionariesFromPalettes();
    // Palette dictionaries are added before the user's own, so the palette one wins when both have
    // the same namespace or name.
    for (TagDictionary tD : tagDictionaries)
    {
      checkAddDictionary(tD, tdService, tds);
    }
    
    // Retrieve user's custom tag dictionaries
    Collection<TagDictionary> customTagDictionaries = getUserTagDictionaries();
    for (TagDictionary customTD : customTagDictionaries)
    {
      checkAddDictionary(customTD, tdService, tds);
    }
    
    return (TagDictionaryService) tdService;
  }
  
  /**
   * Useful helper for the above {@link #makeTagDictionaryService()}
   * 
   * @param tD the tag dictionary to check to add
   * @param tdService the overall tag dictionary service
   * @param tds a map of namespaces to tag dictionaries
   */
  static void checkAddDictionary(TagDictionary tD, BComponent tdService, HashMap<String, TagDictionary> tds)
  {
    String namespace = tD.getNamespace();
    
    // Only the first dictionary added for a namespace is kept. Later ones are skipped even if they
    // hold different tags.
    if (tds.containsKey(namespace)) return;
    
    BComponent comp = (BComponent)tD;
    
    // This skips a dictionary whose name is already a slot on the service, such as one the palette
    // service already contains.
    if (tdService.get(comp.getName()) != null)
    {
      tds.put(namespace, tD);
      return;
    }
    
    // Dictionaries with no tags and no tag groups are never added, and their namespace stays
    // unclaimed.
    if (tD.getTags().hasNext() || tD.getTagGroups().hasNext())
    {
      // Add a copy of the tag dictionary component to the service
      Property id = tdService.add(comp.getName(), comp.newCopy());
      tdService.setDisplayName(id, BFormat.make(comp.getDisplayName(null)), null);
      tds.put(namespace, tD);
    }
  }
  
  /**
   * Get the tag dictionary service from the module palettes.
   * 
   * @return TagDictionaryService object from the palette.
   */
  static TagDictionaryService getTagDictionaryServiceFromPalettes()
  {
    BTypeSpec tdTypeSpec = BTypeSpec.make("tagdictionary", "TagDictionary");
    TypeInfo[] tdTypes = Sys.getRegistry().getTypes(tdTypeSpec.getTypeInfo());
    
    for (TypeInfo ti : tdTypes)
    {
      // Load the module to get the palette
      BModule module = Sys.loadModule(ti.getModuleName());
      // Find the palette node
      BINavNode paletteNode = module.getNavChild("module.palette");
      // This assumes every module that holds a TagDictionary type has a palette node. Otherwise
      // paletteNode is null and this throws.
      BINavNode[] tdChildren = paletteNode.getNavChildren();
      
      for (BINavNode paletteObject : tdChildren)
      {
        // The first service found, in registry type order, is returned.
        if (paletteObject instanceof TagDictionaryService) 
        {
          return (TagDictionaryService)paletteObject;
        }
      }
    }
    return null;
  }
  
  /**
   * Get all the tag dictionaries from the module palettes.
   * 
   * @return A collection of the tag dictionary objects.
   */
  static Collection<TagDictionary> getTagDictionariesFromPalettes()
  {
    ArrayList<TagDictionary> result = new ArrayList<TagDictionary>();
        
    BTypeSpec tdTypeSpec = BTypeSpec.make("tagdictionary", "TagDictionary");
    TypeInfo[] tdTypeInfos = Sys.getRegistry().getTypes(tdTypeSpec.getTypeInfo());
    
    for (TypeInfo ti : tdTypeInfos)
    {
      // Load the module to get the palette
      BModule module = Sys.loadModule(ti.getModuleName());
      // Find the palette node
      BINavNode paletteNode = module.getNavChild("module.palette");
      BINavNode[] tdChildren = paletteNode.getNavChildren();
      
      for (BINavNode tdObject : tdChildren)
      {
        // Services are replaced by their child named "Niagara", so that dictionary is collected
        // instead of the service itself.
        if (tdObject instanceof TagDictionaryService) tdObject = tdObject.getNavChild("Niagara");
        if (tdObject instanceof TagDictionary && !result.contains((TagDictionary)tdObject))
        {
          result.add((TagDictionary)tdObject);
        }
      }
    }
    return result;
  }
  
  /**
   * Get the user's custom defined tag dictionaries.
   * 
   * @return A collection of the custom tag dictionaries.
   */
  static Collection<TagDictionary> getUserTagDictionaries()
  {
    ArrayList<TagDictionary> result = new ArrayList<TagDictionary>();
    
    // Get the tagDictionaries directory
    BDirectory tdDirectory = TagUtil.getTagDictionaryDirectory();
    if (tdDirectory == null) return result;
    
    // Get the tagdic type spec and info
    BTypeSpec tdTypeSpec = BTypeSpec.make("tagdictionary", "TagDictionary");
    TypeInfo tdTypeInfo = tdTypeSpec.getTypeInfo();
    
    // Loop over the files, load them, save the ones that are actually the right type
    for (BIFile file : tdDirectory.listFiles())
    {
      // Only the exact lowercase extension "bog" is matched.
      if (file.getExtension().equals("bog"))
      {
        BBogFile bFile = (BBogFile)file;
        
        // Open the file and get the component
        BBogSpace bogSpace = (BBogSpace)bFile.open();
        // Only the first child component is looked at. A bog file with no child components is
        // skipped.
        BComponent[] children = bogSpace.getRootComponent().getChildComponents();
        if (children.length == 0) continue;
        BComponent rootComponent = children[0];
        
        // See if it's a tag dictionary
        if (rootComponent.getType().is(tdTypeInfo))
        {
          TagDictionary td = (TagDictionary)rootComponent;
          
          // Let's verify we haven't already added this one to avoid duplicates
          if (!result.contains(td))
          {
            result.add(td);
          }
        }
      }
    }
    
    return result;
  }
  
  /**
   * Any resolve or create failure gives null here instead of an exception.
   */
  static BDirectory getTagDictionaryDirectory()
  {
    try
    {
      BOrd tdOrd = getTagDictionaryDirectoryOrd();
      return (BDirectory)tdOrd.resolve().get();
    }
    catch(Exception e) 
    {
      return null;
    }
  }
  
  static BOrd getTagDictionaryDirectoryOrd()
    throws Exception
  {
    // The ord is resolved relative to the user home, given by the "~" in the path.
    BOrd tdOrd = BOrd.make("local:|file:~tagDictionaries");
    try 
    { 
      // This is only a check that the directory exists. If it doesn't, the directory is created
      // and the same ord is returned for the caller to resolve again.
      tdOrd.resolve();
    }
    catch(UnresolvedException e)
    {
      // Create the tagDictionaries directory in the user home
      BDirectory fDir = BFileSystem.INSTANCE.getUserHome();
      fDir.getFileSpace().makeDir(fDir.getFilePath().merge("tagDictionaries"));
    }
    
    return tdOrd;
  }
  
  /**
   * The id must be exactly "namespace:name" with both parts valid slot names. For example "a:b"
   * passes, while "a:b:c" and ":b" fail.
   */
  static boolean isValidTagId(String id)
  {
    String[] split = id.split(":");
    if (split.length != 2) return false;
    if (split[0].isEmpty() || !SlotPath.isValidName(split[0])) return false;
    if (split[1].isEmpty() || !SlotPath.isValidName(split[1])) return false;
    return true;
  }
  
  /**
   * Check if a tag is present on the component as a direct tag.
   * 
   * @param comp The component to check.
   * @param tag The tag to look for.
   */
  static boolean isDirectTag(BComponent comp, Tag tag)
  {
    try
    {
      // The tag id is escaped so it matches the slot name it would be stored under. Any error is
      // taken to mean the tag is not direct.
      String tagSlot = SlotPath.escape(tag.getId().getQName());
      // Just need to check if the slot still exists
      if (comp.get(tagSlot) != null)
      {
        return true;
      }
      else return false;
    }
    catch(Exception e) {}
    
    return false;
  }
}
