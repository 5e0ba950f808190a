package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BPartInstallStatus;
import com.tridium.ui.BOptionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.nre.util.IFilter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.PatternFilter;

/**
 * BStationSoftwareFilter is a filter component which accepts or rejects
 * rows of a software table. The decision to accept or reject is
 * determined by examining the row's INSTALLABLE status and the row's 
 * INSTALLABLE name. Allows
 * for multiple INSTALLABLE states to be selected which are treated in an <i>OR</i>
 * fashion; that is, a given row is rejected only if its INSTALLABLE's state does not
 * match any of the accepted states. The list of accepted INSTALLABLE states
 * is maintained internally as an integer array.
 * <p>Additionally, a case-insensitive "glob" pattern can also be specified which
 * matches the NAME of the INSTALLABLE of a given row; matching names can either
 * be included or excluded. A pattern might be something like <i>*2013_05_06*</i>
 * (this would match a name such as <i>Foo_2013_05_06.txt</i>)
 */
@SuppressWarnings("all")
public class BStationSoftwareFilter
  extends BComponent
  implements IFilter
{
  


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "isStatusEnabled"

  /**
   * Slot for the {@code isStatusEnabled} property.
   * @see #getIsStatusEnabled
   * @see #setIsStatusEnabled
   */
  public static final Property isStatusEnabled = newProperty(0, false, null);

  /**
   * Get the {@code isStatusEnabled} property.
   * @see #isStatusEnabled
   */
  public boolean getIsStatusEnabled() { return getBoolean(isStatusEnabled); }

  /**
   * Set the {@code isStatusEnabled} property.
   * @see #isStatusEnabled
   */
  public void setIsStatusEnabled(boolean v) { setBoolean(isStatusEnabled, v, null); }

  //endregion Property "isStatusEnabled"

  //region Property "statusString"

  /**
   * Slot for the {@code statusString} property.
   * @see #getStatusString
   * @see #setStatusString
   */
  public static final Property statusString = newProperty(0, "", null);

  /**
   * Get the {@code statusString} property.
   * @see #statusString
   */
  public String getStatusString() { return getString(statusString); }

  /**
   * Set the {@code statusString} property.
   * @see #statusString
   */
  public void setStatusString(String v) { setString(statusString, v, null); }

  //endregion Property "statusString"

  //region Property "isNameEnabled"

  /**
   * Slot for the {@code isNameEnabled} property.
   * @see #getIsNameEnabled
   * @see #setIsNameEnabled
   */
  public static final Property isNameEnabled = newProperty(0, false, null);

  /**
   * Get the {@code isNameEnabled} property.
   * @see #isNameEnabled
   */
  public boolean getIsNameEnabled() { return getBoolean(isNameEnabled); }

  /**
   * Set the {@code isNameEnabled} property.
   * @see #isNameEnabled
   */
  public void setIsNameEnabled(boolean v) { setBoolean(isNameEnabled, v, null); }

  //endregion Property "isNameEnabled"

  //region Property "partNamePattern"

  /**
   * Slot for the {@code partNamePattern} property.
   * @see #getPartNamePattern
   * @see #setPartNamePattern
   */
  public static final Property partNamePattern = newProperty(0, "", null);

  /**
   * Get the {@code partNamePattern} property.
   * @see #partNamePattern
   */
  public String getPartNamePattern() { return getString(partNamePattern); }

  /**
   * Set the {@code partNamePattern} property.
   * @see #partNamePattern
   */
  public void setPartNamePattern(String v) { setString(partNamePattern, v, null); }

  //endregion Property "partNamePattern"

  //region Property "partNameExclude"

  /**
   * Slot for the {@code partNameExclude} property.
   * @see #getPartNameExclude
   * @see #setPartNameExclude
   */
  public static final Property partNameExclude = newProperty(0, false, null);

  /**
   * Get the {@code partNameExclude} property.
   * @see #partNameExclude
   */
  public boolean getPartNameExclude() { return getBoolean(partNameExclude); }

  /**
   * Set the {@code partNameExclude} property.
   * @see #partNameExclude
   */
  public void setPartNameExclude(boolean v) { setBoolean(partNameExclude, v, null); }

  //endregion Property "partNameExclude"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSoftwareFilter.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  /**
   * The int[] of row statuses which are
   * permitted to pass thru this filter.
   */
  private int[] statusValues = new int[0];

  /**
   * Boolean flag indicating that we are in the process of formatting the status string
   */
  private boolean formatting = false;

  /**
   * Built lazily on first use by getStatusTextMap and never cleared, so lexicon text is captured
   * once; statuses that share the same text share one key, for example 1, 2 and 5 all map to the
   * up-to-date entry.
   */
  private static Map<String, List<Integer>> statusTextMap = null;

///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////

  public BStationSoftwareFilter()
  {
    // Make sure our status list and our status string agree.
    formatStatusString();
  }


///////////////////////////////////////////////////////////////////////////
// Public API
///////////////////////////////////////////////////////////////////////////

  /**
   * Entry point/wrapper for the acceptStatus() and acceptName() methods.
   * @param obj Must be an instance of SoftwareTableRow
   */
  public final boolean accept(Object obj) {

    // Cast to a SoftwareTableRow.
    SoftwareTableRow r = (SoftwareTableRow)obj;

    // Rows with a pending install change or one of these statuses always pass the filter
    if(((r.getInstallStatus() != BPartInstallStatus.noChange) ||
        (r.getStatus() == 3)) ||
        (r.getStatus() == 12) ||
        (r.getStatus() == 4))
    {
      return true;
    }

    // Both criteria must hold; a disabled criterion returns true, so a filter with both disabled
    // accepts every row.
    return acceptStatus(r) && acceptName(r);

  }

  /**
   * Answer whether this filter is enabled or not.
   */
  public boolean getIsEnabled() {
    // The filter counts as enabled when either criterion is on, even if the status list is empty.
    return getIsStatusEnabled() || getIsNameEnabled();
  }


  /**
   * Return true if the row's status is one of the accepted statuses.
   */
  protected synchronized boolean acceptStatus(SoftwareTableRow row) {

    // Optimize out if this filter is disabled.
    if (!getIsStatusEnabled()) {
      return true;
    }

    // When status filtering is on, an empty statusValues array rejects every row that reaches
    // here.
    for(int aStatusValue : statusValues)  {
        // Check the row against every integer in the status array.
        // If we have a match, return true.
        if(row.getStatus() == aStatusValue) {
          return true;
        }
    }

    // Whoops, no further matches. This row's status is not an exact match to
    // our status array criteria.
    return false;
  }


  /**
   * Return true if the NAME of the row's INSTALLABLE matches a name pattern,
   * or does not match any pattern when names are excluded.
   */
  protected boolean acceptName(SoftwareTableRow row) {

    // Optimize out if this filter is disabled.
    if (!getIsNameEnabled()) {
      return true;
    }

    // A null name is matched as the empty string, so a pattern that matches empty can still accept
    // it.
    String name = row.getPartName() == null ? "" : row.getPartName();

    boolean result = false;
    for (PatternFilter f : getNameFilters()) {
      // Name and pattern are both lowercased, which makes the match case-insensitive.
      if (f.accept(TextUtil.toLowerCase(name))) {
        result = true;
        break;
      }
    }

    // With exclude set, a row is accepted only when no pattern matches it.
    return getPartNameExclude()? !result : result;
  }


  /**
   * Return an instance of this class, or null if the user cancels
   * the prompt dialog.
   * @param owner top level window which owns the dialog.
   * @param currentValue The filter which is used to
   *                     initialize the dialog
   */
  public static BStationSoftwareFilter getFilter(BWidget owner, BStationSoftwareFilter currentValue) {

    // make the prompt.
    Prompt prompt = new Prompt(owner, currentValue);

    // create a dialog to hold the prompt content.
    BOptionDialog dlg = new BOptionDialog(owner,
        TYPE.getModule().getLexicon().getText("StationSoftwareFilter.dlgTitle"), prompt.getPane(), 3, null, null);
    dlg.getOkButton().setText(TYPE.getModule().getLexicon().getText("StationSoftwareFilter.applyButton"));
    dlg.setBoundsCenteredOnOwner();
    dlg.open();

    // Assuming the status of the dialog is 1 (ok buttons)
    if(dlg.getResult() == 1)  {
      // The prompt builds a new filter, so currentValue is never modified.
      return prompt.getFilter();
    }
    return null;
  }

  /**
   * Get the INSTALLABLE name filter as an array of PatternFilter objects
   */
  public PatternFilter[] getNameFilters() {
    // This cache is cleared in changed() whenever partNamePattern is set, which makes the next
    // call rebuild it from the new text.
    if (nameFilters == null) {
      nameFilters = PatternFilter.parseList(TextUtil.toLowerCase(getPartNamePattern()));
    }
    return nameFilters;
  }

  /**
   * Add a row status accepted by this filter.
   */
  public synchronized void includeStatus(int value) {
    includeStatus(new int[] {value});
  }

  /**
   * Add row statuses accepted by this filter.
   */
  public synchronized void includeStatus(int[] values) {
    boolean updated = false;

    for (int value : values) {

      // these values are never actually filtered
      if(value != 3 && value != 12 && value != 4) {

        int ix = indexOfStatus(value);
        if (ix < 0) {
          // Add this new value to the front of our list. Reallocate space in the
          // array.
          int[] temp = new int[statusValues.length + 1];
          // New values go to the front; duplicates are skipped by indexOfStatus, so each status
          // appears at most once.
          temp[0] = value;
          System.arraycopy(statusValues, 0, temp, 1, statusValues.length);
          statusValues = temp;
          updated = true;
        }
      }
    }

    // Update our string to match.
    if (updated) {
      formatStatusString();
    }

  }

  /**
   * Remove a row status from those accepted by this filter.
   */
  public synchronized void excludeStatus(int value) {
    excludeStatus(new int[] {value});
  }

  /**
   * Remove row statuses from those accepted by this filter.
   */
  public synchronized void excludeStatus(int[] values) {
    boolean updated = false;

    for (int value : values) {
      // these values are never actually filtered
      if(value != 3 && value != 12 && value != 4) {
        int ix = indexOfStatus(value);
        if(ix >= 0) {
          // This value was found in the status array. Remove it, so that it will
          // no longer be a match for this filter object. Reallocate the status array.
          int[] temp = new int[statusValues.length - 1];
          if(ix > 0) {
            System.arraycopy(statusValues, 0, temp, 0, ix);
          }
          if(ix < (statusValues.length - 1))   {
            System.arraycopy(statusValues, ix + 1, temp, ix, statusValues.length - ix - 1);
          }
          statusValues = temp;
          updated = true;
        }
      }
    }

    // Update our string to match.
    if (updated) {
      formatStatusString();
    }
  }

  /**
   * Answer the array position of an int as found in our status value
   * array.
   *
   * @param statusValue The int of interest
   * @return The position of this int in our array, or -1 if absent.
   */
  private synchronized int indexOfStatus(int statusValue) {
    for (int i = 0; i < statusValues.length; i++)     {
      if (statusValues[i] == statusValue) {
        return i;
      }
    }
    return -1;
  }


  /**
   * Get the array of status strings
   */
  public String[] getStatusStrings() {

    // Retrieve the status string used by this filter.
    return TextUtil.split(getStatusString(), '|');
  }

  /**
   * @return The possible list of statuses which are accepted by this filter.
   */
  public static String[] getAvailableStrings() {
    // These are the statuses offered in the prompt check list; 1, 2 and 5 are not offered, and 9
    // is reached only through the text it shares with 8.
    return new String[] {
        statusToString(6),
        statusToString(13),
        statusToString(2),
        statusToString(7),
        statusToString(8),
        statusToString(11)
    };
  }

  /**
   * Turn status integer back into a string.
   * @param status Row status integer
   * @return Readable string of status provided.
   */
  public static String statusToString(int status)
  {
    switch (status) {
      case 1:
      case 2:
      case 5:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.upToDate");
      case 6:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.notInstalled");
      case 7:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.badInstallable");
      case 8:
      case 9:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.badTarget");
      case 11:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.noLocal");
      case 13:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.needCommissioningMissing");
      default:
        return "";
    }
  }


  /**
   * Turn a string to integer statuses.
   * @param string Input string
   * @return The row statuses described by the string, or an empty array if
   * the string is not a known status string.
   */
  public static int[] stringToStatus(String string) {
    List<Integer> list =  getStatusTextMap().get(string);
    if(list == null) {
      return new int[0];
    }

    int[] result = new int[list.size()];
    for(int i = 0; i < list.size(); i++) {
      result[i] = list.get(i);
    }

    return result;
  }

  /**
   * Return the hard-coded status text Map. It will be constructed if necessary
   */
  private static Map<String, List<Integer>> getStatusTextMap() {

    // Lazy initialization is not synchronized, so two threads may each build a map; both contain
    // the same entries.
    if (statusTextMap == null) {
      statusTextMap = new HashMap<>();
      updateStatusMapEntry(0, statusTextMap);
      updateStatusMapEntry(1, statusTextMap);
      updateStatusMapEntry(2, statusTextMap);
      updateStatusMapEntry(5, statusTextMap);
      updateStatusMapEntry(6, statusTextMap);
      updateStatusMapEntry(13, statusTextMap);
      updateStatusMapEntry(7, statusTextMap);
      updateStatusMapEntry(8, statusTextMap);
      updateStatusMapEntry(9, statusTextMap);
      updateStatusMapEntry(11, statusTextMap);
    }
    return statusTextMap;
  }

  /**
   * Add an integer status to the string-based collection of possible values.
   */
  private static void updateStatusMapEntry(int status, Map<String, List<Integer>> map) {
    String key = statusToString(status);
    List<Integer> currentEntry = map.get(key);
    if(currentEntry == null) {
      currentEntry = new ArrayList<>();
      map.put(key, currentEntry);
    }
    currentEntry.add(status);
  }


  /**
   * Access the filter's status string and update the internal status array
   * to match.
   */
  public void parseStatusString() {

    if (formatting) {
      return;
    }

    // Locks on the shared static Property object rather than this instance, so all filters
    // serialize here; formatStatusString takes the same lock and sets formatting, which makes the
    // change callback it triggers return early instead of reparsing.
    synchronized (statusString) {
      // Preallocate an array capable of holding the maximum possible
      // number of entries.
      int[] temp = new int[50];

      // Convert the '|'-delimited status string into an array
      int ix = 0;
      for (String token : getStatusStrings()) {
        int[] tokenToAdd = stringToStatus(token);
        for (int aToAdd : tokenToAdd) {
          // Fixed size of 50 is ample because the text map holds only ten statuses, but repeated
          // tokens in the string add their statuses again and could overflow it.
          temp[ix++] = aToAdd;
        }
      }

      // Reallocate the status array to match exactly the number of entries created
      // by the filter string. Then copy the contents of the temp array
      // into the new array.
      int[] result = new int[ix];
      // Status 0 goes through statusToString as the empty string, so an empty token also maps to a
      // real entry in the text map.
      System.arraycopy(temp, 0, result, 0, ix);
      statusValues = result;
    }

  }

  /**
   * Access the filter's integer status array and update the status string
   * used by this filter to match.
   */
  public void formatStatusString() {

    synchronized (statusString) {
      // Cleared at the end, but if setStatusString throws, the flag stays true and later
      // parseStatusString calls are ignored.
      formatting = true;

      Set<String> set = new HashSet<>();

      for (int statusValue : statusValues) {
        set.add(statusToString(statusValue));
      }

      // A HashSet drops duplicate texts (8 and 9 both become one bad-target token), so the string
      // order is not stable and a later reparse expands each token back to every status that
      // shares its text.
      setStatusString(String.join("|", set));

      formatting = false;
    }
  }


///////////////////////////////////////////////////////////////////////////
// Component
///////////////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    if (property == statusString) {
      // Keeps statusValues in step with a status string that was set directly.
      parseStatusString();
    }

    if (property == partNamePattern) {
      nameFilters = null;
    }
  }

  private PatternFilter[] nameFilters = null;

