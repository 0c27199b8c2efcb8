/*
 * Describes one subtitle result by id, language, download count, link and files. Instances are
 * compared by identity, since equals is not overridden.
 */
package io.flutter.plugins.exoplayer.browser

class SubtitleAttr(
    var subtitle_id: String,
    var language: String,
    var download_count: Int,
    var url: String,
    var files: List<SubtitleFile>?
) {
    override fun toString(): String {
        return "attr(subtitle_id='$subtitle_id', language='$language', download_count=$download_count, " +
                "url='$url', files=$files)"
    }
}
