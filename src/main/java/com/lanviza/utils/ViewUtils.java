/*
 * Static helpers that walk Android view hierarchies: text dumps for debugging, searches by type,
 * class-name prefix or id, hit testing at a screen point, text extraction, and building a ViewNode
 * tree of what is visible on screen. Most walks are depth-first preorder recursions over ViewGroup
 * children in index order. getViewTreeJson masks the text of hidden views and password fields with
 * asterisks, and it adds the text of other on-screen text views to the caller's set.
 * generateViewId hands out unique view ids on API levels below JELLY_BEAN_MR1.
 */
package com.lanviza.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.modules.capture.HiddenViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

	/**
	 * Matches when the input type holds both the text class bit and the password variation bits,
	 * 0x01 | 0x80 = 0x81. A web password type, 0xE1, also holds those bits and so matches.
	 */
	public final static int INPUT_TYPE_TEXT_PASSWORD = InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_PASSWORD;

	/**
	 * A numeric password or PIN field, checked the same way.
	 */
	public final static int INPUT_TYPE_NUMBER_PASSWORD = InputType.TYPE_CLASS_NUMBER
			| InputType.TYPE_NUMBER_VARIATION_PASSWORD;

	/**
	 * Writes one line per view, indented by indentLevel spaces, then recurses into the children
	 * with four more spaces per level. Surface-type tags go before the position and size, and the
	 * extras string goes after them.
	 */
	private static String printViewTree(View view, int indentLevel) {
		StringBuilder sb = new StringBuilder(32);

		while (sb.length() < indentLevel) {
			sb.append(' ');
		}

		sb.append(view.getClass().toString());
		sb.append(" #");
		sb.append(view.getId());
		sb.append(' ');

		int[] location = new int[2];
		view.getLocationOnScreen(location);

		String extras = "";

		if (view instanceof TextView) {
			TextView txt = (TextView) view;
			extras += " TextView.text='" + txt.getText() + "'";
		}

		if (view.willNotCacheDrawing())
			extras += " willNotCacheDrawing";
		if (view.willNotDraw())
			extras += " willNotDraw";
		if (view.getVisibility() != View.VISIBLE)
			extras += " visibility=" + view.getVisibility();
		if (!view.isShown())
			extras += " !isShown";

		if (view instanceof GLSurfaceView) {
			sb.append(" GLSurfaceView");
		}

		if (view instanceof SurfaceView) {
			sb.append(" SurfaceView");
			if (view.getClass().getName().startsWith("maps.")) {
				sb.append(" GoogleMaps");
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && view instanceof TextureView) {
			sb.append(" TextureView");
		}

		sb.append(" (" + location[0] + "," + location[1] + " "
				+ view.getMeasuredWidth() + "x" + view.getMeasuredHeight()
				+ ")" + extras);

		if (view instanceof WebView) {
			WebView web = (WebView) view;
			sb.append(" url: ");
			sb.append(web.getUrl());
		}

		sb.append("\n");

		if (view instanceof ViewGroup) {
			ViewGroup vgroup = (ViewGroup) view;
			for (int i = 0; i < vgroup.getChildCount(); i++) {
				sb.append(printViewTree(vgroup.getChildAt(i), indentLevel + 4));
			}
		}

		return sb.toString();
	}

	public static String printViewTree(View view) {
		return printViewTree(view, 0);
	}

	/**
	 * Returns an empty list for a view that is not shown. Otherwise it returns the class name and,
	 * for a ViewGroup, a nested list with one entry per shown child: a full printViewTree dump for
	 * a child group, the class name for a leaf.
	 */
	public static List visibleTreeList(View view) {
		List list = new ArrayList();

		if (!view.isShown()) {
			return list; // discard invisible branches
		}

		list.add(view.getClass().getName());

		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;

			List vlist = new ArrayList();
			for (int i = 0; i < vg.getChildCount(); i++) {
				final View v = vg.getChildAt(i);
				if (!v.isShown())
					continue;
				if (v instanceof ViewGroup) {
					vlist.add(printViewTree(v));
				} else {
					vlist.add(v.getClass().getName());
				}
			}

			list.add(vlist);
		}

		return list;
	}

	/**
	 * Preorder walk that adds to list every view in the subtree, the start view included, that is
	 * an instance of filter.
	 */
	private static List filter(final View view, final Class filter,
			final List list) {
		if (filter.isInstance(view)) {
			list.add(view);
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int nChildren = vg.getChildCount();
			for (int i = 0; i < nChildren; i++)
				filter(vg.getChildAt(i), filter, list);
		}

		return list;
	}

	public static <T> ArrayList<T> filter(final View view, final Class<T> filter) {
		// The raw list is cast; its elements are all instances of T because only filter.isInstance
		// matches are added.
		return (ArrayList<T>) filter(view, filter, new ArrayList());
	}

	private static List filterPrefix(final View view, final String prefix,
			final List list) {
		// Matches on the fully qualified class name, so a prefix such as a package name selects
		// every view class in that package.
		if (view.getClass().getName().startsWith(prefix)) {
			list.add(view);
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int nChildren = vg.getChildCount();
			for (int i = 0; i < nChildren; i++)
				filterPrefix(vg.getChildAt(i), prefix, list);
		}

		return list;
	}

	public static List filterPrefix(final View view, final String prefix) {
		return filterPrefix(view, prefix, new ArrayList());
	}

	/**
	 * Expects the parent to be a ViewGroup. Returns 0 both for the first child and when the view
	 * is not found among the parent's children.
	 */
	public static int findViewIndex(final View view) {
		ViewGroup parent = (ViewGroup) view.getParent();

		for (int i = 0, n = parent.getChildCount(); i < n; i++) {
			if (parent.getChildAt(i) == view) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Looks for the second argument inside the subtree of the first: true when parent is child
	 * itself or any descendant of it, compared by identity.
	 */
	public static boolean isChildOf(View child, View parent) {
		if (child == parent) {
			return true;
		}

		if (child instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) child;
			int nChildren = vg.getChildCount();
			for (int i = 0; i < nChildren; i++) {
				if (isChildOf(vg.getChildAt(i), parent)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Follows getRootView until it returns null or the view itself, so the result is a view that
	 * is its own root.
	 */
	public static View getRootView(View view) {
		while (view.getRootView() != null && view != view.getRootView()) {
			view = view.getRootView();
		}

		return view;
	}

	/**
	 * Gathers in preorder every view in the subtree, the start view included, whose id equals
	 * viewId; empty when none match.
	 */
	public static List<View> findById(View rootView, int viewId) {
		List<View> views = new ArrayList<View>();

		findById(rootView, viewId, views);
		
		return views;
	}

	private static List<View> findById(View view, int viewId, List<View> views) {
    	if (view.getId() == viewId) {
    		views.add(view);
    	}
    	
        if (view instanceof ViewGroup) {
        	ViewGroup viewGroup = (ViewGroup) view;

        	for (int i = 0; i < viewGroup.getChildCount(); i = i + 1) {
        		final View nextView = viewGroup.getChildAt(i);
        		findById(nextView, viewId, views);
			}
        }
        
		return views;
	}

	/**
	 * The root is a synthetic "app" node sized to the screen. Each root view becomes a subtree
	 * that is kept only if it is visible and fits inside the screen rectangle. A root whose walk
	 * throws is dropped without affecting the others.
	 */
	public static ViewNode getViewTreeJson(List<View> rootViews,
			HiddenViews hiddenViews, int screenWidth, int screenHeight,
			Set<String> flatTextList) {
		
		final Rect screenRect = new Rect(0, 0, screenWidth, screenHeight);
		
		ViewNode rootNode = new ViewNode();
		rootNode.setName("app");
		rootNode.setWidth(screenWidth);
		rootNode.setHeight(screenHeight);
		
		for (View view : rootViews) {
			try {
				ViewNode viewNode = getViewTreeJson(view, hiddenViews,
						screenRect, flatTextList);
				
				if (shouldAddViewNode(viewNode, screenRect)) {
					rootNode.addChild(viewNode);
				}
			} catch (Exception e) {
				// discard invalid views
			}
		}
		
		return rootNode;
	}
	
	/**
	 * Geometry comes from the view's on-screen location and measured size. Alpha is fixed at 1.0
	 * below ICE_CREAM_SANDWICH.
	 */
	private static ViewNode getViewTreeJson(View view, HiddenViews hiddenViews, Rect screenRect, Set<String> flatTextList) {
		ViewNode viewNode = new ViewNode();
		viewNode.setName(view.getClass().toString());
		viewNode.setVisibility(view.getVisibility());

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		viewNode.setX(location[0]);
		viewNode.setY(location[1]);
		viewNode.setWidth(view.getMeasuredWidth());
		viewNode.setHeight(view.getMeasuredHeight());
		viewNode.setContentDescription(view.getContentDescription() == null ? ""
				: view.getContentDescription().toString());
		viewNode.setId(view.getId());
		viewNode.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? view.getAlpha() : 1.0f);
		viewNode.setIsFocusable(view.isFocusable());
		viewNode.setIsEnabled(view.isEnabled());

		if (view instanceof TextView) {
			final TextView textView = (TextView) view;

			// hides password fields and hidden views
			if (hiddenViews.isHidden(view)
					|| ((textView.getInputType() & ViewUtils.INPUT_TYPE_TEXT_PASSWORD) == ViewUtils.INPUT_TYPE_TEXT_PASSWORD)
					|| ((textView.getInputType() & ViewUtils.INPUT_TYPE_NUMBER_PASSWORD) == ViewUtils.INPUT_TYPE_NUMBER_PASSWORD)) {
				viewNode.setText("*****");
			} else {
				viewNode.setText(textView.getText() == null ? "" : textView
						.getText().toString());

				// Text goes into flatTextList only when this node is visible and on screen.
				// Children are not attached yet at this point, so the check uses this view's own
				// bounds.
				if (textView.getText() != null && shouldAddViewNode(viewNode, screenRect)) {
					flatTextList.add(textView.getText().toString());
				}
			}
		}

		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i = i + 1) {
				View childView = group.getChildAt(i);
				
				// A hidden child is skipped along with its whole subtree, so none of that text
				// reaches the node tree or flatTextList.
				if (!hiddenViews.isHidden(childView)) {
					ViewNode childNode = getViewTreeJson(childView, hiddenViews, screenRect, flatTextList);
					
					if (shouldAddViewNode(childNode, screenRect)) {
						viewNode.addChild(childNode);
					}
				}
			}
		}

		return viewNode;
	}
	
	private static boolean shouldAddViewNode(final ViewNode viewNode, final Rect screenRect) {
		return (viewNode.isVisible() && viewNode.fitsInside(screenRect));
	}

	/**
	 * Bounds are half-open: a view at (100, 200) measuring 50x40 contains x from 100 to 149 and y
	 * from 200 to 239, so (150, 200) falls outside.
	 */
	private static boolean pointInView(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		if (x < location[0] || y < location[1]) {
			return false;
		}

		final int w = view.getMeasuredWidth();
		final int h = view.getMeasuredHeight();

		if (x >= location[0] + w || y >= location[1] + h) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null if the point is outside view. Otherwise it descends into the first child, in
	 * index order, whose bounds contain the point, and returns view itself when no child does.
	 * Visibility is not checked.
	 */
	public static View hittestView(View view, int x, int y) {
		if (!pointInView(view, x, y)) {
			return null;
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int nChildren = vg.getChildCount();
			for (int i = 0; i < nChildren; i++) {
				final View cv = vg.getChildAt(i);
				if (pointInView(cv, x, y)) {
					return hittestView(cv, x, y);
				}
			}
		}

		return view;
	}

	/**
	 * Prefers non-empty TextView text, then a non-empty content description. Returns "" when
	 * neither exists and null only for a null view.
	 */
	public static String getTextFromView(View view) {
		if (view == null) {
			return null;
		}

		CharSequence chars = null;

		if (view instanceof TextView) {
			TextView txt = (TextView) view;
			chars = txt.getText();
			if (chars != null && chars.length() == 0) {
				chars = null;
			}
		}

		if (chars == null) {
			chars = view.getContentDescription();
			if (chars != null && chars.length() == 0) {
				chars = null;
			}
		}

		if (chars == null) {
			return "";
		}

		return chars.toString();
	}

	// Backward-compatible version of {@link View#generateViewId()} from API 17.
	@SuppressLint("NewApi")
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			int id;
			int nextId;

			// Lock-free loop: it reads the counter, computes the next value and retries if another
			// thread changed the counter in between. The value read is the one returned, so ids
			// start at 1. After 0x00FFFFFF the counter goes back to 1, keeping ids in
			// 1..0x00FFFFFF.
			for (;;) {
				id = sNextGeneratedId.get();
				nextId = id + 1;

				if (nextId > 0x00FFFFFF) {
					// wrap around to keep IDs within 24 bits
					nextId = 1;
				}

				if (sNextGeneratedId.compareAndSet(id, nextId)) {
					return id;
				}
			}
		}

		return View.generateViewId();
	}

	/**
	 * Counter shared by all threads for generateViewId; it holds the next id to hand out.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

}
