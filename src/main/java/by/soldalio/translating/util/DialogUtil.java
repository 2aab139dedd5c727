/*
 * Builds and shows Android alert dialogs on a given Activity, keeping static references to the
 * current question and info dialogs so later calls can close them. Each show method for those two
 * kinds cancels the dialog held in its field before storing the new one. The volume and next-week
 * dialogs are shown without being tracked. Question and info dialogs share the dialog_question
 * layout, hiding its image, second button or text lines and tinting its background per kind.
 */
package by.soldalio.translating.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.event.CloseClickEvent;
import by.soldalio.translating.service.VoiceService;

import de.greenrobot.event.EventBus;

public class DialogUtil {

    /**
     * Each static field holds the last dialog of its kind. The cancel methods clear a field only
     * when cancel() throws, so after a normal cancel it still references the closed dialog.
     */
    private static ProgressDialog progressDialog;
    private static AlertDialog infoDialog;
    private static AlertDialog questionDialog;

    private DialogUtil() {

    }

    /**
     * Закрыть диалог
     */
    public static void cancelNotCancelableProgressDialog() {
        cancelProgressDialog();
    }

    /**
     * Закрыть диалог
     */
    public static void cancelProgressDialog() {
        // Does nothing while progressDialog is null. An exception from cancel() is logged and the
        // reference dropped, rather than being passed to the caller.
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
            } catch (Exception e) {
                Log.e(DialogUtil.class.getSimpleName(), e.getMessage(), e);
                progressDialog = null;
            }
        }
    }

    /**
     * Закрыть диалог
     */
    public static void cancelInfoDialog() {
        if (infoDialog != null) {
            try {
                infoDialog.cancel();
            } catch (Exception e) {
                Log.e(DialogUtil.class.getSimpleName(), e.getMessage(), e);
                infoDialog = null;
            }
        }
    }

    /**
     * Shows a yes/no dialog with an HTML title. The buttons run only the given listeners and do
     * not close the dialog themselves, so each listener should call cancelQuestionDialog, as those
     * in showCloseDialog do. Back press closes it without calling either listener.
     */
    public static void showCustomQuestionDialog(final Activity context, final String title,
                                                final View.OnClickListener onOkListener,
                                                final View.OnClickListener onCancelListener) {

        // Replaces any earlier question dialog, so only one is open through this field.
        if (questionDialog != null) {
            try {
                questionDialog.cancel();
            } catch (Exception e) {
                Log.e(DialogUtil.class.getSimpleName(), e.getMessage(), e);
                questionDialog = null;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.shareDialogStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies the window; the image slot is
        // hidden for this plain question form.
        View layout = inflater.inflate(R.layout.dialog_question, null);
        layout.findViewById(R.id.imgTitle).setVisibility(View.GONE);
        TextView titleView = (TextView) layout.findViewById(R.id.txtTitle);
        // Html.fromHtml lets the title carry markup such as the ColorUtil font tags; the info
        // dialogs set their titles as plain text.
        titleView.setText(Html.fromHtml(title));
        LinearLayout btnCancel = (LinearLayout) layout.findViewById(R.id.btnCancel);
        LinearLayout btnOk = (LinearLayout) layout.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(onCancelListener);
        btnOk.setOnClickListener(onOkListener);
        builder.setView(layout);
        builder.setCancelable(true);
        questionDialog = builder.create();
        questionDialog.show();
    }

    /**
     * Shown without storing a reference, so no cancel method here can close it; its OK button just
     * dismisses it. The warning string is parsed as HTML.
     */
    public static void showVolumeDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(Html.fromHtml(context.getString(R.string.warning_volume)));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows a green result dialog with a star image. Its only button runs onOkListener, which must
     * close the dialog itself, for example through cancelInfoDialog; back press also closes it.
     */
    public static void showCompliteInfoDialog(Activity context, final String title,
                                              final View.OnClickListener onOkListener,
                                              final int starLevel) {
        // Closes any tracked info dialog first, since infoDialog is reassigned below.
        cancelInfoDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.shareDialogStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_question, null);
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.llMain);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.green_back));
        ImageView image = (ImageView) layout.findViewById(R.id.imgTitle);

        // starLevel 0 to 3 picks a star drawable; any other value leaves imgTitle with whatever
        // the layout gives it.
        switch (starLevel) {
            case 0:
                image.setImageResource(R.drawable.star_zero);
                break;
            case 1:
                image.setImageResource(R.drawable.star_one);
                break;
            case 2:
                image.setImageResource(R.drawable.star_two);
                break;
            case 3:
                image.setImageResource(R.drawable.star_three);
                break;
        }

        TextView titleView = (TextView) layout.findViewById(R.id.txtTitle);
        titleView.setText(title);
        LinearLayout btnCancel = (LinearLayout) layout.findViewById(R.id.btnCancel);
        // Cancel is hidden, so the dialog has a single OK action.
        btnCancel.setVisibility(View.GONE);
        LinearLayout btnOk = (LinearLayout) layout.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(onOkListener);
        builder.setView(layout);
        builder.setCancelable(true);
        infoDialog = builder.create();
        infoDialog.show();
    }

    /**
     * Same untracked pattern as showVolumeDialog, with the next-week warning text.
     */
    public static void showNextWeekDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(Html.fromHtml(context.getString(R.string.warning_next_week)));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Red dialog that also shows rusText in txtRus and engText in txtEng; tapping txtEng plays
     * idMP3 through VoiceService. It closes through the OK handler set in initDialog or by back
     * press, and either way listener runs.
     */
    public static void showLoseInfoDialog(Activity context,
                                          final String title,
                                          final DialogInterface.OnDismissListener listener,
                                          final String rusText,
                                          final String engText,
                                          final long idMP3) {
        cancelInfoDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.shareDialogStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_question, null);
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.llMain);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.red_back));
        layout.findViewById(R.id.imgTitle).setVisibility(View.GONE);
        final TextView txtRus = (TextView) layout.findViewById(R.id.txtRus);
        final TextView txtEng = (TextView) layout.findViewById(R.id.txtEng);
        txtRus.setVisibility(View.VISIBLE);
        txtEng.setVisibility(View.VISIBLE);
        txtEng.setText(engText);
        txtRus.setText(rusText);
        txtEng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceService.getInstance().playMedia(idMP3);
            }
        });

        // initDialog sets the title and buttons and shows the dialog; the three-argument overload
        // shares it.
        initDialog(layout, title, builder, listener);
    }

    /**
     * Common tail of both showLoseInfoDialog overloads: it sets a plain-text title, hides Cancel
     * and makes OK close infoDialog. listener is set as the dismiss listener, so it runs whether
     * the dialog is closed with OK or by back press.
     */
    private static void initDialog(View layout, String title, AlertDialog.Builder builder, DialogInterface.OnDismissListener listener) {
        TextView titleView = (TextView) layout.findViewById(R.id.txtTitle);
        titleView.setText(title);
        LinearLayout btnCancel = (LinearLayout) layout.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        LinearLayout btnOk = (LinearLayout) layout.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() triggers listener; the cancelInfoDialog call that follows targets an
                // already dismissed dialog.
                infoDialog.dismiss();
                cancelInfoDialog();
            }
        });
        builder.setView(layout);
        builder.setCancelable(true);
        // The field is set and the dismiss listener attached before show(), so both are in place
        // by the time the user can close the dialog.
        infoDialog = builder.create();
        infoDialog.setOnDismissListener(listener);
        infoDialog.show();
    }

    /**
     * Three-argument form: the same red dialog with only a title and OK, and no text lines.
     */
    public static void showLoseInfoDialog(Activity context,
                                          final String title,
                                          final DialogInterface.OnDismissListener listener) {
        cancelInfoDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.shareDialogStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_question, null);
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.llMain);
        linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red_back));
        layout.findViewById(R.id.imgTitle).setVisibility(View.GONE);

        initDialog(layout, title, builder, listener);
    }

    /**
     * Unlike the other cancel methods, this one catches only IllegalArgumentException and
     * NullPointerException; any other exception from cancel() propagates to the caller.
     */
    public static void cancelQuestionDialog() {
        if (questionDialog != null) {
            try {
                questionDialog.cancel();
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.e(DialogUtil.class.getSimpleName(), e.getMessage(), e);
                questionDialog = null;
            }
        }
    }


    /**
     * Shows a question dialog with the dialog_exercise_close text. OK closes it and posts
     * CloseClickEvent.UPDATE to the default EventBus; Cancel only closes it.
     */
    public static void showCloseDialog(Activity activity) {
        final View.OnClickListener onOkListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelQuestionDialog();
                EventBus.getDefault().post(CloseClickEvent.UPDATE);
            }
        };

        final View.OnClickListener onCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelQuestionDialog();
            }
        };

        String message = activity.getResources().getString(R.string.dialog_exercise_close);
        showCustomQuestionDialog(activity, message, onOkListener, onCancelListener);
    }
}
