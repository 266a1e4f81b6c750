/*
 * Wraps ApiService calls for app info, app lists, sections, section items, themes, players and the
 * user configuration, each run on the IO dispatcher after calling the inherited applyStoredToken.
 * The Resource-returning methods turn a successful response with non-null data into
 * Resource.success. Any other outcome, including a thrown exception, becomes Resource.error with a
 * fixed message. syncPlayers and updateConfig instead write their results into SessionStore and
 * catch nothing, so network or parsing exceptions reach their caller. logout wipes the session
 * store and every database table.
 */
package app.repository

import com.welbera.dataprovider.local.DPDatabase
import com.welbera.dataprovider.models.AppItem
import com.welbera.dataprovider.models.AppTheme
import com.welbera.dataprovider.models.PlayerItem
import com.welbera.dataprovider.models.Section
import com.welbera.dataprovider.models.SectionItem
import com.welbera.dataprovider.models.UserConfig
import com.welbera.dataprovider.utils.Resource
import app.api.ApiService
import app.network.AuthInterceptor
import app.theme.PlayerDefaults
import app.theme.SessionStore
import app.theme.readManifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The list-style calls (apps, sections, syncPlayers, themes, updateConfig) are scoped by appId,
 * while the id-taking calls use their argument. themesDir holds one subfolder per theme id, which
 * updateConfig reads. authInterceptor is only handed to the base class.
 */
