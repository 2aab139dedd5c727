/*
 * Lets the user enter a partner code and checks it with the server. Typing enables the send button
 * once the field holds any text. Pressing it runs a RoboSpice request with the stored auth token
 * and shows the loading overlay while the request runs. On a reply without an error, the code goes
 * into the shared settings and the screen closes. The description carries a clickable span that
 * shows or hides the explanation, and the "none" link closes the screen with no code.
 */
package by.soldalio.translating;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.soldalio.translating.service.TranslatingSpiceService;
import by.soldalio.translating.service.request.GetUrlPayCheckCodeRequest;
import by.soldalio.translating.service.response.GetCode;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.util.Settings;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class EnterCodeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created with the screen; onStart starts it and onDestroy stops it, and the request in
     * openCode runs through it.
     */
    protected SpiceManager mSpiceManager = new SpiceManager(TranslatingSpiceService.class);

    private TextView txtWhatCodeDesc;
    private TextView txtNoneCode;
    private TextView txtCode;
    private Button btnCode;
    private EditText edtCode;
    private RelativeLayout pbLoad;
    private Settings settings;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_enter_code_partner);

        settings = Settings.getInstance(this);

        edtCode = (EditText) findViewById(R.id.edtCode);
        txtCode = (TextView) findViewById(R.id.txtCode);
        txtWhatCodeDesc = (TextView) findViewById(R.id.txtWhatCodeDesc);
        txtNoneCode = (TextView) findViewById(R.id.txtNoneCode);
        btnCode = (Button) findViewById(R.id.btnCode);
        pbLoad = (RelativeLayout) findViewById(R.id.pbLoad);

        btnCode.setOnClickListener(this);
        txtNoneCode.setOnClickListener(this);
        txtWhatCodeDesc.setOnClickListener(this);

        settings.incShowCode();

        SpannableString none = new SpannableString(getString(R.string.none_code_partner));
        // The underline runs from 0 to the string's length, so the whole "none" text reads as a
        // link.
        none.setSpan(new UnderlineSpan(), 0, none.length(), 0);

        txtNoneCode.setText(none);
        edtCode.addTextChangedListener(wtCode);

        // The trailing "what is the code" part of the description toggles the explanation
        int whatCodeLength = getString(R.string.what_code_partner).length();
        final SpannableString code = new SpannableString(getString(R.string.enter_code_partner_desc));
        // The three spans share one range that is as long as the what-code string and ends one
        // character before the end; for a 40-character description and a 10-character what-code
        // string it covers indices 29 up to 39, so the last character stays plain.
        code.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                txtWhatCodeDesc.setVisibility(txtWhatCodeDesc.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }, code.length() - whatCodeLength - 1, code.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        code.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_400)), code.length() - whatCodeLength - 1, code.length() - 1, 0);
        code.setSpan(new StyleSpan(Typeface.BOLD), code.length() - whatCodeLength - 1, code.length() - 1, 0);

        txtCode.setText(code);
        // LinkMovementMethod is what passes taps on a ClickableSpan to its onClick; without it the
        // span would be drawn but would not react.
        txtCode.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        // btnCode submits and the "none" text leaves without a code. A tap on the shown
        // explanation hides it, while the span in the description toggles it both ways.
        switch (view.getId()) {
            case R.id.btnCode:
                openCode();
                break;
            case R.id.txtNoneCode:
                finish();
                break;
            case R.id.txtWhatCodeDesc:
                txtWhatCodeDesc.setVisibility(View.GONE);
                break;
        }
    }

    private void openCode() {
        final String code = edtCode.getText().toString();
        // Offline or with an empty field the tap does nothing: no message and no loading overlay.
        if (!NetworkUtil.isNetworkConnection(this) || code.isEmpty()) return;
        updateLoading(true);
        mSpiceManager.execute(new GetUrlPayCheckCodeRequest(this, code, 0, false, settings.getAuthToken()), new RequestListener<GetCode>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                updateLoading(false);
                Toast.makeText(EnterCodeActivity.this, R.string.pay_code_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSuccess(GetCode getCode) {
                updateLoading(false);
                // A reply counts as accepted only when its error string is null or empty; any
                // other text gets the same toast as a request failure and leaves the screen open
                // for another try.
                if (getCode.getError() != null && !getCode.getError().isEmpty()) {
                    Toast.makeText(EnterCodeActivity.this, R.string.pay_code_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The code was read from the field when the button was tapped, so edits made
                    // while the request runs don't change what is stored.
                    settings.setCodePartner(code);
                    settings.save();
                    finish();
                }
            }
        });
    }

    private final TextWatcher wtCode = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateBtn(editable);
        }
    };

    /**
     * In this class it runs only from the text watcher, so the button keeps its layout state until
     * the first edit; null or empty text disables it, any character enables it.
     */
    protected void updateBtn(Editable editable) {
        if (editable == null) {
            updateViewBtn(false);
        } else {
            updateViewBtn(!editable.toString().isEmpty());
        }
    }

    private void updateViewBtn(boolean validate) {
        btnCode.setBackgroundResource(!validate ? R.drawable.bg_button_gray : R.drawable.button_green);
        btnCode.setEnabled(validate);
        // Setting a background resource can replace the padding with the drawable's own, so the
        // horizontal padding is set again after each swap, and the vertical padding becomes 0.
        btnCode.setPadding(getResources().getDimensionPixelOffset(R.dimen.ex_margin_top_bottom),
                0, getResources().getDimensionPixelOffset(R.dimen.ex_margin_top_bottom), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The request manager is started on the first onStart and stays started while the screen
        // lives. openCode depends on it having been started.
        if (mSpiceManager == null) {
            mSpiceManager = new SpiceManager(TranslatingSpiceService.class);
        }
        if (!mSpiceManager.isStarted()) {
            mSpiceManager.start(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
    }

    private void updateLoading(boolean show) {
        pbLoad.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
