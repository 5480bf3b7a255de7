/*
 * Takes a load-failure flag that defaults to false, and stores no fields.
 */
package com.brilavia.common.events

class UpdateImage(loadFailed: Boolean = false)
