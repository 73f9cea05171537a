/*
 * Makes a span of text clickable: a click starts an ACTION_VIEW intent for the store URL read from
 * the app_market_url string resource.
 */
package huu.phong.streamvpn.spanable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import huu.phong.streamvpn.R;

/**
 * Click handler that opens the app's store page (app_market_url) with ACTION_VIEW.
 */
public class CHPlaySpan extends ClickableSpan {

	/**
	 * Kept for the life of the span, since each click reads the URL and starts the activity
	 * through it.
	 */
	public Context mContext;

	public CHPlaySpan(Context context) {
		mContext = context;
	}
	
	@Override
	public void onClick(View widget) {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.app_market_url))));
	}
}
