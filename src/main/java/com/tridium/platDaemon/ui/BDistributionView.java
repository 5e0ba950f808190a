/*
 * Shows a distribution's file details, parts, dependencies and exclusions in a Workbench view,
 * highlighting dependencies that cannot be met and exclusions that failed, both passed in at
 * construction. The constructor indexes those inputs and builds the widget tree once. Each
 * doLoadValue call fills the ledger labels, rebuilds the three grids from the loaded distribution
 * and sets the scroll pane as content. deactivated closes the loaded distribution and clears it,
 * so a later load must supply a new value.
 */
package com.tridium.platDaemon.ui;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.DistLicenseFeatureFilter;
import com.tridium.install.InstallableFilter;
import com.tridium.install.PartSpec;
import com.tridium.install.SignedDistFilter;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BDistributionFile;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.ui.util.LabelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import javax.baja.gx.BImage;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbView;

/**
 * A viewer for displaying the information in a Distribution
 */
public class BDistributionView extends BWbView
{
  /**
   * Default initialization constructor.
   */
  public BDistributionView() { this(null, null); }

  /**
   * Most general constructor distinguishes between valid and invalid
   * dependencies and exclusions.
   */
  public BDistributionView(UnmeetableDependency[] unmeetableDeps,
    Map<BDependency, BPart> failedExclusions)
  {
    if (unmeetableDeps != null)
    {
      for (UnmeetableDependency unmeetableDep : unmeetableDeps)
      {
        // Keyed by the dependency's PartSpec so doLoadValue can match each dependency of the
        // loaded distribution; if two entries share a spec, the later one wins.
        unmeetableDepByPartSpec.put(unmeetableDep.dependency.getPartSpec(),
          unmeetableDep);
      }
    }

    if (failedExclusions != null)
    {
      // Only the dependency keys are kept and the BPart values are dropped; doLoadValue tests
      // membership with contains, so BDependency equality decides the match.
      failedExclusionsList.addAll(failedExclusions.keySet());
    }


    // Ledger
    BGridPane outerGrid = new BGridPane(1);
      outerGrid.setStretchColumn(0);
      outerGrid.setColumnAlign(BHalign.fill);
      outerGrid.setValign(BValign.top);
    BGridPane ledger = new BGridPane(2);
      ledger.setStretchColumn(1);
      ledger.setValign(BValign.top);
    // Each label is kept in a field as it is created so doLoadValue can set its text on every load
    // without rebuilding the ledger.
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.fileName"), fileNameLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.fileSize"), fileSizeLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.distName"), distNameLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.desc"), descLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.version"), versionLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(ledger, LexiconText.make(TYPE, "DistributionFileView.releaseDate"), releaseDateLabel = new BLabel());
    outerGrid.add(null, ledger);

    // Parts
    BBorderPane partsPane = new BBorderPane(
      partsGrid = new BGridPane(1),
      LabelUtil.makeLabel(LexiconText.make(TYPE, "DistributionFileView.partsHeader"), true));

    partsGrid.setHalign(BHalign.left);
    outerGrid.add(null, partsPane);

    // Dependencies
    BBorderPane depsPane = new BBorderPane(
      depsGrid = new BGridPane(1),
      LabelUtil.makeLabel(LexiconText.make(TYPE, "DistributionFileView.depsHeader"), true));

    depsGrid.setHalign(BHalign.left);
    outerGrid.add(null, depsPane);

    // Exclusions
    BBorderPane exclPane = new BBorderPane(
      exclGrid = new BGridPane(1),
      LabelUtil.makeLabel(LexiconText.make(TYPE, "DistributionFileView.exclHeader"), true));

    exclGrid.setHalign(BHalign.left);
    outerGrid.add(null, exclPane);

    // Notes
    notesLabel = new BLabel();
    notesLabel.setHalign(BHalign.left);

    // The notes label sits at the top of the edge pane with the grids in the centre, padded by 4
    // on each side and wrapped in the scroll pane that doLoadValue installs as content.
    topScroll = new BScrollPane(new BBorderPane(
      new BEdgePane(null, notesLabel, null, null, outerGrid),
      4, 4, 4, 4));

    topScroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    topScroll.setViewportBackground(Theme.scrollPane().getControlBackground());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDistributionView.class);

  /**
   * Load the dist from the distributionFile.
   */
  protected void doLoadValue(BObject value, Context contextIn) throws Exception
  {
    if (value instanceof BDistributionFile)
    {
      // A distribution file is turned into a distribution here; any other value is cast directly,
      // so a value of another type fails with ClassCastException.
      dist = ((BDistributionFile) value).makeDistribution(false);
    }
    else
    {
      dist = (BDistribution) value;
    }

    // File name & size
    fileNameLabel.setText(dist.getInstallableFileName());
    fileSizeLabel.setText(DaemonFileUtil.fileSize(dist.getInstallableFileSize()));

    // Distribution name, description, version
    distNameLabel.setText(dist.getInstallableName());
    descLabel.setText(dist.getDescription());
    versionLabel.setText(dist.getVersion().toString());

    Optional<Long> releaseDateLong = dist.getReleaseDate();

    if (releaseDateLong.isPresent())
    {
      releaseDateLabel.setText(LicenseUtil.formatDate(releaseDateLong.get()));
    }
    else
    {
      // Without a release date, the lexicon text is shown, falling back to "none" if the key is
      // absent.
      releaseDateLabel.setText(LexiconText.make("platDaemon", "DistributionFileView.releaseDate.none").get(contextIn, "none"));
    }

    // Exclusions indexed by PartSpec serve both the dependency lookup below and the exclusions
    // grid, so exclusions that share a spec appear only once.
    Map<PartSpec, BDependency> exclusionByPartSpec = new HashMap<>();
    for (BDependency excl: dist.getAllExclusions())
    {
      exclusionByPartSpec.put(excl.getPartSpec(), excl);
    }

    // Dependencies
    depsGrid.removeAll();

    // Adds the "error" style class and returns the same label, so it can wrap a constructor call
    // inline.
    UnaryOperator<BLabel> highlight = label -> {
      StyleUtils.addStyleClass(label, "error");
      return label;
    };

    // Sort the dependency list
    Map<String, BLabel> depLabels = new TreeMap<>();

    boolean anyUnmeetable = false;
    // The position of a filter in this list sets its footnote mark: index 0 gets "*", index 1 gets
    // "**", and so on. A null filter takes a slot like any other.
    ArrayList<InstallableFilter> failedFilters = new ArrayList<>();

    for (BDependency dep: dist.getAllDependencies())
    {
      UnmeetableDependency unmeetable = unmeetableDepByPartSpec.get(dep.getPartSpec());
      BDependency exclusion = exclusionByPartSpec.get(dep.getPartSpec());

      // An nre-core dependency with no exact exclusion falls back to an exclusion registered under
      // the wildcard spec "nre-core-*" with the same part type.
      if (exclusion == null && dep.getPartType().equals(BNrePart.TYPE) && dep.getPartName().startsWith("nre-core"))
      {
        PartSpec patternPartSpec = new PartSpec("nre-core-*", dep.getPartTypeSpec());
        exclusion = exclusionByPartSpec.get(patternPartSpec);
      }

      // When an exclusion applies, it is passed to the dependency's toString as an encoded
      // "exclusion" facet layered over the caller's context.
      Context depContext = (exclusion == null ? contextIn : new BasicContext(contextIn, BFacets.make("exclusion", exclusion.encodeToString())));

      if (unmeetable == null)
      {
        StringBuilder dependencyText = new StringBuilder(dep.toString(depContext));
        depLabels.put(dep.getPartName(), new BLabel(BImage.make(BPart.getPartTypeIcon(dep.getPartType())), dependencyText.toString()));
      }
      else
      {
        InstallableFilter filter = null;

        if (unmeetable.failedFilter != null)
        {
          filter = unmeetable.failedFilter;
        }

        // indexOf uses equals, so dependencies failing the same filter share one mark. Example:
        // filter A then B then A gives "*", "**", "*".
        int index = failedFilters.indexOf(filter);
        if (index < 0)
        {
          failedFilters.add(filter);
          index = failedFilters.indexOf(filter);
        }

        StringBuilder dependencyText = new StringBuilder(unmeetable.toString(depContext));
        // The loop runs index+1 times, so the mark length is always one more than the filter's
        // index and matches the footer built below.
        for (int i = 0; i <= index; ++i)
        {
          dependencyText.append("*");
        }
        depLabels.put(dep.getPartName(), highlight.apply(new BLabel(BImage.make(BPart.getPartTypeIcon(dep.getPartType())), dependencyText.toString())));
        anyUnmeetable = true;
      }
    }

    // The TreeMap keyed by part name adds labels in alphabetical order; a second dependency with
    // the same part name replaces the first.
    depLabels.values().forEach(label -> depsGrid.add(null, label));

    if (anyUnmeetable)
    {
      StringBuilder prefix = new StringBuilder();

        // The prefix grows by one asterisk per filter, in the same order as failedFilters, so each
        // footer line lines up with the marks on the dependency labels. A null filter gets the
        // generic footer.
        for (InstallableFilter filter: failedFilters)
        {
          prefix.append("*");
          if (filter instanceof SignedDistFilter)
          {
            depsGrid.add(null, highlight.apply(new BLabel(prefix + " " + getLexicon().getText("CommissioningWizard.dist.failedSignature"))));
          }
          else if (filter instanceof DistLicenseFeatureFilter)
          {
            // The satisfying features are listed comma-separated, and the label wraps at
            // WORD_WRAP_WIDTH because the list can be long.
            String features = String.join(", ", ((DistLicenseFeatureFilter) filter).getSatisfyingFeatures());
            BLabel missingFeatureLabel = new BLabel(prefix + " " + getLexicon().getText("CommissioningWizard.unavailableModules.missingFeature", new Object[] { features }));
            missingFeatureLabel.setWordWrapEnabled(true, WORD_WRAP_WIDTH);
            missingFeatureLabel.setHalign(BHalign.left);
            depsGrid.add(null, highlight.apply(missingFeatureLabel));
          }
          else
          {
            depsGrid.add(null, highlight.apply(new BLabel(prefix + " " + getLexicon().getText("DistributionView.unmeetable.footer"))));
          }
        }
    }


    // Exclusions
    exclGrid.removeAll();

    boolean platformExcluded = false;

    // Failed exclusions get a single asterisk and one shared footer, which is added only if at
    // least one was found.
    for (BDependency exclusion : exclusionByPartSpec.values())
    {
      if (failedExclusionsList.contains(exclusion))
      {
        platformExcluded = true;
        exclGrid.add(null, highlight.apply(new BLabel(BImage.make(BPart.getPartTypeIcon(exclusion.getPartType())), exclusion.toString() + "*")));
      }
      else
      {
        exclGrid.add(null, new BLabel(BImage.make(BPart.getPartTypeIcon(exclusion.getPartType())), exclusion.toString()));
      }
    }

    if (platformExcluded)
    {
      exclGrid.add(null, highlight.apply(new BLabel(getLexicon().getText("DistributionView.excl.footer"))));
    }


    // Parts
    partsGrid.removeAll();
    boolean hasParts = false;
    // Each property of the parts container is cast to BPart, so a non-part property would throw
    // here.
    SlotCursor<Property> cursor = dist.getParts().getProperties();
    while (cursor.next())
    {
      BPart part = (BPart) cursor.get();
      partsGrid.add(null, new BLabel(BImage.make(BPart.getPartTypeIcon(part.getType())),
        BVersion.formatNameVersion(part, contextIn)));
      hasParts = true;
    }

    // The not-installable note appears only when the distribution carries at least one part;
    // otherwise it is cleared so text from a previous load does not remain.
    if (hasParts)
    {
      notesLabel.setText(getLexicon().getText("DistributionView.notInstallableMessage"));
    }
    else
    {
      notesLabel.setText("");
    }

    // Content is set after every grid has been rebuilt, so the view never shows half-filled grids
    // from this load.
    setContent(topScroll);
  }

