/*
 * Spinner whose sized constructors turn the given width and height into pixels by screen density
 * and install them as RelativeLayout parameters. The four-argument constructor also keeps the
 * given choices list in a field; no adapter is built from it here.
 */
package com.lorbera.icr.cmc;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class IMPIDropDown extends Spinner {

    private LinearLayout llt;
    private RelativeLayout.LayoutParams params;
    private String TAG = getClass().getName();
    private ArrayList<String> items;
    private Context context;
    /**
     * Field initialisers run after the Spinner super constructor, so getResources() already has a
     * context when this is evaluated.
     */
    private DisplayMetrics dm = getResources().getDisplayMetrics();
    private int density = dm.densityDpi;
    private int pxWidth = 0, pxHeight = 0;

    public IMPIDropDown(Context context) {
        super(context);
        this.context = context;
    }

    public IMPIDropDown(Context context, int width, int height) {
        super(context);
        this.context = context;
        setClickable(true);

        // FILL_PARENT (-1) is passed through unscaled; at 320 dpi scaling would turn it into -2,
        // which is WRAP_CONTENT.
        if (width == ViewGroup.LayoutParams.FILL_PARENT) {
            pxWidth = width;
        } else {
            // Scales against the 160 dpi baseline: width 100 on a 240 dpi screen gives 240 * 100 /
            // 160 = 150 px, multiplying first so integer division truncates only once.
            pxWidth = density * width / DisplayMetrics.DENSITY_DEFAULT;
        }

        if (height == ViewGroup.LayoutParams.FILL_PARENT) {
            pxHeight = height;
        } else {
            pxHeight = density * height / DisplayMetrics.DENSITY_DEFAULT;
        }

        params = new RelativeLayout.LayoutParams(pxWidth, pxHeight);
        setLayoutParams(params);
    }

    /**
     * Same sizing as the three-argument constructor, plus keeping the reference to the choices
     * list.
     */
    public IMPIDropDown(Context context, ArrayList<String> choices, int width, int height) {
        super(context);
        this.context = context;
        setClickable(true);

        if (width == ViewGroup.LayoutParams.FILL_PARENT) {
            pxWidth = width;
        } else {
            pxWidth = density * width / DisplayMetrics.DENSITY_DEFAULT;
        }

        if (height == ViewGroup.LayoutParams.FILL_PARENT) {
            pxHeight = height;
        } else {
            pxHeight = density * height / DisplayMetrics.DENSITY_DEFAULT;
        }

        params = new RelativeLayout.LayoutParams(pxWidth, pxHeight);
        setLayoutParams(params);
        this.items = choices;
    }

}
