/*
 * One playback speed choice with its label and a selected flag.
 */
package io.flutter.plugins.exoplayer.tracks

data class Speed(
        var text: String,
        var speed: Float,
        var selected: Boolean = false,
)
