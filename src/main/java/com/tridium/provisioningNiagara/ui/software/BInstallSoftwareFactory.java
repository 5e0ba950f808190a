/*
 * Turns a source object chosen for a station into a batch-job step that either copies a plain file
 * into the station or installs software on it. makeStep branches on the kind of source. A
 * non-installable file becomes a copy step once the user picks a destination directory. A file
 * installable without a part becomes a direct install step. A file installable with a part, a
 * version summary, a spec or a nav node is reduced to one spec, and when none results the user
 * picks several from a dialog. Every spec then goes through a module signature check against the
 * system trust store that can block or ask for confirmation, and each returned step is stamped
 * with this factory's type spec.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.ModuleSignatureStatusEnum;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.BStringPromptDialog;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.software.BFileCopyStep;
import com.tridium.provisioningNiagara.software.BInstallBySpecStep;
import com.tridium.provisioningNiagara.software.BInstallCombinedBySpecStep;
import com.tridium.provisioningNiagara.software.BInstallStep;
import com.tridium.provisioningNiagara.software.BInstallableNavNode;
import com.tridium.provisioningNiagara.software.BInstallableSummary;
import com.tridium.provisioningNiagara.software.ProvisioningRegistry;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.ValidatingTextController;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;

/**
 * Factory responsible for creating the correct BInstallable job step
 * depending on the input file type.
 *
 */
