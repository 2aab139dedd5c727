/*
 * Shows how many minutes the user has logged across weeks still pending or loading, two money
 * figures derived from those minutes, and the grammar topics of weeks whose exercise score reached
 * 100, then lets the user share a snapshot of that summary. onCreate binds the views and calls
 * startLoad, which totals the minutes from the local database and, if any week qualifies, asks the
 * server for its topics before initFields fills the list. A share button runs loadCode, then share
 * switches the card into its send layout, waits a second, and hands a bitmap of it to openScreen,
 * which restores the layout and launches the share chooser. The fields time, code and themesCount
 * carry state between these steps and are read by the header and title builders.
 */
package by.soldalio.translating;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.service.TranslatingSpiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.service.request.GetCodeRequest;
import by.soldalio.translating.service.request.GetInfoRequest;
import by.soldalio.translating.service.response.GCode;
import by.soldalio.translating.service.response.GetInfo;
import by.soldalio.translating.service.response.Info;
import by.soldalio.translating.service.response.WeekInfo;
import by.soldalio.translating.util.CorrectExUtil;
import by.soldalio.translating.util.Settings;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class TimeActivity extends AppCompatActivity {

    /**
     * Started in onStart and stopped in onDestroy; both network requests below run through it, so
     * their listeners only fire while it is started.
     */
    protected SpiceManager mSpiceManager = new SpiceManager(TranslatingSpiceService.class);
    private ImageView imgQr;
    private TextView txtCount, txtLinksTitle, txtTitleCode;
    private LinearLayout llWord, llGram, llShare, llSendGram, llMain, llLinks, llShareRoot, llCode;
    private RelativeLayout loadingView;
    private WeekDBService mWeekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
    private TextView txtTime, txtTitle, txtCode, txtEn, txtRus, txtGramCount, txtLinks, txtTitleEmpty;

    /**
     * Total minutes summed by startLoad; initHeader and initTitle format every figure from this
     * value, so it must be filled before they run.
     */
    private long time = 0;

    public static final long HOUR = 3600 * 1000; // in milli-seconds.
    public static final long MINUTE = 60 * 1000; // in milli-seconds.
    private Settings settings;

    List<Integer> idsDone = new ArrayList<>();
    /**
     * Replaced in onCreate by the theme's yellow; used for every highlighted span in the activity.
     */
    private int color = Color.YELLOW;
    /**
     * Stays null until loadCode succeeds; share reads it only after that point.
     */
    private String code = null;
    /**
     * Number of topics loaded by initFields; share shows the send-grammar block only when it is
     * above zero.
     */
    private int themesCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecomon);

        color = ContextCompat.getColor(this, R.color.button_yellow);

        findViewById(R.id.toolbarCloseImageView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.toolbarText)).setText(R.string.week_exercise_request);

        settings = Settings.getInstance(this);

        imgQr = (ImageView) findViewById(R.id.imgQr);
        txtLinksTitle = (TextView) findViewById(R.id.txtLinksTitle);
        txtTime = (TextView) findViewById(R.id.txtTime);
        txtTitleCode = (TextView) findViewById(R.id.txtTitleCode);
        txtTitleEmpty = (TextView) findViewById(R.id.txtTitleEmpty);
        txtLinks = (TextView) findViewById(R.id.txtLinks);
        txtCode = (TextView) findViewById(R.id.txtCode);
        llWord = (LinearLayout) findViewById(R.id.llWord);
        llGram = (LinearLayout) findViewById(R.id.llGram);
        llShare = (LinearLayout) findViewById(R.id.llShare);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtRus = (TextView) findViewById(R.id.txtRus);
        txtEn = (TextView) findViewById(R.id.txtEn);
        txtCount = (TextView) findViewById(R.id.txtCount);
        llSendGram = (LinearLayout) findViewById(R.id.llSendGram);
        txtGramCount = (TextView) findViewById(R.id.txtGramCount);
        llMain = (LinearLayout) findViewById(R.id.llMain);
        llLinks = (LinearLayout) findViewById(R.id.llLinks);
        llShareRoot = (LinearLayout) findViewById(R.id.llShareRoot);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        llCode = (LinearLayout) findViewById(R.id.llCode);

        // A single listener shared by the back arrow and the read button, so both simply close the
        // screen.
        View.OnClickListener finish = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.toolbarBackImageView).setOnClickListener(finish);

        findViewById(R.id.btnRead).setOnClickListener(finish);

        // Passes the pressed button's id along, and every later step uses that id to choose its
        // wording and its target app.
        View.OnClickListener share = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCode(v.getId());
            }
        };
        findViewById(R.id.btnVk).setOnClickListener(share);
        findViewById(R.id.btnFb).setOnClickListener(share);
        findViewById(R.id.btnOd).setOnClickListener(share);
        findViewById(R.id.btnIns).setOnClickListener(share);

        // Runs last so that every view it touches has already been bound.
        startLoad();
    }

    /**
     * Uses llShare's laid-out width and height, and Bitmap.createBitmap rejects zero for either,
     * so the view must be laid out and visible before this runs.
     */
    private Bitmap initBmp() {
        Bitmap bmp = Bitmap.createBitmap(llShare.getWidth(), llShare.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        llShare.draw(canvas);
        return bmp;
    }

    /**
     * Instagram gets its own text with two highlighted phrases, and other targets get one. Each
     * phrase must appear inside the chosen text, because indexOf would return -1 and setSpan
     * rejects a negative start.
     */
    private void initLinks(int btnId) {
        String text = getString(btnId == R.id.btnIns ? R.string.time_empty_3a_send : R.string.time_empty_3_other);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (btnId == R.id.btnIns) {
            String link = getString(R.string.google_play);
            builder.setSpan(new ForegroundColorSpan(color), text.indexOf(link), text.indexOf(link) + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            link = getString(R.string.learn_eng);
            builder.setSpan(new ForegroundColorSpan(color), text.indexOf(link), text.indexOf(link) + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String link = getString(R.string.google_play_other);
            builder.setSpan(new ForegroundColorSpan(color), text.indexOf(link), text.indexOf(link) + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        txtLinks.setText(builder);
        imgQr.setVisibility(btnId == R.id.btnIns ? View.GONE : View.VISIBLE);
    }

    /**
     * Switches the card into its send layout: it shows the loading overlay, the links and the
     * code, and rewrites the header and title in send mode. The snapshot is taken later on the
     * posted runnable.
     */
    private void share(final int btnId) {
        initLinks(btnId);

        loadingView.setVisibility(View.VISIBLE);
        llSendGram.setVisibility(themesCount > 0 ? View.VISIBLE : View.GONE);
        llCode.setVisibility(settings.isTestEnd() ? View.VISIBLE : View.GONE);
        llLinks.setVisibility(View.VISIBLE);
        txtTime.setVisibility(View.VISIBLE);
        initHeader(true, btnId);
        initTitle(true, btnId);
        txtTitleCode.setText(btnId == R.id.btnIns ? R.string.time_empty_4 : R.string.time_empty_4_other);
        txtCode.setText(code);
        // Overrides the visibility set a few lines above, so the code block ends up hidden
        // whenever the code is empty, whatever isTestEnd returns.
        llCode.setVisibility(code.isEmpty() ? View.GONE : View.VISIBLE);
        txtCode.setVisibility(code.isEmpty() ? View.GONE : View.VISIBLE);
        if (btnId == R.id.btnIns) {
            imgQr.setVisibility(View.GONE);
            txtLinksTitle.setVisibility(View.GONE);
        } else {
            imgQr.setVisibility(View.VISIBLE);
            txtLinksTitle.setVisibility(View.VISIBLE);
        }
        // A spec of 0 is MeasureSpec.UNSPECIFIED, so this asks the card for its natural size after
        // its visibility changes.
        llShare.measure(0, 0);

        // The one-second delay lets a layout pass apply the new visibilities before initBmp reads
        // the card's size and draws it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openScreen(btnId, initBmp());
            }
        }, 1000);
    }

    /**
     * Fetches the user's code with the stored auth token. Success stores it and starts share, and
     * failure closes the screen without sharing.
     */
    private void loadCode(final int btnId) {
        GetCodeRequest request = new GetCodeRequest(this, settings.getAuthToken());
        mSpiceManager.execute(request, new RequestListener<GCode>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                finish();
            }

            @Override
            public void onRequestSuccess(GCode gCode) {
                // Saves every field of the result to settings before share runs, so the persisted
                // values and the shown code match.
                settings.setCodePartner(gCode.getResult().getUsedCode());
                settings.setCodeUser(gCode.getResult().getCode());
                settings.setCostWeek(gCode.getResult().getForPay());
                settings.setMyCode(true);
                settings.save();
                code = gCode.getResult().getCode();
                txtCode.setText(code);
                share(btnId);
            }
        });
    }

    /**
     * Puts the card back into its normal layout once the bitmap has been captured, then builds an
     * image share intent carrying the snapshot and the download text.
     */
    private void openScreen(int btnId, Bitmap bitmap) {
        loadingView.setVisibility(View.GONE);
        llSendGram.setVisibility(View.GONE);
        llLinks.setVisibility(View.GONE);
        txtTime.setVisibility(View.GONE);
        initHeader(false, btnId);
        initTitle(false, btnId);
        txtTitleCode.setText(R.string.time_empty_4_other);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getTextLinks());
        // insertImage stores the bitmap in the device's media store and returns its content URI as
        // a string, which becomes the attached stream.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(
                getContentResolver(), bitmap, "title", null)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String pack = null;
        switch (btnId) {
            case R.id.btnIns:
                pack = "com.instagram.android";
                break;
            case R.id.btnFb:
                pack = "com.facebook.katana";
                break;
            case R.id.btnOd:
                pack = "ru.ok.android";
                break;
            case R.id.btnVk:
                pack = "com.vkontakte.android";
                break;
        }
        // A target package is set only when that app is installed. Otherwise the chooser lists
        // every app that can receive the image.
        if (pack != null) {
            if (appInstalledOrNot(pack)) {
                shareIntent.setPackage(pack);
            }
        }
        startActivity(Intent.createChooser(shareIntent, "Поделиться через..."));
    }

    private String getTextLinks() {
        StringBuilder builder = new StringBuilder();
        builder.append("Скачать приложение (обязательно посмотрите видео на странице приложения):").append("\n");
        builder.append("https://play.google.com/store/apps/details?id=by.soldalio.translating").append("\n");
        return builder.toString();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only case that returns false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Resets and rebuilds time from the local database on every call, then requests topics only
     * for weeks that qualify.
     */
    private void startLoad() {
        time = 0;

        List<Week> weeks = mWeekDBService.readAll();
        List<Integer> ids = new ArrayList<>();
        for (Week week : weeks) {
            // Only pending or loading weeks count toward the minutes, whether or not they are
            // finished.
            if (week.getStatus() == Week.Status.PENDING || week.getStatus() == Week.Status.LOADING) {
                // A week whose score is at least 100 also has its server id sent to the server for
                // topic details.
                if (CorrectExUtil.getPersentEx8(week) >= 100) {
                    idsDone.add(week.getServerId());
                    ids.add(week.getServerId());
                }
                time += getMinutes(week);
            }
        }
        // Runs before the two lines below, so their choice of text overrides the one set by the
        // empty-list branch.
        startLoad(ids);

        txtTitleEmpty.setText(time > 0 ? R.string.time_empty : R.string.time_empty_1);
        llShareRoot.setVisibility(time > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts the stored milliseconds to whole minutes by integer division, with null counting as
     * 0; for example 150000 ms gives 2.
     */
    private long getMinutes(Week week) {
        return (week.getTime() == null ? 0 : week.getTime()) / MINUTE;
    }

    /**
     * With no ids the screen is drawn directly from the local minutes. Otherwise the overlay stays
     * up until the server answers.
     */
    private void startLoad(List<Integer> ids) {
        if (ids.isEmpty()) {
            txtTitleEmpty.setText(R.string.time_empty);
            txtTitleEmpty.setVisibility(View.VISIBLE);
            initHeader(0);
            loadingView.setVisibility(View.GONE);
        } else {
            txtTitleEmpty.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            // Builds a comma-separated id list, so [3, 7, 9] becomes "3,7,9" with no trailing
            // comma.
            StringBuilder builder = new StringBuilder();
            for (Integer id : ids) {
                builder.append(id);
                if (ids.indexOf(id) < ids.size() - 1) {
                    builder.append(",");
                }
            }
            GetInfoRequest request = new GetInfoRequest(builder.toString(), settings.getAuthToken());
            mSpiceManager.execute(request, new RequestListener<GetInfo>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    finish();
                }

                @Override
                public void onRequestSuccess(GetInfo weekInfos) {
                    loadingView.setVisibility(View.GONE);
                    initFields(weekInfos.getResult());
                }
            });
        }
    }

    /**
     * Puts today's date, underlined and colored, into the time line. The 0 passed by callers
     * matches no button id, so the non-Instagram styling is used.
     */
    private void initHeader(int btnId) {
        String time = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Calendar.getInstance().getTimeInMillis());
        String textTime = getString(R.string.safe_title_time_main, time);
        SpannableStringBuilder builder = new SpannableStringBuilder(textTime);
        builder.setSpan(new UnderlineSpan(), textTime.indexOf(time), textTime.indexOf(time) + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), textTime.indexOf(time),
                textTime.indexOf(time) + time.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTime.setText(builder);

        initHeader(false, btnId);
        initTitle(false, btnId);
    }

    /**
     * Builds the two money lines from time using long arithmetic before the float conversion. For
     * example, 90 minutes gives 90*700/60 = 1050 and 90*1200/60 = 1800. Send mode uses shorter
     * strings without the rate.
     */
    private void initHeader(boolean isSend, int btnId) {
        float ru = time * 700 / 60;
        String value = getString(R.string.safe_title_rus_color);
        // The plural form is chosen from the truncated whole number of the amount.
        String valueR = getResources().getQuantityString(R.plurals.value_rub, (int) ru, (int) ru);
        String textRu = isSend
                ? getString(R.string.safe_title_rus_send, ru, valueR)
                : getString(R.string.safe_title_rus, ru, 700, valueR);
        SpannableStringBuilder spRu = new SpannableStringBuilder(textRu);
        if (btnId == R.id.btnIns) {
            // For Instagram, colors the first length-1 characters of the amount's float text;
            // "1050.0" has length 6, so characters 0 to 4 are colored.
            spRu.setSpan(new ForegroundColorSpan(color), 0, (ru + "").length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The colored word must occur in the formatted text, because indexOf returning -1 would
        // make setSpan throw.
        spRu.setSpan(new ForegroundColorSpan(color), textRu.indexOf(value),
                textRu.indexOf(value) + value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtRus.setText(spRu);

        float en = time * 1200 / 60;
        value = getString(R.string.safe_title_en_color);
        valueR = getResources().getQuantityString(R.plurals.value_rub, (int) en, (int) en);
        String textEn = isSend
                ? getString(R.string.safe_title_en_send, en, valueR)
                : getString(R.string.safe_title_en, en, 1200, valueR);
        SpannableStringBuilder spEn = new SpannableStringBuilder(textEn);
        if (btnId == R.id.btnIns) {
            spEn.setSpan(new ForegroundColorSpan(color), 0, (en + "").length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spEn.setSpan(new ForegroundColorSpan(color), textEn.indexOf(value),
                textEn.indexOf(value) + value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtEn.setText(spEn);
    }

    /**
     * Formats time as hours and minutes and places the result in the title. Instagram colors both
     * the time and the text's last 11 characters, while other targets underline the time.
     */
    private void initTitle(boolean isSend, int btnId) {
        // time holds minutes here
        float min = time;
        // HOUR / MINUTE is 60, so 135 minutes gives hh = 2.
        int hh = (int) (min / (HOUR / MINUTE));
        // hh * HOUR / MINUTE is hh * 60, so 135 minutes leaves mm = 15.
        float mm = (min - hh * HOUR / MINUTE);

        String minutes = getResources().getQuantityString(R.plurals.value_minutes, (int) mm, (int) mm);
        String hours = getResources().getQuantityString(R.plurals.value_hour, hh, hh);
        String time = getString(R.string.safe_title_time, (float) hh, hours, mm, minutes);
        // With no full hour only minutes are shown, and zero minutes also lands here. With whole
        // hours and no minutes only hours are shown.
        if (hh == 0) {
            time = getString(R.string.safe_title_time_hour, mm, minutes);
        }
        if (mm == 0 && hh != 0) {
            time = getString(R.string.safe_title_time_hour, (float) hh, hours);
        }

        String textTitle;
        if (btnId == R.id.btnIns) {
            textTitle = getString(isSend ? R.string.safe_title_my : R.string.safe_title, time);
        } else {
            textTitle = getString(isSend ? R.string.safe_title_my_other : R.string.safe_title_other, time);
        }
        SpannableStringBuilder spTitle = new SpannableStringBuilder(textTitle);
        if (btnId == R.id.btnIns) {
            spTitle.setSpan(new ForegroundColorSpan(color), textTitle.indexOf(time), textTitle.indexOf(time) + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spTitle.setSpan(new ForegroundColorSpan(color), textTitle.length() - 11, textTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spTitle.setSpan(new UnderlineSpan(), textTitle.indexOf(time), textTitle.indexOf(time) + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        txtTitle.setText(spTitle);
    }


    /**
     * Merges every WeekInfo returned by the server. txtCount shows the sum of their counts, and
     * each Info becomes one expandable row in llMain.
     */
    private void initFields(HashMap<String, WeekInfo> response) {
        initHeader(0);

        llGram.setVisibility(View.VISIBLE);
        llWord.setVisibility(View.VISIBLE);
        List<Info> ids = new ArrayList<>();
        int i = 0;
        // HashMap iteration order is unspecified, so the topic rows are not sorted by week.
        for (WeekInfo weekInfo : response.values()) {
            i += weekInfo.getCount();
            ids.addAll(weekInfo.getData());
        }
        txtCount.setText(i + "");

        // Stored for share, which uses it to decide whether the send-grammar block is shown.
        themesCount = ids.size();
        txtGramCount.setText(getString(R.string.safe_title_gram_format, themesCount));
        for (final Info it : ids) {
            View v = LayoutInflater.from(this).inflate(R.layout.item_gramm_time, null, false);
            final TextView txtMain = (TextView) v.findViewById(R.id.txtMain);
            final TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
            txtMain.setText(it.getName());
            txtContent.setText(it.getContent());
            // A row gets the down arrow only when it has content to expand.
            txtMain.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.bg_cirle,
                    0,
                    it.getContent() == null ? 0 : R.drawable.ic_down_white, 0);
            txtMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (it.getContent() == null) {
                        txtContent.setVisibility(View.GONE);
                        return;
                    }
                    // Toggles the content: a hidden body is shown with the up arrow, and a visible
                    // one is hidden again with the down arrow.
                    boolean b = it.getContent() != null && txtContent.getVisibility() == View.GONE;
                    txtMain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bg_cirle, 0, b ? R.drawable.ic_up : R.drawable.ic_down_white, 0);
                    txtContent.setVisibility(b ? View.VISIBLE : View.GONE);
                }
            });
            llMain.addView(v);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guards against starting the manager a second time when the activity returns to the
        // foreground.
        if (mSpiceManager.isStarted()) {
            return;
        }
        mSpiceManager.start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the manager only if onStart started it.
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
    }
}
