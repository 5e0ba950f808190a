/*
 * Checks that the export file scheme finds a registered wrapper by its uuid, and that an unknown
 * uuid resolves to the scheme's shared error wrapper instead of throwing.
 */
package com.tridium.smartTableHx.export;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Export job: the made file is kept under "exportFile:<uuid>" until it expires. */
public class BExportFileSchemeTest
{
  @Test
  public void resolvesAKeptFileByUuidAndAnUnknownOneToTheErrorWrapper() throws Exception
  {
    BExportFileWrapper wrapper = new BExportFileWrapper("smartTableTest.csv");
    // The wrapper must be registered before its ord is resolved, or the uuid resolves to the error
    // wrapper.
    BExportFileScheme.addWrapper(wrapper);
    BExportFileScheme scheme = BExportFileScheme.INSTANCE;

    assertSame(wrapper, scheme.resolve(null, scheme.parse("/" + wrapper.getUuid())).get());
    assertSame(BExportFileScheme.errorWrapper, scheme.resolve(null, scheme.parse("/noSuchUuid")).get());
  }
}
