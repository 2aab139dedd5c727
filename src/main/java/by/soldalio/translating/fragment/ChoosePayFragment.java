/*
 * Payment method screen: it shows the price for each of two payment options and opens
 * InCodeFragment with a mode flag that tells which one was chosen. Prices come from Settings and
 * are read again each time the screen returns from the back stack.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.util.Settings;
import by.soldalio.translating.view.ToolbarView;

public class ChoosePayFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Prices for the btnGp option, without and with a partner code.
     */
    public static final int G_FULL_COST = 550;
    public static final int G_MIN_COST = 500;
    /**
     * Prices for the btnYa option, without and with a partner code, used only when Settings holds
     * no weekly cost.
     */
    public static final int YA_FULL_COST = 380;
    public static final int YA_MIN_COST = 350;
    private TextView txtGpCost;
    private TextView txtYaCost;
    private ImageView btnYa;
    private ImageView btnGp;

    @Override
    public void initToolbar(ToolbarView view) {
        super.initToolbar(view);
        mToolbar.setText(R.string.pay_choose_title_main);
    }

    @Override
    protected void mapViews(View rootView) {
        btnGp = (ImageView) rootView.findViewById(R.id.btnGp);
        btnYa = (ImageView) rootView.findViewById(R.id.btnYa);
        txtGpCost = (TextView) rootView.findViewById(R.id.txtGpCost);
        txtYaCost = (TextView) rootView.findViewById(R.id.txtYaCost);

        SpannableString spanString = new SpannableString(getString(R.string.pay_choose_gp_content));
        // Underlines characters 56 to 75 of the string; SpannableString.setSpan throws if the text
        // is shorter than 76 characters.
        spanString.setSpan(new UnderlineSpan(), 56, 76, 0);

        TextView txtLink = (TextView) rootView.findViewById(R.id.txtContent);
        txtLink.setText(spanString);
    }

    @Override
    protected void initActions() {
        btnGp.setOnClickListener(this);
        btnYa.setOnClickListener(this);
        initCost();
    }

    @Override
    public void onResumeFromBackStack() {
        super.onResumeFromBackStack();
        initCost();
    }

    private void initCost() {
        Settings settings = Settings.getInstance(getActivity());
        // An empty partner code means the full price, and any other code the lower one.
        txtGpCost.setText(getString(R.string.pay_choose_money, settings.getCodePartner().isEmpty() ? G_FULL_COST : G_MIN_COST));

        int cost;
        // A stored weekly cost overrides both constants.
        if(settings.getCostWeek() != null){
            cost = settings.getCostWeek();
        }else{
            cost = settings.getCodePartner().isEmpty() ? YA_FULL_COST : YA_MIN_COST;
        }

        txtYaCost.setText(getString(R.string.pay_choose_money, cost));
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.btnGp:
                // true marks btnGp and false marks btnYa; any other view opens InCodeFragment
                // without the flag.
                args.putBoolean("mode", true);
                break;
            case R.id.btnYa:
                args.putBoolean("mode", false);
                break;
            default:
                break;
        }

        mNavigationHandler.openFragment(InCodeFragment.class, true, args);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_choose_pay;
    }
}
