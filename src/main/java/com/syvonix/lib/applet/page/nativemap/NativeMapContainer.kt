/*
 * Hosts native map fragments inside a page. handleEvent signs an incoming map request and hands it
 * to EventHelper, whose results come back to eventHandler. Insert adds a tagged FrameLayout child
 * and attaches the fragment to it. Update copies size and margins onto the child with that tag.
 * Remove hides and drops the child and detaches the fragment, and each of these answers the page
 * through pageCore.invokeCallback. mapTags remembers the inserted tags, so detaching the container
 * from the window removes any remaining fragments and reports their tags as removed.
 */
package com.syvonix.lib.applet.page.nativemap

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.digest.EventDigest

@SuppressLint("ViewConstructor")
internal class NativeMapContainer(private val activity: FragmentActivity, private val pageCore: PageContainer
) : FrameLayout(activity) {

    /**
     * Tags of inserted maps, created on the first insert. A tag leaves the list when its map is
     * removed, and the list is cleared on detach.
     */
    private var mapTags: MutableList<String>? = null

    init {
        // Keeps visibility tied to content: any added child shows the container, and removing the
        // last child hides it.
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    fun handleEvent(event: String, data: String?, callbackId: String?) {
        // Empty data is rejected through the callback before signing, so nothing is dispatched.
        if (data == null || data.isEmpty()) {
            pageCore.invokeCallback(callbackId, apiFailString(event, "params is null or empty!"))
            return
        }

        // The signature covers the event name, data and callback id, and is passed to the
        // dispatcher along with them.
        val sign = EventDigest.signEventWithKeys(event, data, callbackId)
        EventHelper.dispatchEvent(event, data, callbackId, eventHandler, sign)
    }

    override fun onDetachedFromWindow() {
        // Copied to a local so the null check holds for the loop below.
        val mapTags = mapTags
        if (mapTags != null && mapTags.isNotEmpty()) {
            for (tag in mapTags) {
                activity.supportFragmentManager.let { fm ->
                    val fragment = fm.findFragmentByTag(tag)
                    if (fragment != null) {
                        fm.beginTransaction().apply {
                            remove(fragment)
                        }.commit()
                        // Runs the commit synchronously instead of leaving it queued.
                        fm.executePendingTransactions()
                    }
                }
            }
            // The page is told once, with all remaining tags in a single event, and only when
            // there were tags.
            reportCustomRemove(mapTags)
            mapTags.clear()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Only the first child whose tag equals viewName is changed. Width, height, left margin and
     * top margin are copied over, while other margins and gravity are kept. Layout is requested
     * only if one of the four values differed, and nothing happens if no child has the tag.
     */
    private fun applyLayoutParams(viewName: String, layoutParams: FrameLayout.LayoutParams) {
        var changed = false
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.tag != viewName) {
                continue
            }
            val childParams = child.layoutParams as FrameLayout.LayoutParams
            if (childParams.width != layoutParams.width) {
                childParams.width = layoutParams.width
                changed = true
            }
            if (childParams.height != layoutParams.height) {
                childParams.height = layoutParams.height
                changed = true
            }
            if (childParams.leftMargin != layoutParams.leftMargin) {
                childParams.leftMargin = layoutParams.leftMargin
                changed = true
            }
            if (childParams.topMargin != layoutParams.topMargin) {
                childParams.topMargin = layoutParams.topMargin
                changed = true
            }
            if (changed) {
                child.requestLayout()
            }
            break
        }
    }

    private fun reportCustomRemove(childTags: List<String>) {
        // Published without a callback id. It is also used when an insert arrives after the page
        // has left the window.
        val eventName = "customRemoveMap"
        val sign = EventDigest.signEvent(eventName, childTags)
        EventHelper.publishEvent(eventName, childTags, null, sign)
    }

    private val eventHandler = object : FinEventHandler {
        override fun invoke(
            event: String,
            callbackId: String?,
            result: Any?
        ) {
            // A String result is a failure message and goes back to the page as a failure.
            // Otherwise, if the page container is no longer under the activity's decor view, the
            // result is dropped without a callback. For an insert, its tag is still reported as
            // removed.
            when {
                result is String -> {
                    pageCore.invokeCallback(callbackId, apiFailString(event, result))
                    return
                }
                isNotInDecorView() -> {
                    if (event == "insertNativeMap") {
                        val mapResult =
                            result as Triple<String, Fragment, FrameLayout.LayoutParams>
                        reportCustomRemove(listOf(mapResult.first))
                    }
                    return
                }
            }

            // Each event expects its own result shape. Insert expects a Triple of tag, fragment
            // and layout params. Update expects a Pair of tag and optional params. Remove expects
            // a Pair of tag and fragment. Other names get no callback.
            when (event) {
                "insertNativeMap" -> insertMapView(
                    event,
                    callbackId,
                    result as Triple<String, Fragment, FrameLayout.LayoutParams>
                )
                "updateNativeMap" -> updateMapLayout(
                    event,
                    callbackId,
                    result as Pair<String, FrameLayout.LayoutParams?>
                )
                "removeNativeMap" -> removeMapView(
                    event,
                    callbackId,
                    result as Pair<String, Fragment>
                )
            }
        }

        private fun removeMapView(
            event: String,
            callbackId: String?,
            mapResult: Pair<String, Fragment>
        ) {
            val childTag = mapResult.first
            val fragment = mapResult.second

            // Dropping the tag here means a later detach will not try to remove this fragment
            // again.
            mapTags?.remove(childTag)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.tag == childTag) {
                    // 先将View设为不可见
                    child.visibility = View.GONE
                    // 通过post延后移除View
                    child.post {
                        removeView(child)
                    }
                    break
                }
            }
            // The fragment is removed by the reference carried in the result, not looked up by
            // tag.
            activity.supportFragmentManager.let { fm ->
                fm.beginTransaction().apply {
                    remove(fragment)
                }.commit()
                fm.executePendingTransactions()
            }
            // Success is reported before the posted view removal has run.
            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun updateMapLayout(
            event: String,
            callbackId: String?,
            mapResult: Pair<String, FrameLayout.LayoutParams?>
        ) {
            val viewName = mapResult.first
            val layoutParams = mapResult.second
            // Null params leave the view unchanged but still report success.
            if (layoutParams != null) {
                applyLayoutParams(viewName, layoutParams)
            }
            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun insertMapView(
            event: String,
            callbackId: String?, mapResult: Triple<String, Fragment, FrameLayout.LayoutParams>
        ) {
            val childTag = mapResult.first
            val fragment = mapResult.second
            val layoutParams = mapResult.third

            if (mapTags == null) {
                mapTags = ArrayList()
            }
            // Tags are appended even when already present. With duplicates, updateMapLayout and
            // removeMapView act on the earliest child carrying that tag.
            mapTags!!.add(childTag)

            val flView = FrameLayout(context)
            // 生成大于100的View ID
            var childId = View.generateViewId()
            while (childId <= 100) {
                childId = View.generateViewId()
            }
            flView.id = childId
            flView.tag = childTag
            // The child must be in the hierarchy with its id set before the transaction, because
            // the fragment's container is found by that id.
            addView(flView, layoutParams)

            activity.supportFragmentManager.let { fm ->
                fm.beginTransaction().apply {
                    add(flView.id, fragment, childTag)
                }.commit()
                fm.executePendingTransactions()
            }
            pageCore.invokeCallback(callbackId, apiOkString(event))
        }

        private fun isNotInDecorView(): Boolean {
            // Walks the whole decor view tree each time a result arrives.
            return !ViewTreeChecker.containsView(
                activity.window.decorView as ViewGroup, pageCore
            )
        }

    }

}
