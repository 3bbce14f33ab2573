/*
 * A WebView that adds a pull-to-refresh gesture for pages whose URL contains #market. onTouchEvent
 * records the press point and scroll position on ACTION_DOWN and widens a bounding box of the
 * touch path on each later event. On ACTION_UP it reloads when the gesture was a downward pull
 * from the top of the page or a loop around the start point. Each event is still passed on to
 * WebView afterwards.
 */
package com.belrevan.android.nativeapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Random;

public class BetdaqWebView extends WebView {
    // pull-to-refresh
    public static String RefreshParameter = "&refresh=";

    float scroll_y = 0.0f;
    /**
     * Minimum movement in pixels, in each direction, for a gesture to count.
     */
    float precision = 10.0f;
    float x_down = 0.0f;
    float y_down = 0.0f;
    float y_up = 0.0f;
    float x_min = 0.0f;
    float x_max = 0.0f;
    float y_min = 0.0f;
    float y_max = 0.0f;
    Random random = new Random();

    public BetdaqWebView(Context context) {
        super(context);
    }

    public BetdaqWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetdaqWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x_down = event.getX();
                x_min = x_down;
                x_max = x_down;
                y_down = event.getY();
                y_min = y_down;
                y_max = y_down;

                scroll_y = getScrollY();
                break;

            case MotionEvent.ACTION_UP:
                StoreMinMax(event);
                y_up = event.getY();

                String urlString = getUrl();

                // pull-to-refresh
                if (urlString != null && urlString.toLowerCase().contains("#market") && (checkPullDown() || checkCircle())) {
                    int pos = urlString.indexOf(RefreshParameter);
                    String baseUrl = pos >= 0 ? urlString.substring(0, pos) : urlString;
                    // Everything from an earlier refresh parameter onward is cut off, then a
                    // random value from 001 to 999 is appended, e.g. "...#market&refresh=042", so
                    // the new URL differs from the current one.
                    loadUrl(baseUrl + String.format("%s%03d", RefreshParameter, 1 + random.nextInt(999)));
                }

                break;

            default:
                StoreMinMax(event);
        }

        if (!this.isFocused()) {
            this.requestFocusFromTouch();
        }

        return super.onTouchEvent(event);
    }

    /**
     * True when the page was at the top at touch-down and the finger moved down more than
     * precision, never going above the start point or below the release point.
     */
    private boolean checkPullDown() {
        return (scroll_y == 0.0f &&
                y_up > y_down + precision
                && y_min >= y_down
                && y_max <= y_up
        );
    }

    /**
     * True when the path went more than precision past the start point on all four sides, as a
     * loop around it would.
     */
    private boolean checkCircle() {
        return y_min < y_down - precision &&
                y_max > y_down + precision &&
                x_min < x_down - precision &&
                x_max > x_down + precision;
    }

    private void StoreMinMax(MotionEvent event) {
        x_min = Math.min(x_min, event.getX());
        x_max = Math.max(x_max, event.getX());
        y_min = Math.min(y_min, event.getY());
        y_max = Math.max(y_max, event.getY());
    }
}
