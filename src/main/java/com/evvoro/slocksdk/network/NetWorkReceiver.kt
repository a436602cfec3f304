/*
 * Turns each connectivity broadcast into one NetworkChange call. It passes the active network's
 * type when connected and -1 otherwise.
 */
package com.evvoro.slocksdk.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * 网络变化广播，把当前的网络状态交给networkChange
 */
class NetWorkReceiver(private val context: Context, private val networkChange: NetworkChange) :
    BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Looks up ConnectivityManager through the constructor's context, not the one passed in.
        val connectivityManager =
            this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        networkChange.change(if (networkInfo != null && networkInfo.isConnected) networkInfo.type else -1)
    }
}
