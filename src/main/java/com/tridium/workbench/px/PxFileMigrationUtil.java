package com.tridium.workbench.px;

import com.tridium.ui.px.PxPropertyComponentArray;
import com.tridium.ui.px.PxUtil;
import com.tridium.util.CommandLineArguments;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.types.text.BPxFile;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScaleMode;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;
import javax.baja.ui.px.PxProperty;

/**
 * Allows batch conversion of PX files.
 */
public class PxFileMigrationUtil
{
  public static void main(String... args)
  {
    List<String> knownOptions = Arrays.asList(
      "regex",
      "overwrite-files",
      "preserve-identities",
      "process-canvas-panes",
      "wrap-in-scroll-pane",
      "file-path",
      "max-scale",
      "min-scale",
      "scale");
    CommandLineArguments arguments = new CommandLineArguments(args);
    for (String option : arguments.options)
    {
      if (!knownOptions.contains(option))
        throw new IllegalArgumentException("Unknown option " + option);
    }
    // Default pattern "." matches any path with at least one character; find() matches anywhere in
    // the path body, not the whole path.
    Pattern     pattern            = Pattern.compile(arguments.getOption("regex", "."));
    // Without --overwrite-files the run only logs what would change.
    boolean     dryRun             = !arguments.hasOption("overwrite-files");
    boolean     preserveIdentities = arguments.hasOption("preserve-identities");

    LOG.info("Beginning Px file migration.");
    LOG.info(dryRun ? "Dry run mode: no changes will be saved." : "Px files will be overwritten.");
    LOG.info(preserveIdentities ? "Px widget identities will be preserved." : "Px widget identities will not be preserved.");

    ResponsiveMigrator migrator = new ResponsiveMigrator()
      .inDryRunMode(dryRun)
      .preservingIdentities(preserveIdentities)
      .processingCanvasPanes(arguments.hasOption("process-canvas-panes"))
      .wrappingInScrollPane(arguments.hasOption("wrap-in-scroll-pane"))
      .withFilePath(BOrd.make("local:|file:/" + arguments.getOption("file-path")))
      .withFilter(file -> pattern.matcher(file.getFilePath().getBody()).find())
      .withMaxScale(Double.parseDouble(arguments.getOption("max-scale", "1.0")))
      .withMinScale(Double.parseDouble(arguments.getOption("min-scale", "1.0")))
      .withScaleMode(BScaleMode.make(arguments.getOption("scale", "fitRatio")));
    // main returns at once; the migration runs on a separate thread and the log line is written
    // when it completes.
    migrateToResponsive(migrator).thenRun(() -> LOG.log(Level.INFO, dryRun ? "Px file migration dry run complete." : "Px file migration complete."));
  }

  /**
   * Migrate specified Px files to be responsive on mobile devices (this may be a single
   * file, or a set).
   * @return A <code>CompletableFuture</code> that becomes complete when the migration terminates.
   */
  public static CompletableFuture<Void> migrateToResponsive(ResponsiveMigrator migrator)
  {
    final CompletableFuture<Void> promise = new CompletableFuture<>();
    Runnable r = () ->
    {
      // If processAll throws, the promise completes exceptionally, so thenRun callbacks do not
      // fire, and the exception still ends the thread as before.
      try
      {
        migrator.processAll();
        promise.complete(null);
      }
      catch (Throwable t)
      {
        promise.completeExceptionally(t);
        throw t;
      }
    };
    // A non-daemon thread, so the JVM stays up until the migration finishes.
    new Thread(r, "PxFileMigrationUtil.migrateToResponsive").start();
    return promise;
  }

  /**
   * Processes one or more PX files to be responsive.
   */
  public static class ResponsiveMigrator
  {
    /**
     * Process all specified files. If a filePath is a directory, all files under it will be processed.
     * An exception while processing a file is logged, and stops the processing of further files.
     */
    private void processAll()
    {
      BObject obj = resolveFile();

      if (obj instanceof BIDirectory)
      {
        // Returning true from doProcess stops the walk, so the first failed file ends the whole
        // batch.
        walkFiles((BIDirectory)obj, filter, file -> file instanceof BPxFile && doProcess((BPxFile)file));
      }
      else if (obj instanceof BPxFile)
      {
        // A single file bypasses the filter; a non-Px file resolves silently to nothing.
        doProcess((BPxFile)obj);
      }
    }

