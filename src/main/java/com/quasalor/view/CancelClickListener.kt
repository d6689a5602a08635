package com.quasalor.view

import android.content.DialogInterface

/**
 * untuk fungsi cancel tampilan awal dialog box
 */
internal class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Uses cancel, so any cancel listener on the dialog also runs.
        dialog.cancel()
    }

    companion object {
        //setup cancel button
        val instance = CancelClickListener()
    }
}
