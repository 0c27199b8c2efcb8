/*
 * Holds one entry of the file browser list. As a data class, two entries are equal when all six
 * fields match.
 */
package io.flutter.plugins.exoplayer.browser

data class FileBean(
    var path: String,
    var type: Int,
    var name: String,
    var isFile: Boolean,
    var parentPath: String,
    var uname: String? = ""
) {
    override fun toString(): String {
        return "FileBean(path='$path', type=$type, name='$name', isFile=$isFile, parentPath='$parentPath', uname='$uname')"
    }

}
