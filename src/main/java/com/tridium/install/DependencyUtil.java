package com.tridium.install;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonResponseException;
import com.tridium.platform.daemon.message.GetBogFileMessage;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Works out which software a station folder needs on a platform: the modules its config.bog
 * names (its "m" declarations), each as a dependency on that module, solved against what the
 * platform has and the local installables.
 */
public final class DependencyUtil
{
  private DependencyUtil() {}

  /** The result of an analysis: the solved install scenario. */
  public static final class AnalysisResults
  {
    AnalysisResults(InstallScenario solution) { this.solution = solution; }

    public InstallScenario getSolution() { return solution; }

    /** True when some dependency can be met by nothing. */
    public boolean anyUnsolvable() { return solution.getUnmeetableDependencies().length > 0; }

    private final InstallScenario solution;
  }

  /**
   * Solves the dependencies of the station folder (its config.bog's modules) for the platform,
   * with the modules to uninstall and the installables to install (both may be null).
   */
  public static AnalysisResults analyzeAllDependencies(BDaemonPlatform platform,
                                                       BFileSpace space,
                                                       FilePath stationDir,
                                                       String[] modulesToUninstall,
                                                       BInstallable[] toInstall)
    throws Exception
  {
    Set<String> modules = new TreeSet<>();
    BIFile bog = space.findFile(stationDir.merge(new FilePath("config.bog")));
    if (bog != null)
    {
      String text;
      try (InputStream in = bog.getInputStream()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
      Matcher m = MODULE_DECL.matcher(text);
      while (m.find()) addModuleDecls(m.group(1), modules);
    }
    BDependency[] deps = new BDependency[modules.size()];
    int i = 0;
    for (String module : modules) deps[i++] = new BDependency(module, new BVersion("0"), BModulePart.TYPE.getTypeSpec());
    InstallScenario s = InstallScenario.solve(platform, null, modulesToUninstall, deps, toInstall, null, LocalInstallableRegistry.getInstance(), null);
    return new AnalysisResults(s);
  }

  /** The module dependencies of the distribution (what installing it asks of the platform). */
  public static BDependency[] getPlatformModuleDependencies(BDaemonPlatform platform, BDistribution dist, Set<RuntimeProfile> profiles)
  {
    return dist.getDependencies().getChildren(BDependency.class);
  }

  /**
   * The module dependencies of the platform's services as the host has them: the modules its
   * platform bog names (none when the host has no platform bog).
   */
  public static BDependency[] getPlatformDependencies(BDaemonPlatform platform, Set<RuntimeProfile> profiles)
    throws Exception
  {
    BDaemonSession session = platform.getDaemonSession();
    GetBogFileMessage msg = new GetBogFileMessage(SystemFilePaths.getPlatformBogPath(platform.getIsNiagara4()), session.getFileSpace(), false);
    try (InputStream in = session.getInputStream(msg, msg.getMessageTimeout()))
    {
      if (in == null) return new BDependency[0];
      return getBogModuleDeps(XParser.make(in).parse(), profiles, platform.getIsNiagara4());
    }
    catch (DaemonResponseException e)
    {
      if (e.responseCode == 404) return new BDependency[0];
      throw e;
    }
  }

  /**
   * The module dependencies of a bog: a dependency on each module that its components' "m"
   * declarations name. On a Niagara 4 host it is the module's runtime part (module-rt), which the
   * station loads the services from, and only when the rt profile is among the profiles.
   */
  public static BDependency[] getBogModuleDeps(XElem bog, Set<RuntimeProfile> profiles, boolean isNiagara4)
  {
    Set<String> modules = new TreeSet<>();
    addModules(bog, modules);
    List<BDependency> deps = new ArrayList<>();
    for (String module : modules)
    {
      if (!isNiagara4) deps.add(BDependency.forModule(module));
      else if (profiles.contains(RuntimeProfile.rt)) deps.add(BDependency.forModule(module + "-rt"));
    }
    return deps.toArray(new BDependency[0]);
  }

  private static void addModules(XElem elem, Set<String> modules)
  {
    String decls = elem.get("m", null);
    if (decls != null) addModuleDecls(decls, modules);
    for (XElem kid : elem.elems()) addModules(kid, modules);
  }

  /** Adds the module of each declaration ("prefix=module", comma-separated) of an "m" attribute. */
  private static void addModuleDecls(String decls, Set<String> modules)
  {
    for (String decl : decls.split(","))
      if (decl.indexOf('=') > 0) modules.add(decl.substring(decl.indexOf('=') + 1).trim());
  }

  private static final Pattern MODULE_DECL = Pattern.compile("\\sm=\"([^\"]*)\"");
}
