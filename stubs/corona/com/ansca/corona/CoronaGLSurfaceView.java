package com.ansca.corona;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for Corona's GL surface view, without a GL thread.
 * pom.xml compiles it onto the test class path.
 */
public class CoronaGLSurfaceView extends GLSurfaceView {
    public CoronaGLSurfaceView(Context context) {
        super(context);
    }
}
