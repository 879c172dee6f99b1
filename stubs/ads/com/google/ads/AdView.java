package com.google.ads;

import android.content.Context;
import android.view.View;

/**
 * Test stand-in for an ad network's view: only its class name matters, the SDK finds ads by it.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }
}
