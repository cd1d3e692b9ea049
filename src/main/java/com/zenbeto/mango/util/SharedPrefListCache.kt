/*
 * Stores lists as JSON strings in one SharedPreferences file, one key per list, through the
 * SharedPrefs helper and the application context. saveList writes the list with Gson, and
 * getObjectList and getStringList parse it back into a fresh ArrayList. remove writes an empty
 * string, which both readers turn into an empty list.
 */
package com.zenbeto.mango.util

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.pelmebex.prefs.SharedPrefs
import com.zenbeto.mango.core.app.BaseApp

/**
 * call: 基于SharedPreferences的存储工具类
 */
object SharedPrefListCache {
    @JvmField
    val instance: SharedPrefListCache = this


    /**
     * 保存到的SP文件名
     */
    private var spFileName = "obj_sp_file"

    /**
     * call: 保存对象列表到本地
     *
     * @param key sp的key
     * @param value sp的value
     */
    fun <T> saveList(key: String, value: ArrayList<T>) {
        // Gson writes the list as a JSON array; for example, two strings become ["a","b"].
        val json = Gson().toJson(value)
        SharedPrefs.putString(BaseApp.instance, spFileName, key, json)
    }

    /**
     * call:获取对象列表
     *
     * @param key sp的key
     */
    fun <T> getObjectList(key: String, `object`: Class<T>): ArrayList<T> {
        val json = SharedPrefs.getString(BaseApp.instance, spFileName, key)
        val jsonArray: ArrayList<JsonObject>
        val objList: ArrayList<T>
        if (json.isEmpty()) {
            objList = ArrayList()
        } else {
            // Elements are first read as raw JsonObjects because T is erased at runtime, and each
            // one is then converted with the given Class. Every stored element must therefore be a
            // JSON object; a list of plain strings should be read with getStringList.
            jsonArray = Gson().fromJson<ArrayList<JsonObject>>(json, com.zenbeto.mango.util.SharedPrefListCache.ObjectListTypeToken().type)
            objList = ArrayList()
            for (tmp in jsonArray) {
                objList.add(Gson().fromJson(tmp, `object`))
            }
        }
        return objList
    }

    /**
     * call:获取字符列表
     *
     * @param key sp的key
     */
    fun getStringList(key: String): ArrayList<String> {
        val json = SharedPrefs.getString(BaseApp.instance, spFileName, key)
        val strArray: ArrayList<String>
        val strList: ArrayList<String>
        if (json.isEmpty()) {
            strList = ArrayList()
        } else {
            strArray = Gson().fromJson<ArrayList<String>>(json, com.zenbeto.mango.util.SharedPrefListCache.StringListTypeToken().type)
            strList = ArrayList()
            for (tmp in strArray) {
                strList.add(tmp)
            }
        }
        return strList
    }

    fun remove(key: String) {
        SharedPrefs.putString(BaseApp.instance, spFileName, key, "")
    }


    /**
     * json类型对象类
     */
    private class ObjectListTypeToken : TypeToken<ArrayList<JsonObject>>()

    /**
     * 字符串类型对象类
     */
    private class StringListTypeToken : TypeToken<ArrayList<String>>()
}
