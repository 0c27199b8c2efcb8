/*
 * Binds a titled section view to a list of playback speeds. setView sets the title and the list
 * layout, then attaches a new adapter built with no data. setListener attaches the selection
 * listener afterwards and does nothing if called before setView.
 */
package io.flutter.plugins.exoplayer.tracks

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

class SpeedHolder(var ctx: Context, var title: String){
    var itemView: View? = null
    private lateinit var titleView: TextView
    private lateinit var recyclerView: RecyclerView

    private var speedAdapter: SpeedAdapter? = null

    fun setView(view: View) {
        this.itemView = view
        titleView = view.findViewById(R.id.title)
        recyclerView = view.findViewById(R.id.track_view)

        recyclerView.setItemAnimator(null)
        titleView.setText(title)

        recyclerView.setLayoutManager(LinearLayoutManager(ctx))
        initAdapter()
    }

    /**
     * Each call replaces the adapter, so any listener set earlier is lost and must be set again.
     */
    private fun initAdapter() {
        speedAdapter = SpeedAdapter(null)
        recyclerView.setAdapter(speedAdapter)
        speedAdapter!!.notifyDataSetChanged()
    }

    fun setListener(speedListener: SpeedAdapter.SelectSpeedListener) {
        speedAdapter?.let {
            it.setSelectSpeedListener(speedListener)
        }
    }
}
