/*
 * Stand-in for the swipe-menu list of the recyclerview-swipe fork the app was built with, which no
 * registry serves. It is written on top of the served recyclerview-swipe 1.1.4 SwipeMenuRecyclerView
 * and adds the two members the app calls that 1.1.4 lacks: the open-menu check and an instant close.
 */
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;

public class SwipeRecyclerView extends SwipeMenuRecyclerView {

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True while the row swiped last shows its menu.
     */
    public boolean isMenuOpen() {
        return mOldSwipedLayout != null && mOldSwipedLayout.isMenuOpen();
    }

    /**
     * Closes the menu of the row swiped last at once: a row about to be removed is not drawn
     * again, so a closing animation would never finish and the menu would still count as open.
     */
    public void closeMenuNow() {
        if (mOldSwipedLayout != null) {
            mOldSwipedLayout.smoothCloseMenu(0);
            mOldSwipedLayout.scrollTo(0, 0);
        }
    }
}
