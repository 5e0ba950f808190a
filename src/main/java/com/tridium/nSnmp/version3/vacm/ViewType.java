/*
 * Kinds of view an access check uses, plus an invalid marker.
 */
package com.tridium.nSnmp.version3.vacm;

/**
 * ViewType.
 * 
 *
 */
public enum ViewType
{
    INVALID_VIEW_TYPE, 
    READ_VIEW, 
    WRITE_VIEW,
    NOTIFY_VIEW,
}
