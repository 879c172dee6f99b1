package com.google.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for an ad network's view: only its class name matters, the SDK finds ads by it.
 * pom.xml compiles it onto the test class path.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }
}
