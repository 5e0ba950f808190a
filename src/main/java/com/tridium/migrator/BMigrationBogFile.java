/*
 * Opens a bog file for migration and decodes it with a resolver supplied by the caller, producing
 * a BBogSpace. The constructors take either a plain java.io.File, wrapped as a local file store,
 * or an existing BIFile's store; the no-arg form leaves the resolver null. doOpen creates a fresh
 * space, checks its lock, decodes the document using the migrator's log and the resolver,
 * processes the header information, and then installs the decoded root component and activates its
 * links.
 */
package com.tridium.migrator;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.file.types.bog.BBogSpace;
import com.tridium.file.types.bog.CannotLoadBogException;
import com.tridium.nre.util.FileLockException;

import java.io.File;
import java.text.MessageFormat;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.io.ValueDocDecoder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
public class BMigrationBogFile extends BBogFile {
  /**
   * Wraps a plain file as a local file store so the base bog file can read it through the file
   * system.
   */
  public BMigrationBogFile(File in, ValueDocDecoder.ITypeResolver resolver) {
    super(new BLocalFileStore(BFileSystem.INSTANCE, BFileSystem.INSTANCE.localFileToPath(in), in));

    this.resolver = resolver;
  }

  public BMigrationBogFile(BIFile in, ValueDocDecoder.ITypeResolver resolver) {
    super(in.getStore());
    this.resolver = resolver;
  }

  public BMigrationBogFile() {
  }

  /**
   * @exception FileLockException if the input file is not accessible
   * @exception CannotLoadBogException if something fails during the loading process
   */
  protected BSpace doOpen() {


    BBogSpace space = new BBogSpace(this);
    try {
      // if this BogSpace represents an external file
      space.checkLock();

      // Decode the Bog
      ValueDocDecoder decoder = getDecoder();
      decoder.setLog(BBogMigrator.log);
      // The resolver must be set before decodeDocument, because types are resolved as the document
      // is read.
      decoder.setTypeResolver(resolver);
      BValue valRoot = decoder.decodeDocument();

      // also decode and handle the original header info (if any)
      processHeaderInformation(decoder, space);

      // set the root component of the new space
      if (valRoot.isComponent()) {
        BComponent root = (BComponent)valRoot;
        space.setRootComponent(root);
        BBogSpace.activateLinks(root);
      }
      else
        throw new IllegalArgumentException(MessageFormat.format(lex.getText("bogMigrator.bogRootIsComplex"), getAbsoluteOrd()));
    }
    catch(FileLockException e)
    {
      // Lock failures are rethrown unchanged, so callers can tell an inaccessible file apart from
      // a decoding failure, which is wrapped below.
      throw e;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new CannotLoadBogException(getAbsoluteOrd().toString(), e);
    }
    return space;
  }


  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMigrationBogFile.class);
  private final Lexicon lex = Lexicon.make("migrator");
  /**
   * Stays null when the no-arg constructor is used.
   */
  ValueDocDecoder.ITypeResolver resolver;
}
