// Stand-in for MaterialIntroView (co.mobiwise.materialintro, not served): a dimmed overlay over the activity
// that shows the info text next to the target view, once per usage id unless idempotent. A tap on the target
// dismisses it (and clicks the target if performClick); a tap elsewhere dismisses it if dismissOnTouch. On
// dismiss the listener gets the usage id. Animations, icon and focus shape are accepted and not drawn.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.ShapeType;

public class MaterialIntroView extends FrameLayout {
    private static final String PREFS = "material_intro_preferences";

    private View target;
    private boolean dismissOnTouch;
    private boolean performClick;
    private boolean idempotent;
    private String usageId;
    private MaterialIntroListener listener;
    private final TextView infoView;

    public MaterialIntroView(Context context) {
        super(context);
        setBackgroundColor(0x70000000);
        setClickable(true);
        infoView = new TextView(context);
        infoView.setTextColor(Color.BLACK);
        infoView.setBackgroundColor(Color.WHITE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        infoView.setPadding(pad, pad, pad, pad);
        addView(infoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void show(Activity activity) {
        if (!idempotent && usageId != null && prefs().getBoolean(usageId, false)) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(new Runnable() {
            @Override
            public void run() {
                placeInfo();
            }
        });
    }

    /** The info text goes below the target when the target is in the upper half, else above it. */
    private void placeInfo() {
        Rect rect = targetRect();
        if (rect == null) {
            return;
        }
        boolean below = rect.centerY() < getHeight() / 2;
        infoView.setTranslationY(below ? rect.bottom : Math.max(0, rect.top - infoView.getHeight()));
    }

    private Rect targetRect() {
        if (target == null) {
            return null;
        }
        int[] own = new int[2];
        int[] loc = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(loc);
        int left = loc[0] - own[0];
        int top = loc[1] - own[1];
        return new Rect(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect rect = targetRect();
            if (rect != null && rect.contains((int) event.getX(), (int) event.getY())) {
                if (performClick) {
                    target.performClick();
                }
                dismiss();
            } else if (dismissOnTouch) {
                dismiss();
            }
        }
        return true;
    }

    private void dismiss() {
        if (usageId != null) {
            prefs().edit().putBoolean(usageId, true).apply();
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialIntroView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder enableDotAnimation(boolean enable) {
            return this;
        }

        public Builder enableFadeAnimation(boolean enable) {
            return this;
        }

        public Builder enableIcon(boolean enable) {
            return this;
        }

        public Builder setFocusType(Focus focusType) {
            return this;
        }

        public Builder setShape(ShapeType shape) {
            return this;
        }

        public Builder setIdempotent(boolean idempotent) {
            view.idempotent = idempotent;
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setInfoText(CharSequence infoText) {
            view.infoView.setText(infoText);
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        public MaterialIntroView show() {
            view.show(activity);
            return view;
        }
    }
}
