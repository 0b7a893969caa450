// Stand-in for FlycoTabLayout's tab selection listener (OnTabSelectListener), which no registry
// serves, under the names ReviewDialog calls.
package com.flyco.tablayout.a;

public interface a_2 {
    /** onTabSelect: another tab was chosen. */
    void a(int position);

    /** onTabReselect: the current tab was tapped again. */
    void b(int position);
}
