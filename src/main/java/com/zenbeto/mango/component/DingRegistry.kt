/*
 * Keeps one process-wide, lazily created list of hubs, one per registered name, and copies each
 * posted message into every hub. Callers register with addWhos, post with putMsg and read with
 * getMsg. Because each hub holds its own copy per key, one reader marking a message read leaves it
 * unread for the others.
 */
package com.zenbeto.mango.component

import com.zenbeto.mango.app.bean.DingHub
import com.zenbeto.mango.app.bean.DingMsg
import com.zenbeto.mango.core.app.orEmptyList

object DingRegistry {
    @JvmField
    val instance: DingRegistry = this

    private var hubs:MutableList<DingHub>? = null
    private fun getHubs():MutableList<DingHub>{
        if (hubs==null) hubs = mutableListOf()
        return hubs!!
    }


    /**
     * 登记localClassName：已登记则清空其消息，否则新建
     */
    fun addWhos(localClassName:String, vararg whos:String){
        // With no whos, nothing is registered or cleared.
        whos.forEach {
            if (getHubs().any { d->d.who==localClassName }){
                getHubs().find { d->d.who==localClassName }!!.msgs = null
            }else{
                getHubs().add(DingHub().apply {
                    who = localClassName
                })
            }
        }
    }




    fun removeHub(localClassName:String){
        getHubs().find { it.who==localClassName }?.let { getHubs().remove(it) }
    }

    /**
     * 投递消息, 每个人都要读取
     */
    fun putMsg(key:String, msg:DingMsg? = DingMsg()): DingRegistry {
        // Hubs registered after this call never receive this message.
        getHubs().forEach {
            //如果没有msgs，初始化
            if (it.msgs==null) it.msgs = mutableListOf()
            it.msgs!!.apply {
                //如果没有，生成一个
                if (!any { m->m.key==key })
                    add(DingHub.Msg().apply {
                        this.key = key
                    })
                //写入消息的副本
                find { m->m.key==key }!!.apply {
                    // Each hub gets a fresh wrapper, so read flags are per hub, but the Bundle is
                    // shared by reference; a null msg throws here.
                    this.msg = DingMsg().apply {
                        this.notReadYet = msg!!.notReadYet
                        this.msg = msg.msg
                    }
                }
            }
        }
        return this
    }

    /**
     * 收取消息，读一次后告知已读
     */
    fun getMsg(localClassName:String, key:String):DingMsg{
        if (getHubs().any { it.who==localClassName }){
            if (getHubs().find{it.who==localClassName}!!.msgs.orEmptyList().any { m->m.key==key }){
                getHubs().find{it.who==localClassName}!!.msgs.orEmptyList().find { m->m.key==key }!!.msg?.let { m->
                    return DingMsg().apply {
                        this.notReadYet = m.notReadYet
                        this.msg = m.msg
                        m.notReadYet = false
                    }
                }
            }
        }
        // An unknown name, an unknown key or a null entry all give an empty message already marked
        // read.
        return DingMsg().apply {
            notReadYet = false
        }
    }
}
