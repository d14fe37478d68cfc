/*
 * Detects the soft keyboard opening and closing by watching how the window's visible height
 * changes on each global layout, then reports the change in pixels to a listener.
 */
package com.torbelor.bipark.njnagarden.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * description：软键盘弹出、收起监听，由窗口可见高度的变化判断
 */
public class SoftKeyBoardListener {

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The height starts at 0, so the first layout only records a baseline, because 0 minus
            // the height is negative and the hide branch is guarded.
            private int visibleHeight;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int height = rect.height();
                // 高度变化超过200像素视为键盘弹出或收起
                if (visibleHeight - height > 200) {
                    // For example, a drop from 1920 to 1100 reports show(820), and the return to
                    // 1920 later reports hide(820).
                    listener.keyBoardShow(visibleHeight - height);
                } else if (visibleHeight != 0 && height - visibleHeight > 200) {
                    listener.keyBoardHide(height - visibleHeight);
                }
                // The height is saved after every layout, so each comparison is against the
                // previous layout rather than the original height.
                visibleHeight = height;
            }
        });
    }
}
