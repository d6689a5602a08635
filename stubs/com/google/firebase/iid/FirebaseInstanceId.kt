package com.google.firebase.iid

import java.util.UUID

/**
 * Stand-in for Firebase Instance ID, whose token comes from Google's servers and can't be had here.
 * token (getToken()) gives this install's push token: a random id, made once.
 */
class FirebaseInstanceId private constructor() {
    /**
     * Never null here; Firebase gives null until a token is available.
     */
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
