/*
 * Lists FileBean entries as icon-and-name rows and passes row taps to an optional listener.
 * setData and clear each swap the whole backing list and call notifyDataSetChanged, so every
 * visible row is rebound from the new list. Taps do nothing while the listener is null.
 */
package io.flutter.plugins.exoplayer.browser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

class FileAdapter(private var selectFileListener: SelectFileListener?) :
    RecyclerView.Adapter<FileViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    private var fileBeans: List<FileBean> = ArrayList()

    init {
        // Stable ids come from getItemId, which returns the row index, so an id follows a row slot
        // rather than an entry.
        setHasStableIds(true)
    }

    fun setSelectFileListener(fileListener: SelectFileListener) {
        selectFileListener = fileListener
    }

    interface SelectFileListener {
        fun selected(position: Int, fileBean: FileBean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dialog_file_item, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: FileViewHolder, position: Int) {
        val fileBean = fileBeans[position]
        viewHolder.txt.text = fileBean.name
        if (fileBean.isFile) {
            viewHolder.icon.setImageResource(R.drawable.ic_file)
        } else {
            viewHolder.icon.setImageResource(R.drawable.ic_dir)
        }
        // Runs after the file or directory choice, so the entry named FileBrowserHelper.UP_DIR
        // shows the back icon whatever isFile holds.
        if (FileBrowserHelper.UP_DIR == fileBean.name) {
            viewHolder.icon.setImageResource(R.drawable.ic_back)
        }
        viewHolder.itemView.setOnClickListener {
            selectFileListener?.let {
                it.selected(position, fileBeans[position])
            }
        }
    }

    override fun getItemCount(): Int = fileBeans.size

    fun setData(files: List<FileBean>?) {
        // Null and empty input both become a fresh empty list. A non-empty list is kept by
        // reference, not copied.
        fileBeans = if (files.isNullOrEmpty()) ArrayList() else files
        notifyDataSetChanged()
    }

    fun clear() {
        fileBeans = ArrayList()
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
