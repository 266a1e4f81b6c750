/*
 * Channel and programme queries. Most of them select through CHANNEL_RESULT, so each channel row
 * carries is_favorite. The paged variants return DataSource factories, and the Flow variants emit
 * again on each change to the tables they read. Every channel list is ordered by channel number.
 */
package dao

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.ChannelResult
import com.welbera.dataprovider.models.Program
import kotlinx.coroutines.flow.Flow

/**
 * is_favorite counts the active live favourites that point at the channel. A channel with one such
 * row gets 1, and a channel whose only favourite is removed gets 0.
 */
private const val CHANNEL_RESULT = "SELECT C.*, (SELECT COUNT(*) FROM Favorite F WHERE F.reference = C.id " +
        "AND F.type = 'live' AND F.removed = 0) AS is_favorite FROM Channel C"

@Dao
interface ChannelDao {

    @Query("$CHANNEL_RESULT WHERE C.id = :id")
    fun getChannelById(id: Int): ChannelResult

    @Query("SELECT * FROM Channel WHERE id = :id")
    fun findById(id: Int): Channel?

    @Query("$CHANNEL_RESULT WHERE C.categoryId = :categoryId ORDER BY C.number")
    fun getPagedChannelsByCategory(categoryId: Int): DataSource.Factory<Int, ChannelResult>

    @Query("$CHANNEL_RESULT ORDER BY C.number")
    fun getAllPagedChannels(): DataSource.Factory<Int, ChannelResult>

    @Query("$CHANNEL_RESULT ORDER BY C.number")
    fun getPagedChannelsUnfiltered(): DataSource.Factory<Int, ChannelResult>

    @Query("$CHANNEL_RESULT WHERE C.categoryId = :categoryId ORDER BY C.number")
    fun getChannelsFlowByCategory(categoryId: Int): Flow<List<ChannelResult>>

    @Query("$CHANNEL_RESULT ORDER BY C.number")
    fun getAllChannelsFlow(): Flow<List<ChannelResult>>

    @Query("$CHANNEL_RESULT WHERE C.categoryId = :categoryId ORDER BY C.number")
    fun getChannelsPagingSourceByCategory(categoryId: Int): DataSource.Factory<Int, ChannelResult>

    @Query("$CHANNEL_RESULT ORDER BY C.number")
    fun getAllChannelsPagingSource(): DataSource.Factory<Int, ChannelResult>

    @Query("$CHANNEL_RESULT ORDER BY C.number")
    fun getChannelsPagingSourceUnfiltered(): DataSource.Factory<Int, ChannelResult>

    /**
     * Room expands ids into the IN list. Rows come back ordered by channel number, not in the
     * order of ids.
     */
    @Query("$CHANNEL_RESULT WHERE C.id IN (:ids) ORDER BY C.number")
    fun getChannelsByIds(ids: IntArray): List<ChannelResult>

    /**
     * With a null channelId the comparison channel = NULL is never true, so the list is empty.
     */
    @Query("SELECT * FROM Program WHERE channel = :channelId ORDER BY start")
    fun getPrograms(channelId: String?): List<Program>

    @Query("SELECT * FROM Program WHERE id = :id")
    fun getProgramById(id: Int): Program?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(channels: List<Channel>)
}
