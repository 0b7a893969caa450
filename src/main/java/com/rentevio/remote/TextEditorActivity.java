/*
 * Lets the user edit text passed in the "content" extra and, on the complete action, sends it as a
 * MsgEditText through sendMessage before closing; the home arrow closes without sending.
 */
package com.rentevio.remote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgEditText;

public class TextEditorActivity extends BaseActivity {
    private EditText textEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layouts.activity_text_editor);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textEditor = (EditText) findViewById(AppResources.Ids.editText);

        String content = getIntent().getStringExtra("content");
        // A missing extra leaves the editor as it is.
        if (content != null)
            textEditor.setText(content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.Menus.menu_text_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to the running activity replaces the text when it carries content, so
        // earlier edits are lost.
        String content = intent.getStringExtra("content");
        if (content != null)
            textEditor.setText(content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == AppResources.Ids.action_complete) {
            // The whole text is sent, empty included, and the screen closes after sending.
            String content = textEditor.getText().toString();
            MsgEditText msg = new MsgEditText();
            msg.content = content;
            sendMessage(msg);
            finish();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
