/*
 * Carries a drawing view's state across a Parcel. The history, document and brush are written as
 * one Java-serialized byte array, followed by the image Uri and two flags stored as ints.
 * writeToParcel and the parcel constructor must handle the fields in the same order, or every
 * later read gets the wrong value.
 */
package com.rentevio.drawing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.model.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * A DrawingView's saved strokes, history, brush, image and modes. History, document and brush
 * are serialized together, so the steps they share stay shared after a restore.
 */
public class SavedState extends View.BaseSavedState {
    private final StrokeHistory history;
    private final Document document;
    private final Brush brush;
    private final Uri imageUri;
    private final boolean markMode;
    private final boolean layerEnabled;

    public SavedState(Parcelable superState, StrokeHistory history, Document document, Brush brush,
                      Uri imageUri, boolean markMode, boolean layerEnabled) {
        super(superState);
        this.history = history;
        this.document = document;
        this.brush = brush;
        this.imageUri = imageUri;
        this.markMode = markMode;
        this.layerEnabled = layerEnabled;
    }

    private SavedState(Parcel in) {
        super(in);
        // Reads in the order writeToParcel wrote: the serialized array first, then the Uri, then
        // markMode and layerEnabled.
        Object[] model = (Object[]) readObject(in.createByteArray());
        history = (StrokeHistory) model[0];
        document = (Document) model[1];
        brush = (Brush) model[2];
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        // Booleans travel as ints, and any nonzero value reads back as true.
        markMode = in.readInt() != 0;
        layerEnabled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bytes);
            // Index 0 holds the history, 1 the document and 2 the brush, matching the casts in the
            // parcel constructor.
            oos.writeObject(new Object[]{history, document, brush});
            oos.close();
        } catch (IOException e) {
            // Serialization failures become unchecked because writeToParcel declares no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
        out.writeParcelable(imageUri, flags);
        out.writeInt(markMode ? 1 : 0);
        out.writeInt(layerEnabled ? 1 : 0);
    }

    private static Object readObject(byte[] data) {
        try {
            InputStream in = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Looks classes up, without initializing them, in the loader that loaded
                    // SavedState instead of ObjectInputStream's default choice of loader.
                    return Class.forName(desc.getName(), false, SavedState.class.getClassLoader());
                }
            };
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public StrokeHistory getHistory() {
        return history;
    }

    public Document getDocument() {
        return document;
    }

    public Brush getBrush() {
        return brush;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public boolean isMarkMode() {
        return markMode;
    }

    public boolean isLayerEnabled() {
        return layerEnabled;
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