////////////////////////////////////////////////////////////////////////////////////////////////
// Workbench events
////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void deactivated()
  {
    // When nothing is loaded, the view only deactivates and skips both the guard and the close.
    if (dist == null)
    {
      super.deactivated();
      return;
    }

    // Blocks a nested deactivated call made while super.deactivated or close is still running, so
    // the distribution is not closed twice.
    if (deactivating)
    {
      return;
    }
    deactivating = true;

    super.deactivated();
    try
    {
      // If close throws, the exception is ignored, dist stays set and the guard flag is still
      // reset.
      dist.close();
      dist = null;
    }
    catch (Exception e)
    {
    }
    deactivating = false;
  }

  /**
   * True only while deactivated is between setting and clearing it.
   */
  private boolean deactivating = false;
  private BLabel fileNameLabel;
  private BLabel fileSizeLabel;
  private BLabel distNameLabel;
  private BLabel descLabel;
  private BLabel versionLabel;
  private BGridPane depsGrid;
  private BGridPane exclGrid;
  private BGridPane partsGrid;
  private BScrollPane topScroll;
  private BLabel notesLabel;
  private BLabel releaseDateLabel;
  /**
   * Set by doLoadValue and closed and nulled by deactivated.
   */
  private BDistribution dist;
  /**
   * Filled once by the constructor and read on every load; never changed afterwards.
   */
  private Map<PartSpec, UnmeetableDependency> unmeetableDepByPartSpec = new HashMap<>();
  private ArrayList<BDependency> failedExclusionsList = new ArrayList<>();

  /**
   * Wrap width applied only to the missing-feature footer labels.
   */
  private static final int WORD_WRAP_WIDTH = 500;
}