    /**
     * Attempt to process the file. If an exception is caught, record it
     * and swallow it.
     * @return true to break out of the directory walker
     */
    private boolean doProcess(BPxFile pxFile)
    {
      try
      {
        process(pxFile);
        return false;
      }
      catch (Exception e)
      {
        LOG.log(Level.SEVERE, "Error processing file " + pxFile, e);
        // Errors are logged, not rethrown, so callers of processAll cannot tell a failure
        // occurred.
        return true;
      }
    }

    /**
     * Process the specified file so that it is responsive. If an exception is caught,
     * it will be thrown.
     */
    public void process(BPxFile pxFile) throws Exception
    {
      try (InputStream in = pxFile.getInputStream())
      {
        // The Processor keeps the decoder state between process and persist, so both must run on
        // the same instance in this order.
        new Processor(pxFile)
          .process(pxFile.getAbsoluteOrd(), in)
          .persist(pxFile);
      }
    }

    /**
     * Process the specified file so that it is responsive. If an exception is caught,
     * it will be thrown.
     * @param out Output stream of data to be processed.
     * @param in Input stream of data to be processed.
     * @throws Exception if an error occurs during processing.
     */
    public void process(InputStream in, OutputStream out) throws Exception
    {
      // With no file, BOrd.DEFAULT is the base ord and log lines carry no file prefix.
      new Processor(null)
        .process(BOrd.DEFAULT, in)
        .persist(out);
    }

    /**
     * Process the specified root widget so that it is responsive.
     * @param rootWidget Root widget to be processed.
     * @throws Exception if an error occurs during processing.
     */
    public BWidget process(BWidget rootWidget) throws Exception
    {
      // Returns the possibly new root; the caller's widget may have been reconfigured in place.
      return new Processor(null)
        .processRootWidget(rootWidget);
    }

    /**
     * Encapsulates the processing of a single file. It is stateful in that it
     * keeps hold of references to a decoder and the decoded document, so it should be used like
     * this:
     *
     * <pre>
     *   migrator.new Processor(pxFile)
     *     .process(baseOrd, in)
     *     .persist(pxFile);
     * </pre>
     */
    private class Processor
    {
      private Processor(BPxFile pxFile)
      {
        this.pxFile = pxFile;
      }

      /**
       * Decode the document from the input stream and process its root widget.
       */
      public Processor process(BOrd baseOrd, InputStream in) throws Exception
      {
        decoder = new PxDecoder(baseOrd, in);

        oldRoot = decoder.decodeDocument();
        newRoot = processRootWidget(oldRoot);

        return this;
      }

      /**
       * Save the <em>new</em> Px document back to disk.
       * Changes <em>will not</em> be committed if <code>dryRun</code> is <code>true</code>.
       */
      public Processor persist(BPxFile pxFile) throws Exception
      {
        // The output stream is only opened when not in dry run, so the file is never truncated by
        // a simulation.
        if (!dryRun)
        {
          try (OutputStream out = pxFile.getOutputStream())
          {
            persist(out);
          }
        }
        return this;
      }

      public Processor persist(OutputStream out) throws Exception
      {
        // Properties are migrated even in dry run, which also exercises the binding code.
        PxProperty[] newProps = PxFileMigrationUtil.migrateProperties(oldRoot, newRoot, decoder.getPxProperties());
        TypeInfo media = decoder.getMedia();
        if (!dryRun)
        {
          new PxEncoder(out)
            .setPreserveIdentities(preserveIdentities || newProps.length > 0)
            .encodeDocumentWithMedia(newRoot,
              newProps,
              decoder.getPxLayers(),
              media == null ? null : media.getTypeSpec());
        }

        return this;
      }

