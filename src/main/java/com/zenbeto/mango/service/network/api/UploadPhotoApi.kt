/*
 * Declares photo upload: getUploadUrl returns a String directly, requestUpload takes an object key
 * and uploadPhoto a BodyUploadPhoto, both through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.body.BodyUploadPhoto
import com.zenbeto.mango.core.service.network.callback.Callback

interface UploadPhotoApi
{
    fun getUploadUrl(): String
    fun requestUpload(callback: Callback, objectKey: String)
    fun uploadPhoto(callback: Callback, body: BodyUploadPhoto)
}
