/*
 * Shows a pushed message, given as an HTML string in the "message" extra, in the title view, and
 * closes when its button is pressed.
 */
package by.soldalio.translating;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class PushActivity extends AppCompatActivity {
    public static final String TAG_MESSAGE = "message";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        // Without extras the title keeps the layout's text.
        if (getIntent().getExtras() != null) {
            ((TextView) findViewById(R.id.txtTitle)).setText(Html.fromHtml(getIntent().getExtras().getString(TAG_MESSAGE)));
        }

        findViewById(R.id.btnCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