      /**
       * Process the specified <code>BWidget</code> to be responsive.
       * @param rootWidget Root widget.
       * @return The (possibly modified) root widget.
       */
      private BWidget processRootWidget(BWidget rootWidget)
      {
        // Root widgets whose type comes from the mobile module are returned unchanged.
        if ("mobile".equals((rootWidget.getType().getModule().getModuleName())))
        {
          log(Level.FINE, "Skip processing mobile");
          return rootWidget;
        }

        BWidget result = rootWidget;

        // find the root canvas pane, ignoring any border panes
        BWidget rootDrawable = PxFileMigrationUtil.withoutBorders(rootWidget);
        // Only a canvas pane directly under borders or one scroll pane counts; deeper ones are not
        // found.
        BCanvasPane canvasPane = PxFileMigrationUtil.getRootCanvasPane(rootDrawable);
        if (canvasPane == null)
        {
          log(Level.FINE, "No CanvasPane found");
          return result;
        }

        // wrap in scroll pane, if asked to do so and if root widget isn't already a scroll pane
        if (!(rootDrawable instanceof BScrollPane) && wrapInScrollPane)
        {
          log(Level.INFO, "root widget of type " + rootWidget.getType() + " will be wrapped in bajaui:ScrollPane");
          if (!dryRun)
          {
            // In dry run the change is only logged and the original root is returned.
            result = wrapInScrollPane(rootWidget);
          }
        }

        // re-config the canvas pane
        if (processCanvasPanes)
        {
          // Exact double comparison; any difference, however small, triggers an update.
          if (canvasPane.getMinScaleFactor() != minScale)
          {
            log(Level.INFO, "CanvasPane will receive minScaleFactor of " + minScale);
            if (!dryRun)
            {
              canvasPane.setMinScaleFactor(minScale);
            }
          }
          if (canvasPane.getMaxScaleFactor() != maxScale)
          {
            log(Level.INFO, "CanvasPane will receive maxScaleFactor of " + maxScale);
            if (!dryRun)
            {
              canvasPane.setMaxScaleFactor(maxScale);
            }
          }
          if (canvasPane.getScale() != scaleMode)
          {
            log(Level.INFO, "CanvasPane will receive scale mode of " + scaleMode);
            if (!dryRun)
            {
              canvasPane.setScale(scaleMode);
            }
          }
        }
        return result;
      }

      private void log(Level level, String msg)
      {
        // An empty prefix when there is no file, as in the stream and widget variants.
        LOG.log(level, (pxFile == null ? "" : (pxFile + ": ")) + msg);
      }

      private BPxFile pxFile;
      private PxDecoder decoder;
      private BWidget oldRoot;
      private BWidget newRoot;
    }

    /**
     * Wrap the provided <code>BWidget</code> in a <code>BScrollPane</code>.
     * @param widget the widget to wrap
     */
    private BScrollPane wrapInScrollPane(BWidget widget)
    {
      BScrollPane scrollPane = new BScrollPane();
      scrollPane.setContent(widget);
      return scrollPane;
    }

    /**
     * Resolve the file we are migrating to Responsive (File or Directory).
     * @return Resolved file.
     * @throws IllegalArgumentException if a resolved file is not a file or directory.
     */
    private BObject resolveFile()
    {
      BObject obj = filePath.get();
      // A BOrd.get failure throws before this check; both paths end with nothing processed.
      if (!(obj instanceof BIDirectory) && !(obj instanceof BIFile))
      {
        throw new IllegalArgumentException(filePath + " did not resolve to a directory or file");
      }
      return obj;
    }

    /**
     * If <b>true</b> all changes made when processing are simulated and do
     * not actually result in changes being saved to disk.
     */
    public ResponsiveMigrator inDryRunMode(boolean dryRun)
    {
      this.dryRun = dryRun;
      return this;
    }

    /** Set the file path to process. */
    public ResponsiveMigrator withFilePath(BOrd filePath)
    {
      this.filePath = filePath;
      return this;
    }

    /**
     * If a filePath is a directory, this is a filter applied to the files
     * under it. If the filePath is a single file, this filter is not applied - the file
     * will be processed.
     */
    public ResponsiveMigrator withFilter(Predicate<BIFile> filter)
    {
      this.filter = filter;
      return this;
    }

    /**
     * Set the minimum scale for any CanvasPane widget in the root.
     */
    public ResponsiveMigrator withMinScale(double minScale)
    {
      this.minScale = minScale;
      return this;
    }

    /**
     * Set the maximum scale for any CanvasPane widget in the root.
     */
    public ResponsiveMigrator withMaxScale(double maxScale)
    {
      this.maxScale = maxScale;
      return this;
    }

    /**
     * Set the scale mode for any CanvasPane widget in the root.
     */
    public ResponsiveMigrator withScaleMode(BScaleMode scaleMode)
    {
      this.scaleMode = scaleMode;
      return this;
    }

    /**
     * Whether the <code>encId</code>s from input decoding are preserved (the default). Preserving them
     * can be handy when troubleshooting (e.g. with bajaScript).
     */
    public ResponsiveMigrator preservingIdentities(boolean preserveIdentities)
    {
      this.preserveIdentities = preserveIdentities;
      return this;
    }

