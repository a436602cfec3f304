package com.evvoro.slocksdk.network

/**
 * 网络变化监听
 */
interface NetworkChange {
    /**
     * @param status -1为无网络，其他值为当前网络的类型
     */
    fun change(status: Int)
}
