/*
 * Lets the user pick which lexicon locales to install. The list combines subdirectory names of the
 * lexicon home that hold a ".lexicon" file with languages from registry lexicons, filtered by the
 * enabled runtime profiles and the brand. The directory scan runs once, in Model's constructor,
 * while load() rebuilds the sorted list each time enter() or isSkipped() runs. enter() preselects
 * the locales already in wizardModel.lexLocalesToInstall, and exit() replaces that list with the
 * current selection.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.SystemFilePaths;
import com.tridium.ui.util.LabelUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.gx.BInsets;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.PatternFilter;

/**
 * This step is for installing the Lexicons
 *
 */
public class LexiconStep
  extends CommissioningWizardStep
{
  public LexiconStep(CommissioningWizardModel wizardModel)
  {
    super(wizardModel);

    setContent(
      new BEdgePane(
        new BBorderPane(
          LabelUtil.makeLabel(getLexiconText("CommissioningWizard.lexicon.header")),
          0, 0, 4, 0),
        null, null, null,
        new BBorderPane(
          new BList(lexModel = new Model()), BBorder.inset, BInsets.DEFAULT)));
  }

  public String getStepName()
  {
    return "lexicon";
  }
  
  public String getSectionName()
  {
    return "lexicon";
  }
  
  public void enter()
  {
    // Reloaded on every entry so that the registry part reflects the model's current
    // enabledRuntimeProfiles and brandId.
    lexModel.load();

    List<Integer> indexesList = new ArrayList<Integer>();
    for (int i = 0; i < wizardModel.lexLocalesToInstall.size(); i++)
    {
      // List.indexOf matches with equals. A previously chosen locale that is no longer offered
      // returns -1 and is dropped from the selection.
      int indexValue = lexModel.indexOf(wizardModel.lexLocalesToInstall.get(i));
      if (indexValue >= 0)
      {
        indexesList.add(Integer.valueOf(indexValue));
      }
    }

    // lexModel.getList().getSelection api requires primitive array of int selected indexes
    int[] indexes = new int[indexesList.size()];

    for (int i = 0; i < indexes.length; i++)
    {
      indexes[i] = indexesList.get(i).intValue();
    }

    lexModel.getList().getSelection().select(indexes);
  }

  public boolean exit(int direction)
  {
    // An empty selection leaves lexLocalesToInstall empty after the clear below.
    int[] indexes = lexModel.getList().getSelection().getItems();

    wizardModel.lexLocalesToInstall.clear();
    for (int indexe : indexes)
    {
      LexiconSourceModel ls = lexModel.getLocale(indexe);
      wizardModel.lexLocalesToInstall.add(ls);
    }

    return true;
  }

  public int getMode()
  {
    return 3;
  }
  
  /**
   * Skip this step if the lexicon option was unchecked, or if there are
   * no lexicon locales to offer.
   */
  public boolean isSkipped()
  {
    if (wizardModel.skipLexicon)
    {
      return true;
    }

    // Calling load() here also refreshes the list, so the step is skipped when neither source
    // offers any locale.
    lexModel.load();
    return lexModel.getItemCount() == 0;
  }

// Private classes
  private class Model
    extends ListModel
  {
    List<LexiconSourceModel> localeSources;

    public Model()
    {
      localeSources = new ArrayList<LexiconSourceModel>();

      // A null lookup result skips the directory scan, leaving only registry languages.
      BDirectory lexDir = (BDirectory) BFileSystem.INSTANCE.findFile(SystemFilePaths.getLexiconHomePath(true));

      if (lexDir != null)
      {

        // For each sub-directory under the 'lexicon' directory, check below to see
        // if there are any files with extension 'lexicon' -- if so, it is a lexicon candidate
        for (BIFile kid : lexDir.listFiles())
        {
          // Only direct subdirectories are checked, and the scan stops at the first match. For
          // example, a subdirectory "fr" holding "a.lexicon" adds "fr" once, however many lexicon
          // files it has.
          if (kid instanceof BDirectory)
          {
            for (BIFile dirKid : ((BDirectory)kid).listFiles())
            {
              if (dirKid.getExtension() != null &&
                  dirKid.getExtension().equals("lexicon"))
              {
                fileLocales.add(kid.getFileName());
                break;
              }
            } // for
          } // if
        } // for
                  
      } // if
      
    }

    public void load()
    {
      // The TreeSet removes duplicates and keeps locales sorted. Registry languages are added only
      // when they are non-empty, their runtime profile is enabled and their brand matches.
      Set<String> locales = new TreeSet<String>();

      locales.addAll(fileLocales);

      for (LexiconInfo lexiconInfo : Sys.getRegistry().getLexicons())
      {
        String lang = lexiconInfo.getLanguage();

        if ((lang != null) &&
            (lang.length()>0) &&
            wizardModel.enabledRuntimeProfiles.contains(lexiconInfo.getContainerRuntimeProfile()) &&
            (!locales.contains(lang)) && isBrandMatch(lexiconInfo.getBrandPattern()))
        {
          locales.add(lang);
        }
      }

      // The list is rebuilt from scratch, and updateList() then refreshes the displayed list.
      localeSources.clear();
      locales.stream().map(LexiconSourceModel::new).forEach(localeSources::add);
      updateList();
    }

    /**
     * An empty pattern or an unknown brandId counts as a match. Otherwise PatternFilter tests the
     * brand id against the lexicon's pattern.
     */
    private boolean isBrandMatch(String lexBrandPattern)
    {

      // If no brands were defined on the lexicon, consider it a match
      if((lexBrandPattern == null) || (lexBrandPattern.length() == 0))
      {
        return true;
      }

      // If we can't find the brand id, we can't match, so we'll default to 'yes'
      if(wizardModel.brandId == null)
      {
        return true;
      }

      PatternFilter brandMatch = new PatternFilter(lexBrandPattern);
      return brandMatch.accept(wizardModel.brandId);
    }

    public int getItemCount()
    {
      return localeSources.size();
    }

    public int indexOf(LexiconSourceModel lexicon)
    {
      return localeSources.indexOf(lexicon);
    }

    public LexiconSourceModel getLocale(int index)
    {
      return localeSources.get(index);
    }

    /**
     * The list displays the locale string of each entry.
     */
    public Object getItem(int index)
    {
      return getLocale(index).locale;
    }

    /**
     * Initialized before the constructor body runs, even though it is declared last, so the scan
     * can fill it.
     */
    Set<String> fileLocales = new TreeSet<String>();
  }

  private Model lexModel;
}
