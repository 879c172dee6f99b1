package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Test stand-in for Unity's player view; its queue holds what Unity's GL thread would run.
 * Only EngineProvidersTest's own run has it on the class path (pom.xml).
 */
public class UnityPlayer extends FrameLayout {
    public final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();

    public UnityPlayer(Context context) {
        super(context);
    }
}
