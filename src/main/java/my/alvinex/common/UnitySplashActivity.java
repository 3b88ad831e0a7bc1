/*
 * Empty activity that shows the unitysplash layout, whose id is looked up at runtime by name
 * through Values.getValue.
 */
package my.alvinex.common;

import android.app.Activity;
import android.os.Bundle;

import my.alvinex.common.def.Values;

/**
 * 显示unitysplash布局的空Activity
 * 
 *
 */
public class UnitySplashActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Values.getValue(this, "unitysplash",Values.ValueType.layout));
    }
}
