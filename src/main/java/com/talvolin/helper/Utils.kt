/*
 * Stateless helpers for a short toast, a long snackbar and a connectivity check.
 */
package com.talvolin.helper

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

object Utils {
    fun showToast(message: String, context: Context) =
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    fun showSnackView(message: String, view: View) =
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True only when an active network exists and reports connected. With no active network
        // the value is null, which gives false.
        return connectivity.activeNetworkInfo?.isConnected == true
    }
}