///////////////////////////////////////////////////////////////////////////
// Control class: Prompt
///////////////////////////////////////////////////////////////////////////

  /**
   * The prompt that lets the user configure the status and name criteria.
   */
  private static class Prompt {
    private Prompt(BWidget owner, BStationSoftwareFilter currentValue) {
      BGridPane innerGrid = new BGridPane(3);
      innerGrid.setRowGap(6);
      innerGrid.setColumnAlign(BHalign.fill);

      if(currentValue == null) {
        // A fresh default filter is used so the prompt can be initialized without a current value.
        currentValue = new BStationSoftwareFilter();
      }

      statusCheckList = new BCheckList();
      statusCheckList.setModel(new StatusListModel());

      // Highlight the checkList items which already appear in
      // the source filter.
      ListSelection sel = statusCheckList.getSelection();
      String[] selectedStrings = currentValue.getStatusStrings();
      Set<String> set = new HashSet<>();
      Collections.addAll(set, selectedStrings);

      for (int i = 0; i < statusCheckList.getItemCount(); i++)     {
        if (set.contains(statusCheckList.getItem(i))) {
          sel.select(i);
        }
      }

      // Add the buttons to the items panel.
      BButton allButton = new BButton(new CheckAllCommand(owner, statusCheckList));
      BButton clearButton = new BButton(new ClearCommand(owner, statusCheckList));
      // EnableCommand applies the initial state at once, so the list and both buttons start
      // enabled or disabled to match the filter.
      innerGrid.add(null, new BCheckBox(new EnableCommand(owner, new BWidget[]{statusCheckList, allButton, clearButton}, currentValue.getIsStatusEnabled(), "InstallerTableFilterPrompt.enableStatus")));
      innerGrid.add(null, statusCheckList);
      BGridPane buttonGrid = new BGridPane(1);
      buttonGrid.setColumnAlign(BHalign.fill);
      buttonGrid.setHalign(BHalign.left);
      buttonGrid.add(null, allButton);
      buttonGrid.add(null, clearButton);
      innerGrid.add(null, buttonGrid);


      // Create key UI elements and daisy-chain them together
      installableNameTextField = new BTextField(currentValue.getPartNamePattern());
      ToggleCommand cmd;
      ToggleCommandGroup<ToggleCommand> commandGroup = new ToggleCommandGroup<>();
      buttonGrid = new BGridPane(1);
      buttonGrid.add(null, includeButton = new BRadioButton(cmd = new IncludeCommand(owner)));
      commandGroup.add(cmd);
      cmd.setSelected(!currentValue.getPartNameExclude());
      BRadioButton excludeButton = new BRadioButton(cmd = new ExcludeCommand(owner));
      buttonGrid.add(null, excludeButton);
      commandGroup.add(cmd);
      cmd.setSelected(currentValue.getPartNameExclude());

      //add elements to the grid
      innerGrid.add(null, new BCheckBox(new EnableCommand(owner, new BWidget[]{installableNameTextField, includeButton, excludeButton }, currentValue.getIsNameEnabled(), "InstallerTableFilterPrompt.enableName")));
      innerGrid.add(null, installableNameTextField);
      innerGrid.add(null, buttonGrid);

      //add inner grid to main panel
      pane.add(null, innerGrid);
    }


    public BGridPane getPane()  {
      return pane;
    }

    protected BStationSoftwareFilter getFilter()  {
      BStationSoftwareFilter result = new BStationSoftwareFilter();
      // Enablement of the widgets doubles as the stored enable flags, because the check boxes
      // enable and disable them.
      result.setIsStatusEnabled(statusCheckList.isEnabled());
      for (int i = 0; i < statusCheckList.getItemCount(); i++)
      {
        if (statusCheckList.getSelection().isSelected(i))
        {
          // Each checked text expands to every status sharing it, for example the bad-target item
          // adds 8 and 9.
          result.includeStatus(BStationSoftwareFilter.stringToStatus(statusCheckList.getItem(i).toString()));
        }
      }
      result.setIsNameEnabled(installableNameTextField.isEnabled());
      result.setPartNamePattern(installableNameTextField.getText());
      // The two radio buttons share a ToggleCommandGroup, so checking the include button alone
      // decides the exclude flag.
      result.setPartNameExclude(!includeButton.isSelected());
      return result;
    }

    private BGridPane pane = new BGridPane(1);
    private BCheckList statusCheckList;

    private BTextField installableNameTextField;
    private BRadioButton includeButton;
  }



  ///////////////////////////////////////////////////////////////////////////
