/*
 * Shows one of several web pages in a WebView, with a title, a back button and, for the payment
 * page only, a link to change the payment password. The option number arrives through the
 * arguments. onCreateView wires the WebView, picks the url and title from that option, then starts
 * the load. A progress layout is shown whenever a load starts and hidden when progress reaches 100
 * or a load fails. Every link click passes through CustomWebViewClient, which keeps http and https
 * pages inside the WebView and hands sms links to another activity.
 */
package com.dorriren.mobile;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.utils.Utils;

import java.util.Locale;

/**
 * Display web pages
 * 
 * @see Fragment
 */
public class WebFragment extends Fragment 
{

	/**
	 * Argument key to specify which web option to display
	 */
	public static final String SELECTED_OPTION = "selected_option";
	
	/**
	 * Display "My business" web page
	 */
	public static final int WEB_OPTION_BUSINESS = 1;
	
	/**
	 * Display "FAQ" web page
	 */
	public static final int WEB_OPTION_FAQ = 2;
	
	/**
	 * Display "TUTORIAL" web page
	 */
	public static final int WEB_OPTION_TUTORIAL = 3;
	
	/**
	 * Display "CONDITIONS" web page
	 */
	public static final int WEB_OPTION_CONDITIONS = 4;
	
	/**
	 * Display "PAY" web page
	 */
	public static final int WEB_OPTION_PAY = 0;
	
	/**
	 * Layout with the loading progress indicator
	 */
	private LinearLayout progressLayout;
	
	/**
	 * Selected option to display
	 */
	private int selectedOption;
	
	/**
	 * URL to display content
	 */
	private String url;
	
	/**
	 * Webview
	 */
	private WebView webView;
	
	/**
	 * URL for Spanish "FAQ" web page
	 */
	private static final String WEB_OPTION_FAQ_URL_ES = "http://ridesapp.example/preguntas-frecuentes/?lang=es";
	
	/**
	 * URL for English "FAQ" web page
	 */
	private static final String WEB_OPTION_FAQ_URL_EN = "http://ridesapp.example/faq/?lang=en";
	
	/**
	 * URL for Catalan "FAQ" web page
	 */
	private static final String WEB_OPTION_FAQ_URL_CA = "http://ridesapp.example/preguntes-frequents/";
	
	/**
	 * URL for "CONDITIONS" web page
	 */
	private static final String WEB_OPTION_CONDITIONS_URL = "http://ridesapp.example/condiciones/?lang=es";
	
	/**
	 * URL path for "PAY" web page
	 */
	private static final String WEB_OPTION_PAY_PATH = "secure/payment.php?userId=";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // A fragment restored by the framework gets its arguments back without setArguments.
	    if (getArguments() != null) selectedOption = getArguments().getInt(WebFragment.SELECTED_OPTION);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = null;
		
		view = inflater.inflate(R.layout.web_fragment, container, false);
		eventsDefinition(view);
		// Must follow eventsDefinition, which assigns webView and progressLayout, and must precede
		// loadURL, which reads the url field set here.
		setOption(view, selectedOption);
		loadURL(url);				
		
