package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;

/**
 * Defined to be implemented by a class that determines license changes to be
 * applied, for use in a string for reviewing the changes.
 */
public interface LicenseSelection
{
  /**
   * Returns the {@link LicenseSync} object defining the changes.
   *
   * @return the {@link LicenseSync} object defining the changes.
   */
  LicenseSync<LicenseInfo> getLicenseSync();

  /**
   * Returns the header string to use when reviewing the changes.
   *
   * @return the header string to use when reviewing the changes.
   */
  String getReviewHeader();

  /**
   * Returns {@code true} if a details message should be displayed in the review page when there are no changes.
   * False by default.
   * @return boolean if details message should be shown even if no changes.
   */
  default boolean showNoChangesDetailsInReview()
  {
    // By default the review page shows no details message when nothing changed.
    return false;
  }

}
