/*
 * Builds a plain text view from the launching intent's extras, one line per string value except
 * the is_fcm marker, and closes the screen when the text is tapped.
 */
package com.evdevik.note.lyrics.fcm;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the message of an FCM notification that Hall forwards: each string extra but the is_fcm
 * marker, a line each. A tap closes it.
 */
public class FCMHandlingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder message = new StringBuilder();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Values that are not strings, such as numbers or booleans, are skipped. The
                // marker key is skipped too, whatever its type.
                if (!key.equals("is_fcm") && value instanceof String) {
                    message.append(value).append('\n');
                }
            }
        }

        TextView messageView = new TextView(this);
        messageView.setPadding(48, 48, 48, 48);
        // Trimming drops the newline after the last line. With no extras, or no string values, the
        // view is empty.
        messageView.setText(message.toString().trim());
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(messageView);
    }
}
