/*
 * Identifies one subtitle file by id, disc number and name. file_name labels the adapter rows.
 */
package io.flutter.plugins.exoplayer.browser

class SubtitleFile(var file_id: Int, var cd_number: Int, var file_name: String) {
    override fun toString(): String {
        return "file(file_id=$file_id, cd_number=$cd_number, file_name='$file_name')"
    }
}
