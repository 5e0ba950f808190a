package com.tridium.devkit.ui.lexicon;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * The lexicon tool: a nav node tool whose view is the lexicon module migrator. It keeps the
 * migrator's choices (modules picked, their source folder, the destination and version) while the
 * workbench runs, so they are back when the view is opened again.
 */
public class BLexiconTool
  extends BWbNavNodeTool
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLexiconTool.class);

  /** The devkit's lexicon. */
  public static final Lexicon lexicon = Lexicon.make("devkit");

  /** The module files picked for migration, in the order picked, each once. */
  final Set<File> selectedFiles = new LinkedHashSet<>();
  /** The folder the module chooser opens in: the last one picked from. */
  File migrateModuleSourceFolder;
  /** The destination folder and version last entered in the migrator. */
  String migrateModuleDestination;
  String migrateModuleVersion;
}
