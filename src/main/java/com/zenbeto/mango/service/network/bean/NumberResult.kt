/*
 * Holds a success flag and an id, defaulting to false and empty.
 */
package com.zenbeto.mango.service.network.bean

class NumberResult{
    var success: Boolean = false;
    var id: String = "";
}
