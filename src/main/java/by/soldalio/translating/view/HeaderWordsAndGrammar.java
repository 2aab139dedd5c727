/*
 * Header above a words-and-grammar exercise. It shows the Russian sentence with its note, rebuilds
 * the English answer as colored HTML as words are revealed, and lists word comments that underline
 * their word and play its audio when tapped. setModel must come first: it stores the model and
 * picks the end mark and the first English sentence. setTextAnswer then redraws the answer and
 * comments for the first sizeV words. addEndSymbol finishes the answer, after which tapping it
 * plays the whole sentence.
 */
package by.soldalio.translating.view;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.model.SentenceComment;
import by.soldalio.translating.service.VoiceService;

import java.util.List;

public class HeaderWordsAndGrammar extends LinearLayout implements View.OnClickListener {
    public static final String TAG_FONT_LEMON = "<font color=\"#D4FCB8\" size=\"34\">";//LEMON
    public static final String TAG_FONT_LILAC = "<font color=\"#c8a2c8\" size=\"34\">";
    public static final String TAG_FONT_END = "</font>";//DEFAULT
    private SentenceRus mModel;
    private TextView txtText;
    private TextView txtTitle;
    private TextView wordPosition;
    private TextView wordTime;

    private TextView edtContent;
    private ScrollView scComment;
    private LinearLayout llComment;
    private LinearLayout llCommentRoot;
    private ImageView imgSep;

    private SentenceEng sentence;
    private String endSymbol = "";
    /**
     * Last answer HTML without its trailing space or closing tag, reused by addEndSymbol.
     */
    private String textAnswerRoot = "";
    /**
     * Set by addEndSymbol; until then, tapping the answer does nothing.
     */
    private boolean isEndPhrase = false;
    private boolean isShowComment = true;

    public HeaderWordsAndGrammar(Context context, boolean isShowComment) {
        super(context);
        mapView();
        this.isShowComment = isShowComment;
    }

