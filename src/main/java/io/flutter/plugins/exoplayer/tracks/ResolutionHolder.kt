/*
 * Binds a titled section view to a list of resolutions. setView must run first: it sets the title,
 * sets up the list and attaches an adapter that starts with no data. Only after that can
 * initAdapter hand the adapter its resolutions and listener. Before setView, initAdapter does
 * nothing because the adapter is still null.
 */
package io.flutter.plugins.exoplayer.tracks

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.flutter.plugins.exoplayer.R

class ResolutionHolder(var ctx: Context, var title: String){
    var itemView: View? = null
    private lateinit var titleView: TextView
    private lateinit var recyclerView: RecyclerView

    private var resolutionAdapter: ResolutionAdapter? = null

    fun setView(view: View) {
        this.itemView = view
        titleView = view.findViewById(R.id.title)
        recyclerView = view.findViewById(R.id.track_view)

        // Item animations are turned off, so row changes in this list are drawn without animation.
        recyclerView.setItemAnimator(null)
        titleView.setText(title)

        recyclerView.setLayoutManager(LinearLayoutManager(ctx))
        resolutionAdapter = ResolutionAdapter(null)
        recyclerView.setAdapter(resolutionAdapter)

    }


    fun initAdapter(resolutions: List<Resolution>, resolutionListener: ResolutionAdapter.ResolutionListener) {
        resolutionAdapter?.let {
            it.setResolutions(resolutions)
            it.setResolutionListener(resolutionListener)
        }
    }
}
