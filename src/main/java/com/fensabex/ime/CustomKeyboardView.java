package com.fensabex.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.fensabex.anacode.AnacodeActivity;

/**
 * Keyboard view with a help popup and additional listeners.
 * */
public class CustomKeyboardView extends ColorKeyboardView {

    public interface OnKeyboardShownListener {
        public void onKeyboardShown();
    }

    public interface OnMeasuredListener {
        public void onMeasured();
    }

    private Context context;
    private OnKeyboardShownListener keyboardShownListener;
    private OnMeasuredListener measuredListener;

    private SymbolShortcuts symbolBar;
    
    /** constructor**/
    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /** creates the help popup**/
    public void createHelpPopup (){
        symbolBar = new SymbolShortcuts(context);
    }

    /** releases the help popup**/
    public void releaseHelpPopup (){
        // Requires createHelpPopup to have been called before.
        symbolBar.hide();
    }

    /** shows the help popup when no hardware keyboard is attached**/
    public void showHelpIfEnabled() {
        // The popup is shown only without a hardware keyboard; createHelpPopup must have run first
        // or the symbolBar field is still null.
        if (AnacodeActivity.getInstance().isSoftKeyboardOnly())
            symbolBar.show();
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
        // Redraws the keys after the view becomes visible again.
        invalidateAllKeys();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Reads this view's own visibility rather than the argument, so a change on an ancestor
        // still fires the listener only while this view is visible.
        if (this.getVisibility() == View.VISIBLE
                && keyboardShownListener != null)
            keyboardShownListener.onKeyboardShown();
    }

    /** updates help text**/
    public void setHelpText(String tag, boolean visible){
        // All help setters forward to the symbol bar and need createHelpPopup to have run first.
        symbolBar.setTaggedVisible(tag, visible);
    }
    
    /** enables/disables help for indentation**/
    public void setHelpEnabled (boolean enabled){
        symbolBar.setIndentVisible(enabled);
    }
    
    /** specifies whether help is shown automatically**/
    public void setHelpShown (boolean shown){
        symbolBar.setPanelMenuVisible(shown);
    }
    
    /**
     * dispatches keyboard shown event to listener
     * */
    public void setOnKeyboardShownListener(OnKeyboardShownListener listener) {
        this.keyboardShownListener = listener;
    }

    /**
     * dispatches completion of measurements event to listener
     * */
    public void setOnMeasuredListener(OnMeasuredListener listener) {
        this.measuredListener = listener;
    }

    /** plays the given animation and shows the keyboard when it ends**/
    public void showWithAnimation(Animation animation) {

        /* the keyboard becomes visible once the animation ends */
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is set only when the animation ends, so the keyboard stays in its
                // current state while the animation plays.
                setVisibility(View.VISIBLE);
            }
        });

        startAnimation(animation);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Called after every measure pass, so the listener may run many times for one layout.
        if (measuredListener != null)
            measuredListener.onMeasured();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