		return view;
	}
	
	@Override
	public void setArguments(Bundle bundle)
	{
		super.setArguments(bundle);
		// Stores the option at once, so it is known even before onCreate runs; a missing key reads
		// as 0, which is the payment option.
		selectedOption = bundle.getInt(WebFragment.SELECTED_OPTION);
	}
	
	/**
	 * Event definition
	 * 
	 * @param view 
	 * View with all the fragment widgets
	 */
	private void eventsDefinition(View view)
	{
		webView = (WebView) view.findViewById(R.id.WebFragmentWebview);		
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.setWebChromeClient(new WebChromeClient()
        {
        	public void onProgressChanged(WebView view, int progress)
        	{
        		if (progress == 100)
        		{
        			hideProcessingDialog();
        		}
        	}
        });
        
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                    // Giving the WebView focus on press and on release lets text fields in the
	                    // page take keyboard input; returning false leaves the touch itself to the
	                    // WebView.
	                    if (!v.hasFocus())
	                    {
	                        v.requestFocus();
	                    }
	                    break;
                }
                return false;
            }
        }); 
                
        progressLayout = (LinearLayout) view.findViewById(R.id.WebFragmentProgress);
		
		LinearLayout back = (LinearLayout) view.findViewById(R.id.WebFragmentBack);
		back.setOnClickListener(backListener);
		
		final TextView change_password = (TextView) view.findViewById(R.id.WebFragmentChangePassword);
		change_password.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				((AccountContainerFragment)getParentFragment()).openAppPaymentPasswordFragment();
			}
		});		
	}
	
	/**
	 * Set displayed option
	 * 
	 * @param webOption
	 * Option to display
	 */
	private void setOption(View view, int webOption)
	{				
		// Hidden by default; only the payment option makes the link visible again.
		view.findViewById(R.id.WebFragmentChangePassword).setVisibility(View.GONE);
		String title = "";		
		switch(webOption)
		{						
			case WEB_OPTION_PAY:
				// The user id from DataModel is appended after the query key, so a user must be
				// loaded before this option is shown.
				url = "http://ws.ridesapp.example:7551/" + WEB_OPTION_PAY_PATH + DataModel.getInstance().getUser().getId();
				title = getString(R.string.pay_title);		
				view.findViewById(R.id.WebFragmentChangePassword).setVisibility(View.VISIBLE);
				break;
						
			case WEB_OPTION_FAQ:
				// Chosen by the default locale's language code: "ca" gives the Catalan page, "es"
				// the Spanish page, and any other code the English page.
				if (Locale.getDefault().getLanguage().equals("ca"))
					url = WEB_OPTION_FAQ_URL_CA;
				else if (Locale.getDefault().getLanguage().equals("es"))
					url = WEB_OPTION_FAQ_URL_ES;
				else
					url = WEB_OPTION_FAQ_URL_EN;
				title = getString(R.string.faq_title);
				break;
				
			case WEB_OPTION_CONDITIONS:
				url = WEB_OPTION_CONDITIONS_URL;
				title = getString(R.string.conditions_title);
				break;							
		}
		
		// Options without a case leave the title empty and the url field unchanged.
		TextView title_view = (TextView) view.findViewById(R.id.WebFragmentTitle);
		title_view.setText(title);
	}
	
	/**
	 * Load url document
	 * @param url 
	 * Display document
	 */
	private void loadURL(String url)
	{						
        // Shown before the load starts; the chrome client hides it when progress reaches 100.
        showProcessingDialog();
        webView.loadUrl(url);
	}
	
	/**
	 * Show a processing dialog with a progress circle and a text
	 */
	private void showProcessingDialog()
	{
		progressLayout.setVisibility(View.VISIBLE);
	}		
	
	/**
	 * Hide processing dialog
	 */
	private void hideProcessingDialog()
	{
		progressLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Custom webview client
	 * 
	 * @see WebViewClient
	 */
	private class CustomWebViewClient extends WebViewClient 
	{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {       
            // sms links open outside the app through ACTION_VIEW, http and https links load in
            // this WebView with the progress layout shown, and other schemes are ignored.
            // Returning true in every case means the WebView never follows a link on its own.
            if(url.startsWith("sms:"))
            {    
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	startActivity(intent);               
            }
            else 
            {
            	if (url.startsWith("http:") || url.startsWith("https:"))
            	{
            		showProcessingDialog();
            		view.loadUrl(url);
            	}
            }            	
            return true;
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
        	// Any SSL error cancels that load instead of proceeding with it.
        	handler.cancel();
        }
                        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
        {			    	
        	// Replaces the failed page with a page bundled in the app's assets, then alerts the
        	// user.
        	hideProcessingDialog();
        	webView.loadUrl("file:///android_asset/load_error.html");
        	Utils.showAlert(getString(R.string.general_error), getActivity());
        }
    }
	
	/** 
	 * Back click listener
	 * 
	 * @see View.OnClickListener
	 */
	private View.OnClickListener backListener = new View.OnClickListener()
	{
		// Navigation back is left to MainActivity.goBack, so the host activity must be
		// MainActivity.
		public void onClick(View v)
		{
			((MainActivity) getActivity()).goBack();						
		}
	};
}
