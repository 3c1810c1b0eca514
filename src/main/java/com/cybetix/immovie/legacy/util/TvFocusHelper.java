/*
 * Adapts views for remote-control navigation. The confirm keys (center, Enter and numpad Enter)
 * trigger the view's click, cards also grow and lift while focused, and a delayed request can give
 * a view its initial focus. The button, TV and poster variants all delegate to setupButtonFocus or
 * setupCardFocus.
 */
package com.cybetix.immovie.legacy.util;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

public class TvFocusHelper {
    /**
     * Bound to the main looper, so the delayed focus request runs on the UI thread whichever
     * thread calls requestInitialFocus.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /** 为按钮设置焦点，支持 DPAD_CENTER/ENTER/NUMPAD_ENTER 触发 onClick */
    public static void setupButtonFocus(final View view) {
        if (view == null) return;
        view.setFocusable(true);
        // Replaces any key listener set earlier. Only the ACTION_DOWN of a confirm key is
        // consumed; the matching ACTION_UP and all other keys return false and go on to normal
        // handling.
        view.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                    || keyCode == KeyEvent.KEYCODE_ENTER
                                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                                v.performClick();
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    /** 为卡片设置焦点效果，焦点时放大 */
    public static void setupCardFocus(final View view, final float scaleFactor) {
        if (view == null) return;
        view.setFocusable(true);
        // Gaining focus animates the scale to scaleFactor over 150 ms and sets translationZ to 8
        // to raise the view's elevation; losing focus animates back to 1.0 and 0. Any earlier
        // focus listener is replaced.
        view.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            v.animate()
                                    .scaleX(scaleFactor)
                                    .scaleY(scaleFactor)
                                    .setDuration(150)
                                    .start();
                            ViewCompat.setTranslationZ(v, 8f);
                        } else {
                            v.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(150)
                                    .start();
                            ViewCompat.setTranslationZ(v, 0f);
                        }
                    }
                });
        // Cards get the confirm-key mapping here because setupCardFocus does not call
        // setupButtonFocus; this also replaces any earlier key listener.
        view.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                    || keyCode == KeyEvent.KEYCODE_ENTER
                                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                                v.performClick();
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }

    /** 设置按钮焦点（直接委托给 setupButtonFocus） */
    public static void setupTvFocus(View view) {
        setupButtonFocus(view);
    }

    public static void setupTvFocusSmall(View view) {
        // Like setupTvFocus, this adds no scaling, only the confirm-key mapping.
        setupButtonFocus(view);
    }

    /** 为海报卡片设置焦点效果（委托给 setupCardFocus） */
    public static void setupTvPosterFocus(View view) {
        // A factor of 1.04 grows the poster by 4% on focus.
        setupCardFocus(view, 1.04f);
    }

    /**
     * 延迟 100ms 请求初始焦点，视图已有焦点时不处理。
     */
    public static void requestInitialFocus(final View view) {
        if (view == null) return;
        // The request runs 100 ms later, and the hasFocus check at that point skips it if the view
        // or a descendant has gained focus meanwhile. The posted task is never cancelled and holds
        // on to the view until it runs.
        sHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && !view.hasFocus()) {
                            view.requestFocus();
                        }
                    }
                },
                100);
    }
}
