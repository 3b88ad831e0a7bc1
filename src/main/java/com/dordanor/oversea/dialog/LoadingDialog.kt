/*
 * Shows a progress message as a DialogFragment and keeps the last one shown in a companion field,
 * so show replaces whatever is up and dismiss closes it from anywhere. The message travels in the
 * fragment's arguments, which the fragment manager restores if the dialog is recreated;
 * onCreateView reads it from there.
 */
package com.dordanor.oversea.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dordanor.oversea.R

/**
 * A spinner with a message while a request runs. One is on screen at a time.
 */
class LoadingDialog : DialogFragment() {

    /**
     * Held outside the arguments, so it is lost if the fragment is recreated.
     */
    private var cancelListener: DialogInterface.OnCancelListener? = null

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) {
        cancelListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.com_dordanor_oversea_loading_dialog, container, false)
        // With no "message" argument, the text view shows empty.
        view.findViewById<TextView>(R.id.com_dordanor_oversea_loading_dialog_tv)?.text =
            arguments?.getString("message")
        return view
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The caller's listener runs after the fragment's own cancel handling.
        cancelListener?.onCancel(dialog)
    }

    companion object {

        private var current: LoadingDialog? = null

        /**
         * Shows the dialog with this message in place of the one on screen. One whose screen has
         * closed (a login that succeeded leaves its dialog to the finished activity) is let go.
         */
        fun show(manager: FragmentManager, message: String): LoadingDialog {
            // isAdded is false once the old dialog's activity has gone, and then it is only
            // dropped; dismissAllowingStateLoss avoids the exception that a commit after saved
            // state would throw.
            current?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
            val dialog = LoadingDialog()
            dialog.arguments = Bundle().apply { putString("message", message) }
            // The show is committed asynchronously, so the dialog appears on a later main-loop
            // turn.
            dialog.show(manager, LoadingDialog::class.java.name)
            current = dialog
            return dialog
        }

        fun dismiss() {
            current?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
            // Cleared even when nothing was added, so a second dismiss does nothing.
            current = null
        }
    }
}
