/*
 * A static onNewIntent(Intent) matching what ActivityController forwards; it keeps the latest
 * Intent and sets a flag that callers read through isChangeIntent and getNewIntent.
 */
package jp.lormeZo.game.nintsuku;

import android.content.Intent;

public class NintsukuProxy {
	static private Intent mIntent = null;
	static private boolean mChangeIntent = false;
	static public boolean isChangeIntent(){
		return mChangeIntent;
	}
	static public Intent getNewIntent(){
		return mIntent;
	}
	public static void onNewIntent(Intent intent) {
		//インテント伝播
		mIntent = intent;
		mChangeIntent = true;
	}
}
