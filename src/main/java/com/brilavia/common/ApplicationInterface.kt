/*
 * Lets common code reach the app's ModuleSettings by casting its Application.
 */
package com.brilavia.common

import com.brilavia.common.model.ModuleSettings

interface ApplicationInterface {
    val moduleSettings: ModuleSettings
}