@NiagaraSingleton
@NiagaraType
public class BInstallSoftwareFactory extends BStationStepFactory
{
  /**
   * The shared instance used by callers; the constructor is protected, so code outside this
   * package and its subclasses reaches the factory only through this field.
   */
  public static final BInstallSoftwareFactory INSTANCE = new BInstallSoftwareFactory();
  
///////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////// 

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallSoftwareFactory.class);
  
  protected BInstallSoftwareFactory()
  {
  }
  
  /**
   * Returns the lexicon text shown to users as this factory's description.
   */
  public String getDescription(Context cx)
  {
    return LEX.getText("InstallSoftwareFactory.description");
  }

  /**
   * Returns null whenever an error dialog was shown or the user cancelled a prompt, so callers
   * must treat null as "no step to add".
   */
  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject source, Context cx)
    throws Exception
  {
    BInstallableSpec spec = null;
    // Resolves the provisioning network extension through its service ord relative to the job
    // target; the cast and the later calls assume that service exists there.
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(jobTarget);
    ProvisioningRegistry registry = ext.getInstallableRegistry();
    if (source instanceof BIFile)
    {
      BIFile sourceFile = (BIFile)source;
      // getInstallable yields null for files the software service does not treat as installables;
      // a non-null result that reports itself invalid is refused with an error.
      BInstallable inst = ext.getSoftware().getInstallable(sourceFile);
      if (inst != null && !inst.getIsValid())
      {
        BDialog.error(owner, LEX.getText("InstallSoftwareFactory.badInstallable.dlgTitle"), LEX.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));
        return null;
      }
      else if (inst == null)
      {
        // A file that looks like an installable but could not be loaded as one is reported as bad
        // rather than silently copied as a plain file.
        if (BInstallable.isInstallableFile(sourceFile))
        {
          BDialog.error(owner, LEX.getText("InstallSoftwareFactory.badInstallable.dlgTitle"), LEX.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));
          return null;
        }
        // copy to station files
        if (currentBatchJob != null)
        {
          // Plain-file copies are only accepted when the file's session equals the batch job's
          // session; when there is no batch job this check is skipped.
          BISession targetSession = BOrd.toSession(currentBatchJob);
          BISession fileSession = sourceFile.getFileSpace().getSession();
          if (!targetSession.equals(fileSession))
          {
            BDialog.error(owner, LEX.getText("InstallSoftwareFactory.badFileSession.dlgTitle"), LEX.getText("InstallSoftwareFactory.badFileSession.dlgMessage"));
            return null;
          }
        }
        // Null here means the user cancelled or left the directory prompt blank, so no copy step
        // is made.
        FilePath destDirPath = getDestDirPath(sourceFile.getFilePath(), owner);
        if (destDirPath == null)
          return null;
        BFileCopyStep result = new BFileCopyStep(sourceFile, destDirPath);
        result.setFactoryType(getType().getTypeSpec());
        return result;
      }
      else if (inst.getPart() == null)
      {
        // install local or installable source without parts
        BInstallStep result = new BInstallStep(inst, sourceFile.getFileSpace().getSession(), true);
        result.setFactoryType(getType().getTypeSpec());
        return result;
      }
      else
      {
        // Register the installable if it isn't already there so we can hand off its spec.
        BInstallable existing = registry.findInstallable(BDependency.forPart(inst.getPart()), null);
        if (existing == null)
        {
          // A file from the same session as the extension is registered as local; any other file
          // goes through the plain register call.
          if (sourceFile.getFileSpace().getSession().equals(BOrd.toSession(ext)))
          {
            registry.registerLocal(inst, null);
          }
          else
          {
            registry.register(inst, null);
          }
        }
        // From here the file case rejoins the spec path and still faces the signature check below.
        spec = BInstallableSpec.make(inst);
      }
    }
    else if (source instanceof BInstallableSummary)
    {
      BInstallableSummary summary = (BInstallableSummary)source;
      // One version is used directly, several prompt the user, and an empty array leaves version
      // null so the method returns null.
      BVersion[] versions = summary.getVersions();
      BVersion version = null;
      if (versions.length == 1)
      {
        version = versions[0];
      }
      else if (versions.length > 1)
      {
        BList versionList = new BList();
        for (BVersion version1 : versions)
        {
          versionList.addItem(version1);
        }
        CommandBindings bindings = new CommandBindings();
        DialogCommand ok = DialogCommand.makeOk(owner);
        DialogCommand cancel = DialogCommand.makeCancel(owner);
        // OK is enabled only while exactly one version is selected, and a double-click acts as OK.
        bindings.addCommand(ok, BCommandEnablePolicy.singleSelection);
        bindings.addCommand(cancel, BCommandEnablePolicy.always);
        bindings.setDoubleClickCommand(ok);
        versionList.setController(new CommandBindings.ListController(bindings));
        versionList.setSelection(new CommandBindings.ListSelection(bindings));
        BLabel dlgLabel = new BLabel(LEX.getText("InstallSoftwareFactory.chooseVersion.dlgMessage", new Object[] {summary.getInstallableName()}));
        dlgLabel.setHalign(BHalign.left);
        BWidget dlgContent = new BBorderPane(new BEdgePane(dlgLabel, new BBox(300, 0), new BBox(0, 200), null,
            new BBorderPane(new BBorderPane(versionList, BBorder.inset, BInsets.DEFAULT), 10.0, 0.0, 4.0, 0.0)), 4.0, 10.0, 4.0, 10.0);
        if (1 == BCommandDialog.open(owner, LEX.getText("InstallSoftwareFactory.chooseVersion.dlgTitle"), dlgContent, new DialogCommand[] {ok, cancel}))
        {
          // The selected item is read only when the dialog returns 1; any other result leaves
          // version null and ends the method.
          version = (BVersion)versionList.getSelectedItem();
        }
      }
      if (version == null)
        return null;
      spec = summary.getInstallableSpec(version);
    }
    else if (source instanceof BInstallableSpec)
    {
      spec = (BInstallableSpec)source;
    }
    else if (source instanceof BInstallableNavNode)
    {
      spec = ((BInstallableNavNode)source).getInstallableSpec();
    }

    List<BInstallableSpec> specs;
    if (spec == null)
    {
      // No single spec from the source, so let the user pick
      specs = BInstallSoftwareDialog.show(owner, jobTarget);
      // A null or empty pick from the install dialog means nothing to install, so no step is
      // built.
      if (specs == null || specs.isEmpty())
        return null;
    }
    else
    {
      specs = new ArrayList<>();
      specs.add(spec);
    }

    // Initialize the certificate chain validator with the system trust store
    CertificateChainValidator certValidator = new CertificateChainValidator();
    // doPrivileged makes the crypto manager lookup run with this code's own permissions instead of
    // those of every caller on the stack.
    CoreCryptoManager mgr = AccessController.doPrivileged((PrivilegedAction<CoreCryptoManager>) () ->
                     CoreCryptoManager.get(SecurityInitializer.getInstance()
                                          .getSecurityInfoProvider()));

    ICoreTrustStore trustStore = mgr.getSystemTrustStore();
    // The validator trusts only anchors from the system trust store, which is what module
    // signature checks below are measured against.
    certValidator.addTrustAnchors(trustStore);

    // Check signatures and show warnings if there's no invalid signatures
    if (!showSignatureWarningsOrErrors(owner, specs, registry, certValidator))
    {
      // False means an invalid signature was found or the user declined the warnings, so no
      // install step is created.
      return null;
    }
    // specs is never empty here: either the dialog result was checked above or it holds the single
    // spec; more than one spec yields one combined step.
    if (specs.size() > 1)
    {
      BInstallCombinedBySpecStep combinedResult = new BInstallCombinedBySpecStep(specs);
      combinedResult.setFactoryType(getType().getTypeSpec());
      return combinedResult;
    }
    else
    {
      BInstallBySpecStep result = new BInstallBySpecStep(specs.get(0));
      result.setFactoryType(getType().getTypeSpec());
      return result;
    }
  }


  /**
   * Returns false if there are any invalid signatures, otherwise returns true.
   * Opens a warning dialog listing the items whose signature status is not OK.
   */
  private boolean showSignatureWarningsOrErrors(BWidget owner, List<BInstallableSpec> installables, ProvisioningRegistry registry,
                                                CertificateChainValidator certValidator)
    throws Exception
  {
    // failures holds modules with an invalid signature; warnings groups module names by each
    // non-OK status, so a module with two such statuses is listed under both.
    List<BModuleInstallable> failures = new ArrayList<>();
    Map<ModuleSignatureStatusEnum, List<String>> warnings = new HashMap<>();

    // Sort the modules into failures and warnings grouped by status.
    for (BInstallableSpec spec : installables)
    {
      // Specs that do not resolve to a module installable in the registry, including ones not
      // found, are skipped and can neither warn nor block.
      BInstallable installable = registry.findInstallable(spec.asDependency(), null);
      if (installable instanceof BModuleInstallable)
      {
        BModulePart part = ((BModuleInstallable)installable).getModulePart();
        List<ModuleSignatureStatusEnum> statuses = part.getSignatureStatus(certValidator);
        // An invalid signature outranks everything; otherwise an OK anywhere in the status list
        // suppresses warnings. For example [OK, X] gives no warning, while [X, Y] lists the module
        // under X and under Y.
        if (statuses.contains(ModuleSignatureStatusEnum.INVALID_SIGNATURE))
        {
          failures.add((BModuleInstallable)installable);
        }
        else if (!statuses.contains(ModuleSignatureStatusEnum.OK))
        {
          for (ModuleSignatureStatusEnum status : statuses)
          {
            warnings.computeIfAbsent(status, k -> new ArrayList<>()).add(installable.toString());
          }
        }
      }
    }

    // Build and display error dialog for any module with an invalid signature and return false
    if (!failures.isEmpty())
    {
      // The label wraps narrower than the dialog to leave room for the border, insets and scroll
      // bar: 375 - 35 = 340.
      int targetWidth = SIGNATURE_ERROR_DIALOG_WIDTH - WORD_WRAP_LABEL_BUFFER;
      BIndentPane result = new BIndentPane();
      BLabel label = new BLabel(LEX.getText("InstallSoftwareFactory.INVALID_SIGNATURE.error"));
      label.setWordWrapEnabled(true, targetWidth);
      label.setHalign(BHalign.left);
      result.add(label);
      result.indent();
      for (BModuleInstallable installable : failures)
      {
        result.add(installable.toString());
      }
      result.unindent();
      result.add(" ");

      BScrollPane scroll = new BScrollPane(new BBorderPane(result, 5, 5, 5, 5));
      scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
      scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
      BConstrainedPane cpane = new BConstrainedPane(scroll);
      cpane.setFixedSize(SIGNATURE_ERROR_DIALOG_WIDTH, SIGNATURE_ERROR_DIALOG_HEIGHT);
      // The error dialog is informational only; its result is ignored and the install is refused
      // regardless.
      BCommandDialog.open(owner, LEX.getText("InstallSoftwareFactory.signingError.title"), cpane, 1);
      return false;
    }

    // Build and display warnings dialog if there are any modules warnings and return true only if the user confirms
    if (!warnings.isEmpty())
    {
      // Same wrap rule for the wider warning dialog: 475 - 35 = 440.
      int targetWidth = SIGNATURE_WARNING_DIALOG_WIDTH - WORD_WRAP_LABEL_BUFFER;
      BIndentPane result = new BIndentPane();
      for (Map.Entry<ModuleSignatureStatusEnum, List<String>> entry : warnings.entrySet())
      {
        // The lexicon key is built from the status name, so every status that can reach this map
        // needs a matching ".warning" entry; groups appear in HashMap order, which is not fixed.
        BLabel label = new BLabel(LEX.getText("InstallSoftwareFactory." + entry.getKey().toString() + ".warning"));
        label.setWordWrapEnabled(true, targetWidth);
        label.setHalign(BHalign.left);
        result.add(label);
        result.indent();
        for (String module : entry.getValue())
        {
          result.add(module);
        }
        result.unindent();
        result.add(" ");
      }
      BLabel label = new BLabel(LEX.getText("InstallSoftwareFactory.continue"));
      label.setWordWrapEnabled(true, targetWidth);
      label.setHalign(BHalign.left);
      result.add(label);

      BScrollPane scroll = new BScrollPane(new BBorderPane(result, 5, 5, 5, 5));
      scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
      scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
      BConstrainedPane cpane = new BConstrainedPane(scroll);
      cpane.setFixedSize(SIGNATURE_WARNING_DIALOG_WIDTH, SIGNATURE_WARNING_DIALOG_HEIGHT);
      // Only a result of 1 lets the install go ahead; any other result from the warning dialog
      // returns false.
      if (1 == BCommandDialog.open(owner, LEX.getText("InstallSoftwareFactory.signingWarning.title"), cpane, 3))
      {
        return true;
      }
      return false;
    }

    // Return true since there were no failures or warnings found
    return true;
  }

  /**
   * Prompts for the directory a plain file is copied into, validating typed text with
   * FilePathController, and returns null when the user gives no directory.
   */
  private FilePath getDestDirPath(FilePath currentPath, BWidget owner)
  {
    String initialValue;
    // start from the file's parent directory if it is under a home directory, otherwise from the station home
    if (currentPath.isStationHomeAbsolute() || currentPath.isProtectedStationHomeAbsolute() || currentPath.isSysHomeAbsolute())
    {
      // The parent's body is used as the starting text, so the prompt opens on the directory that
      // already holds the file.
      initialValue = currentPath.getParent().getBody();
    }
    else
    {
      initialValue = "^^";
    }
    String result = BStringPromptDialog.getString(owner,
        null,
        LEX.getText("InstallSoftwareFactory.destDir.dlgTitle"),
        LEX.getText("InstallSoftwareFactory.destDir.dlgMessage", new Object[] {currentPath.getName()}),
        initialValue,
        new FilePathController(),
        true);
    // Removes a single trailing slash, so "dir/" becomes "dir", matching how FilePathController
    // validated the text; "dir//" would keep one slash.
    if (result != null && result.length() > 0 && result.charAt(result.length() - 1) == '/')
    {
      result = result.substring(0, result.length() - 1);
    }
    // A blank answer is accepted by the controller while typing but is treated like a cancel here.
    return result == null || result.trim().length() == 0 ? null : new FilePath(result);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Static icon returned by getIcon and shared by every use of this factory.
   */
  private static final BIcon icon = BIcon.std("backup.png");

///////////////////////////////////////////////////////////////////
// FilePathController
///////////////////////////////////////////////////////////////////

  /**
   * FilePathController is a controller to check that the FilePath is valid.
   */
  private static class FilePathController extends ValidatingTextController
  {
    /**
     * Return true if the text is blank or represents a FilePath with a home directory.
     */
    @Override
    protected boolean valid(String updatedText)
    {
      // This blank check must come first because the charAt call below would throw on an empty
      // string.
      if (updatedText.trim().length() == 0)
        return true;
      try
      {
        // Strips one trailing slash before parsing so a directory typed as "dir/" is judged the
        // same way getDestDirPath will build it.
        if (updatedText.charAt(updatedText.length() - 1) == '/')
          updatedText = updatedText.substring(0, updatedText.length() - 1);
        // Text the FilePath constructor rejects with an exception is reported as invalid by the
        // catch below; only paths rooted in the station home, the protected station home or the
        // system home pass.
        FilePath path = new FilePath(updatedText);
        return path.isStationHomeAbsolute() || path.isSysHomeAbsolute() || path.isProtectedStationHomeAbsolute();
      }
      catch (Exception e)
      {
        return false;
      }
    }
  }

  /**
   * Fixed sizes of the two signature dialogs; WORD_WRAP_LABEL_BUFFER is subtracted from each width
   * to get the label wrap width.
   */
  private static final int SIGNATURE_WARNING_DIALOG_WIDTH = 475;
  private static final int SIGNATURE_WARNING_DIALOG_HEIGHT = 260;
  private static final int SIGNATURE_ERROR_DIALOG_WIDTH = 375;
  private static final int SIGNATURE_ERROR_DIALOG_HEIGHT = 160;
  private static final int WORD_WRAP_LABEL_BUFFER = 35;
}
