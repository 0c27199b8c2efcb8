/*
 * Wraps one search result's attributes; searchSubtitle lists only those with files.
 */
package io.flutter.plugins.exoplayer.browser

class SubtitleItem(var attributes: SubtitleAttr?) {

    override fun toString(): String {
        return "item(attributes=$attributes)"
    }
}
