/*
 * Gson target for the NAS title-guess reply; init reads only its data.
 */
package io.flutter.plugins.exoplayer.browser

class SubtitleNameResponse(var data: SubtitleFileName? = null, var status: Boolean? = null) {
    override fun toString(): String {
        return "SubtitleNameResponse(status=$status, data=$data)"
    }
}
