/*
 * Dagger component built once from the Application. It injects the start activity and the listed
 * fragments, and it hands out the settings, reminder repository and worker factory to code that
 * takes them directly. Because every scope accessor returns this same object, all screens share
 * one graph and its singletons.
 */
package di

import android.app.Application
import app.auth.AuthFragment
import app.multiscreen.MultiscreenFragment
import app.core.SettingsStore
import app.repository.ReminderRepository
import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.androidiptv.login.LoginFragment
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.player.catchup.CatchupPlayerFragment
import com.welbera.androidiptv.player.local.LocalPlayerFragment
import com.welbera.androidiptv.player.movies.MoviePlayerFragment
import com.welbera.androidiptv.player.series.SeriesPlayerFragment
import com.welbera.androidiptv.splash.SplashFragment
import com.welbera.androidiptv.start.StartActivity
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import worker.AppWorkerFactory

/**
 * The app's object graph. The screens reach it under the names of their scopes
 * (startComponent(), loginComponent().create(), ...): each of those is this component.
 */
@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    fun startComponent(): AppComponent
    fun splashComponentFactory(): AppComponent
    fun loginComponent(): AppComponent
    fun create(): AppComponent
    fun fragmentComponent(): AppComponent
    fun mainComponent(): AppComponent
    fun catchupComponent(): AppComponent
    fun localComponent(): AppComponent
    fun movieComponent(): AppComponent
    fun component(): AppComponent
    fun injector(): AppComponent

    fun inject(activity: StartActivity)
    fun inject(fragment: SplashFragment)
    fun inject(fragment: AuthFragment)
    fun inject(fragment: LoginFragment)
    fun inject(fragment: MainFragment)
    fun inject(fragment: MultiscreenFragment)
    fun inject(fragment: CatchupPlayerFragment)
    fun inject(fragment: LocalPlayerFragment)
    fun inject(fragment: MoviePlayerFragment)
    fun inject(fragment: SeriesPlayerFragment)

    fun settings(): SettingsStore
    fun reminderRepository(): ReminderRepository
    fun workerFactory(): AppWorkerFactory

    @Component.Factory
    interface Factory {
        /**
         * The Application bound here is the app parameter that AppModule's providers receive.
         */
        fun create(@BindsInstance application: Application): AppComponent
    }
}
