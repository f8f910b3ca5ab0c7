/*
 * Drives a custom toolbar with a left side, a title and a right button. The left side shows either
 * a back arrow or a text button, and the right button shows either an exit icon or text. setup
 * installs the toolbar as the action bar, enlarges the back button's touch area and puts the bar
 * into back mode. applyStyles takes JSON describing buttons and colours, resets the bar to back
 * mode, sets button text and JavaScript actions, and animates the colours. Clicks are reported
 * through ToolbarListener, and text buttons pass their configured JavaScript string to
 * evaluateToolbarActionJs.
 */
package com.elsadex.libs.spa;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ToolbarManager {

    static {
        // Runs once when the class loads, enabling AppCompat vector drawable loading from
        // resources before any button icon is set.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * evaluateToolbarActionJs receives the javascript string of whichever text button was tapped.
     */
    interface ToolbarListener {
        void onToolbarBackPressed();
        void onToolbarExitPressed();
        void evaluateToolbarActionJs(String js);
    }

    /**
     * Colour part of the styles JSON. Each colour string goes to Color.parseColor, while null or
     * DEFAULT selects the saved default. animationDuration is given in seconds.
     */
    private class ToolbarColors {
        @Expose
        @SerializedName("barColor")
        private String barColor;
        @Expose
        @SerializedName("titleColor")
        private String titleColor;
        @Expose
        @SerializedName("leftButtonColor")
        private String leftButtonColor;
        @Expose
        @SerializedName("rightButtonColor")
        private String rightButtonColor;
        @Expose
        @SerializedName("animationDuration")
        private double animationDuration;
    }

    /**
     * A missing visible field reads as false, which hides the button; text and javascript are used
     * only when visible is true.
     */
    private class ButtonConfig {
        @Expose
        @SerializedName("text")
        private String text;
        @Expose
        @SerializedName("javascript")
        private String javascript;
        @Expose
        @SerializedName("visible")
        private boolean visible;
    }

    private class ToolbarButtons {
        @Expose
        @SerializedName("left")
        private ButtonConfig left;
        @Expose
        @SerializedName("right")
        private ButtonConfig right;
    }

    /**
     * Root of the styles JSON, shaped like {"buttons":{"left":...,"right":...},"colors":{...}};
     * either part may be absent.
     */
    private class ToolbarStyles {
        @Expose
        @SerializedName("buttons")
        private ToolbarButtons buttons;
        @Expose
        @SerializedName("colors")
        private ToolbarColors colors;
    }

    private Toolbar toolbar;
    private View leftContainer;
    private AppCompatImageButton backButton;
    private AppCompatButton leftButton;
    private AppCompatButton rightButton;
    private TextView titleView;

    /**
     * These hold the title's left padding for the icon layout and the text layout. They stay 0 on
     * login screens, where setup does not read them.
     */
    private int iconWidth = 0;
    private int textWidth = 0;

    /**
     * These are captured in the constructor, before any animation runs, so DEFAULT colours and the
     * popup fade in setBackMode return to the starting colours.
     */
    private int defaultBarColor;
    private int defaultTextColor;
    private int defaultTitleColor;

    private ToolbarListener listener;

    /**
     * A shared instance, so back mode can reattach the exit action after applyButtons has replaced
     * the right button's listener.
     */
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onToolbarExitPressed();
        }
    };

    /**
     * Finds the toolbar's child views and records their starting colours. The toolbar background
     * has to be a ColorDrawable, or the cast throws.
     */
    ToolbarManager(Toolbar toolbar, ToolbarListener listener) {
        this.toolbar = toolbar;
        this.listener = listener;

        leftContainer = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_container);
        backButton = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_back_button);
        leftButton = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_button);
        rightButton = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_right_button);
        titleView = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_text_view);
        titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

        defaultBarColor = ((ColorDrawable)toolbar.getBackground()).getColor();
        defaultTextColor = leftButton.getCurrentTextColor();
        defaultTitleColor = titleView.getCurrentTextColor();
    }

    /**
     * Same as the other constructor, but applies the given typeface and a 12sp title size instead
     * of bold sans-serif.
     */
    ToolbarManager(Toolbar toolbar, ToolbarListener listener, Typeface typeface) {
        this.toolbar = toolbar;
        this.listener = listener;

        leftContainer = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_container);
        backButton = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_back_button);
        leftButton = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_left_button);
        rightButton = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_right_button);
        titleView = toolbar.findViewById(R.id.fujifilm_sdk_toolbar_text_view);
        titleView.setTypeface(typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        defaultBarColor = ((ColorDrawable)toolbar.getBackground()).getColor();
        defaultTextColor = leftButton.getCurrentTextColor();
        defaultTitleColor = titleView.getCurrentTextColor();
    }

    void setup(AppCompatActivity activity, boolean isLogin) {

        activity.setSupportActionBar(toolbar);

        titleView.setText("");

        // On a login screen the title is centred with no padding and the width fields stay 0. On
        // other screens the widths are read from dimension resources.
        if (isLogin) {
            titleView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
            titleView.setPadding(0, 0, 0, 0);
        } else {
            iconWidth = (int) activity.getResources().getDimension(R.dimen.toolbar_left_icon_width);
            textWidth = (int) activity.getResources().getDimension(R.dimen.toolbar_left_text_width);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarBackPressed();
            }
        });

        // Adds 50 px of right padding to the back button.
        backButton.setPadding(backButton.getPaddingLeft(), backButton.getPaddingTop(), backButton.getPaddingRight() + 50, backButton.getPaddingBottom());

        // enlarge the back button's hit area through its parent
        final View parent = (View) backButton.getParent();
        // Posted so it runs after layout, when getHitRect returns the button's real bounds. For
        // example, a rect of 0,0 to 48,48 grows to -100,-100 to 98,148, and the parent forwards
        // touches inside it to the button.
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                backButton.getHitRect(rect);
                rect.top -= 100;    // increase top hit area
                rect.left -= 100;   // increase left hit area
                rect.bottom += 100; // increase bottom hit area
                rect.right += 50; // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , backButton));
            }
        });

        // The bar starts in back mode without any colour fade.
        setBackMode(true, false, 0);
    }

    void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    CharSequence getTitle() {
        return titleView.getText();
    }

    void hideButtons() {
        hideLeftContainer();
        hideRightButton();
    }

    void showButtons() {
        showLeftContainer();
        showRightButton();
    }

    void hideLeftContainer() {
        leftContainer.setVisibility(View.GONE);
    }

    void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    void showLeftContainer() {
        leftContainer.setVisibility(View.VISIBLE);
    }

    void showRightButton() {
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * When backMode is true, it shows the back arrow, hides the text left button and turns the
     * right button into the exit icon. When showPopup is true, it fades every colour back to the
     * saved defaults over overlayFadeSeconds; for example, 0.3 becomes 300 ms. With backMode
     * false, no buttons change.
     */
    void setBackMode(boolean backMode, boolean showPopup, double overlayFadeSeconds) {

        if (backMode) {
            showButtons();
            leftButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            // Clears any text so that only the exit icon is shown.
            rightButton.setText(null);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.x_icon, 0, 0, 0);
            rightButton.setOnClickListener(exitClickListener);
            // Indents the title by the icon width so it clears the back arrow.
            titleView.setPadding(iconWidth, 0, 0, 0);
        }

        if (showPopup){
            animateColors(defaultBarColor, defaultTextColor, defaultTextColor, defaultTitleColor, (int)(overlayFadeSeconds * 1000));
        }
    }

    void applyStyles(String json) {
        ToolbarStyles styles;
        try {
            // Gson returns null for empty input or the literal null, which the check below
            // handles.
            styles = new Gson().fromJson(json, ToolbarStyles.class);
        } catch (Exception e) {
            Log.e("ToolbarManager", "Failed to parse toolbar styles", e);
            return;
        }
        if (styles == null) {
            Log.w("ToolbarManager", "Received invalid JSON for toolbar styles");
            return;
        }
        // Buttons are applied before colours, and each part is skipped if it is missing from the
        // JSON.
        applyButtons(styles.buttons);
        applyColors(styles.colors);
    }

    boolean isLeftButtonVisible() {
        return leftButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Fires whatever click listener the left button currently has, as if it had been tapped.
     */
    void clickLeftButton() {
        leftButton.performClick();
    }

    /**
     * Resets to back mode first, so each style update starts from the same layout; when buttons is
     * null, that reset is all that happens.
     */
    private void applyButtons(final ToolbarButtons buttons) {

        setBackMode(true, false, 0);

        if (buttons == null) {
            return;
        }

        if (buttons.left != null) {
            // A visible left button takes the back arrow's place, and the title is indented by the
            // text width.
            if (buttons.left.visible) {
                backButton.setVisibility(View.GONE);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(buttons.left.text);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.evaluateToolbarActionJs(buttons.left.javascript);
                    }
                });
                titleView.setPadding(textWidth, 0, 0, 0);
            } else {
                // Hides the whole left container, including the back arrow.
                hideLeftContainer();
            }
        }

        if (buttons.right != null) {
            if (buttons.right.visible) {
                // Removes the exit icon so that only the text is shown.
                rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
                rightButton.setText(buttons.right.text);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.evaluateToolbarActionJs(buttons.right.javascript);
                    }
                });
            } else {
                // Hides only the right button; the left side keeps whatever state was set above.
                hideRightButton();
            }
        }
    }

    /**
     * Each colour is either parsed or, when null or DEFAULT, replaced by the saved default. For
     * example, #FF0000 gives red, and default gives defaultBarColor. An animationDuration of 0.25
     * becomes 250 ms.
     */
    private void applyColors(ToolbarColors colors) {
        if (colors == null) {
            return;
        }
        int barColor, leftButtonColor, rightButtonColor, titleColor;
        barColor = isDefaultColor(colors.barColor)
                ? defaultBarColor : Color.parseColor(colors.barColor);
        leftButtonColor = isDefaultColor(colors.leftButtonColor)
                ? defaultTextColor : Color.parseColor(colors.leftButtonColor);
        rightButtonColor = isDefaultColor(colors.rightButtonColor)
                ? defaultTextColor : Color.parseColor(colors.rightButtonColor);
        titleColor = isDefaultColor(colors.titleColor)
                ? defaultTitleColor : Color.parseColor(colors.titleColor);
        int duration = (int)(colors.animationDuration * 1000);
        animateColors(barColor, leftButtonColor, rightButtonColor, titleColor, duration);
    }

    /**
     * The match ignores case, so default and Default both count.
     */
    private boolean isDefaultColor(String color) {
        return color == null || color.equalsIgnoreCase("DEFAULT");
    }

    /**
     * Animates the bar, left button, right button and title from their current colours to the
     * targets by interpolating ARGB. All four animations share one duration and start one after
     * another in the same call.
     */
    private void animateColors(int barColor, int leftButtonColor, int rightButtonColor, int titleColor, long animationDuration) {

        // Animations start from the current colours rather than the defaults, so a new animation
        // continues from wherever an earlier one left off.
        int barColorFrom = ((ColorDrawable)toolbar.getBackground()).getColor();
        ValueAnimator barColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), barColorFrom, barColor);
        barColorAnimation.setDuration(animationDuration);
        barColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                toolbar.setBackgroundColor((int)animator.getAnimatedValue());
            }
        });

        int leftColorFrom = leftButton.getCurrentTextColor();
        ValueAnimator leftButtonColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), leftColorFrom, leftButtonColor);
        leftButtonColorAnimation.setDuration(animationDuration);
        leftButtonColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (int) animation.getAnimatedValue();
                leftButton.setTextColor(color);
                // The back arrow is tinted with the same colour so that both left-side controls
                // match.
                backButton.setColorFilter(color);
            }
        });

        int rightColorFrom = rightButton.getCurrentTextColor();
        ValueAnimator rightButtonColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), rightColorFrom, rightButtonColor);
        rightButtonColorAnimation.setDuration(animationDuration);
        rightButtonColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rightButton.setTextColor((int) animation.getAnimatedValue());
            }
        });

        int titleColorFrom = titleView.getCurrentTextColor();
        ValueAnimator titleColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), titleColorFrom, titleColor);
        titleColorAnimation.setDuration(animationDuration);
        titleColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                titleView.setTextColor((int) animation.getAnimatedValue());
            }
        });

        barColorAnimation.start();
        leftButtonColorAnimation.start();
        rightButtonColorAnimation.start();
        titleColorAnimation.start();
    }
}
