/*
 * Lists SubtitleAttr results as file rows, each labelled with the name of its first file, and
 * reports taps to an optional listener. setData, clear and remove each replace the backing list
 * and redraw every row. Rows reuse the file browser's item layout and view holder.
 */
package io.flutter.plugins.exoplayer.browser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

class SubtitleAdapter(private var selectSubtitleListener: SelectSubtitleListener?) :
    RecyclerView.Adapter<FileViewHolder>() {

    private var subtitleAttrs: List<SubtitleAttr> = ArrayList()

    init {
        setHasStableIds(true)
    }

    fun setSelectSubtitleListener(listener: SelectSubtitleListener) {
        selectSubtitleListener = listener
    }

    interface SelectSubtitleListener {
        fun selected(position: Int, subtitleAttr: SubtitleAttr)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dialog_file_item, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: FileViewHolder, position: Int) {
        val list = subtitleAttrs[position].files
        // When an attr has null or empty files, the method returns before the label, the icon or
        // the click handler is set.
        if (list.isNullOrEmpty()) {
            return
        }
        viewHolder.txt.text = list[0].file_name
        viewHolder.icon.setImageResource(R.drawable.ic_file)
        viewHolder.itemView.setOnClickListener {
            selectSubtitleListener?.let {
                it.selected(position, subtitleAttrs[position])
            }
        }
    }

    override fun getItemCount(): Int = subtitleAttrs.size

    fun setData(items: List<SubtitleAttr>?) {
        // Null and empty input both become a fresh empty list. Otherwise the caller's list is held
        // as it is.
        subtitleAttrs = if (items.isNullOrEmpty()) ArrayList() else items
        notifyDataSetChanged()
    }

    fun clear() {
        subtitleAttrs = ArrayList()
        notifyDataSetChanged()
    }

    fun remove(subtitleAttr: SubtitleAttr) {
        // minus builds a new list without the first matching element. SubtitleAttr has no equals
        // override, so only that same instance is removed.
        subtitleAttrs = subtitleAttrs.minus(subtitleAttr)
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
