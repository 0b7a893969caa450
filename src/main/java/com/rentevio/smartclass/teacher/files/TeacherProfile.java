package com.rentevio.smartclass.teacher.files;

import android.content.SharedPreferences;

import com.rentevio.smartclass.teacher.App;

/**
 * The teacher's details as the app's preferences hold them. The avatar is a URL, or a file://
 * Uri of a local picture.
 */
public final class TeacherProfile {
    /**
     * A single shared instance. It holds no state, and each getter reads the preferences again.
     */
    private static final TeacherProfile instance = new TeacherProfile();

    public static TeacherProfile getInstance() {
        return instance;
    }

    private String get(String key) {
        SharedPreferences prefs = App.getPreferences();
        // Every getter gives null when the preferences are unavailable or the key is unset.
        return prefs != null ? prefs.getString(key, null) : null;
    }

    public String getSchoolId() {
        return get("school_id");
    }

    public String getSchoolName() {
        return get("school_name");
    }

    public String getClassId() {
        return get("class_id");
    }

    public String getClassName() {
        return get("class_name");
    }

    public String getTeacherId() {
        return get("teacher_id");
    }

    public String getName() {
        return get("teacher_name");
    }

    public String getAvatar() {
        return get("teacher_avatar");
    }
}
