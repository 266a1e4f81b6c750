/*
 * Reads channels and programs through the channel DAO, choosing the query by category id. A
 * positive id filters to that category, -1 selects the all-channels query, and any other value,
 * such as 0, falls to the else branch. One-shot suspend lookups switch to the IO dispatcher. The
 * paging factories and the flow are returned without switching dispatcher.
 */
package app.repository

import android.annotation.SuppressLint
import androidx.paging.DataSource
import dao.ChannelDao
import dao.ProgramDao
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class ChannelRepository(private val dao: ChannelDao, programDao: ProgramDao) {

    suspend fun channelWithId(id: Int): ChannelResult = withContext(Dispatchers.IO) {
        dao.getChannelById(id)
    }

    @SuppressLint("RestrictedApi")
    fun pagedChannels(categoryId: Int): DataSource.Factory<Int, ChannelResult> {
        return when {
            // Ids above 0 are category ids. For example, 5 returns only the channels of category
            // 5.
            categoryId > 0 -> {
                dao.getPagedChannelsByCategory(categoryId)
            }
            categoryId == -1 -> {
                dao.getAllPagedChannels()
            }
            else -> {
                dao.getPagedChannelsUnfiltered()
            }
        }
    }


    @SuppressLint("RestrictedApi")
    fun channelsFlow(categoryId: Int): Flow<List<ChannelResult>> {
        return when {
            categoryId > 0 -> {
                dao.getChannelsFlowByCategory(categoryId)
            }
            categoryId == -1 -> {
                dao.getAllChannelsFlow()
            }
            else -> {
                // Here any id that is neither positive nor -1 uses the same query as -1.
                dao.getAllChannelsFlow()
            }
        }
    }

    fun channelsPagingSource(categoryId: Int): DataSource.Factory<Int, ChannelResult> {
        return when {
            categoryId > 0 -> {
                dao.getChannelsPagingSourceByCategory(categoryId)
            }
            categoryId == -1 -> {
                dao.getAllChannelsPagingSource()
            }
            else -> {
                dao.getChannelsPagingSourceUnfiltered()
            }
        }
    }

    suspend fun channelsWithIds(ids: IntArray): List<ChannelResult> = withContext(Dispatchers.IO) {
        dao.getChannelsByIds(ids)
    }

    /**
     * Unlike the suspend lookups, this runs the query on the caller's thread.
     */
    fun getPrograms(channelId: String?): List<Program> {
        return dao.getPrograms(channelId)
    }

    suspend fun programWithId(id: Int) = withContext(Dispatchers.IO) {
        dao.getProgramById(id)
    }
}
