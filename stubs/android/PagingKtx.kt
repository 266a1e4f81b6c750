// Stand-in for paging-runtime-ktx's toLiveData (androidx.paging 2.x), which the registry does not
// serve: the same extension, built on paging-runtime's LivePagedListBuilder.
package androidx.paging

import androidx.lifecycle.LiveData

fun <Key : Any, Value : Any> DataSource.Factory<Key, Value>.toLiveData(config: PagedList.Config): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, config).build()
