/*
 * Renders the given root views into one reused ARGB bitmap and hands it to a ScreenCaptureListener
 * together with ad-view rectangles and, when enabled, a view-tree description and the set of
 * on-screen text. Roots are sorted bottom-up by Z and drawn at their screen positions. Before each
 * root is drawn, prepareDrawState alters the live hierarchy: it inserts drawable wrappers after
 * some surface views and after texture and web views, makes password or all input text
 * transparent, and sets alpha 0 on views with secure ids. Each change is recorded as an undo
 * command that drawView runs in a finally block. On empty input, zero size, low memory or any
 * error the listener gets four nulls.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.Config;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndroidScreenshotProvider implements ScreenshotProvider {


	private Bitmap bitmap = null;

	private final HiddenViews hiddenViews;
	private final ScreenCaptureListener screenCaptureListener;

	/**
	 * Options set through the setters below; they are read on every capture, so a change applies
	 * from the next takeScreenshot call.
	 */
	private boolean hideAllUserInput = false;
	private boolean invalidateViewGroups = false;
	private boolean invalidateNativescript = false;
	private boolean invalidateAppBar = false;
	private boolean recordTextOnScreen = false;
	private boolean recordViewTree = false;

	public AndroidScreenshotProvider(HiddenViews hiddenViews, ScreenCaptureListener listener) {
		this.hiddenViews = hiddenViews;
		screenCaptureListener = listener;
	}

	/**
	 * Width and height are maxima taken independently over the shown roots: roots of 1080x100 and
	 * 500x1920 give a 1080x1920 bitmap.
	 */
	public void takeScreenshot(View[] views) {
		List<View> list = orderAndFilterMViews(views);
		int biggestHeight = findBiggestHeight(list);
		takeScreenshot(findBiggestWidth(list), biggestHeight, hiddenViews, list, screenCaptureListener);
	}

	private void  takeScreenshot(int maxWidth, int maxHeight, HiddenViews secureViews, List<View> viewsList, ScreenCaptureListener listener) {
		try {
			// Also reached when every root was filtered out as not shown.
			if (viewsList.size() < 1) {
				listener.onNewScreenshot(null, null, null, null);
				return;
			}

			// Secure views are blanked with setAlpha, which the platform offers only from API 11,
			// so with any hidden view configured no capture is made on older versions.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && ! secureViews.isEmpty()) {
				Log.v(Config.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
				listener.onNewScreenshot(null, null, null, null);
				return;
			}

			// Bitmap.createBitmap rejects zero or negative sizes, which shown roots with no size
			// yet would produce.
			if (maxWidth <= 0 || maxHeight <= 0) {
				listener.onNewScreenshot(null, null, null, null);
				return;
			}

			// The bitmap is kept between captures and only reallocated when the size changes. The
			// listener receives the same object each time, and the next capture clears and redraws it.
			if (bitmap != null) {
				if (bitmap.getWidth() != maxWidth || bitmap.getHeight() != maxHeight) {
					bitmap = null;
				}
			}

			if (bitmap == null) {
				try {
					// ARGB_8888 costs four bytes per pixel, so a 1080x1920 capture needs 8,294,400
					// bytes.
					bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					Log.e(Config.TAG, Strings.COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR);
					// just return rather than fail by exception
					bitmap = null;
					listener.onNewScreenshot(null, null, null, null);
					return;
				}
			}

			// Nothing of the last capture may show where no view draws now.
			bitmap.eraseColor(Color.TRANSPARENT);
			// drawView replaces this canvas's matrix for each root, so no root's translation
			// carries over to the next.
			Canvas canvas = new Canvas(bitmap);

			List<AdView> adViewList = new ArrayList<AdView>();

			// Roots arrive sorted bottom-up, so later ones paint over earlier ones where they
			// overlap.
			for (View view: viewsList) {
				drawView(canvas, secureViews, view);
				// Ads are collected from every root, including ones drawView skips as hidden.
				adViewList.addAll(detectScreenshotAds(view));
			}

			Set<String> textOnScreen = new HashSet<String>();
			// The tree and the text set are built on every capture; the flags only decide whether
			// they are passed on.
			ViewNode viewTree = ViewUtils.getViewTreeJson(viewsList, secureViews, maxWidth, maxHeight, textOnScreen);
			listener.onNewScreenshot(bitmap,
					recordViewTree? viewTree : null,
					recordTextOnScreen? textOnScreen : null,
					adViewList);

		} catch (Throwable e) {
			// An error thrown by a view's draw has already passed through drawView's finally
			// block, so that root's changes are undone before this fallback.
			Log.e(Config.TAG, Strings.EXCEPTION_WHILE_DRAWING_VIEW_TREE, e);
			listener.onNewScreenshot(null, null, null, null);
		}
	}

	/**
	 * goes over a view and detects if it is or contains an ad view
	 * and returns the ad views found together with the rectangles representing them
	 */
	private List<AdView> detectScreenshotAds(View mView) {
		List<AdView> result = new ArrayList<AdView>();

		// get all ad views
		String desiredClass = Strings.COM_GOOGLE_ADS_AD_VIEW;
		// Matching is done by ViewUtils.filterPrefix against the class string, which is also
		// stored on each AdView.
		List<View> adViews = (List<View>) ViewUtils.filterPrefix(mView, desiredClass);

		if (adViews.size() == 0) {
			// no ads here. nothing to do.
			return result;
		}

		// iterate over these ad views and collect their screen rectangles
		for (View adView : adViews) {
			int width = adView.getMeasuredWidth();
			int height = adView.getMeasuredHeight();

			if (width <= 0 || height <= 0) {
				// ad view is set to occupy no space, skip it
				continue;
			}

			// Rectangles are in screen coordinates, the same space the bitmap is drawn in: an ad
			// at (0, 1700) measuring 1080x170 gives Rect(0, 1700, 1080, 1870).
			int[] location = new int[2];
			adView.getLocationOnScreen(location);

			Rect rect = new Rect(location[0], location[1],
					width + location[0], height + location[1]);

			result.add(new AdView(desiredClass, adView, rect));
		}

		return result;
	}

	/**
	 * performs a draw of a view onto the canvas associated with the screenshot
	 * containing the view tree
	 */
	private void drawView(Canvas canvas, HiddenViews secureViews, View mView) {
		// A hidden root draws nothing, leaving its area transparent or showing roots drawn before
		// it.
		if (secureViews.isHidden(mView)) {
			return;
		}

		int[] location = new int[2];
		Matrix matrix = new Matrix();
		mView.getLocationOnScreen(location);
		// Each root is placed at its on-screen position: a dialog at (40, 600) starts drawing at
		// that pixel of the shared bitmap.
		matrix.setTranslate(location[0], location[1]);

		canvas.setMatrix(matrix);

		// Changes made for this draw are undone in finally, so the live UI returns to its prior
		// state even when draw throws.
		DrawState drawState = prepareDrawState(mView, secureViews, screenCaptureListener);
		try {
			mView.draw(canvas);
		} finally {
			restoreDrawState(drawState);
		}
	}

	/**
	 * Reads the surface-holder field by reflection; on first sight it swaps in the holder returned
	 * by the listener, and afterwards returns the BitmapSurfaceHolder already there. Any failure,
	 * such as a missing field or a holder of another type, yields null. The swap has no undo
	 * command and stays in place after the capture.
	 */
	private BitmapSurfaceHolder patchAirWindowSurfaceView(SurfaceView mView, ScreenCaptureListener listener) {
		BitmapSurfaceHolder result = null;
		try {
			Field field = mView.getClass().getDeclaredField(Strings.M_SURFACE_HOLDER);

			field.setAccessible(true);
			Object obj = field.get(mView);

			if (!(obj instanceof BitmapSurfaceHolder)) {
				Log.d(Config.TAG, Strings.CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME);
				// replace the view's surface holder with our own BitmapSurfaceHolder
				result = (BitmapSurfaceHolder) listener.onSurfaceHolderCallbackSurfaceViewChanged((SurfaceHolder) obj);
				field.set(mView, result);
				Log.d(Config.TAG, Strings.AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED + obj);
			} else {
				result = (BitmapSurfaceHolder)obj;
			}

			// Only reached when the read and any swap succeed.
			field.setAccessible(false);

		} catch (Throwable e) {

		}

		return result;
	}

	// 'undo' instructions are here in form of commands which are later executed
	private void restoreDrawState(DrawState drawState) {
		// Commands run in the order they were added, not reversed.
		for (UndoCommand command : drawState.undoCommands) {
			command.execute();
		}
	}

	private static class DrawState {
		public List<UndoCommand> undoCommands = new ArrayList<UndoCommand>();
	}

	/**
	 * Wrappers go in at index + 1 in the original's parent, so each draws right after, and over,
	 * the view it stands in for; each insertion is paired with a RemoveViewUndoCommand that takes
	 * it out after the draw.
	 */
	private DrawState prepareDrawState(View mView, HiddenViews secureViews, ScreenCaptureListener listener) {
		DrawState drawState = new DrawState();

		ArrayList<SurfaceView> surfaceViews = ViewUtils.<SurfaceView>filter(mView, SurfaceView.class);

		for (SurfaceView surfaceView : surfaceViews) {

			if (secureViews.isHidden(surfaceView)) {
				continue;
			}

			if (surfaceView.willNotDraw()) {
				// SurfaceViews with willNotDraw() do not draw to bitmap, so we essentially have to
				// redirect this request into setWillNotDraw(false)
				surfaceView.setWillNotDraw(false);
				UndoWillNotDrawCommand undo = new UndoWillNotDrawCommand(surfaceView);
				drawState.undoCommands.add(undo);
			}

			ViewGroup parent = (ViewGroup) surfaceView.getParent();

			if (surfaceView instanceof GLSurfaceView) {

				int index = ViewUtils.findViewIndex(surfaceView);
				GLSurfaceWrapperView replacement = new GLSurfaceWrapperView(surfaceView.getContext(), (GLSurfaceView)surfaceView);
				replacement.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
				replacement.invalidate();
				replacement.setWillNotDraw(false);
				parent.addView(replacement, index + 1);

				RemoveViewUndoCommand undo = new RemoveViewUndoCommand(replacement);
				drawState.undoCommands.add(undo);
			}

			// Only views of this exact class name match, not subclasses; their wrapper has no GL
			// view attached.
			if (surfaceView.getClass().getName().equals(Strings.CORONA_SURFACE_VIEW)) {

				// Corona SDK surface view?
				ViewGroup surfaceViewGroup = (ViewGroup) surfaceView.getParent();
				int surfaceViewIndex = ViewUtils.findViewIndex(surfaceView);

				GLSurfaceWrapperView viewReplacement = new GLSurfaceWrapperView(surfaceView.getContext());
				viewReplacement.setGlSurfaceView(null);
				viewReplacement.layout(
						surfaceView.getLeft(), surfaceView.getTop(),
						surfaceView.getRight(), surfaceView.getBottom());
				surfaceViewGroup.addView(viewReplacement, surfaceViewIndex + 1);
				viewReplacement.invalidate();

				RemoveViewUndoCommand removeViewUndo = new RemoveViewUndoCommand(viewReplacement);
				drawState.undoCommands.add(removeViewUndo);
			}

			if (surfaceView.getClass().getName().equals(Strings.AIR_WINDOW_SURFACE_VIEW)) {

				// AIR surface view?
				BitmapSurfaceHolder result = patchAirWindowSurfaceView(surfaceView, listener);
				// A wrapper is added only when the holder could be patched; otherwise the view is
				// drawn as is.
				if (result != null) {

					ViewGroup surfaceViewGroup = (ViewGroup) surfaceView.getParent();
					int surfaceViewIndex = ViewUtils.findViewIndex(surfaceView);

					SurfaceHolderWrapperView viewReplacement = new SurfaceHolderWrapperView(surfaceView.getContext());
					viewReplacement.setSurfaceHolder(result);
					viewReplacement.layout(
							surfaceView.getLeft(), surfaceView.getTop(),
							surfaceView.getRight(), surfaceView.getBottom());
					surfaceViewGroup.addView(viewReplacement, surfaceViewIndex + 1);
					viewReplacement.invalidate();

					RemoveViewUndoCommand undoCommand = new RemoveViewUndoCommand(viewReplacement);
					drawState.undoCommands.add(undoCommand);
				}
			}
		}

		// TextureView has been introduced in API 14
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<TextureView> textureViews;
			textureViews = ViewUtils.<TextureView>filter(mView, TextureView.class);

			for (TextureView textureView : textureViews) {

				if (secureViews.isHidden(textureView)) {
					continue;
				}

				ViewGroup parent = (ViewGroup) textureView.getParent();
				int index = ViewUtils.findViewIndex(textureView);
				TextureViewWrapper wrapper = new TextureViewWrapper(textureView.getContext());
				wrapper.setTextureView(textureView);
				wrapper.layout(textureView.getLeft(), textureView.getTop(), textureView.getRight(), textureView.getBottom());
				parent.addView(wrapper, index + 1);
				wrapper.invalidate();
				drawState.undoCommands.add(new RemoveViewUndoCommand(wrapper));
			}
		}

		ArrayList<WebView> webViews = ViewUtils.<WebView>filter(mView, WebView.class);
		for (WebView webView : webViews) {

			if (secureViews.isHidden(webView)) {
				continue;
			}

			ViewGroup parent = (ViewGroup) webView.getParent();
			int index = ViewUtils.findViewIndex(webView);
			WebVieWrapper wrapper = new WebVieWrapper(webView.getContext());
			wrapper.setOriginalView(webView);

			// setScrollX and setScrollY exist only from API 14, so on older devices the wrapper
			// keeps its default scroll.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				wrapper.setScrollX(webView.getScrollX());
				wrapper.setScrollY(webView.getScrollY());
			}

			wrapper.layout(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
			parent.addView(wrapper, index + 1);
			wrapper.invalidate();
			drawState.undoCommands.add(new RemoveViewUndoCommand(wrapper));
		}

		if (invalidateAppBar) {
			// roughly detect AppBar-compatible layout class, invalidate in case it is there
			List<LinearLayout> linearLayouts = ViewUtils.<LinearLayout>filter(mView, LinearLayout.class);
			for (LinearLayout layout : linearLayouts) {
				// Matches only this exact class name. Switching to a hardware layer and back
				// leaves the layer type as before while making the layout redraw.
				if (layout.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
					int layerType = layout.getLayerType();
					layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					layout.setLayerType(layerType, null);
				}
			}
		}

		// The two input branches are exclusive: normally only visible password fields of any
		// TextView are masked; with hideAllUserInput every visible EditText is masked, and
		// password TextViews that are not EditTexts are left as they are.
		if (!hideAllUserInput) {
			List<TextView> textViews = ViewUtils.<TextView>filter(mView, TextView.class);
			for (TextView textView : textViews) {
				// is this a text field with a password or a PIN inside?
				int inputType = textView.getInputType();
				// Both flag bits of either type must be set. Only visible fields are masked: the text
				// becomes transparent, while background and hint drawing are untouched.
				if (((inputType & ViewUtils.INPUT_TYPE_TEXT_PASSWORD) == ViewUtils.INPUT_TYPE_TEXT_PASSWORD
						|| (inputType & ViewUtils.INPUT_TYPE_NUMBER_PASSWORD) == ViewUtils.INPUT_TYPE_NUMBER_PASSWORD)
						&& textView.getVisibility() == View.VISIBLE) {
					UndoTextColorCommand undoCommand = new UndoTextColorCommand(textView);
					textView.setTextColor(Color.TRANSPARENT);

					// undo later in finally
					drawState.undoCommands.add(undoCommand);
				}
			}
		}

		if (hideAllUserInput) {
			List<EditText> editViews = ViewUtils.<EditText>filter(mView, EditText.class);
			for (EditText editText : editViews) {
				if (editText.getVisibility() == View.VISIBLE) {
					// hide anything the user could have typed in
					UndoTextColorCommand undoCommand = new UndoTextColorCommand(editText);
					editText.setTextColor(Color.TRANSPARENT);

					// undo later in finally
					drawState.undoCommands.add(undoCommand);
				}
			}
		}

		// Asks each background drawable in the tree to redraw itself before the draw.
		if (invalidateViewGroups) {
			List<ViewGroup> viewGroups = ViewUtils.<ViewGroup>filter(mView, ViewGroup.class);
			for (ViewGroup viewGroup: viewGroups) {
				Drawable drawable = viewGroup.getBackground();
				if (drawable != null) {
					drawable.invalidateSelf();
				}
			}
		}

		if (invalidateNativescript) {
			List<View> views = ViewUtils.<View>filter(mView, View.class);
			for (View view: views) {
				String name = view.getClass().getName();
				// Prefix match, so every class in that package and its subpackages is invalidated.
				if (name.startsWith("org.nativescript.widgets.")) {
					view.invalidate();
				}
			}
		}

		// Runs on every capture: each view matching a secure id, at any depth, gets alpha 0 and so
		// draws nothing, children included, while the layout stays as it is.
		for (Integer id : secureViews.getIds()) {
			List<View> views = ViewUtils.findById(mView, id);

			for(View view : views) {

				UndoAlphaCommand undo = new UndoAlphaCommand(view);
				view.setAlpha(0);
				drawState.undoCommands.add(undo);
			}

		}

		return drawState;
	}

	/**
	 * Setters only store the flag; it takes effect from the next capture.
	 */
	public void setHideAllUserInput(boolean shouldHide) {
		hideAllUserInput = shouldHide;
	}

	public void setInvalidateViewGroups(boolean shouldInvalidate) {
		invalidateViewGroups = shouldInvalidate;
	}

	public void setInvalidateNativescript(boolean shouldInvalidate) {
		invalidateNativescript = shouldInvalidate;
	}

	public void setInvalidateAppBar(boolean shouldInvalidate) {
		invalidateAppBar = shouldInvalidate;
	}

	public void setRecordTextOnScreen(boolean shouldRecord) {
		recordTextOnScreen = shouldRecord;
	}

	public void setRecordViewTree(boolean shouldRecord) {
		recordViewTree = shouldRecord;
	}

	/**
	 * Copies the array so the caller's order is untouched. On API 21+ roots are sorted by getZ;
	 * Arrays.sort on objects is stable, so equal Z keeps the caller's order, which is also the
	 * only order below API 21. Roots not shown are then dropped.
	 */
	private static List<View> orderAndFilterMViews(View[] mViews) {
		// list must be shallow copied, and sorted by z-indexes bottom up
		// lower z-index will be drawn first.
		View[] sorted = Arrays.copyOf(mViews, mViews.length);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Arrays.sort(sorted, new Comparator<View>() {
				@Override
				public int compare(View lhs, View rhs) {
					return Float.compare(lhs.getZ(), rhs.getZ());
				}
			});
		}

		List<View> result = new ArrayList<View>();
		for (View view : sorted) {
			if (view.isShown()) {
				result.add(view);
			}
		}

		return result;
	}

	/**
	 * Returns 0 for an empty list or when every root has zero height, and takeScreenshot rejects
	 * either case.
	 */
	private static int findBiggestHeight(List<View> listMViews) {
		int maxHeight = 0;
		for (View view: listMViews) {
			maxHeight = maxHeight < view.getHeight() ? view.getHeight() : maxHeight;
		}

		return maxHeight;
	}

	private static int findBiggestWidth(List<View> listMViews) {
		int maxWidth = 0;
		for (View view: listMViews) {
			maxWidth = maxWidth < view.getWidth() ? view.getWidth() : maxWidth;
		}

		return maxWidth;
	}
}
