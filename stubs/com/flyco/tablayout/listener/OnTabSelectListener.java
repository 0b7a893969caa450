// Stand-in for FlycoTabLayout's tab selection listener, which no registry serves.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    /** Another tab was chosen. */
    void onTabSelect(int position);

    /** The current tab was tapped again. */
    void onTabReselect(int position);
}
