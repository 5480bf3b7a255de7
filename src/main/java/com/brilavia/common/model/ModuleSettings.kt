/*
 * A mutable configuration holder whose lateinit fields must be assigned before they are read, or
 * Kotlin throws UninitializedPropertyAccessException; the nested Logger may be left null.
 */
package com.brilavia.common.model

import java.io.File

/**
 * Specifies module settings.
 */
class ModuleSettings {
    lateinit var xmlUrl: String
    var defaultDrawable: Int = 0
    lateinit var defaultUrl: String
    var isQuizMode: Boolean = false
    var downloadDate: Long = 0
    lateinit var dateFormat: String
    var logger: Logger? = null
    lateinit var filesDir: File
    lateinit var defaultTimeOut: String
    lateinit var timeOutValues: Array<String>
    lateinit var timeOutOptions: Array<String>


    /**
     * Each method takes a tag, a message and any number of extra arguments.
     */
    interface Logger {
        fun logInfo(tag: String, msg: String, vararg log: Any)
        fun logDebug(tag: String, msg: String, vararg log: Any)
        fun logError(tag: String, msg: String, vararg log: Any)
    }
}
