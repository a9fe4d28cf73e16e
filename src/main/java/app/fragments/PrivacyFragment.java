/*
 * Shows a privacy policy web page inside a WebView. The layout is inflated in onCreateView.
 * onViewCreated finds the WebView and makes its background transparent. onActivityCreated then
 * sets the titles and loads a URL built from a fixed base plus a string resource. The page
 * therefore loads only after the platform has run those callbacks in that order.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.chart.helpers.AppLog;

import net.soltarel.elraton.R;

public class PrivacyFragment extends BaseFragment {

    private WebView webView = null;

    public static PrivacyFragment newInstance() { return new PrivacyFragment(); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The app name is the main title and the privacy label is the secondary one.
        setActionBarTitles(R.string.app_name, R.string.action_privacy_policy);
        // The resource is appended right after the base's trailing slash, so it should hold a
        // relative path with no leading slash.
        final String url = "https://www.site.example/" + getString(R.string.privacy_page);
        // webView is assigned in onViewCreated and cleared in onDestroyView. This call relies on
        // onViewCreated having run first.
        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose("PrivacyFragment", this + " onCreateView [" + getFragmentName() + "]");
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped along with the view, so the fragment keeps no reference to a destroyed WebView.
        webView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_person).setVisible(false);
        menu.findItem(R.id.action_animations).setVisible(false);
        menu.findItem(R.id.action_timeline).setVisible(false);
        menu.findItem(R.id.action_list_dentists).setVisible(false);
        menu.findItem(R.id.action_account).setVisible(false);
        menu.findItem(R.id.action_add_person).setVisible(false);
        menu.findItem(R.id.action_capture_screen).setVisible(false);
        // The privacy action is hidden while this page is already open.
        menu.findItem(R.id.action_privacy_policy).setVisible(false);
        menu.findItem(R.id.action_store).setVisible(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);
        // The background is only changed when the layout contains a view with this id.
        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public String getFragmentName() {
        return "PrivacyFragment";
    }
}
