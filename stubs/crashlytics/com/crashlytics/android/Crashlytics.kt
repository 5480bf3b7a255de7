// Stand-in for the Crashlytics kit, which no registry serves: MainActivity only builds one and hands
// it to the Fabric stand-in.
package com.crashlytics.android

/**
 * Empty, unlike the real kit, which logs and reports crashes.
 */
class Crashlytics
