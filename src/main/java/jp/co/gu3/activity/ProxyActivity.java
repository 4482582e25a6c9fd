/*
 * Forwards every Android lifecycle callback to one ActivityController that this activity creates
 * for itself in onCreate, along with activity results, new intents, back presses, state saving and
 * configuration changes. Each override runs the platform's own handling first and then passes the
 * same arguments on, so the controller sees the activity already in its new state.
 */
package jp.co.gu3.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * ActivityController へイベントを伝えるランチャー Activity
 */
public class ProxyActivity extends Activity implements ActivityInterface {
	/**
	 * Stays null until onCreate, and every other callback dereferences it, so each of them relies
	 * on Android calling onCreate first.
	 */
	protected ActivityController controller = null;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Created here rather than at construction, so each new activity instance gets a fresh
		// controller before any event is forwarded to it.
		controller = new ActivityController(this);
		controller.onCreate(savedInstanceState);
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		controller.onNewIntent(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		controller.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	protected void onStart(){
		super.onStart();
		controller.onStart();
	}
	@Override
	protected void onStop(){
		super.onStop();
		controller.onStop();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		controller.onDestroy();
	}
	@Override
	protected void onRestart(){
		super.onRestart();
		controller.onRestart();
	}
	@Override
	protected void onPause(){
		super.onPause();
		controller.onPause();
	}
	@Override
	protected void onResume(){
		super.onResume();
		controller.onResume();
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		controller.onBackPressed();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		controller.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		controller.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		controller.onConfigurationChanged(newConfig);
	}
	//メインスレッドへの処理投げ込み
	@Override
	public void runOnMainThread(Runnable r){
		// runOnUiThread runs r at once when the caller is already on the UI thread, and otherwise
		// posts it to the main looper.
		runOnUiThread(r);
	}
}
