/*
 * Shows a reusable dialog that searches a remote subtitle service for a video, lists the results,
 * and downloads the chosen subtitle for the caller. showDownloadSubtitleDialog builds or reuses
 * the dialog and wires its views each time it is shown; init then runs the first search, after
 * first asking a connected NAS for a cleaner title. searchSubtitle and doSearch fetch results on
 * the network executor and post them to the shared SubtitleAdapter on the main thread. The dialog,
 * adapter, videoName and searchLabel persist across calls, so reopening for the same title keeps
 * the earlier results.
 */
package io.flutter.plugins.exoplayer.browser

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import io.flutter.plugins.exoplayer.ExoPlayerPlugin
import io.flutter.plugins.exoplayer.R
import io.flutter.plugins.exoplayer.util.AppExecutors
import io.flutter.plugins.exoplayer.util.MediaUtil
import io.flutter.plugins.exoplayer.util.OKHttpHelper

import org.json.JSONObject

import java.net.URLEncoder

import timber.log.Timber

class SubtitleHelper {
    /**
     * Holds the title inferred from the last name passed in, compared on each call to decide
     * whether the list is reset.
     */
    private var videoName: String? = null
    /**
     * Text searched and shown in the edit box; the NAS guess in init can overwrite it.
     */
    private var searchLabel: String? = null
    private var context: Context? = null
    /**
     * Read from the "subtitle.host" system property, with a default used when the property is
     * unset.
     */
    internal val host = System.getProperty("subtitle.host", "http://subtitles.example")
    private val subtitle_search = "/deepnas/scrape/subtitles/search"
    internal val subtitle_down = "/deepnas/scrape/subtitles/down"
    /**
     * Sent as the languages query parameter of the search.
     */
    private var lang: String = "zh-CN"

    /**
     * Kept across calls: initDialog creates the dialog only once, and init creates the adapter
     * only once.
     */
    internal var subtitleDialog: Dialog? = null
    internal var subtitleAdapter: SubtitleAdapter? = null
    private var editText: EditText? = null
    internal var progressLayout: View? = null

