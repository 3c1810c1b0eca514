/*
 * Makes a frame layout's height follow its width: onMeasure forces the height to width × mRatio,
 * and setRatio changes the ratio and requests a new layout.
 */
package com.cybetix.immovie.legacy.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 支持按固定比例动态调整自身高度的帧布局。
 * 基于测得的可用宽度，按设定的高宽比计算并固定自身高度。
 */
public class RatioFrameLayout extends FrameLayout {
    private float mRatio = 9f / 6f; // 默认高度为宽度的 1.5 倍

    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置高宽比并请求重新布局。
     * @param ratio 高宽比，即高度 / 宽度 (例如 9f / 16f 对应 16:9 的画面)
     */
    public void setRatio(float ratio) {
        // Ignores non-positive ratios and changes of 0.001 or less, so a repeated value triggers
        // no layout pass.
        if (ratio > 0 && Math.abs(mRatio - ratio) > 0.001f) {
            mRatio = ratio;
            requestLayout(); // 触发系统 measure 阶段回调
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0) {
            // 按照比例严格匹配高度：最终高度 = 当前测量的宽度 * 设定比例
            int height = Math.round(width * mRatio);
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        } else {
            // With no width to scale from, the incoming specs are measured unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
