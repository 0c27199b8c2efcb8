/*
 * Plain holder of a season, episode, title, status and type, with a readable toString.
 */
package io.flutter.plugins.exoplayer.browser

class SubtitleFileName(var season: Int, var title: String, var status: String, var type: String, var episode: Int) {
    override fun toString(): String {
        return "SubtitleFileName(season=$season, title='$title', status='$status', type='$type', episode=$episode)"
    }
}
