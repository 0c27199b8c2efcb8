/*
 * Holds one resolution choice for a track list row, with a selected flag that defaults to false.
 */
package io.flutter.plugins.exoplayer.tracks

data class Resolution(
        var key: String,
        var value2: String,
        var selected: Boolean = false,
        var label: String) {
    override fun toString(): String {
        return "Resolution(key='$key', value2='$value2', selected=$selected, label='$label')"
    }
}
