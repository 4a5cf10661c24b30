/*
 * Plain CheckBox whose button graphic is replaced by the app's custom_checkbox drawable when
 * constructed.
 */
package com.lorbera.icr.cmc;

import android.content.Context;
import android.widget.CheckBox;

import com.lorbera.icr.R;

public class IMPICheck extends CheckBox {

    public IMPICheck(Context context) {
        super(context);
        setButtonDrawable(R.drawable.custom_checkbox);
    }

}
