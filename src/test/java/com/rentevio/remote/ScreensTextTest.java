/*
 * Checks text entry both ways against a "pc" SessionPeer. InputMethodFragment turns edits in its
 * field into MsgInputText and MsgKeyEventEx messages, with Enter sent as 13 and each removed
 * character as 8. An incoming MsgEditText starts TextEditorActivity with the content, and
 * completing it sends the edited text back as MsgEditText and finishes the activity.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEventEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTextTest {
    private SessionPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new SessionPeer("pc");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    @Test
    public void typingSendsTextAndKeys() throws Exception {
        InputMethodFragment input = new InputMethodFragment();
        SessionPeer.host(input);
        EditText edit = input.getView().findViewById(R.id.editText);

        edit.setText("ab");
        // Setting text sends the new characters.
        assertEquals("ab", peer.next(MsgInputText.class).text);
        // replacing two characters first erases them on the big screen
        edit.getText().replace(0, 2, "c");
        // One key event with code 8 per removed character, two here, then the inserted "c".
        assertEquals(8, peer.next(MsgKeyEventEx.class).keyCode);
        assertEquals(8, peer.next(MsgKeyEventEx.class).keyCode);
        assertEquals("c", peer.next(MsgInputText.class).text);

        // Enter is sent as 13 and clears the field; Delete on the now empty field still sends 8.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(13, peer.next(MsgKeyEventEx.class).keyCode);
        assertEquals("", edit.getText().toString());
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(8, peer.next(MsgKeyEventEx.class).keyCode);
        // Nothing else was sent beyond the messages taken above.
        assertTrue(peer.received.isEmpty());
    }

    @Test
    public void textFromTheBigScreenIsEditedAndSentBack() throws Exception {
        MsgEditText incoming = new MsgEditText();
        incoming.content = "hello";
        peer.deliver(incoming);
        // Delivery starts the editor; the shadow application hands over the intent it was started
        // with.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), started.getComponent().getClassName());

        // Built from that intent, so the editor shows the incoming content.
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, started).setup().get();
        EditText edit = editor.findViewById(R.id.editText);
        assertEquals("hello", edit.getText().toString());
        edit.setText("hello world");
        // Picking the complete menu item sends the edited text and finishes the editor.
        shadowOf(editor).clickMenuItem(R.id.action_complete);
        assertEquals("hello world", peer.next(MsgEditText.class).content);
        assertTrue(editor.isFinishing());
    }
}
