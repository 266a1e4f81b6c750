/*
 * Subclasses fill menus; position is a plain field that can't be observed, and it starts at -1.
 */
package app.navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welbera.dataprovider.models.Menu

/** A navigation pane's menu entries and the selected position (-1: none). */
abstract class BaseViewModel : ViewModel() {
    val menus = MutableLiveData<List<Menu>>()
    var position = -1
}
