package io.flutter.plugins.exoplayer.tracks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

/**
 * With a null list it shows its own speeds, 0.5X to 2.0X, with 1.0X selected.
 */
class SpeedAdapter(list: List<Speed>?) : RecyclerView.Adapter<SpeedAdapter.ViewHolder>() {

    private val speeds: List<Speed> = list
        ?: listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).map { Speed("${it}X", it, it == 1.0f) }

    private var selectSpeedListener: SelectSpeedListener? = null

    fun setSelectSpeedListener(listener: SelectSpeedListener?) {
        selectSpeedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.track_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val speed = speeds[position]
        viewHolder.txt.text = speed.text
        viewHolder.itemView.isSelected = speed.selected
        viewHolder.itemView.setOnClickListener {
            // The tapped row becomes the only selected one.
            speeds.forEach { it.selected = it === speed }
            notifyDataSetChanged()
            selectSpeedListener?.selected(position, speed)
        }
    }

    override fun getItemCount(): Int {
        return speeds.size
    }

    fun interface SelectSpeedListener {
        fun selected(position: Int, speed: Speed)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txt: TextView = itemView.findViewById(R.id.txt)
    }
}
