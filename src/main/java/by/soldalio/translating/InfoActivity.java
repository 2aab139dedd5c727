/*
 * Shows the info for one week whose id and name arrive as intent extras. The data is loaded with
 * the stored auth token. If the reply has no entry for that id, a new token is fetched once and
 * saved, and the load runs again. A failed load closes the screen silently, while a failed token
 * fetch or a second miss closes it with a toast. Each entry becomes an inflated row whose title
 * tap expands or collapses its content.
 */
package by.soldalio.translating;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.soldalio.translating.service.TranslatingSpiceService;
import by.soldalio.translating.service.request.GetInfoRequest;
import by.soldalio.translating.service.request.GetTokenRequest;
import by.soldalio.translating.service.response.GetInfo;
import by.soldalio.translating.service.response.Info;
import by.soldalio.translating.service.response.Token;
import by.soldalio.translating.service.response.WeekInfo;
import by.soldalio.translating.util.Settings;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class InfoActivity extends AppCompatActivity {
    /**
     * Extra keys read in onCreate; the caller sets TAG_ID and TAG_NAME on the launch intent.
     */
    public static final String TAG_NAME = "name";
    public static final String TAG_ID = "id";
    private TextView txtTitle;
    private TextView txtLec;
    private LinearLayout llMain;
    private RelativeLayout loadingView;
    private Settings settings;
    private String name;
    private int id;
    /**
     * Set before the single token refresh, so initFields can tell a first miss from a second.
     */
    private boolean isTokenUpdated = false;

    protected SpiceManager mSpiceManager = new SpiceManager(TranslatingSpiceService.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        settings = Settings.getInstance(this);

        findViewById(R.id.toolbarCloseImageView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.toolbarText)).setText(R.string.info_title_root);

        // Without extras there is no week to load, so the screen closes before any view is looked
        // up.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // A missing id reads as 0 from the Bundle.
        id = getIntent().getExtras().getInt(TAG_ID);
        name = getIntent().getExtras().getString(TAG_NAME);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtLec = (TextView) findViewById(R.id.txtLec);
        llMain = (LinearLayout) findViewById(R.id.llMain);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);

        txtTitle.setText(getString(R.string.info_title, name));

        findViewById(R.id.toolbarBackImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        startLoad();
    }

    private void startLoad() {
        loadingView.setVisibility(View.VISIBLE);
        // The id goes to the request as a string; the reply is then searched for the same int id,
        // and a null result goes to the retry logic in initFields.
        mSpiceManager.execute(new GetInfoRequest(id + "", settings.getAuthToken()), new RequestListener<GetInfo>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // A request failure closes the screen with no message, unlike finishError.
                finish();
            }

            @Override
            public void onRequestSuccess(GetInfo getInfo) {
                initFields(getInfo.getInfo(id));
            }
        });
    }

    private void getToken() {
        mSpiceManager.execute(new GetTokenRequest(this), new RequestListener<Token>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                finishError();
            }

            @Override
            public void onRequestSuccess(Token token) {
                // The new token is saved before startLoad, which reads it back through
                // settings.getAuthToken.
                settings.setToken(token.getToken());
                settings.save();
                startLoad();
            }
        });
    }

    private void finishError() {
        Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void initFields(WeekInfo info) {
        // No info for this week: refresh the token and load again, once; a second miss closes
        // the screen with the network error.
        if (info == null) {
            if (isTokenUpdated) {
                finishError();
            } else {
                isTokenUpdated = true;
                getToken();
            }
            return;
        }

        // The overlay is hidden only after a successful load; the error paths close the screen
        // instead.
        loadingView.setVisibility(View.GONE);

        txtLec.setText(getString(R.string.info_title_lec_value, info.getCount()));
        // One row per entry, in reply order, appended to llMain.
        for (final Info item : info.getData()) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_gramm, null, false);
            final TextView txtMain = (TextView) view.findViewById(R.id.txtMain);
            final TextView txtContent = (TextView) view.findViewById(R.id.txtContent);

            txtMain.setText(item.getName());
            txtContent.setText(item.getContent());

            // A resource id of 0 means no drawable, so entries without content show no arrow, and
            // tapping their title only keeps the content hidden.
            txtMain.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.getContent() == null ? 0 : R.drawable.ic_down, 0);
            txtMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getContent() == null) {
                        txtContent.setVisibility(View.GONE);
                        return;
                    }
                    // Hidden content means this tap expands it: the arrow turns up and the text
                    // shows; otherwise the text collapses and the arrow turns down.
                    final boolean isDown = item.getContent() != null && txtContent.getVisibility() == View.GONE;
                    txtMain.setCompoundDrawablesWithIntrinsicBounds(0, 0, isDown ?
                            R.drawable.ic_up : R.drawable.ic_down, 0);
                    txtContent.setVisibility(isDown ? View.VISIBLE : View.GONE);
                }
            });
            llMain.addView(view);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mSpiceManager == null) {
            mSpiceManager = new SpiceManager(TranslatingSpiceService.class);
        }
        // Started once; onStart runs again when the screen comes back.
        if (!mSpiceManager.isStarted()) {
            mSpiceManager.start(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed in onCreate never started the manager.
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
    }
}
