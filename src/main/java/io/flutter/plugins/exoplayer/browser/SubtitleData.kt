/*
 * Holds paging counters and a nullable list of SubtitleItem. Every field has a zero or null
 * default, so an instance can be built with no arguments.
 */
package io.flutter.plugins.exoplayer.browser

/**
 * One page of subtitle results.
 */
class SubtitleData(
    var total_pages: Int = 0,
    var total_count: Int = 0,
    var per_page: Int = 0,
    var page: Int = 0,
    var data: List<SubtitleItem>? = null
) {
    override fun toString(): String {
        return "SubtitleData(total_pages=$total_pages, total_count=$total_count, per_page=$per_page, " +
                "page=$page, data=$data)"
    }
}
