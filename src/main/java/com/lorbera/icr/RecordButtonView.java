/*
 * Draws the floating record button as a bitmap and remembers whether recording is on. setOn and
 * setOff flip the flag, load the coloured or the black-and-white launcher image, and request a
 * redraw. onDraw then paints whichever image was loaded last at the top-left corner. The view has
 * no children, so layout does nothing.
 */
package com.lorbera.icr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecordButtonView extends ViewGroup implements View.OnClickListener {

    private final String TAG = getClass().getName();

    private Bitmap mBitmapFromResource;
    private Paint paint = null;
    /**
     * True while recording; the service's click handler reads it through getStatus.
     */
    private boolean rOn = false;

    public RecordButtonView(Context context) {
        super(context);
        this.paint = new Paint();
        // A view group skips onDraw unless this is turned off.
        setWillNotDraw(false);
        setOff();
        // Any listener set later, such as the one RecordButtonService installs, replaces this one.
        setOnClickListener(this);
    }

    /**
     * Used when the view is inflated from a layout; it keeps the layout's attributes and starts
     * like the constructor above.
     */
    public RecordButtonView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.paint = new Paint();
        setWillNotDraw(false);
        setOff();
        setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //do nothing
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(Color.BLUE);
        if(mBitmapFromResource != null){
            // Drawn unscaled at the origin; a null paint uses default drawing settings.
            canvas.drawBitmap(mBitmapFromResource, 0, 0, null);
        }
    }

    @Override
    public void onClick(View v) {

    }

    public boolean getStatus(){
        return rOn;
    }

    public void setOn(){
        this.rOn = true;
        // Each call decodes the image afresh, and invalidate then schedules onDraw to show it.
        mBitmapFromResource = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_launcher);
        this.invalidate();
    }

    public void setOff(){
        this.rOn = false;
        mBitmapFromResource = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_launcher_black_white);
        this.invalidate();
    }
}
