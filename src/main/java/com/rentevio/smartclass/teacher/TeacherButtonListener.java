package com.rentevio.smartclass.teacher;

import com.rentevio.msg.Message2;

import java.util.List;

/**
 * The class service as the app sees it: the binder of StudentService. It connects to the class
 * server, sends messages to the class, follows the roster and handles the teacher toolbar's
 * buttons.
 */
public interface TeacherButtonListener {
    /**
     * The interface shows no rule for how many session listeners it keeps, unlike the add/remove
     * pair for roster listeners below.
     */
    void setSessionListener(SessionListener listener);

    void addStudentListListener(StudentListListener listener);

    void removeStudentListListener(StudentListListener listener);

    boolean isReady();

    void stopConnectTask();

    /**
     * Connects to the class server on port 39128 of the given host.
     */
    void connectServer(String host);

    void send(List<String> targets, Message2 msg);

    /**
     * The toolbar buttons. Desktop live, test, race, random and lock each have an on/off query
     * below; gallery and camera have none.
     */
    void onDesktopLivePressed();

    void onTestPressed();

    void onGalleryPressed();

    void onCameraPressed();

    void onRacePressed();

    void onRandomPressed();

    void onLockPressed();

    /**
     * One query for each RemoteButtonController.RemoteButton value.
     */
    boolean isDesktopLiveActive();

    boolean isTestActive();

    boolean isRaceActive();

    boolean isRandomActive();

    boolean isLockActive();
}
