/*
 * Main screen that hosts the fragment navigator plus a full-screen image overlay. The first
 * fragment depends on the network: online it is the week list, offline a warning fragment that is
 * told which fragment to open next. A ClickImageEvent fills the overlay with a title, a
 * Picasso-loaded image and a progress bar, and tapping the title plays the event's media. Tapping
 * the image or the close icon, or pressing back, hides the overlay.
 */
package by.soldalio.translating;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.event.ClickImageEvent;
import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.fragment.WarningFragment;
import by.soldalio.translating.fragment.WeekListFragment;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.util.NetworkUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MainActivity extends BaseFragmentNavigatorActivity {

    private ImageView imgMain;
    private ImageView imgClose;
    private TextView txtTitle;
    private RelativeLayout rlImage;
    private ProgressBar pbImage;
    /**
     * Picasso holds its target weakly: the field keeps the image's target alive until it loads.
     */
    private Target imageTarget;

    @Override
    protected void openDefaultFragment() {
        Bundle bundle;
        // Launch extras, when present, are reused and extended, so they reach the root fragment
        // too.
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        } else {
            bundle = new Bundle();
        }
        if (!NetworkUtil.isNetworkConnection(this)) {
            // Offline, the week list is not opened directly: WarningFragment receives its class
            // name under "nextFragment" along with the boolean extra.
            bundle.putString("nextFragment", WeekListFragment.class.getName());
            bundle.putBoolean("fisrtSecond", true);
            openRootFragment(WarningFragment.class, bundle);
        } else {
            openRootFragment(WeekListFragment.class, bundle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPurchaseHistoryRestored();
        rlImage = (RelativeLayout) findViewById(R.id.rlImage);
        imgMain = (ImageView) findViewById(R.id.imgMain);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        imgClose = (ImageView) findViewById(R.id.imgClose);
        pbImage = (ProgressBar) findViewById(R.id.pbImage);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlImage.setVisibility(View.GONE);
            }
        };
        imgClose.setOnClickListener(listener);
        imgMain.setOnClickListener(listener);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open overlay; only when the overlay is hidden does it leave the
        // screen.
        if (rlImage.getVisibility() == View.VISIBLE) {
            rlImage.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @EventBusReceiver
    public void onEvent(final ClickImageEvent anyEvent) {
        txtTitle.setText(anyEvent.getName());
        // Resource 0 clears the previous picture, so the old image doesn't show while the new one
        // loads.
        imgMain.setImageResource(0);
        rlImage.setVisibility(View.VISIBLE);
        pbImage.setVisibility(View.VISIBLE);

        // Each event replaces the field, so only the newest target is held here.
        imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                imgMain.setImageBitmap(bitmap);
                pbImage.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                // On failure only the spinner hides; the overlay stays open with the title and an
                // empty image.
                pbImage.setVisibility(View.GONE);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
                pbImage.setVisibility(View.VISIBLE);
            }
        };


        Picasso.with(this)
                .load(anyEvent.getFile())
                .into(imageTarget);

        // The listener is replaced on each event, so a title tap plays the media of the latest
        // image.
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceService.getInstance().playMedia(anyEvent.getMediaId());
            }
        });
    }
}
