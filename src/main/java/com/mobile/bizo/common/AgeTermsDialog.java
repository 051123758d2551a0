/*
 * Shows a fullscreen dialog that cannot be cancelled, pairing GDPR terms text with a choice of one
 * of three user ages. The accept and reject buttons pass the dialog to an AgeTermsCallback only
 * after an age is picked; without one they show a warning and highlight the age container. The
 * chosen age is kept in selectedAge, saved in instance state by enum name and restored in onCreate
 * before the UI is built.
 */
package com.mobile.bizo.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.ButtonPairStyler;

import com.mobile.bizo.applibrary.R;

public class AgeTermsDialog extends Dialog {
    /**
     * The Bundle key holds the chosen age's enum name, or an empty string when none is chosen.
     */
    protected static final String SELECTED_AGE_SAVE_KEY = "selectedAge";

    protected AgeTermsCallback callback;
    protected AppLibraryActivity.UserAge selectedAge;
    /**
     * The info button and the missing-age warning share one toast slot; cancelling it before each
     * new toast stops repeated taps from queueing messages.
     */
    protected Toast previousToast;

    protected TextView termsTV;
    protected TextFitTextView acceptTV;
    protected TextFitTextView rejectTV;
    protected ImageView ageTermsInfoButton;
    protected ViewGroup agesContainer;
    protected CheckedTextView ageAdultTV;
    protected CheckedTextView ageTeenTV;
    protected CheckedTextView ageChildTV;

    public AgeTermsDialog(Context context) {
        super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    }

    public AgeTermsCallback getCallback() {
        return callback;
    }

    public int getLayoutId() {
        return R.layout.age_terms_dialog;
    }

    public AppLibraryActivity.UserAge getSelectedAge() {
        return selectedAge;
    }

    /**
     * Both buttons do nothing until an age is picked; once one is set, they pass this dialog to
     * the callback, and a null callback makes the tap a no-op.
     */
    protected void initAcceptRejectButtons(Bundle savedInstanceState) {
        acceptTV = (TextFitTextView) findViewById(R.id.ageterms_accept);
        acceptTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showNoAgeSelectedToastIfNecessary()) {
                    return;
                }

                if (callback != null) {
                    callback.onTermsAccepted(AgeTermsDialog.this);
                }
            }
        });

        rejectTV = (TextFitTextView) findViewById(R.id.ageterms_reject);
        rejectTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showNoAgeSelectedToastIfNecessary()) {
                    return;
                }

                if (callback != null) {
                    callback.onTermsRejected(AgeTermsDialog.this);
                }
            }
        });

        ButtonPairStyler bps = new ButtonPairStyler();
        bps.apply(acceptTV, rejectTV);
    }

    /**
     * The handler reads all three option fields at tap time, so initAgeUI must have assigned them;
     * checking only the tapped view makes the options behave like radio buttons, then the age is
     * stored and the warning highlight cleared.
     */
    protected CheckedTextView initAgeOption(int viewId, AppLibraryActivity.UserAge age) {
        final CheckedTextView tv = (CheckedTextView) findViewById(viewId);
        Util.adjustTextSize(tv, 0.55f);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView[] ageOptions = new CheckedTextView[]{ageAdultTV, ageTeenTV, ageChildTV};
                for (CheckedTextView ctv : ageOptions) {
                    ctv.setChecked(ctv == tv);
                }
                selectedAge = age;
                agesContainer.setSelected(false);
            }
        });
        return tv;
    }

    protected void initAgeUI(Bundle savedInstanceState) {
        ageTermsInfoButton = (ImageView) findViewById(R.id.ageterms_age_info);
        ageTermsInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = getContext().getString(R.string.ageterms_age_info);
                // With no selection the hint adds that no age has been chosen yet.
                if (!isAgeSelected()) {
                    text = text + " " + getContext().getString(R.string.ageterms_age_none_selected);
                }
                if (previousToast != null) {
                    previousToast.cancel();
                }
                previousToast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                previousToast.show();
            }
        });

        agesContainer = (ViewGroup) findViewById(R.id.ageterms_ages_container);
        // Adult, teen and child views map to _18_AND_MORE, _12_15 and _7_11 respectively.
        ageAdultTV = initAgeOption(R.id.ageterms_age_adult, AppLibraryActivity.UserAge._18_AND_MORE);
        ageTeenTV = initAgeOption(R.id.ageterms_age_teen, AppLibraryActivity.UserAge._12_15);
        ageChildTV = initAgeOption(R.id.ageterms_age_child, AppLibraryActivity.UserAge._7_11);
    }

    protected void initTerms(Bundle savedInstanceState) {
        AppLibraryApp app = (AppLibraryApp) getContext().getApplicationContext();
        termsTV = (TextView) findViewById(R.id.ageterms_terms);
        Util.adjustTextSize(termsTV, app.getAgeTermsTextHeightMult());

        // The text is the app's GDPR HTML, a blank line, then the personalized-data string filled
        // with its three parts and the privacy policy URL; both halves are parsed as HTML so their
        // links survive.
        Spanned ageTerms = Html.fromHtml(app.getGDPRMessage());
        String privacyPolicyUrl = app.getGDPRAdPolicyUrl();

        Spanned byProceedingTerms = Html.fromHtml(getContext().getString(R.string.gdpr_personalized_data_base,
                getContext().getString(R.string.gdpr_personalized_data_1),
                getContext().getString(R.string.gdpr_personalized_data_2),
                getContext().getString(R.string.gdpr_personalized_data_3),
                privacyPolicyUrl));

        termsTV.setText(TextUtils.concat(ageTerms, "\n\n", byProceedingTerms));

        //To add support of links
        termsTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected boolean isAgeSelected() {
        return selectedAge != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // With back press and outside taps ignored, the accept and reject buttons are the dialog's
        // own exits.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        if (savedInstanceState != null) {
            // An empty or unknown saved name makes valueOf throw IllegalArgumentException, which
            // is caught so that selectedAge stays null.
            try {
                selectedAge = AppLibraryActivity.UserAge.valueOf(savedInstanceState.getString(SELECTED_AGE_SAVE_KEY, ""));
            } catch (IllegalArgumentException e) {
                // not saved
            }
        }

        // The age UI is built first, so agesContainer and the option fields exist before the
        // buttons that use them can be tapped.
        initAgeUI(savedInstanceState);
        initTerms(savedInstanceState);
        initAcceptRejectButtons(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putString(SELECTED_AGE_SAVE_KEY, selectedAge != null ? selectedAge.name() : "");
        return state;
    }

    public void setCallback(AgeTermsCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns true when the caller must stop. It shows a short warning in place of any earlier
     * toast and marks the age container selected so its selected state can be styled until an
     * option is picked.
     */
    protected boolean showNoAgeSelectedToastIfNecessary() {
        if (!isAgeSelected()) {
            if (previousToast != null) {
                previousToast.cancel();
            }
            previousToast = Toast.makeText(getContext(), R.string.ageterms_age_none_selected, Toast.LENGTH_SHORT);
            previousToast.show();
            agesContainer.setSelected(true);
            return true;
        }
        return false;
    }

    public interface AgeTermsCallback {
        public void onTermsAccepted(AgeTermsDialog dialog);

        public void onTermsRejected(AgeTermsDialog dialog);
    }
}
