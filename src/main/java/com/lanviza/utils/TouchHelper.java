/*
 * Records touch and key input from an app window and passes the window callbacks on to the
 * callback the window had before. installTouchCallback installs the helper as the window's
 * Window.Callback once per window and returns a muter that turns recording off and on for that
 * instance. Each key or touch becomes a small map of integer fields that is queued on the
 * EventQueue before the event is forwarded. When user interactions are enabled, a touch whose down
 * and up land on views with equal text also queues a button-pressed event. The view under the
 * finger comes from ViewUtils.hittestView, run over the decor views that WindowManagerHelper reads
 * by reflection.
 */
package com.lanviza.utils;

import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.config.Options;
import com.lanviza.events.Event;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TouchHelper implements Window.Callback {

	// event type codes
	private static final int INPUT_TYPE_TOUCH = 0;
	private static final int INPUT_TYPE_KEY = 1;

	// event kinds
	private static final int USER_INTERACTION_SWIPE = 0;
	private static final int USER_INTERACTION_BUTTON_PRESSED = 1;
	private static final int USER_INTERACTION_TABLE_CELL_PRESSED = 2;
	private static final int USER_INTERACTION_CHECKPOINT_REACHED = 3;
	private static final int USER_INTERACTION_UNUSED = 4;
	private static final int USER_INTERACTION_DIALOG_APPEARED = 5;
	private static final int USER_INTERACTION_DIALOG_DISMISSED = 6;
	private static final int USER_INTERACTION_TEXT_FIELD_LOST_FOCUS = 7;

	/**
	 * Windows that already have a wrapper. An entry stops a second wrapper from going around the
	 * same window, and the weak keys let a window be collected once nothing else holds it.
	 */
	private static final WeakHashMap<Window, Boolean> installed = new WeakHashMap<Window, Boolean>();
	/**
	 * Text of the view under the last ACTION_DOWN, compared with the view under ACTION_UP to
	 * detect a press.
	 */
	private String textViewOnActionDown;
	private Options options;
	private EventQueue queue;
	/**
	 * When true, input is forwarded without being recorded; it is flipped through the muter that
	 * installTouchCallback returns.
	 */
	private boolean mute = false;
	/**
	 * The window's callback from before wrapping; all forwarding goes to it.
	 */
	private Window.Callback callback;
	private HiddenViews hiddenViews;

	public static interface TouchHelperMuter {

		public void mute();
		public void unmute();

	}

	/**
	 * Returned when no window is found or the window already has a wrapper, so callers can call
	 * mute and unmute without checking.
	 */
	public static final TouchHelperMuter noopMuter = new TouchHelperMuter() {

		public void mute() {}
		public void unmute() {}
		
	};
	
	public TouchHelper(EventQueue queue, Options options, Window.Callback callback, HiddenViews hiddenViews) {
		this.queue = queue;
		this.options = options;
		this.callback = callback;
		this.hiddenViews = hiddenViews;
	}

	private void muteHelper() {
		mute = true;
	}
	
	private void unmuteHelper() {
		mute = false;
	}
	
	private void addInputEvent(Map<String, Integer> data) {
		// Touch and key data both take this path: the field map goes into an Event with type code
		// 3 and is queued.
		Event event = new Event(3, data);

		queue.add(event);
	}

	/**
	 * A second call for the same window returns the no-op muter, so only the first call's muter
	 * controls that window's recording. The current callback is read before setCallback replaces
	 * it; if those two steps were swapped, the helper would forward to itself.
	 */
	public static TouchHelperMuter installTouchCallback(View view, EventQueue queue, Options options, HiddenViews hiddenViews) {
		final Window window = WindowManagerHelper.getWindowFromView(view);
		if (window == null) {
			return noopMuter;
		}

		if (installed.containsKey(window)) {
			return noopMuter;
		}

		final TouchHelper touchHelper = new TouchHelper(queue, options, window.getCallback(), hiddenViews);
		installed.put(window, true);
		window.setCallback(touchHelper);

		return new TouchHelperMuter() {
			
			public void mute() {
				touchHelper.muteHelper();
			}
			
			public void unmute() {
				touchHelper.unmuteHelper();
			}
		};
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mute) {
			return callback.dispatchKeyEvent(event);
		}
		
		try {
			// Fields: t is the input type, act the key action and kc the key code.
			Map<String, Integer> data = new HashMap<String, Integer>(4);

			data.put("t", INPUT_TYPE_KEY);
			data.put("act", event.getAction());
			data.put("kc", event.getKeyCode());

			addInputEvent(data);
		} catch (Exception ex) {
			// recording failures must not block event dispatch
		}

		return callback.dispatchKeyEvent(event);
	}

	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return callback.dispatchKeyShortcutEvent(event);
	}

	private void handleHitTest(MotionEvent ev, View hitView) {

		// A press counts only when the text under the finger at ACTION_UP equals the text stored
		// at ACTION_DOWN. Views without text or description both give "", so two such views also
		// match. An ACTION_UP over no view gives null and never matches.
		if (ev.getAction() == MotionEvent.ACTION_UP && textViewOnActionDown != null) {
			final String textViewText = ViewUtils.getTextFromView(hitView);

			if (textViewOnActionDown.equals(textViewText)) {
				addButtonPressedEvent(textViewText);
				return;
			}
		}

		// Only ACTION_DOWN updates the stored text; moves and other actions leave it unchanged.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			textViewOnActionDown = ViewUtils.getTextFromView(hitView);
		}
	}

	private void addButtonPressedEvent(String textViewText) {
		Map<String, Object> extras = new HashMap<String, Object>(2);
		extras.put("kind", USER_INTERACTION_BUTTON_PRESSED);
		extras.put("label", textViewText);
		// Type code 26 carries the kind and the label; the map holds Object values because the
		// label is a String.
		Event evt = new Event(26, extras);
		queue.add(evt);
	}

	/**
	 * Walks the decor views from the end of the list back to the start. In the first one that
	 * contains the raw screen point, it returns the deepest view there. It returns null when none
	 * contains the point, which includes an empty decor list.
	 */
	private View getHitView(MotionEvent ev) {
		final int x = (int) ev.getRawX();
		final int y = (int) ev.getRawY();

		final View[] windows = WindowManagerHelper.getWindowDecorViews();
		for (int i = 0; i < windows.length; i++) {
			final View rootView = windows[windows.length - 1 - i];

			View hitView = ViewUtils.hittestView(rootView, x, y);
			if (hitView != null) {
				return hitView;
			}
		}

		return null;
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mute) {
			return callback.dispatchTouchEvent(ev);
		}
		
		try {
			View hitView = getHitView(ev);
			// A touch on a view that hiddenViews reports as hidden in layout is not recorded at
			// all, either as input or as a press.
			if (!hiddenViews.isHiddenInLayout(hitView)) {
				float rawX = ev.getRawX();
				float rawY = ev.getRawY();
				float vidscale = options.getVideoScaling();
	
				// Raw screen positions are multiplied by the video scaling and truncated: raw
				// (540.7, 960.2) with scaling 0.5 gives (270, 480).
				int x = (int) (rawX * vidscale);
				int y = (int) (rawY * vidscale);
	
				Map<String, Integer> data = new HashMap<String, Integer>(4);
	
				data.put("t", INPUT_TYPE_TOUCH);
				data.put("act", ev.getAction());
				data.put("x", x);
				data.put("y", y);
	
				addInputEvent(data);
	
				if (options.isUserInteractionsEnabled()) {
					handleHitTest(ev, hitView);
				}
			}
		} catch (Throwable th) {
			// Any Throwable, errors included, is logged and swallowed so the touch still reaches
			// the original callback.
			Log.e("TouchHelper", "Exception during dispatch", th);
		}
		
		return callback.dispatchTouchEvent(ev);
	}

	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return callback.dispatchTrackballEvent(ev);
	}

	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		return callback.dispatchGenericMotionEvent(ev);
	}

	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return callback.dispatchPopulateAccessibilityEvent(event);
	}

	public View onCreatePanelView(int featureId) {
		return callback.onCreatePanelView(featureId);
	}

	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return callback.onCreatePanelMenu(featureId, menu);
	}

	public boolean onPreparePanel(int featureId, View v, Menu menu) {
		return callback.onPreparePanel(featureId, v, menu);
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		return callback.onMenuOpened(featureId, menu);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return callback.onMenuItemSelected(featureId, item);
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		callback.onWindowAttributesChanged(attrs);
	}

	public void onContentChanged() {
		callback.onContentChanged();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		callback.onWindowFocusChanged(hasFocus);
	}

	public void onAttachedToWindow() {
		callback.onAttachedToWindow();
	}

	public void onDetachedFromWindow() {
		callback.onDetachedFromWindow();
	}

	public void onPanelClosed(int featureId, Menu menu) {
		callback.onPanelClosed(featureId, menu);
	}

	public boolean onSearchRequested() {
		return callback.onSearchRequested();
	}

	public boolean onSearchRequested(SearchEvent searchEvent) {
		return callback.onSearchRequested(searchEvent);
	}

	public ActionMode onWindowStartingActionMode(ActionMode.Callback c, int type) {
		return callback.onWindowStartingActionMode(c, type);
	}

	public ActionMode onWindowStartingActionMode(ActionMode.Callback c) {
		// Below HONEYCOMB nothing is forwarded and null is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return callback.onWindowStartingActionMode(c);
		}

		return null;
	}

	public void onActionModeStarted(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			callback.onActionModeStarted(mode);
		}
	}

	public void onActionModeFinished(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			callback.onActionModeFinished(mode);
		}
	}

}
