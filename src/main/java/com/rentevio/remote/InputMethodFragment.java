/*
 * Turns typing in an EditText into messages for the server: inserted characters go out as
 * MsgInputText, characters they replace and the Delete key as key event 8, and the Enter key as
 * key event 13. The soft keyboard is shown 500 ms after the fragment becomes visible and hidden
 * when it stops being visible, which also tells the parent fragment or activity through
 * Callback.onClose.
 */
package com.rentevio.remote;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEventEx;

public class InputMethodFragment extends BaseFragment implements TextWatcher, View.OnKeyListener {
    private InputMethodManager inputManager;
    private EditText editText;

    /**
     * Posted on the shared AppState handler. hideKeyboard removes it, so a pending show cannot
     * open the keyboard after the fragment has been hidden.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputManager.showSoftInput(editText, 0);
        }
    };

    private void scheduleShowKeyboard() {
        AppState.getHandler().postDelayed(showKeyboardTask, 500);
    }

    private void hideKeyboard() {
        AppState.getHandler().removeCallbacks(showKeyboardTask);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // 8: backspace key code sent to the server
    private void sendBackspace() {
        sendMessage(new MsgKeyEventEx(8));
    }

    // 13: enter key code sent to the server
    private void sendEnter() {
        sendMessage(new MsgKeyEventEx(13));
    }

    /**
     * A Callback implemented by the parent fragment (getParentFragment()) is tried before the hosting activity.
     */
    private void notifyClosed() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        android.support.v4.app.Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof Callback) {
            Callback callback = (Callback) parentFragment;
            callback.onClose();
        } else if (activity != null && activity instanceof Callback) {
            Callback callback = (Callback) activity;
            callback.onClose();
        }
    }

    private void sendText(String text) {
        sendMessage(new MsgInputText(text));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.fragment_inputmethod, container, false);

        inputManager = (InputMethodManager) inflater.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        editText = (EditText) view.findViewById(AppResources.Ids.editText);
        editText.addTextChangedListener(this);
        editText.setOnKeyListener(this);

        // 请求焦点
        editText.requestFocus();

        return view;
    }

    @Override
    protected void onVisibilityChanged(boolean showing) {
        super.onVisibilityChanged(showing);

        if (showing) {
            scheduleShowKeyboard();
        } else {
            hideKeyboard();
            notifyClosed();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches this fragment from the text watcher when the view goes, since the listener is
        // added again in onCreateView.
        editText.removeTextChangedListener(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // ENTER and DEL are consumed on both down and up, so the EditText never handles them; only
        // the up event sends a key.
        boolean consumed = true;
        int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "回车");
                    // Clearing the field causes onTextChanged with count 0, which sends nothing,
                    // so clearing does not send extra backspaces. Example: with ab in the field,
                    // it fires with before 2 and count 0.
                    editText.setText("");
                    sendEnter();
                }
                break;
            case KeyEvent.KEYCODE_DEL:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "退格");
                    editText.setText("");
                    sendBackspace();
                }
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: the keyboard replaces teh with the, giving before 3 and count 3, so three
        // backspaces are sent, then the. An edit with count 0 sends nothing here.
        if (count > 0) {
            // 先为被替换的字符发送退格
            while (before-- > 0) {
                Log.i("inputmethod", "退格");
                // 直接退格
                sendBackspace();
            }
            // 只处理新增的字符
            String string = s.subSequence(start, start + count).toString();
            sendText(string);
            Log.i("inputmethod", string);
        }
    }

    public interface Callback {
        boolean onClose();
    }
}
