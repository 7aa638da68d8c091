package com.belveren.kidslettertracing

/**
 * Loads the more-apps list that ships with the app and hands it to the dialogue. The key is the
 * decrypted key; the shipped list needs none.
 */
class LoadMoreAppsTask(private val dialogue: MoreApplicationsDialogue, @Suppress("UNUSED_PARAMETER") key: String?) :
    CoroutineTask<Void, List<MoreApplicationImgItm>>() {

    override fun doInBackground(vararg params: Void): List<MoreApplicationImgItm> {
        val icons = dialogue.resources.obtainTypedArray(R.array.more_apps_icons)
        val links = dialogue.resources.getStringArray(R.array.more_apps_links)
        val items = links.mapIndexed { i, link -> MoreApplicationImgItm(icons.getResourceId(i, 0), link) }
        icons.recycle()
        return items
    }

    override fun onPostExecute(result: List<MoreApplicationImgItm>) {
        dialogue.moreApplicationItems.addAll(result)
        dialogue.moreAppsAdapter.notifyDataSetChanged()
    }
}
