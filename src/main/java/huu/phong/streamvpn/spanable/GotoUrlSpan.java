/*
 * Clickable text span that, when tapped, opens its stored URL with an ACTION_VIEW intent, so the
 * system picks the app that handles that address.
 */
package huu.phong.streamvpn.spanable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

public class GotoUrlSpan extends ClickableSpan {

	public Context mContext;
	public String mUrl;

	public GotoUrlSpan(Context context, String url) {
		mContext = context;
		mUrl = url;
	}
	
	@Override
	public void onClick(View widget) {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
	}
}
