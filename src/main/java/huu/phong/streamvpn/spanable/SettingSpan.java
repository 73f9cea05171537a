/*
 * Clickable text span that, when tapped, opens SettingActivity through an explicit intent built
 * from the stored Context.
 */
package huu.phong.streamvpn.spanable;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import huu.phong.streamvpn.activities.SettingActivity;

public class SettingSpan extends ClickableSpan {

	public Context mContext;

	public SettingSpan(Context context) {
		mContext = context;
	}
	
	@Override
	public void onClick(View widget) {
		mContext.startActivity(new Intent(mContext, SettingActivity.class));
	}
}
