package com.rentevio.smartclass.teacher;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A student of the class. Two students are equal when their ids are.
 */
public class Student implements Parcelable {
    private final String id;
    private String name;
    private String photoUrl;
    public boolean online;
    public boolean selected;

    public Student(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photoUrl = photo;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Student && id.equals(((Student) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeInt(online ? 1 : 0);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<Student> CREATOR = new Creator<Student>() {
        @Override
        public Student createFromParcel(Parcel in) {
            Student s = new Student(in.readString(), in.readString());
            s.photoUrl = in.readString();
            s.online = in.readInt() != 0;
            s.selected = in.readInt() != 0;
            return s;
        }

        @Override
        public Student[] newArray(int size) {
            return new Student[size];
        }
    };
}