    /** If <code>true</code>, encountered <code>bajaui:CanvasPane</code>s will have their scale related properties updated. */
    public ResponsiveMigrator processingCanvasPanes(boolean processCanvasPanes)
    {
      this.processCanvasPanes = processCanvasPanes;
      return this;
    }

    /** If <code>true</code>, root widgets will be wrapped in a <code>bajaui:ScrollPane</code>. */
    public ResponsiveMigrator wrappingInScrollPane(boolean wrapInScrollPane)
    {
      this.wrapInScrollPane = wrapInScrollPane;
      return this;
    }

    private BOrd filePath;
    /**
     * Dry run is the default, so a migrator writes nothing unless explicitly told to.
     */
    private boolean dryRun = true;
    private double minScale = 0.5;
    private double maxScale = 1.0;
    /**
     * The default filter keeps only names ending in ".px"; main replaces it with the regex filter.
     */
    private Predicate<BIFile> filter = file -> file.getFileName().endsWith(".px");
    private BScaleMode scaleMode = BScaleMode.fitRatio;
    private boolean preserveIdentities = true;
    private boolean processCanvasPanes;
    private boolean wrapInScrollPane;
  }

  /**
   * Unwrap a widget which has been wrapped in a <code>bajaui:Border</code>.
   * @param widget A widget which may be wrapped.
   * @return The original, unwrapped widget.
   */
  private static BWidget withoutBorders(BWidget widget)
  {
    // Loops because borders may be nested several deep; a border with null content yields null.
    while (widget instanceof BBorderPane)
    {
      widget = ((BBorderPane)widget).getContent();
    }
    return widget;
  }

  /**
   * Get the root <code>bajaui:CanvasPane</code> which has been used to wrap all
   * widgets in the PX file. Typically, this is like:
   *
   * <pre>
   *   bajaui:ScrollPane
   *     bajaui:CanvasPane
   *       ...
   * </pre>
   *
   * <p>but could alternatively look like:
   *
   * <pre>
   *   bajaui:CanvasPane
   *       ...
   * </pre>
   *
   * @param widget the <code>BWidget</code> to start looking from
   * @return The upper-most <code>bajaui:CanvasPane</code>, or <code>null</code> if not found.
   */
  private static BCanvasPane getRootCanvasPane(BWidget widget)
  {
    // Borders are stripped both outside and inside the scroll pane, e.g. Border > ScrollPane >
    // Border > CanvasPane finds the canvas.
    widget = withoutBorders(widget);
    if (widget instanceof BScrollPane)
    {
      widget = ((BScrollPane)widget).getContent();
    }
    widget = withoutBorders(widget);
    return widget instanceof BCanvasPane ? (BCanvasPane)widget : null;
  }

  /**
   * Initialize properties of the <code>newRoot</code> using data from the <code>oldRoot</code>
   * and <code>pxProperties</code>.
   */
  private static PxProperty[] migrateProperties(BWidget oldRoot, BWidget newRoot, PxProperty[] props)
  {
    // disconnect the props array from the oldRoot properties, and apply to newRoot
    PxPropertyComponentArray propComps = new PxPropertyComponentArray();
    // Binds the props to the old root's widgets before retargeting them onto the new root.
    PxUtil.loadProperties(oldRoot, props, propComps);

    // the newRoot widget is initialized with the values from the props array
    propComps.updateTargets(newRoot, props);

    // The same array is returned, so its length reflects the decoded properties.
    return props;
  }

  /**
   * Walk the filesystem, starting from the specified directory and visiting all files
   * matching a filter.
   * @param dir the directory to start searching
   * @param filter Once a file is found, it is only passed on to the visitor if the predicate
   *               returns <code>true</code>.
   * @param onFile The callback to fire on each matching file; returning true terminates the walk.
   * @return true if the directory walk was terminated, false if it completed.
   */
  private static boolean walkFiles(BIDirectory dir, Predicate<BIFile> filter, Function<BIFile, Boolean> onFile)
  {
    boolean keepGoing = true;
    for (BIFile file : dir.listFiles())
    {
      if (file instanceof BIDirectory)
      {
        // A stop signal from a subdirectory ends the walk at every level above it.
        if (walkFiles((BIDirectory)file, filter, onFile))
        {
          keepGoing = false;
          break;
        }
      }
      else if (filter.test(file))
      {
        if (onFile.apply(file))
        {
          keepGoing = false;
          break;
        }
      }
    }

    // True only when a callback requested a stop, not when the tree was exhausted.
    return !keepGoing;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Logger LOG = Logger.getLogger(PxFileMigrationUtil.class.getName());
}
