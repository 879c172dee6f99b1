package com.ansca.corona;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** Test stand-in for Corona's GL surface view, without a GL thread. */
public class CoronaGLSurfaceView extends GLSurfaceView {
    public CoronaGLSurfaceView(Context context) {
        super(context);
    }
}
