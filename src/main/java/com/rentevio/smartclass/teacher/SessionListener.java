/*
 * Single callback that tells a listener the teacher's class session changed.
 */
package com.rentevio.smartclass.teacher;

interface SessionListener {
    void onSessionChanged();
}
