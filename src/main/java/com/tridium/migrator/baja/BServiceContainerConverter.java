package com.tridium.migrator.baja;

import com.tridium.migrator.MigrationUtils;
import com.tridium.template.file.BNtplFile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * Completes the services of a migrated station from a migration template (a station template for a
 * controller or a supervisor): each service of the template's services container that the station
 * lacks (by type) is added to the station's services. The migration runs it after the rest of the
 * station is converted.
 */
@NiagaraType
public class BServiceContainerConverter
  extends BComponent
  implements BIBogElementConverter
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServiceContainerConverter.class);

  private static final List<String> convertTypes = new ArrayList<>();
  static
  {
    convertTypes.add("baja:ServiceContainer");
  }

  @Override
  public List<String> getConvertTypes()
  {
    return convertTypes;
  }

  @Override
  public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
    throws Exception
  {
    if (migrationTemplate == null || !(toConvert instanceof BServiceContainer))
      return;

    BServiceContainer services = (BServiceContainer)toConvert;
    BServiceContainer templateServices = findServices(templateRoot(migrationTemplate));
    if (templateServices == null)
    {
      log.warning(MessageFormat.format(lex.getText("serviceContainerConverter.noServices"), migrationTemplate.getFileName()));
      return;
    }

    for (BComponent service : templateServices.getChildComponents())
    {
      boolean present = false;
      for (BComponent have : services.getChildComponents())
        present |= have.getType() == service.getType();
      if (present)
        continue;

      String name = service.getName();
      if (services.getSlot(name) != null)
        name = name + '1';
      services.add(name, service.newCopy());
      MigrationUtils.logInfo("serviceContainerConverter.addedService", service.getType(), migrationTemplate.getFileName());
    }
  }

  /** The template the services are taken from. */
  public BIFile getMigrationTemplate() { return migrationTemplate; }
  public void setMigrationTemplate(BIFile template) { migrationTemplate = template; }

  /**
   * Print the migration templates that -t: selects from: "c" the first (controller), "s" the second
   * (supervisor), or the 1-based number of any.
   */
  public static void printStationTemplateTypes()
  {
    BIFile[] templates = MigrationUtils.getMigStationTemplates();
    System.out.println(lex.getText("serviceContainerConverter.templates"));
    for (int i = 0; i < templates.length; i++)
      System.out.println("  " + selector(i) + '\t' + templates[i].getFileName());
  }

  /**
   * Ask the user for the template of the station being migrated (the templates are listed as
   * printStationTemplateTypes prints them); asked again until the answer names one.
   */
  public static BIFile promptUserForStationType() throws Exception
  {
    BIFile[] templates = MigrationUtils.getMigStationTemplates();
    if (templates.length == 0)
      throw new IllegalStateException(lex.getText("serviceContainerConverter.noTemplates"));

    printStationTemplateTypes();
    while (true)
    {
      System.out.println(lex.getText("serviceContainerConverter.selectTemplate") + ' ');
      String answer = MigrationUtils.getUserInput().trim();
      for (int i = 0; i < templates.length; i++)
        if (answer.equals(selector(i)) || answer.equals(String.valueOf(i + 1)))
          return templates[i];
    }
  }

  private static String selector(int i)
  {
    return i == 0 ? "c" : i == 1 ? "s" : String.valueOf(i + 1);
  }

  private static BComponent templateRoot(BIFile template) throws Exception
  {
    if (template instanceof BNtplFile)
      return ((BNtplFile)template).getTemplateRoot();
    BValue v = new ValueDocDecoder(template).decodeDocument(true);
    return v instanceof BComponent ? (BComponent)v : null;
  }

  /** The template's services container: the root itself, else the first one below it. */
  private static BServiceContainer findServices(BComponent c)
  {
    if (c == null) return null;
    if (c instanceof BServiceContainer) return (BServiceContainer)c;
    for (BComponent kid : c.getChildComponents())
    {
      BServiceContainer s = findServices(kid);
      if (s != null) return s;
    }
    return null;
  }

  private BIFile migrationTemplate;
  private static final Lexicon lex = Lexicon.make("migrator");
  private static final Logger log = Logger.getLogger("migration");
}
