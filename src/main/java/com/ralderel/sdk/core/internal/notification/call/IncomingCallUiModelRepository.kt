/*
 * Stores the incoming-call UI configuration as JSON under a single SharedPreferencesStorage key
 * and decodes it back. A new storage wrapper and Gson are created on every call. A read therefore
 * sees whatever the setter last wrote, with nothing cached in this object.
 */
package com.ralderel.sdk.core.internal.notification.call

import android.content.Context
import com.google.gson.Gson
import com.ralderel.sdk.core.internal.model.RalderelIncomingCallUiConfigurationStub
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage

object IncomingCallUiModelRepository {

    val KEY_UI_MODEL = SharedPreferencesStorage.KEY_INCOMING_CALL_UI_CONFIGURATION


    fun setIncomingCallUiConfigurationHandler(context: Context, ralderelIncomingCallUiConfiguration: RalderelIncomingCallUiConfigurationStub) {
        val sharedPreferences = SharedPreferencesStorage(context)
        val jsonCallUiModel = Gson().toJson(ralderelIncomingCallUiConfiguration)
        sharedPreferences.put(KEY_UI_MODEL, jsonCallUiModel)
    }

    /**
     * The stored string is decoded with Gson each time, with no check that the key was ever
     * written.
     */
    fun getIncomingCallUiConfigurationHandler(context: Context): RalderelIncomingCallUiConfigurationStub {
        val sharedPreferences = SharedPreferencesStorage(context)
        val jsonCallUiModel = sharedPreferences.get(KEY_UI_MODEL)
        return Gson().fromJson(jsonCallUiModel, RalderelIncomingCallUiConfigurationStub::class.java)
    }

}
