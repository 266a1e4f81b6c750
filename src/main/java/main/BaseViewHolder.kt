/*
 * Open base for the app's RecyclerView holders; it adds nothing to ViewHolder.
 */
package main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