    fun showDownloadSubtitleDialog(context: Context, name: String?, uname: String?, language: String?, selectFileListener: FileAdapter.SelectFileListener?) {

        // Only an exact "zh" selects "zh-CN"; for example "zh-TW" or null gives "en".
        lang = if (TextUtils.equals("zh", language)) "zh-CN" else "en"
        this.context = context
        // On later calls this dismisses the existing dialog before the show call below re-shows
        // it.
        initDialog(context)

        // The list and search label are reset only when the name's inferred title differs from the
        // stored videoName, which holds the inferred title.
        if (!TextUtils.equals(videoName, MediaUtil.inferName(name))) {
            videoName = MediaUtil.inferName(name)
            searchLabel = videoName
            if(subtitleAdapter != null)subtitleAdapter!!.clear()
        }
        progressLayout = subtitleDialog!!.findViewById(R.id.progress_waiting)
        val selectSubtitleListener = object: SubtitleAdapter.SelectSubtitleListener{
            override fun selected(position: Int, subtitle: SubtitleAttr) {
                // searchSubtitle only lists attributes with a non-empty files list, so index 0
                // exists; only that first file is downloaded.
                val subtitleFile = subtitle.files!![0]
                Toast.makeText(context, R.string.player_track_subtitle_downloading, Toast.LENGTH_LONG).show()
                progressLayout?.visibility = View.VISIBLE
                val downUrl = host + subtitle_down +"?file_id="+subtitleFile.file_id

                MediaUtil.downloadFile(MediaUtil.MD5(name),subtitleFile.file_name, downUrl, context, object: MediaUtil.DownLoadCallBack{
                    override fun onSuccess(path: String?, fileName: String?) {
                        Timber.d("下载字幕成功:$fileName, path:$path")
                        progressLayout?.visibility = View.GONE
                        val ext = MediaUtil.getExtensionName(fileName)
                        // A downloaded file whose extension is not in FileBrowserHelper.filters is
                        // rejected and removed from the list so it cannot be picked again.
                        if (FileBrowserHelper.filters.indexOf(ext) < 0) {
                            Toast.makeText(context, R.string.player_track_subtitle_not_support_subtitle, Toast.LENGTH_LONG).show()
                            subtitleAdapter?.remove(subtitle)
                            return
                        }

                        // The file is reported at position 0 and the dialog closed only for a
                        // non-empty path; otherwise the dialog stays open with the progress view
                        // hidden.
                        if (!TextUtils.isEmpty(path)) {
                            val bean = FileBean(path!!,FileBrowserHelper.TYPE_NET,path,true,"",uname)
                            selectFileListener?.selected(0,bean)
                            subtitleDialog!!.dismiss()
                        }
                    }

                    // Failure only hides the progress view; no message is shown.
                    override fun onFailed(tag: String?) {
                        Timber.d("下载字幕失败:$tag")
                        progressLayout?.visibility = View.GONE
                    }
                })

            }
        }

        // Runs on every show, so views are rebound and init starts a fresh search each time the
        // dialog opens.
        subtitleDialog!!.setOnShowListener {
            val recyclerView = subtitleDialog!!.findViewById<RecyclerView>(R.id.recycler_view)
            // Turns off the RecyclerView's item change animations.
            recyclerView.itemAnimator = null
            val titleView = subtitleDialog!!.findViewById<TextView>(R.id.title)
            titleView.text = context.getString(R.string.player_subtitle_search_title)
            editText = subtitleDialog!!.findViewById<EditText>(R.id.txt_video_name)
            editText!!.setText(searchLabel)
            val searchButton = subtitleDialog!!.findViewById<Button>(R.id.search)
            searchButton.text = context.getString(R.string.player_subtitle_search_btn)
            // A manual search uses whatever the box holds and skips the NAS title guess.
            searchButton.setOnClickListener {
                searchSubtitle(editText!!.text.toString())
            }
            init(context, recyclerView, selectSubtitleListener)
        }

        subtitleDialog!!.show()
    }

