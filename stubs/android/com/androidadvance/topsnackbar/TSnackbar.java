// Stand-in for TSnackbar (com.androidadvance:topsnackbar, not served): a bar at the top of the
// screen showing a message in a TextView with the app's R.id.snackbar_text. It is added to the
// top of the activity's content FrameLayout found from the given view and removed after its
// duration; showing a bar removes the one still shown.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melbevel.instarabbi.R;

public final class TSnackbar {
    // The app passes 0, the library's long duration; another value is a duration in milliseconds.
    private static final int LONG_DURATION_MS = 2750;

    private static TSnackbar shown;

    private final ViewGroup parent;
    private final FrameLayout view;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        view = new FrameLayout(context);
        TextView textView = new TextView(context);
        textView.setId(R.id.snackbar_text);
        textView.setText(text);
        int horizontal = dp(context, 24);
        int vertical = dp(context, 14);
        textView.setPadding(horizontal, vertical, horizontal, vertical);
        view.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new TSnackbar(parent, text, duration);
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (shown != null) {
            shown.dismiss();
        }
        shown = this;
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Negative durations get no meaning here: the library's short (-1) and indefinite (-2)
        // lengths give a delay below zero, so the bar goes at once, where the library keeps an
        // indefinite bar until dismissed.
        handler.postDelayed(this::dismiss, duration == 0 ? LONG_DURATION_MS : duration);
    }

    private void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (view.getParent() == parent) {
            parent.removeView(view);
        }
        if (shown == this) {
            shown = null;
        }
    }

    // The activity's content FrameLayout, else the outermost FrameLayout above the view.
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) {
                    return (ViewGroup) current;
                }
                fallback = (ViewGroup) current;
            }
            ViewParent viewParent = current.getParent();
            current = viewParent instanceof View ? (View) viewParent : null;
        }
        return fallback;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
