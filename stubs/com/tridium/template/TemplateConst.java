// Stand-in for the template module's constants (com.tridium.template): the tags a deployed
// template's root carries (its template's file, title, uid, vendor and version) and the names of
// a template file's version and vendor settings.
package com.tridium.template;

import javax.baja.tag.Id;

public interface TemplateConst
{
  String TEMPLATE_TAG_DICTIONARY = "t";
  Id TEMPLATE_FILE_TAG_ID = Id.newId(TEMPLATE_TAG_DICTIONARY, "templateFile");
  Id TEMPLATE_TITLE_TAG_ID = Id.newId(TEMPLATE_TAG_DICTIONARY, "templateTitle");
  Id TEMPLATE_UID_TAG_ID = Id.newId(TEMPLATE_TAG_DICTIONARY, "templateUid");
  Id TEMPLATE_VENDOR_TAG_ID = Id.newId(TEMPLATE_TAG_DICTIONARY, "templateVendor");
  Id TEMPLATE_VERSION_TAG_ID = Id.newId(TEMPLATE_TAG_DICTIONARY, "templateVersion");

  String VERSION_TAG_NAME = "version";
  String VENDOR_TAG_NAME = "vendor";
}
