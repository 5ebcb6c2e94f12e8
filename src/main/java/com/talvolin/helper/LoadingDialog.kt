/*
 * Shows a spinner in a dialog that cannot be cancelled. dismiss and isDialogVisible act on the
 * dialog from the latest show; before any show they do nothing and return false.
 */
package com.talvolin.helper

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class LoadingDialog {
    private var dialog: Dialog? = null

    fun show(context: Context) {
        dialog = Dialog(context).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun isDialogVisible() = dialog?.isShowing == true
}
