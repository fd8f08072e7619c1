package com.sybelio.library.pulltorefresh.internal;

/** Stand-in for the maker's pull-to-refresh library (not served by any registry): the refresh directions used. */
public enum RefreshMode {
    /** Pull down from the top to refresh. */
    PULL_FROM_START
}
