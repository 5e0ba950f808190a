package com.tridium.ccn.util;

/**
 * Error codes of the CCN driver.
 */
public interface CcnErrorCodes
{
}
