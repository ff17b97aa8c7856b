/*
 * start packs the items, the start index and the save folder into the intent; onCreate reads them
 * back and builds a ViewPager over a black root with a page counter on top, and the adapter makes
 * each page's view lazily through createItemView. Images load through ImageLoader as bitmaps,
 * videos play in a VideoView with a MediaController, and saving reuses ImageLoader to get a local
 * file that is then copied into the save folder.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import java.io.File

/**
 * Shows images and videos full screen, one page each, starting at the current index; a tap
 * closes it, and a long press on an item with showmenu offers to save it into the save folder.
 */
class MediaViewerActivity : Activity() {

    private lateinit var items: List<MediaViewerData>
    private var saveDir: String? = null
    private lateinit var counter: TextView

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or one of another type gives an empty list, and the activity closes at
        // once.
        items = (intent.getSerializableExtra(EXTRA_DATA) as? ArrayList<MediaViewerData>).orEmpty()
        saveDir = intent.getStringExtra(EXTRA_SAVE_DIR)
        if (items.isEmpty()) {
            finish()
            return
        }
        val pager = ViewPager(this)
        pager.adapter = Adapter()
        counter = TextView(this).apply {
            setTextColor(Color.WHITE)
            // Padding is in pixels, keeping the counter off the top edge.
            setPadding(0, 48, 0, 0)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showCounter(position)
        })
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        root.addView(pager, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(counter, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        setContentView(root)
        // Clamped to a valid page: with 3 items, 5 becomes 2 and -1 becomes 0; items is non-empty
        // here, so the range is never empty.
        val current = intent.getIntExtra(EXTRA_CURRENT, 0).coerceIn(0, items.size - 1)
        pager.currentItem = current
        showCounter(current)
    }

    private fun showCounter(position: Int) {
        // Position 1 of 5 shows "2/5"; a single item shows no counter.
        counter.text = if (items.size > 1) "${position + 1}/${items.size}" else ""
    }

    private fun createItemView(item: MediaViewerData): View {
        val view: View = if (item.type == TYPE_VIDEO) {
            VideoView(this).apply {
                setMediaController(MediaController(this@MediaViewerActivity).also { it.setAnchorView(this) })
                // A network url is streamed as is; anything else is taken as a local path and
                // turned into a file uri.
                item.url?.let { url ->
                    setVideoURI(if (URLUtil.isNetworkUrl(url)) Uri.parse(url) else Uri.fromFile(File(url)))
                }
                // Playback starts as soon as the video is prepared, without waiting for the user.
                setOnPreparedListener { start() }
            }
        } else {
            ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                ImageLoader.get(context).load(item.url, object : BitmapCallback {
                    override fun onLoadSuccess(r: Bitmap) {
                        // The bitmap is set through runOnUiThread because the callback need not
                        // come on the main thread.
                        runOnUiThread { setImageBitmap(r) }
                    }

                    override fun onLoadFailure() = Unit
                })
            }
        }
        // Only images close on a tap; a video page keeps its taps for the VideoView.
        if (item.type != TYPE_VIDEO) view.setOnClickListener { finish() }
        view.setOnLongClickListener {
            if (item.showmenu && saveDir != null) showMenu(item)
            // The long press is consumed for every item with showmenu, even when no save folder
            // was given and so no menu appears.
            item.showmenu
        }
        return view
    }

    private fun showMenu(item: MediaViewerData) {
        BottomSheet.Builder(this)
            .setMenuItems(listOf(
                BottomSheetMenuItem(this, 0, getString(R.string.media_viewer_save), null),
                BottomSheetMenuItem(this, 1, getString(R.string.cancel), null)
            ))
            .setListener(object : BottomSheetListener {
                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) = Unit

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, `object`: Any?) {
                    // Item id 0 is the save entry; the cancel entry (id 1) does nothing here.
                    if (menuItem.itemId == 0) save(item)
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) = Unit
            })
            .show()
    }

    /** Copies the item (downloaded first when it is a url) into the save folder. */
    private fun save(item: MediaViewerData) {
        // Without a save folder there is nothing to do; done reports the copied file, or a failure
        // when it gets null, as a toast on the main thread.
        val dir = File(saveDir ?: return)
        val done = { file: File? ->
            runOnUiThread {
                val text = if (file != null) getString(R.string.media_viewer_saved, file.absolutePath)
                else getString(R.string.media_viewer_save_failed)
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            }
        }
        val copy = { source: File ->
            done(try {
                dir.mkdirs()
                // A source without a dot gets a name guessed from the url, e.g. ".../pics/cat.png"
                // gives "cat.png"; a same-named file already in the folder is replaced.
                val name = source.name.takeIf { it.contains('.') } ?: URLUtil.guessFileName(item.url, null, null)
                source.copyTo(File(dir, name), overwrite = true)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })
        }
        val url = item.url
        // A local video is copied straight from its path; images and network videos go through
        // ImageLoader, whose FileCallback hands back a local file.
        if (item.type == TYPE_VIDEO && url != null && !URLUtil.isNetworkUrl(url)) {
            copy(File(url))
            return
        }
        ImageLoader.get(this).load(item.url, object : FileCallback {
            override fun onLoadSuccess(r: File) = copy(r)

            override fun onLoadFailure() = done(null)
        })
    }

    private inner class Adapter : PagerAdapter() {
        override fun getCount(): Int = items.size

        /**
         * Identity check, since instantiateItem returns the page view itself as its key.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = createItemView(items[position])
            container.addView(view, ViewGroup.LayoutParams(MATCH, MATCH))
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (`object` as? VideoView)?.stopPlayback()
            container.removeView(`object` as View)
        }
    }

    companion object {
        private const val EXTRA_DATA = "media_viewer_data"
        private const val EXTRA_CURRENT = "media_viewer_current"
        private const val EXTRA_SAVE_DIR = "media_viewer_save_dir"
        /**
         * Matches the video type of MediaViewerData; any other value is shown as an image.
         */
        internal const val TYPE_VIDEO = 2
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        /**
         * Opens the viewer on list at current; from, when given, is the view it grows out of; a
         * long press saves items into saveDir.
         */
        @JvmStatic
        fun start(context: Context, list: List<MediaViewerData>, current: Int, from: View?, saveDir: String?) {
            val intent = Intent(context, MediaViewerActivity::class.java)
                .putExtra(EXTRA_DATA, ArrayList(list))
                .putExtra(EXTRA_CURRENT, current)
                .putExtra(EXTRA_SAVE_DIR, saveDir)
            // Starting an activity from a context that is not an activity needs a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val options = from?.let {
                // The new window scales up from the from view's bounds, with its origin at the
                // view's top-left corner.
                ActivityOptions.makeScaleUpAnimation(it, 0, 0, it.width, it.height).toBundle()
            }
            context.startActivity(intent, options)
        }
    }
}
