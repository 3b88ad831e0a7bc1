/*
 * Clears the HotEngine registry, then re-runs init with the given context for the dex, asset and
 * so engines, in that order. The helper keeps no state of its own.
 */
package my.alvinex.common.update;

import android.content.Context;

import my.alvinex.common.update.manager.AssestEngine;
import my.alvinex.common.update.manager.DexEngine;
import my.alvinex.common.update.manager.LibSoEngine;
import my.alvinex.common.update.manager.base.HotEngine;

public class WZEngineHelper {

    public void reinit(Context context) {
        {
            HotEngine.clear();
            HotEngine.getInstance(DexEngine.class).init(context);
            HotEngine.getInstance(AssestEngine.class).init(context);
            HotEngine.getInstance(LibSoEngine.class).init(context);
        }
    }

}
