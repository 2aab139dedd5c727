/*
 * Hosts a stack of BaseFragment screens in one container and acts as their navigation handler.
 * Fragments are added on top and tagged so that each back-stack entry's name finds its fragment;
 * earlier ones are hidden rather than removed, and going back first shows the one below, then
 * pops. Each navigation call (open, close, back, finish, switch activity) first stops the
 * TimerService that startServiceTime may have started. The class also sets the toolbar layout on
 * request, passes Google Play billing callbacks and activity results to the open fragments, and
 * runs a capped runtime-permission request loop.
 */
package by.soldalio.translating;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import by.soldalio.translating.event.EventBusReceiver;
import by.soldalio.translating.fragment.BaseFragment;
import by.soldalio.translating.fragment.CheckWordsPreviousWeekFragment;
import by.soldalio.translating.fragment.CheckWordsSecondFragment;
import by.soldalio.translating.fragment.InCodeFragment;
import by.soldalio.translating.fragment.LearningWordsFragment;
import by.soldalio.translating.fragment.SpeechPerceptionFragment;
import by.soldalio.translating.fragment.SpeechWordFragment;
import by.soldalio.translating.fragment.SpeechWordGrammarFragment;
import by.soldalio.translating.fragment.TotalRecallCheckWordsSecondFragment;
import by.soldalio.translating.fragment.TotalRecallSpeechPerceptionFragment;
import by.soldalio.translating.fragment.TotalRecallWordsAndGrammarFragment;
import by.soldalio.translating.fragment.TranslationOnTheFlyFragment;
import by.soldalio.translating.fragment.WeekListFragment;
import by.soldalio.translating.fragment.WordsAndGrammarFragment;
import by.soldalio.translating.fragment.WordsAndGrammarSecondFragment;
import by.soldalio.translating.fragment.WordsAndGrammarSecondSixFragment;
import by.soldalio.translating.fragment.WritingWordsFragment;
import by.soldalio.translating.service.TimerService;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.view.ToolbarView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base activity of application. Manages navigation between fragments.
 */
public abstract class BaseFragmentNavigatorActivity extends BaseSpiceActivity implements BaseFragment.NavigationHandler, BillingProcessor.IBillingHandler {

    /**
     * The only request code whose results onRequestPermissionsResult handles; repeat requests
     * under it are capped by isCountPermission.
     */
    public static final int PERMISSION_ALL_REQUEST_CODE = 1;
    /**
     * setToolbarMode changes this container's top margin. Its layout params are cast to
     * RelativeLayout.LayoutParams, so the layout must place it in a RelativeLayout.
     */
    protected ViewGroup mContentContainer;
    protected ToolbarView mToolbar;
    protected View mToolbarShadow;

    /**
     * Non-null only while a TimerService started here is running. The same intent is used to stop
     * the service and guards against starting it twice.
     */
    private Intent serviceTime;

