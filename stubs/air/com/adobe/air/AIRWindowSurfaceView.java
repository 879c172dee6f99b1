package com.adobe.air;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in for Adobe AIR's surface view: the engine draws through the holder it keeps.
 * pom.xml compiles it onto the test class path.
 */
public class AIRWindowSurfaceView extends SurfaceView {
    public SurfaceHolder mSurfaceHolder;

    public AIRWindowSurfaceView(Context context, SurfaceHolder holder) {
        super(context);
        mSurfaceHolder = holder;
    }
}
