/*
 * Reads categories as Room Flows, which emit again whenever the Category table changes, and writes
 * categories in bulk.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.welbera.dataprovider.models.Category
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {

    @Query("SELECT * FROM Category")
    fun getAll(): Flow<List<Category>>

    @Query("SELECT * FROM Category WHERE locked = 0")
    fun getUnlocked(): Flow<List<Category>>

    @Query("SELECT * FROM Category WHERE type = :type")
    fun getByType(type: String): Flow<List<Category>>

    @Query("SELECT * FROM Category WHERE type = :type AND locked = 0")
    fun getUnlockedByType(type: String): Flow<List<Category>>

    @Update
    fun update(category: Category)

    /**
     * Rows that clash on the primary key or a unique key are replaced, so sending the full list
     * again updates existing categories in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(categories: List<Category>)
}
