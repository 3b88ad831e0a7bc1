/*
 * Hosts dialog-style screens inside a WolfActivity. It keeps the attached activity for subclasses,
 * sizes that activity's window on each start, and finishes the activity when the fragment
 * detaches.
 */
package com.dordanor.oversea.ui.dialog

import android.content.Context
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.Fragment
import com.dordanor.oversea.ui.activity.WolfActivity
import com.dordanor.oversea.utils.DensityUtils
import com.dordanor.oversea.utils.ScreenUtils

open class BaseDialogFragment: Fragment() {

    private var attachedActivity: WolfActivity? = null

    protected val wolfActivity: WolfActivity?
        get() = attachedActivity

    /**
     * 设置dialog宽度
     */
    private fun setDialogWidth() {
        val window: Window
        val width: Int
        // Tablets get a fixed 400dp width, and phones get 90% of the screen width (a 1080px screen
        // gives 972px). The height wraps content, and either branch returns without resizing if
        // there is no activity window.
        if (ScreenUtils.isPad()){
            window = activity?.window ?: return
            width = DensityUtils.dp2px(400f)
        }else{
            window = activity?.window ?: return
            width = (ScreenUtils.getScreenWidth() * 0.9).toInt()
        }
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onStart() {
        super.onStart()
        setDialogWidth()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not a WolfActivity; wolfActivity stays
        // null until this point.
        attachedActivity = context as WolfActivity
    }

    override fun onDetach() {
        super.onDetach()
        // Removing or detaching the fragment closes its host activity, unless the activity is
        // already finishing.
        if(attachedActivity != null && !attachedActivity!!.isFinishing){
            attachedActivity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
