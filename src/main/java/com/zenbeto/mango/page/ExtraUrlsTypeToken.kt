/*
 * Captures the List<String> type so Gson can read a JSON string array into a list.
 */
package com.zenbeto.mango.page

import com.google.gson.reflect.TypeToken

class ExtraUrlsTypeToken : TypeToken<List<String>>()