    public void mapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.header_words_and_grammar, this, true);
        txtText = (TextView) findViewById(R.id.txtText);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        edtContent = (TextView) findViewById(R.id.edtContent);
        scComment = (ScrollView) findViewById(R.id.scComment);
        imgSep = (ImageView) findViewById(R.id.imgSep);
        llCommentRoot = (LinearLayout) findViewById(R.id.llCommentRoot);
        llComment = (LinearLayout) findViewById(R.id.llComment);
        edtContent.setOnClickListener(this);
        llCommentRoot.setVisibility(GONE);
        wordPosition = (TextView) findViewById(R.id.wordPosition);
        wordTime = (TextView) findViewById(R.id.wordTime);
    }

    public void setModel(SentenceRus modelRus) {
        mModel = modelRus;
        String text = mModel.getValue();
        txtTitle.setText(text);

        String commentRus = mModel.getText();
        txtText.setText(commentRus);
        // An empty note hides its row and lets the scroll area wrap its content; otherwise the
        // area takes the fixed height_header size.
        txtText.setVisibility(commentRus.isEmpty() ? View.GONE : View.VISIBLE);
        endSymbol = "";
        isEndPhrase = false;
        scComment.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                commentRus.isEmpty() ? ViewGroup.LayoutParams.WRAP_CONTENT : getResources().getDimensionPixelOffset(R.dimen.height_header)));
        int startPos = text.indexOf('(');
        int endPos = text.indexOf(')');

        // Removes the text from the first '(' through the first ')' so bracketed punctuation
        // cannot pick the end mark; e.g. "Go (now)!" becomes "Go !".
        if (startPos != -1 && endPos != -1) {
            StringBuilder builder = new StringBuilder();
            builder.append(text.substring(0, startPos));
            try {
                builder.append(text.substring(endPos + 1, text.length()));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
            text = builder.toString();
        }

        // Later checks overwrite earlier ones, so "..." beats ".", which beats "?", which beats
        // "!"; e.g. "Really?!" gives "?". A mark counts at any position, not only at the end.
        if (text.contains("!")) {
            endSymbol = "!";
        }
        if (text.contains("?")) {
            endSymbol = "?";
        }
        if (text.contains(".")) {
            endSymbol = ".";
        }
        if (text.contains("...")) {
            endSymbol = "...";
        }
        // This sentence's audio is what tapping the finished answer plays; the English list must
        // not be empty.
        sentence = mModel.getSentenceEngList().get(0);
    }

    public void addEndSymbol() {
        isEndPhrase = true;
        // textAnswerRoot still ends inside the lemon font, so the mark is written before the
        // closing tag.
        edtContent.setText(Html.fromHtml(textAnswerRoot + endSymbol + TAG_FONT_END));
    }

    private String isPoint(StringBuilder sb, final int sentenceIndex) {
        String text = mModel.getSentenceEngList().get(sentenceIndex).getValue();
        String textAnswer = sb.substring(0, sb.length() - 1);
        if (text.length() > textAnswer.length()) {
            String s = text.substring(textAnswer.length(), textAnswer.length() + 1);
            if (",".equals(s) || ";".equals(s)) {
                // The mark joins the plain answer before its trailing space, so later words keep
                // their positions in the English text.
                sb.insert(sb.length() - 1, s);
                return s;
            }
        }
        return "";
    }

    /**
     * sizeV is the number of revealed words, and sentenceIndex picks the English sentence used
     * for punctuation. Article words turn lilac, closing and reopening the lemon tag.
     */
    public void setTextAnswer(List<SentenceComment> comments, final int sizeV, final int sentenceIndex) {
        edtContent.setText("");
        // sbUnBold holds the plain words that isPoint measures against the English text; sbBold
        // holds the HTML that is shown.
        StringBuilder sbUnBold = new StringBuilder("");
        StringBuilder sbBold = new StringBuilder("");
        for (int i = 0; i < sizeV; i++) {
            SentenceComment split = comments.get(i);
            if (split.isShowArticle()) {
                sbUnBold.append(split.getWord() + " ");
                sbBold.append(TAG_FONT_END + " " + TAG_FONT_LILAC + split.getWord() + isPoint(sbUnBold, sentenceIndex) + TAG_FONT_END + " " + TAG_FONT_LEMON + " ");
            } else {
                // The lemon font opens here only when the first word is not an article; a leading
                // article opens the lemon font after itself instead.
                if (i == 0) {
                    sbBold.append(TAG_FONT_LEMON + " ");
                }
                sbUnBold.append(split.getWord() + " ");
                sbBold.append(split.getWord() + isPoint(sbUnBold, sentenceIndex) + " ");
            }
        }
        // Taken without the trailing space and before any closing tag, for addEndSymbol; sizeV
        // must be at least 1, since an empty builder makes this substring throw.
        textAnswerRoot = sbBold.substring(0, sbBold.length() - 1);
        // The lemon font closes only once every word is shown; e.g. 5 comments with sizeV 3 leave
        // it open, while sizeV 5 closes it.
        if (comments.size() <= sizeV) {
            sbBold.append(TAG_FONT_END);
        }
        edtContent.setText(Html.fromHtml(sbBold.toString()));
        initCommentView(comments, sizeV);
    }

    /**
     * Rebuilds the comment rows for the first sizeV words. The carried text starts as the first
     * word's sentence comment and passes through initCommentViewI. Each word that gets null back
     * receives a row built from its own comment or the carried text. The separator shows once any
     * row exists.
     */
    protected void initCommentView(List<SentenceComment> comments, int sizeV) {
        llComment.removeAllViews();
        // Rows are cleared even when comments are hidden, so no stale rows remain.
        if (!isShowComment) return;
        String text = "";

        text = comments.get(0).getSentence().getComment();
        RelativeLayout item = null;
        boolean isCommentAdded = false;

        for (int i = 0; i < sizeV; i++) {
            final SentenceComment split = comments.get(i);
            String textT = initCommentViewI(split, text, comments, sizeV, i);
            if (textT == null) {
                    item = addComment(split, text);
                llComment.addView(item);
                isCommentAdded = true;
            } else {
                text = textT;
            }
        }
        imgSep.setVisibility(item == null ? View.GONE : View.VISIBLE);
        if (item != null && !isCommentAdded) {
            llComment.addView(item);
        }
    }

    /**
     * Returns null to request a row, otherwise the text to carry on. While words remain and this
     * is not the last revealed word, it only fills empty carried text from this word's comment.
     * The last revealed word, or any word once all are shown, gets a row if its comment is
     * non-empty and isShowComment is set. E.g. with 4 comments and sizeV 2, position 0 only
     * carries text and position 1 may get a row.
     */
    protected String initCommentViewI(SentenceComment split, String text, List<SentenceComment> comments, int sizeV, int position) {
        if (comments.size() > sizeV && position < sizeV - 1) {
            if (text.isEmpty() && !split.getSentence().getComment().isEmpty()) {
                text = split.getSentence().getComment();
            }
        } else {
            if (!split.getSentence().getComment().isEmpty()) {
                if (split.isShowComment()) return null;
            }
        }
        return text;
    }

    private RelativeLayout addComment(final SentenceComment split, String text) {
        RelativeLayout viewV = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_part_comment, null, false);
        TextView txt = (TextView) viewV.findViewById(R.id.text);
        // The word's own comment wins; the carried text is used only when that comment is empty.
        Spanned html = Html.fromHtml(!split.getSentence().getComment().isEmpty() ? split.getSentence().getComment() : text);
        txt.setText(html);
        viewV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                underlineWord(split);
            }
        });
        // Shows the comment panel, which mapView starts hidden.
        llCommentRoot.setVisibility(View.VISIBLE);
        return viewV;
    }

    public void underlineWord(SentenceComment split) {
        if (edtContent.getText().toString().isEmpty()) return;
        SpannableString text = new SpannableString(edtContent.getText());
        // The first substring match in the displayed answer is underlined.
        int st = text.toString().indexOf(split.getWord());
        int len = st + split.getWord().length();
        text.setSpan(new UnderlineSpan(), st, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        edtContent.setText(text);
        VoiceService.getInstance().playMedia(split.getSentence().getMp3Id());
        // remove the underline again after a short delay
        edtContent.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SpannableString text = new SpannableString(edtContent.getText());
                        int length = text.length();
                        // Only underline spans are removed; any other spans on the text stay.
                        for (Object o : text.getSpans(0, length, Object.class)) {
                            if (o instanceof UnderlineSpan) {
                                text.removeSpan(o);
                            }
                        }
                        edtContent.setText(text);
                    }
                });
            }
        }, 1500L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edtContent:
                // The full sentence plays only after addEndSymbol has marked the phrase finished.
                if (!isEndPhrase) return;
                playFull();
                break;
        }
    }

    private void playFull(){
        VoiceService.getInstance().stopMedia();
        VoiceService.getInstance().playMedia(sentence.getMp3Id());
    }

    public TextView getWordTime() {
        return wordTime;
    }

    public TextView getWordPosition() {
        return wordPosition;
    }

}
