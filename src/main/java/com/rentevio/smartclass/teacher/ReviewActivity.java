package com.rentevio.smartclass.teacher;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rentevio.bdwmzz.teacher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The class's students in a grid. Tapping a student reviews that one; a long press starts a
 * selection, and the review button reviews the selected students in the order they were chosen.
 */
public class ReviewActivity extends FragmentActivity implements StudentListListener, StudentAdapter.ItemClickListener,
        StudentAdapter.SelectionListener, com.avast.android.dialogs.iface.IPositiveButtonDialogListener {
    private final List<Student> students = new ArrayList<>();
    private StudentAdapter adapter;
    private View reviewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        adapter = new StudentAdapter(this, students);
        adapter.setItemClickListener(this);
        adapter.setSelectionListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.studentList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(adapter);
        reviewButton = findViewById(R.id.review);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                review(adapter.getSelectedStudents());
            }
        });
        TeacherButtonListener service = App.getRemoteService();
        if (service != null) {
            service.addStudentListListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        TeacherButtonListener service = App.getRemoteService();
        if (service != null) {
            service.removeStudentListListener(this);
        }
        super.onDestroy();
    }

    private void review(List<Student> chosen) {
        if (!chosen.isEmpty()) {
            ReviewDialog.newBuilder(this, getSupportFragmentManager())
                    .setStudents(chosen.toArray(new Student[0])).show();
        }
    }

    /**
     * A review was sent: the selection ends.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        adapter.setSelectMode(false);
    }

    @Override
    public void onBackPressed() {
        if (!adapter.setSelectMode(false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(View view, Student student) {
        review(Collections.singletonList(student));
    }

    @Override
    public void onSelectionStart() {
        reviewButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectionChanged(List<Student> selected) {
        reviewButton.setEnabled(!selected.isEmpty());
    }

    @Override
    public void onSelectionEnd() {
        reviewButton.setVisibility(View.GONE);
    }

    @Override
    public void onStudentsUpdated(TeacherButtonListener service, List<Student> list) {
        adapter.replaceStudents(list);
    }

    @Override
    public void onStudentOnline(TeacherButtonListener service, Student student) {
        adapter.addStudent(student);
    }

    @Override
    public void onStudentOffline(TeacherButtonListener service, Student student) {
        adapter.updateStudent(student);
    }

    @Override
    public void onStudentInfoUpdated(TeacherButtonListener service, Student student) {
        adapter.updateStudent(student);
    }
}