// Checklist model
  ///////////////////////////////////////////////////////////////////////////

  private static class StatusListModel extends ListModel
  {
    private String[] strings = getAvailableStrings();

    public int getItemCount() { return strings.length; }
    public Object getItem(int row)
    {
      return strings[row];
    }
  }

  ///////////////////////////////////////////////////////////////////////////
// Control class: Include command
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Selects that installables matching the name pattern are included
   */
  private static class IncludeCommand extends ToggleCommand
  {
    /**
     * @param owner Top level window for the toggle command
     */
    public IncludeCommand(BWidget owner)
    {
      super(owner, TYPE.getModule(), "StationSoftwareFilter.IncludeCommand");
    }

    public CommandArtifact doInvoke()
    {
      return null;
    }
  }

///////////////////////////////////////////////////////////////////////////
// Control class: Exclude command
///////////////////////////////////////////////////////////////////////////

  /**
   * Selects that installables matching the name pattern are excluded
   */
  private static class ExcludeCommand extends ToggleCommand
  {
    /**
     * @param owner Top level window for the toggle command
     */
    public ExcludeCommand(BWidget owner)
    {
      super(owner, TYPE.getModule(), "StationSoftwareFilter.ExcludeCommand");
    }

    public CommandArtifact doInvoke()
    {
      return null;
    }
  }

