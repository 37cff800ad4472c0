package app.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Wraps [transform] so that the preferences it returns are frozen.
 */
internal fun edit(
    transform: suspend (MutablePreferences) -> Any?
): suspend (MutablePreferences) -> MutablePreferences = { preferences ->
    val transformed = transform(preferences) as MutablePreferences
    transformed.toPreferences() as MutablePreferences
}

/**
 * Wraps [transform] so that it edits a mutable copy of the given preferences.
 */
internal fun editCopy(
    transform: suspend (MutablePreferences) -> Unit
): suspend (MutablePreferences) -> MutablePreferences = { preferences ->
    preferences.toMutablePreferences().also { transform(it) }
}
