package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.common.activity.fragment.BaseFragment;
import com.belrito.android.utils.AccessibilityUtils;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.HtmlUtils;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = AboutFragment.class.getSimpleName();

    private TextView versionTextView;
    private TextView buildNumberTextView;
    private TextView copyrightTextView;
    private Toolbar toolbar;
    private Button info;
    private Button privacy;
    private Button legal;
    private View infoLayout;
    private View webLayout;
    private TextView sendPrivacyEmail;
    private WebView webView;
    private View topDotLine;
    private View bottomDotLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root and attach false, the root layout params from the XML are not resolved
        // against the container.
        return inflater.inflate(R.layout.about_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        this.toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        this.info = (Button) view.findViewById(R.id.info);
        this.info.setOnClickListener(this);
        this.privacy = (Button) view.findViewById(R.id.privacy);
        this.privacy.setOnClickListener(this);
        this.legal = (Button) view.findViewById(R.id.legal);
        this.legal.setOnClickListener(this);
        this.infoLayout = view.findViewById(R.id.infoView);
        this.webLayout = view.findViewById(R.id.webViewLayout);
        this.sendPrivacyEmail = (TextView) view.findViewById(R.id.sendEmail);
        this.sendPrivacyEmail.setOnClickListener(this);

        topDotLine = view.findViewById(R.id.topDotLine);
        // The dotted separator lines are hidden from accessibility services so screen readers skip
        // them.
        ViewCompat.setImportantForAccessibility(topDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        bottomDotLine = view.findViewById(R.id.bottomDotLine);
        ViewCompat.setImportantForAccessibility(bottomDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        versionTextView = (TextView) view.findViewById(R.id.version_name);
        versionTextView.setText(getVersionString());
        copyrightTextView = (TextView) view.findViewById(R.id.copyright);
        copyrightTextView.setText(getCopyrightString());
        buildNumberTextView = (TextView) view.findViewById(R.id.build_number);
        buildNumberTextView.setText(ApplicationVersion.getApplicationBuild(getActivity()));

        webView = (WebView)view.findViewById(R.id.legalWebView);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript is off, so the bundled HTML must render without scripts.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Runs onClick for the Info button. Since no tab is selected yet, this selects Info and
        // hides the web layout.
        info.performClick();
    }

    private String getVersionString() {
        String versionInfo = ApplicationVersion.getApplicationVersion(getActivity());

        String versionName;
        // The version gets the tablet or mobile label appended in parentheses before it is put
        // into the format string.
        if (ClientCommonApplication.getInstance().isTablet()) {
            versionInfo += " (" + getString(R.string.version_tablet) + ")";
        } else {
            versionInfo += " (" + getString(R.string.version_mobile) + ")";
        }

        // If formatting with the argument throws, the raw resource text is used without the
        // version.
        try {
            versionName = getString(R.string.pre_about_mgs_version, versionInfo);
        } catch (Exception e) {
            versionName = getString(R.string.pre_about_mgs_version);
        }
        return versionName;
    }

    private String getCopyrightString() {
        String copyrightString = getString(R.string.app_name_with_product_family_prefix) + "\n";
        copyrightString = copyrightString + getString(R.string.app_copyright) + "\n";
        copyrightString = copyrightString + getString(R.string.app_website);
        return copyrightString;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info: {
                if (!info.isSelected()) {
                    info.setSelected(true);
                    privacy.setSelected(false);
                    legal.setSelected(false);
                    infoLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.privacy: {
                if (!privacy.isSelected()) {
                    // This base URL lets relative links in the HTML resolve to other raw
                    // resources.
                    webView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(getActivity(), R.raw.license),
                            "text/html", null, null);
                    info.setSelected(false);
                    privacy.setSelected(true);
                    legal.setSelected(false);
                    infoLayout.setVisibility(View.GONE);
                    webLayout.setVisibility(View.VISIBLE);
                    // The email link shows only on the Privacy tab; Legal hides it and Info leaves
                    // it unchanged.
                    sendPrivacyEmail.setVisibility(View.VISIBLE);
                }
            }
            break;
            case R.id.legal: {
                if (!legal.isSelected()) {
                    webView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(getActivity(), R.raw.legal),
                            "text/html", null, null);
                    info.setSelected(false);
                    privacy.setSelected(false);
                    legal.setSelected(true);
                    infoLayout.setVisibility(View.GONE);
                    webLayout.setVisibility(View.VISIBLE);
                    sendPrivacyEmail.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.sendEmail:
                sendLicenseAgreementViaEmail(getActivity());
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // Announces the toolbar title each time the screen resumes, so screen-reader users
            // hear which page is open.
            AccessibilityUtils.announceForAccessibilityCompat(getActivity(), getView(), this.toolbar.getTitle());
        }
    }

    private void initToolbar(View view) {
        this.toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        this.toolbar.setVisibility(View.VISIBLE);
        // The title is the about_header format string filled with the app name from the
        // com.belrito.ums resources.
        String text = String.format(getResources().getString(R.string.about_header),
                getResources().getString(com.belrito.ums.R.string.app_name));
        this.toolbar.setTitle(text);
        updateToolbar();
        this.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
        // The options menu is invalidated only while attached to an activity; the toolbar menu is
        // then prepared directly.
        if (this.getActivity() != null && !isDetached()) {
            this.getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    /**
     * Static so it can be used without this fragment. The license HTML is reduced to plain text
     * with Html.fromHtml, and the subject reads as app name, a dash and the license-agreement
     * label.
     */
    static public void sendLicenseAgreementViaEmail(Context ctx) {
        String privacyData = HtmlUtils.getHtmlContentData(ctx, R.raw.license);

        String subject = ctx.getResources().getString(com.belrito.ums.R.string.app_name) +
                "- " +
                ctx.getResources().getString(R.string.license_agreement);

        HtmlUtils.sendEmail(ctx, subject, Html.fromHtml(privacyData).toString());
    }
}