class AppRepository(
    private val api: ApiService,
    authInterceptor: AuthInterceptor,
    private val settings: SessionStore,
    private val appId: String,
    private val database: DPDatabase,
    private val themesDir: File
) : BaseRepository(settings, authInterceptor) {
    suspend fun appInfo(id: Int): Resource<AppItem> {
        return withContext(Dispatchers.IO) {
            try {
                // Called before every request in this class, so each call starts from whatever the
                // session store holds at that moment.
                applyStoredToken()
                val response = api.appInfo(id)
                val info = response.data
                // A failed status and a successful response with null data give the same error
                // message, so callers cannot tell them apart.
                if (response.isSuccessful && info != null) {
                    Resource.success(info)
                } else {
                    Resource.error("Error loading app info")
                }
            } catch (ex: Exception) {
                // The trace is printed, but the caller only sees the same generic message as for a
                // failed response.
                ex.printStackTrace()
                Resource.error("Error loading app info")
            }
        }
    }

    suspend fun apps(): Resource<List<AppItem>> {
        return withContext(Dispatchers.IO) {
            try {
                applyStoredToken()
                val response = api.apps(appId)
                val info = response.data
                if (response.isSuccessful && info != null) {
                    Resource.success(info)
                } else {
                    Resource.error("Error loading apps")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Resource.error("Error loading apps")
            }
        }
    }

    /**
     * The four session fields are nulled before clear(), and the database is emptied afterwards. A
     * caller awaiting logout sees both stores empty.
     */
    suspend fun logout() {
        withContext(Dispatchers.IO) {
            settings.user = null
            settings.server = null
            settings.token = null
            settings.config = null
            settings.clear()
            database.clearAllTables()
        }
    }

    suspend fun sectionItems(id: Int): Resource<List<SectionItem>> {
        return withContext(Dispatchers.IO) {
            try {
                applyStoredToken()
                val response = api.sectionItems(id)
                val info = response.data
                if (response.isSuccessful && info != null) {
                    Resource.success(info)
                } else {
                    Resource.error("Error loading section items")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Resource.error("Error loading section items")
            }
        }
    }

    suspend fun sections(): Resource<List<Section>> {
        return withContext(Dispatchers.IO) {
            try {
                applyStoredToken()
                val response = api.sections(appId)
                val info = response.data
                if (response.isSuccessful && info != null) {
                    Resource.success(info)
                } else {
                    Resource.error("Error loading sections")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Resource.error("Error loading sections")
            }
        }
    }

    /**
     * Returns true only after settings.players has been replaced. On a failed response or null
     * data the stored players stay untouched and false is returned.
     */
    suspend fun syncPlayers(): Boolean {
        return withContext(Dispatchers.IO) {
            applyStoredToken()
            val response = api.syncPlayers(appId)
            val list = response.data
            return@withContext if (response.isSuccessful && list != null) {
                val finalList = mutableListOf<PlayerItem>()
                // Default players come first
                finalList.add(PlayerDefaults.first())
                finalList.add(PlayerDefaults.second())
                finalList.add(PlayerDefaults.third())
                // Then the players from the server
                var position = 0
                finalList.addAll(
                    list.map {
                        // apply changes the server objects themselves, so the items in
                        // response.data get the new player numbers too.
                        it.apply {
                            // Numbered after the three default players
                            player = (++position) + 3
                        }
                    }
                )
                // A read-only copy is stored, so later changes to finalList would not reach
                // settings.
                settings.players = finalList.toList()
                true
            } else {
                false
            }
        }
    }

    suspend fun themeInfo(id: Int): Resource<AppTheme> {
        return withContext(Dispatchers.IO) {
            try {
                applyStoredToken()
                val response = api.themeInfo(id)
                val info = response.data
                if (response.isSuccessful && info != null) {
                    Resource.success(info)
                } else {
                    Resource.error("Error loading theme info")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Resource.error("Error loading theme info")
            }
        }
    }

    suspend fun themes(): Resource<List<AppTheme>> {
        return withContext(Dispatchers.IO) {
            try {
                applyStoredToken()
                val response = api.themes(appId)
                val info = response.data
                if (response.isSuccessful && info != null) {
                    Resource.success(info)
                } else {
                    Resource.error("Error loading themes")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Resource.error("Error loading themes")
            }
        }
    }

    /**
     * Returns null when the call fails or carries no userConfig. Otherwise it returns
     * settings.config, which is the previous config when nothing differs.
     */
    suspend fun updateConfig(): UserConfig? {
        return withContext(Dispatchers.IO) {
            applyStoredToken()
            val response = api.updateConfig(appId)
            val data = response.data
            if (!response.isSuccessful || data == null) {
                return@withContext null
            }
            val newConfig = data.userConfig ?: return@withContext null
            val oldConfig = settings.config
            if (oldConfig != null) {
                // An old themeId of -1 forces a refresh on every call, even when the new config is
                // identical.
                val shouldTriggerRefresh =
                    ((oldConfig.id != newConfig.id) ||
                            (oldConfig.themeId != newConfig.themeId || oldConfig.themeId == -1) ||
                            (oldConfig.name != newConfig.name) ||
                            (oldConfig.description != newConfig.description) ||
                            (oldConfig.logo != newConfig.logo) ||
                            (oldConfig.version != newConfig.version) ||
                            (oldConfig.extra != newConfig.extra))
                if (shouldTriggerRefresh) {
                    // The theme is rebuilt only when the theme id changed or the old one was -1.
                    // Changes to other fields replace only the config and keep the current theme.
                    if ((newConfig.themeId != oldConfig.themeId) || oldConfig.themeId == -1) {
                        // Example: old themeId 5 and new -1 clears the stored theme, then the new
                        // config is saved.
                        if (newConfig.themeId == -1) {
                            settings.theme = null
                        } else {
                            // Resolving theme from configuration
                            val theme = AppTheme(
                                newConfig.themeId,
                                "Default",
                                "",
                                "",
                                "",
                                newConfig.extra
                            )

                            // The manifest is read from the folder named after the theme id, for
                            // example themesDir/7/ for themeId 7. The placeholder AppTheme built
                            // above carries the config's extra into it.
                            settings.theme =
                                readManifest(theme, File(themesDir, "${newConfig.themeId}/"))
                        }
                    }
                    settings.config = newConfig
                }
            } else {
                // Resolving theme from configuration
                if (newConfig.themeId != -1) {
                    // First config with no previous one: a theme is resolved only when themeId is
                    // not -1. Otherwise settings.theme keeps its current value.
                    val theme = AppTheme(
                        newConfig.themeId,
                        "Default",
                        "",
                        "",
                        "",
                        newConfig.extra
                    )

                    settings.theme =
                        readManifest(theme, File(themesDir, "${newConfig.themeId}/"))
                }
                // Saved in both branches, so the first successful call always stores a config.
                settings.config = newConfig
            }
            // Reads back from the store rather than returning newConfig, so an unchanged
            // comparison yields the old object.
            settings.config
        }
    }
}
