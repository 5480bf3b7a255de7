package com.brilavia.common.model

/**
 * Model class for image item
 */
data class ImageItem(var id: Int = 0, var category: String = "", var url: String = "", var quizText: String = "")
