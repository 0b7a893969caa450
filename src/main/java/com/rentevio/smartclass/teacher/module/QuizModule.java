package com.rentevio.smartclass.teacher.module;

import android.content.Context;
import android.content.Intent;

import com.evtavia.tcp.MessageChannel;
import com.rentevio.smartclass.teacher.QAActivity;

/**
 * Starts a quiz: QAActivity takes the question's picture from the given source and sends it to
 * the class.
 */
public class QuizModule extends TeacherModule {
    public void startQuiz(MessageChannel channel, QAActivity.QASource source) {
        Context context = channel.getContext();
        Intent intent = new Intent(context, QAActivity.class);
        intent.putExtra(QAActivity.EXTRA_SOURCE, source);
        // The channel's context need not be an activity. Starting an activity from a non-activity
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
