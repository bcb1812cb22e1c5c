package pack.LarDico.ui.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import pack.LarDico.R;

public class InfoFragment extends Fragment {

    /**
     * Inflate the View for the fragment based on layout XML
     */
    @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

	final View view = inflater.inflate(R.layout.info, container, false);

	final WebView webView = (WebView) view.findViewById(R.id.info_web_view);
        // A transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from API 11 (HONEYCOMB), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // retrieves javascript
        webView.getSettings().setJavaScriptEnabled(true);

	// The page comes from the app's own assets, not from the network.
	webView.loadUrl("file:///android_asset/about/index.html");

	return view;
    }
}
