/*
 * Names the stages a playlist goes through (loading, expanding, saving) with a running state and
 * success, error and cancel outcomes for each, plus UNKNOWN and NOT_FOUND.
 */
package com.mivorio.dev601399.app707611;

/**
 * The status a playlist manager keeps in its preferences and sends with its broadcasts. Stored by
 * name, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    // The saved file was read; it was not older than the maximum age
    FRESH,
    // The saved file is older than the maximum age (or dated in the future), so it was not read
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
