package com.lanviza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanviza.modules.capture.HiddenViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ViewUtils, WindowManagerHelper and DialogUtils on a Robolectric activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {

    private TextView text(Activity activity, FrameLayout parent, String text, int left) {
        TextView view = new TextView(activity);
        view.setText(text);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, 50);
        params.leftMargin = left;
        parent.addView(view, params);
        return view;
    }

    @Test
    public void viewTreeHitTestAndText() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout group = new FrameLayout(activity);
        root.addView(group, new FrameLayout.LayoutParams(100, 100));
        TextView first = text(activity, group, "Shown", 0);
        TextView second = text(activity, group, "", 0);
        second.setContentDescription("Secret");
        TextView label = text(activity, root, "Pay", 100);
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text(activity, root, "Far", 2000);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        root.getLocationOnScreen(at);

        // The lowest-index child wins; right edges are outside.
        assertSame(first, ViewUtils.hittestView(root, at[0] + 10, at[1] + 10));
        assertSame(label, ViewUtils.hittestView(root, at[0] + 149, at[1] + 10));
        assertSame(root, ViewUtils.hittestView(root, at[0] + 150, at[1] + 10));
        assertNull(ViewUtils.hittestView(root, at[0] - 1, at[1]));
        assertEquals(Arrays.asList(root, group), ViewUtils.filter(root, FrameLayout.class));
        assertTrue(ViewUtils.isChildOf(root, second));
        assertFalse(ViewUtils.isChildOf(second, root));
        assertEquals("Secret", ViewUtils.getTextFromView(second));
        assertEquals("Pay", ViewUtils.getTextFromView(label));
        assertEquals("", ViewUtils.getTextFromView(group));
        assertTrue(ViewUtils.printViewTree(root).contains("\n        class android.widget.TextView #-1"));

        HiddenViews hidden = new HiddenViews();
        hidden.hide(second);
        Set<String> texts = new HashSet<String>();
        String tree = ViewUtils.getViewTreeJson(Collections.<View>singletonList(root), hidden, 1000, 1000, texts).toJSONObject().toString();
        assertTrue(tree.contains("*****"));
        assertFalse(tree.contains("Pay") || tree.contains("Secret") || tree.contains("Far"));
        assertEquals(Collections.singleton("Shown"), texts);

        assertTrue(Arrays.asList(WindowManagerHelper.getWindowDecorViews()).contains(activity.getWindow().getDecorView()));
        assertSame(activity.getWindow(), WindowManagerHelper.getWindowFromView(first));
        assertSame(activity.getWindow(), WindowManagerHelper.getWindowFromView(new View(activity.getApplication())));
    }

    @Test
    public void safeDismissSwallowsFailures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = DialogUtils.getDialogBuilder(activity).setMessage("m").show();
        DialogUtils.safeDismiss(dialog);
        assertFalse(dialog.isShowing());
        DialogUtils.safeDismiss(null);
        DialogUtils.safeDismiss(new DialogInterface() {
            public void cancel() {
            }

            public void dismiss() {
                throw new IllegalStateException("window gone");
            }
        });
    }
}
