/*
 * Declares saving one preference by key, with an Int value or, through saveStringPreference, a
 * String value, each reporting through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback

interface PreferenceApi
{
    fun savePreference(callback: Callback, preferenceKey: String, preferenceValue: Int)
    fun saveStringPreference(callback: Callback, preferenceKey: String, preferenceValue: String)
}
