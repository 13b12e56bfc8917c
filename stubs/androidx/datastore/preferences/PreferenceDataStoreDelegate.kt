/*
 * Stand-in for androidx.datastore's Android preferencesDataStore delegate (only the -core artifact
 * is served): a file-backed DataStore from datastore-preferences-core under the app's files dir,
 * one per application.
 */
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    object : ReadOnlyProperty<Context, DataStore<Preferences>> {
        private var owner: Context? = null
        private var store: DataStore<Preferences>? = null

        override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> = synchronized(this) {
            val app = thisRef.applicationContext
            if (owner !== app || store == null) {
                owner = app
                store = PreferenceDataStoreFactory.create {
                    File(app.filesDir, "datastore/$name.preferences_pb")
                }
            }
            store!!
        }
    }
