/*
 * Fills a grid with the more-apps icons: getView reuses the cell the grid passes back or inflates
 * the layout resource, then shows that item's icon.
 */
package com.belveren.kidslettertracing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

/** Shows each app's icon in a grid cell. */
class MoreApplicationsAdapter(context: Context, private val resource: Int, items: List<MoreApplicationImgItm>) :
    ArrayAdapter<MoreApplicationImgItm>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast requires the inflated layout's root to be an ImageView.
        val cell = (convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)) as ImageView
        cell.setImageResource(getItem(position)!!.icon)
        return cell
    }
}
