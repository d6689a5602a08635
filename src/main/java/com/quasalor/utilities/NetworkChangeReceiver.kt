/*
 * Turns each system connectivity broadcast into an in-process broadcast whose action is the
 * keySendInternetStatus string and which carries the current connection state.
 */
package com.quasalor.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.quasalor.R

/**
 * meneruskan perubahan koneksi dari sistem ke activity lewat local broadcast
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val status = Intent(context.getString(R.string.keySendInternetStatus))
        // The "isConnected" value is read fresh from ConnectivityChecker rather than from the
        // incoming intent.
        status.putExtra("isConnected", ConnectivityChecker().isConnected(context))
        LocalBroadcastManager.getInstance(context).sendBroadcast(status)
    }
}