///////////////////////////////////////////////////////////////////////////
// Control class: Clear command
///////////////////////////////////////////////////////////////////////////

  /**
   * Remove the checkmarks from all items in the status list.
   */
  private static class ClearCommand extends Command
  {
    /**
     * @param owner Top level window for the clear command
     */
    public ClearCommand(BWidget owner, BCheckList statusCheckList)
    {
      super(owner, TYPE.getModule(), "StationSoftwareFilter.ClearCommand");
      this.statusCheckList = statusCheckList;
    }

    public CommandArtifact doInvoke()
    {
      statusCheckList.getSelection().deselectAll();
      return null;
    }
    private BCheckList statusCheckList;
  }

  ///////////////////////////////////////////////////////////////////////////
// Control class: CheckAll command
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Place checkmarks next to all items in the status list.
   */
  private static class CheckAllCommand extends Command
  {
    /**
     * @param owner Top level window for the check all command
     */
    public CheckAllCommand(BWidget owner, BCheckList statusCheckList)
    {
      super(owner, TYPE.getModule(), "StationSoftwareFilter.CheckAllCommand");
      this.statusCheckList = statusCheckList;
    }

    public CommandArtifact doInvoke()
    {
      for (int i = 0; i < statusCheckList.getItemCount(); i++)
      {
        statusCheckList.getSelection().select(i);
      }
      return null;
    }

    private BCheckList statusCheckList;
  }


///////////////////////////////////////////////////////////////////////////
// Control class: EnableCommand
///////////////////////////////////////////////////////////////////////////

  /**
   * Enable or disable the selected widgets
   */
  private static class EnableCommand extends ToggleCommand
  {
    /**
     * Pass in the owner, and the BWidgets to be affected by this command
     */
    public EnableCommand(BWidget owner, BWidget[] widgets, boolean initialState, String lexTag)
    {
      super(owner, TYPE.getModule(), lexTag);
      this.widgets = widgets;
      setSelected(initialState);
      // Runs doInvoke once so the widgets take the initial state before the dialog opens.
      invoke();
    }

    public CommandArtifact doInvoke()
    {
      for (BWidget widget : widgets)
      {
        widget.setEnabled(this.isSelected());
      }
      return null;
    }
    private BWidget[] widgets;
  }


}
