package com.tridium.platform.ui.util;

import javax.baja.file.FilePath;

/**
 * IFilePathFilter tells which file paths a file chooser lets be picked, by path alone (the file
 * need not exist yet).
 */
public interface IFilePathFilter
{
  boolean accept(FilePath path);
}
