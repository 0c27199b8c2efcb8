/*
 * Looks up the icon and name views of an inflated dialog_file_item row once, so each bind in both
 * adapters can set them directly.
 */
package io.flutter.plugins.exoplayer.browser

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var icon: ImageView = itemView.findViewById(R.id.icon)
    var txt: TextView = itemView.findViewById(R.id.txt)
}
