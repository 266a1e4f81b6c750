// Stand-in for paging-runtime-ktx's toLiveData (androidx.paging 2.x), which the registry does not
// serve: the same extension, built on paging-runtime's LivePagedListBuilder.
package androidx.paging

import androidx.lifecycle.LiveData
import kotlinx.coroutines.asExecutor

/**
 * Only config is taken here; paging-runtime-ktx's version also accepts an initial key, a boundary
 * callback and a fetch executor.
 */
fun <Key : Any, Value : Any> DataSource.Factory<Key, Value>.toLiveData(config: PagedList.Config): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, config).build()

// Stand-ins for paging 3's PagedList.Builder dispatchers (paging 3 is not served): its executors.
fun <Key : Any, Value : Any> PagedList.Builder<Key, Value>.setFetchDispatcher(dispatcher: kotlinx.coroutines.CoroutineDispatcher) =
    setFetchExecutor(dispatcher.asExecutor())

fun <Key : Any, Value : Any> PagedList.Builder<Key, Value>.setNotifyDispatcher(dispatcher: kotlinx.coroutines.CoroutineDispatcher) =
    setNotifyExecutor(dispatcher.asExecutor())