    /**
     * Created in onCreate with this activity as the callback handler and released in onDestroy.
     */
    protected BillingProcessor billingProcessor;
    /**
     * Product id of the purchase in progress, kept so onBillingError can retry it. It is cleared
     * on success and when billing initializes.
     */
    private String lastProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewId());

        billingProcessor = new BillingProcessor(this, getString(R.string.billing), this);

        // Views must be mapped before initActions, which dereferences mToolbar.
        mapViews();

        initActions();

        // With saved state, the FragmentManager has already re-added the earlier fragments.
        // Opening the default screen again would stack a duplicate, so the restored ones are only
        // rewired.
        if (savedInstanceState == null) {
            openDefaultFragment();
        } else {
            restoreFragments();
        }
    }

    protected void mapViews() {
        mContentContainer = (ViewGroup) findViewById(R.id.container);
        mToolbar = (ToolbarView) findViewById(R.id.toolbarView);
        mToolbarShadow = findViewById(R.id.toolbarShadow);
    }

    @Override
    public void finishActivity() {
        stopServiceTime();
        BaseFragmentNavigatorActivity.this.finish();
    }

    protected void initActions() {
        // The toolbar's navigation icon acts as the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragmentNavigatorActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void initToolbarDefault() {
        // Reinstalls the same back-press listener as initActions, replacing any other navigation
        // listener set on the toolbar.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragmentNavigatorActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Called only on a fresh start (no saved state) to show the first screen.
     */
    protected abstract void openDefaultFragment();

    /**
     * Re-attaches restored fragments and hides all but the top one.
     */
    protected void restoreFragments() {
        final FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        // Recreated fragments lack the handler and toolbar setup that doOpenFragment normally
        // does, so both are redone here. getFragments may hold nulls, which the instanceof check
        // skips.
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) fragment;
                baseFragment.setNavigationHandler(this);
                baseFragment.initToolbar(mToolbar);
            }
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Hides every entry's fragment except the last, matching the state hideLastFragment leaves
        // after each add. With 3 entries, indices 0 and 1 are hidden.
        for (int i = 0; i < fm.getBackStackEntryCount() - 1; i++) {
            ft.hide(fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName()));
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void openFragment(Class<? extends BaseFragment> className, boolean addToBackStack, Bundle arguments) {
        stopServiceTime();
        doOpenFragment(className, addToBackStack, arguments);
    }

    protected void doOpenFragment(Class<? extends BaseFragment> className, boolean addToBackStack, Bundle arguments, boolean replace) {
        try {
            // Reflection needs a public no-argument constructor. Any failure here or in the
            // transaction is only logged, and no fragment is opened.
            final BaseFragment fragment = className.newInstance();
            fragment.setHasOptionsMenu(true);
            fragment.setArguments(arguments);
            fragment.setNavigationHandler(this);
            fragment.initToolbar(mToolbar);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The same tag names both the fragment and its back-stack entry, which lets the other
            // methods find an entry's fragment with findFragmentByTag.
            final String tag = getTag(fragment);
            // add keeps the fragment below in the container so it can be hidden and later shown
            // again; replace removes what the container holds.
            if (replace) {
                ft.replace(R.id.container, fragment, tag);
            } else {
                ft.add(R.id.container, fragment, tag);
            }
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            // Allows committing after onSaveInstanceState without an exception, at the risk that
            // this change is not restored.
            ft.commitAllowingStateLoss();
            // Posted to the handler, so it runs after the queued commit above has executed and the
            // back stack includes the new entry.
            hideLastFragment(0);
        } catch (Exception e) {
            Log.e(BaseFragmentNavigatorActivity.class.getSimpleName(), Log.getStackTraceString(e), e);
        }

    }

    protected void doOpenFragment(Class<? extends BaseFragment> className, boolean addToBackStack, Bundle arguments) {
        doOpenFragment(className, addToBackStack, arguments, false);
    }

    public void openRootFragment(Class<? extends BaseFragment> className, Bundle arguments, boolean addToBackStack) {
        stopServiceTime();
        final FragmentManager fm = getSupportFragmentManager();
        // Requests an inclusive pop of the entries; the pops are queued, so the replace below runs
        // after the stack has been emptied and the new fragment starts a fresh stack.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack(getSupportFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        doOpenFragment(className, addToBackStack, arguments, true);
    }

    @Override
    public void openRootFragment(Class<? extends BaseFragment> className, Bundle arguments) {
        // The root screen is put on the back stack by default.
        openRootFragment(className, arguments, true);
    }

    @Override
    public void closeFragment(BaseFragment fragment) {
        stopServiceTime();
        // The fragment below is shown and refreshed before the pop, so it is already visible when
        // the top one goes away.
        updateFromBackPressed();
        // Calls the inherited back handling, which pops the top entry. This skips this class's
        // onBackPressed, which would hand closing back to the fragment's onClose.
        super.onBackPressed();
    }

    @Override
    public void openActivity(Intent intent, boolean isClose) {
        stopServiceTime();
        startActivity(intent);
        // With isClose false this activity finishes after starting the new one; with true it stays
        // on the activity stack.
        if (!isClose) {
            BaseFragmentNavigatorActivity.this.finish();
        }
    }

    @SuppressWarnings("TypeMayBeWeakened")
    @Override
    public void setToolbarMode(BaseFragment.NavigationHandler.ToolbarMode mode) {
        // The params object is changed in place, then the container is invalidated.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContentContainer.getLayoutParams();
        // OVER puts the content below a visible toolbar with a shadow; OVERLAP puts it at the top,
        // behind a visible toolbar with no shadow; GONE hides the toolbar so the content fills the
        // height.
        switch (mode) {
            case OVER:
                modeOver(lp);
                break;
            case OVERLAP:
                lp.topMargin = 0;
                mToolbar.setVisibility(View.VISIBLE);
                mToolbarShadow.setVisibility(View.GONE);
                break;
            case GONE:
                lp.topMargin = 0;
                mToolbar.setVisibility(View.GONE);
                mToolbarShadow.setVisibility(View.GONE);
                break;
        }
        mContentContainer.invalidate();
    }

    private void modeOver(RelativeLayout.LayoutParams lp) {
        // Reads the theme's actionBarSize so the margin matches the toolbar height, with 0 if the
        // attribute is not resolved. The TypedArray must be recycled after use.
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = obtainStyledAttributes(attrs);
        lp.topMargin = ta.getDimensionPixelSize(0, 0);
        ta.recycle();
        mToolbar.setVisibility(View.VISIBLE);
        mToolbarShadow.setVisibility(View.VISIBLE);
    }


    protected String getTag(Fragment fragment) {
        // For example, a WeekListFragment with hashCode 42 gets the tag WeekListFragment_42; the
        // hash tells two instances of one class apart in the back stack.
        return fragment.getClass().getSimpleName() + "_" + fragment.hashCode();
    }

    @Override
    public void onBackPressed() {
        stopServiceTime();
        final FragmentManager fm = getSupportFragmentManager();
        // Back never pops here directly. With two or more entries it either finishes the activity
        // (the screens in isScreen) or asks the top fragment to close itself through onClose; with
        // zero or one entry the activity finishes. If the top fragment is not a BaseFragment, back
        // does nothing.
        if (fm.getBackStackEntryCount() > 1) {
            final Fragment fragmentOld = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (isScreen(fragmentOld)) return;
            if (fragmentOld instanceof BaseFragment) {
                ((BaseFragment) fragmentOld).onClose();
            }
        } else {
            finish();
        }
    }

    /**
     * Has a side effect: for any of the fourteen classes checked by the five helpers below, it
     * finishes the activity and returns true so the caller stops.
     */
    private boolean isScreen(Fragment fragmentOld) {
        if (isFirstScreen(fragmentOld) || isSecondScreen(fragmentOld) || isThirthScreen(fragmentOld)) {
            finish();
            return true;
        }
        if (isFifthScreen(fragmentOld) || isForthScreen(fragmentOld)) {
            finish();
            return true;
        }
        return false;
    }


    private boolean isFifthScreen(Fragment fragment) {
        return fragment instanceof WritingWordsFragment ||
                fragment instanceof SpeechWordFragment;
    }

    private boolean isForthScreen(Fragment fragment) {
        return fragment instanceof WordsAndGrammarSecondSixFragment ||
                fragment instanceof CheckWordsSecondFragment ||
                fragment instanceof LearningWordsFragment;
    }

    private boolean isThirthScreen(Fragment fragment) {
        return fragment instanceof WordsAndGrammarSecondFragment ||
                fragment instanceof TranslationOnTheFlyFragment  ||
                fragment instanceof CheckWordsPreviousWeekFragment;
    }

    private boolean isSecondScreen(Fragment fragment) {
        return fragment instanceof SpeechWordGrammarFragment ||
                fragment instanceof SpeechPerceptionFragment ||
                fragment instanceof WordsAndGrammarFragment;
    }

    private boolean isFirstScreen(Fragment fragment) {
        return fragment instanceof TotalRecallWordsAndGrammarFragment ||
                fragment instanceof TotalRecallCheckWordsSecondFragment ||
                fragment instanceof TotalRecallSpeechPerceptionFragment;
    }

    /**
     * Hides the fragment of the second-from-top entry, so that only the newest one stays visible.
     * With 3 entries, index 1 is hidden; with one entry nothing happens.
     */
    protected void hideLastFragment(final long delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                if (fm.getBackStackEntryCount() > 1) {
                    ft.hide(fm.findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName()));
                    ft.commitAllowingStateLoss();
                }
            }
        }, delayMillis);
    }

    /**
     * Called before the top entry is popped; it shows and refreshes the fragment that will be on
     * top next.
     */
    protected void updateFromBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            Fragment fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName());
            if (fragment instanceof SpeechWordGrammarFragment) {
                // A SpeechWordGrammarFragment is skipped and the entry one lower is used. With 2
                // entries, 2 - 3 = -1 is clamped to 0, which is the same entry again.
                int num = fm.getBackStackEntryCount() - 3;
                int itemNum = num < 0 ? 0 : num;
                fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(itemNum).getName());
            }
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onResumeFromBackStack();
                ((BaseFragment) fragment).initToolbar(mToolbar);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(getClass().getSimpleName(), "requestCode->" + requestCode + "   resultCode->" + resultCode);
        // Billing gets the result first. Then every fragment sees it too, skipping the null slots
        // that getFragments can contain.
        billingProcessor.handleActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a stopped activity gets no events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Stops voice playback when the activity leaves the screen.
        VoiceService.getInstance().stopMedia();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Catch-all handler; EventBus registration needs the class to have at least one onEvent
     * method.
     */
    @EventBusReceiver
    public void onEvent(Object event) {
    }

    @Override
    public void startServiceTime(int numWeek) {
        // While a timer is already running, later calls are ignored, even with another week
        // number.
        if (serviceTime == null) {
            serviceTime = new Intent(this, TimerService.class);
            serviceTime.putExtra("week_number", numWeek);
            startService(serviceTime);
        }
    }

    @Override
    public void stopServiceTime() {
        // Clearing the field makes repeated calls harmless, since every navigation path calls
        // this.
        if (serviceTime != null) {
            stopService(serviceTime);
            serviceTime = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) billingProcessor.release();
        stopServiceTime();
        super.onDestroy();
    }


    public void purchare(String p) {
        lastProduct = p;
        // Refreshes the owned list so isPurchased reflects Play's current state.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // An owned product is consumed first and bought again only if consuming succeeds, so the
        // same product can be bought repeatedly; if consuming fails, no purchase starts.
        if (billingProcessor.isPurchased(p)) {
            if (billingProcessor.consumePurchase(p)) {
                billingProcessor.purchase(BaseFragmentNavigatorActivity.this,p);
            }
        }else{
            billingProcessor.purchase(BaseFragmentNavigatorActivity.this,p);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Passes the purchase to each open InCodeFragment, then clears the pending product so no
        // retry happens.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InCodeFragment)
                ((InCodeFragment) fragment).onProductPurchased(details);
        }
        lastProduct=null;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // Only these two product ids are checked. For each canceled one, the first
        // WeekListFragment found is told, so with both canceled it is notified twice.
        List<String> check = Arrays.asList("pay_with_code", "pay_no_code");
        for (String s : check) {
            TransactionDetails td = billingProcessor.getPurchaseTransactionDetails(s);
            if (td != null) {
                if (td.purchaseInfo.purchaseData.purchaseState == PurchaseState.Canceled) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof WeekListFragment) {
                            ((WeekListFragment) fragment).onCancelPay();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Error code 8 while a product is pending restarts purchare for that product.
        if (errorCode == 8&&lastProduct!=null) {
            purchare(lastProduct);
        }
        // Without a throwable, open InCodeFragments are told through uploadHide; with one, its
        // message is shown as a toast.
        if (error == null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof InCodeFragment)
                    ((InCodeFragment) fragment).uploadHide();

            }
        } else {
            try {
                Toast.makeText(BaseFragmentNavigatorActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    @Override
    public void onBillingInitialized() {
        lastProduct=null;
    }

    /**
     * Permission
     */

    private boolean isStartPermission = false;
    /**
     * Counts results for PERMISSION_ALL_REQUEST_CODE since the last initPermission, granted or
     * not.
     */
    private int isCountPermission = 0;

    public void initPermission() {
        // Resetting the counter lifts the cap in requestPermissions so a new round can start.
        isCountPermission = 0;
    }

    public List<String> checkPermission(List<String> permissionsRequested) {
        // Also clears the pending-dialog flag. The returned list holds only permissions not yet
        // granted and is empty when all are granted.
        isStartPermission = false;
        List<String> permission_list = new ArrayList<>();
        for (String aPermissionsRequested : permissionsRequested) {
            if (ContextCompat.checkSelfPermission(BaseFragmentNavigatorActivity.this, aPermissionsRequested) != PackageManager.PERMISSION_GRANTED) {
                permission_list.add(aPermissionsRequested);
            }
        }
        return permission_list;
    }

    public void requestPermissions(List<String> permission_list, int whatPermissionRequest) {
        String[] permissions = new String[permission_list.size()];
        permission_list.toArray(permissions);
        // Trace after initPermission: requests run at counts 0, 1 and 2. After the third result
        // the count is 3, so the next request only shows the error toast. This gives at most three
        // dialogs per round.
        if (isCountPermission > 2 && whatPermissionRequest == PERMISSION_ALL_REQUEST_CODE) {
            Toast.makeText(this, getString(R.string.error_full_permission), Toast.LENGTH_SHORT).show();
            return;
        }
        // Keeps a second system dialog from opening while one is pending; the flag is cleared when
        // its result arrives.
        if (!isStartPermission) {
            ActivityCompat.requestPermissions(BaseFragmentNavigatorActivity.this, permissions, whatPermissionRequest);
            isStartPermission = true;
        }
    }

    private boolean isComplitePermission(int[] grantResults) {
        int goodPermission = 0;
        for (int grandResult : grantResults) {
            if (grandResult == PackageManager.PERMISSION_GRANTED) {
                goodPermission++;
            }
        }
        // True only if every result is GRANTED: [GRANTED, DENIED] gives 1 >= 2, false. An empty
        // array would give true, which is why the caller checks the length first.
        return goodPermission >= grantResults.length;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_ALL_REQUEST_CODE) {
            reqPermisiion(requestCode, permissions, grantResults);
        }
    }

    private void reqPermisiion(int requestCode, String[] permissions, int[] grantResults) {
        isCountPermission++;
        if (grantResults.length > 0 && isComplitePermission(grantResults)) {
            isStartPermission = false;
        } else {
            isStartPermission = false;
            List<String> pemission = new ArrayList<>();
            // Only the denied permissions are requested again, subject to the cap in
            // requestPermissions.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    pemission.add(permissions[i]);
                }
            }
            if (!pemission.isEmpty()) {
                requestPermissions(pemission, requestCode);
            }
        }
    }
    /**
     * End permission
     */
    protected int getContentViewId() {
        // The layout must contain the container, toolbarView and toolbarShadow ids that mapViews
        // looks up.
        return R.layout.activity_main;
    }

}
