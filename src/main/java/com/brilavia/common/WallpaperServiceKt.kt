package com.brilavia.common

/**
 * A shared log tag for top-level use across this package.
 */
const val TAG: String = "WallpaperService"
