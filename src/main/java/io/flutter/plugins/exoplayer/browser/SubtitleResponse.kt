/*
 * Gson target for the subtitle search reply parsed in doSearch.
 */
package io.flutter.plugins.exoplayer.browser

class SubtitleResponse(var data: SubtitleData? = null, var status: String? = null) {
    override fun toString(): String {
        return "SubtitleResponse(status=$status, data=$data)"
    }

}