    /**
     * Binds the shared adapter to the list, then starts the first search either directly or after
     * the NAS guess.
     */
    private fun init(context: Context, recyclerView: RecyclerView, selectSubtitleListener: SubtitleAdapter.SelectSubtitleListener) {
        if (subtitleAdapter == null) {
            subtitleAdapter = SubtitleAdapter(null)
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = subtitleAdapter
        subtitleAdapter!!.setSelectSubtitleListener(selectSubtitleListener)

        // With a connected NAS, let it guess a cleaner title before searching
        if(!TextUtils.isEmpty(ExoPlayerPlugin.getExoPlayerPlugin().getHost())
                && !TextUtils.isEmpty(ExoPlayerPlugin.getExoPlayerPlugin().getSid())
                && !TextUtils.isEmpty(ExoPlayerPlugin.getExoPlayerPlugin().getNas())) {
            AppExecutors.getInstance().networkIO().execute {
                val url = ExoPlayerPlugin.getExoPlayerPlugin().getHost() + "/deepnas/moviewall/guessFileName"
                val headers = HashMap<String, String>(0)
                headers["sid"] = ExoPlayerPlugin.getExoPlayerPlugin().getSid()!!
                headers["nas"] = ExoPlayerPlugin.getExoPlayerPlugin().getNas()!!
                // The current searchLabel is posted as "name".
                val postBody = JSONObject().put("name", searchLabel).toString()

                val json = OKHttpHelper.post(url, postBody, headers)
                var response: SubtitleNameResponse? = null
                if (!TextUtils.isEmpty(json)) {
                    try {
                        response = Gson().fromJson(json, SubtitleNameResponse::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Timber.d("SubtitleFileName:$response")
                }
                val subtitleFileName = response?.data

                // Only a reply whose data status is "ok" replaces searchLabel; an empty body, a
                // parse failure or any other status keeps the old label, and the search still
                // runs.
                if (subtitleFileName != null && TextUtils.equals("ok", subtitleFileName.status)) {
                    searchLabel = subtitleFileName.title
                }

                // Back on the main thread because searchSubtitle and the edit box update views.
                AppExecutors.getInstance().mainThread().execute {
                    editText?.setText(searchLabel)
                    searchSubtitle(searchLabel)
                }
            }
        }else{
            searchSubtitle(searchLabel)
        }
    }

    private fun initDialog(context: Context) {
        if (subtitleDialog == null) {
            val dialog = Dialog(context)
            val inflater = LayoutInflater.from(context)
            @SuppressLint("InflateParams") val layout = inflater.inflate(R.layout.dialog_subtitle, null)
            dialog.setContentView(layout)
            val layoutParams = dialog.window!!.attributes
            // A dim amount of 0 leaves the screen behind the dialog undimmed.
            layoutParams.dimAmount = 0f
            dialog.window?.attributes = layoutParams
            subtitleDialog = dialog
            FileBrowserHelper.setDialogHeight(context, subtitleDialog!!)
            // A transparent window background leaves only the inflated layout visible.
            subtitleDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } else {
            subtitleDialog!!.dismiss()
        }
    }

    private fun searchSubtitle(keyword: String?) {
        // Keywords shorter than 4 characters are refused; for example "Up" only shows the
        // too-short toast and sends no request.
        if (!TextUtils.isEmpty(keyword) && keyword!!.length >= 4) {
            progressLayout?.visibility = View.VISIBLE
            doSearch(keyword, object : OKHttpHelper.Callback {
                override fun call(item: SubtitleResponse?) {
                    // Each result without attributes or without files is dropped; if every result
                    // is dropped, the list ends up empty with no toast.
                    val list = ArrayList<SubtitleAttr?>()
                    if (item != null) {

                        if(item.data != null && item.data!!.data!= null && !item.data!!.data!!.isEmpty()){
                            for (subtitleItem in item.data!!.data!!) {
                                if (subtitleItem.attributes != null && subtitleItem.attributes!!.files != null && !subtitleItem.attributes!!.files!!.isEmpty()) {
                                    list.add(subtitleItem.attributes)
                                }
                            }
                        }else{
                            // A null reply or an empty data list shows the no-subtitle toast, and
                            // the adapter is still set to the empty list below.
                            Toast.makeText(context, R.string.player_track_subtitle_no_subtitle, Toast.LENGTH_LONG).show()
                        }
                    }else{
                        Toast.makeText(context, R.string.player_track_subtitle_no_subtitle, Toast.LENGTH_LONG).show()
                    }
                    // Replaces the adapter contents, so earlier results are cleared even when
                    // nothing was found.
                    subtitleAdapter!!.setData(list.filterNotNull())
                    subtitleAdapter!!.notifyDataSetChanged()
                    progressLayout?.visibility = View.GONE
                }

            })
        } else {
            Toast.makeText(context, R.string.player_track_subtitle_keyword_toshort, Toast.LENGTH_LONG).show()
        }
    }

    private fun doSearch(keyword: String, callback: OKHttpHelper.Callback?) {

        // The keyword is URL-encoded as UTF-8; for example "Big Fish" with lang "en" gives
        // "?type=movie&languages=en&query=Big+Fish".
        val url = host + subtitle_search+"?type=movie&languages="+lang+"&query="+ URLEncoder.encode(keyword, "UTF-8")

        AppExecutors.getInstance().networkIO().execute {
            var item: SubtitleResponse? = null
            // This blocking call runs on the network executor, never on the main thread.
            val json = OKHttpHelper.get(url, null)
            Timber.d("search:$json")
            if (!TextUtils.isEmpty(json)) {
                try {
                    val gson = Gson()
                    // A parse failure is logged and leaves item null, which the callback treats as
                    // no result.
                    item = gson.fromJson(json, SubtitleResponse::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Timber.d("subtitle:$item")
            }
            // The callback always runs on the main thread, with null when the body was empty or
            // unparseable.
            AppExecutors.getInstance().mainThread().execute { callback?.call(item) }
        }
    }
}
