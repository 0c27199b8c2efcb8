package io.flutter.plugins.exoplayer.tracks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

/**
 * The list is shared with the caller, so the selected flag set on a tap is seen there too.
 */
class ResolutionAdapter(private var list: List<Resolution>?) :
    RecyclerView.Adapter<ResolutionAdapter.ViewHolder>() {

    private var resolutionListener: ResolutionListener? = null

    fun setResolutions(list: List<Resolution>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setResolutionListener(listener: ResolutionListener?) {
        resolutionListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.track_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val resolution = list!![position]
        viewHolder.txt.text = resolution.label
        viewHolder.itemView.isSelected = resolution.selected
        viewHolder.itemView.setOnClickListener {
            // The tapped row becomes the only selected one.
            list?.forEach { it.selected = it === resolution }
            notifyDataSetChanged()
            resolutionListener?.selected(position, resolution)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    fun interface ResolutionListener {
        fun selected(position: Int, resolution: Resolution)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txt: TextView = itemView.findViewById(R.id.txt)
    }
}
