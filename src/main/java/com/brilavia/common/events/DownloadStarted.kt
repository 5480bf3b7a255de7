/*
 * A marker class with no state, so its type is its only content.
 */
package com.brilavia.common.events

class DownloadStarted
