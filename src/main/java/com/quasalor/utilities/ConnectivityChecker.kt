/*
 * Reports whether the device has an active network that is connected, and answers false when there
 * is no active network at all.
 */
package com.quasalor.utilities

import android.content.Context
import android.net.ConnectivityManager

/**
 * cek apakah perangkat sedang terhubung ke jaringan
 */
class ConnectivityChecker {
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
