/*
 * Holds an error flag and an optional, replaceable map of image lists.
 */
package com.brilavia.common.events

import com.brilavia.common.model.ImageItem

class DownloadComplete(val isError: Boolean, var list: HashMap<String, ArrayList<ImageItem>>?)
