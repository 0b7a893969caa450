package com.rentevio.smartclass.teacher;

import java.util.List;

/**
 * Follows the class roster. The service calls it on the main thread; the list is the service's
 * own live list.
 */
public interface StudentListListener {
    void onStudentsUpdated(TeacherButtonListener service, List<Student> students);

    void onStudentOnline(TeacherButtonListener service, Student student);

    void onStudentOffline(TeacherButtonListener service, Student student);

    void onStudentInfoUpdated(TeacherButtonListener service, Student student);
}
