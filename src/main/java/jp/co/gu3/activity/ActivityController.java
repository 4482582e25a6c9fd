/*
 * Keeps one shared controller that records the running Activity and a set of proxy classes, and
 * forwards each Activity lifecycle event to those proxies by reflection. Proxies are registered
 * through addProxy, or in onCreate from manifest meta-data entries whose value is
 * "activity.proxy". Each event method builds the parameter types and values and hands them to
 * invoke, which calls the method of the same name on every registered proxy class. A controller
 * must exist before addProxy or getCurrentActivity is called, and runOnMainThread needs the
 * current Activity to implement ActivityInterface.
 */
package jp.co.gu3.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Activity 拡張機能制御実装クラス
 */
public class ActivityController {
	//インスタンス
	protected static ActivityController instance = null;
	/**
	 * 状態保持領域
	 */
	protected Activity currentActivity = null;			//実行中のActivityを保持
	/**
	 * Classes that receive lifecycle events by method name; the HashSet holds each class once and
	 * gives no defined call order among them.
	 */
	protected Set<Class> proxies = null;				//プロキシクラス一覧

	
	protected ActivityController(Activity activity){
		currentActivity = activity;
		proxies = new HashSet<Class>();
		// Each construction replaces the shared instance, so proxies added to an earlier
		// controller are no longer called.
		instance = this;
	}
	
	/**
	 * プロキシークラス登録
	 */
	static public void addProxy(Class proxyClass){
		// Needs an existing controller, since instance is used without a null check.
		instance.proxies.add(proxyClass);
	}

	
	/**
	 * 現在実行中のActivity設定
	 */
	static public void setCurrentActivity(Activity activity){
		if(null == instance){
			// Creates a controller with no Activity so this setter works even when none has been
			// constructed yet.
			instance = new ActivityController(null);
		}
		instance.currentActivity = activity;
	}
	/**
	 * 現在実行中のActivity取得
	 */
	static public Activity getCurrentActivity(){
		return instance.currentActivity;
	}
	
	//メインスレッドへの処理投げ込み
	static public void runOnMainThread(Runnable r){
		//Activity経由で投げ込む
		ActivityInterface activity = (ActivityInterface)ActivityController.getCurrentActivity();
		// Throws if the current Activity is null or does not implement ActivityInterface.
		activity.runOnMainThread(r);
	}
	
	
	/**
	 * ログ出力
	 */
	protected void exceptionLogging(final Exception e){
		//スタックトレース文字列作成
		String stacktrace = "";
		StackTraceElement[] trace = e.getStackTrace();
		for(StackTraceElement elem : trace){
			// Builds one line per stack frame so the whole trace goes out as a single log entry.
			stacktrace += elem.toString() + "\n";
		}
		//ログにエラー情報を出力
		Log.e("ActivityProxy", e.getMessage());
		Log.e("ActivityProxy", stacktrace);
	}
	

	/**
	 * 指定イベント実行
	 * @param invoker イベント呼び出しインスタンス
	 * @param eventMethodName イベント名
	 * @param parameterTypes イベントパラメータタイプ
	 * @param parameters イベントパラメータ
	 */
	protected void invoke(Object invoker, String eventMethodName){
		invoke(invoker, eventMethodName, new Class[]{}, new Object[]{});		
	}
	protected void invoke(Object invoker, String eventMethodName, Class[] parameterTypes, Object[] parameters){
		for(Class proxyClass : this.proxies){
			try{
				//Nameに対するメソッド取得
				Method method = proxyClass.getMethod(eventMethodName, parameterTypes);
				//アクティビティに対して通知処理実行
				Log.i("ActivityProxy", String.format("call proxy: %s#%s()", proxyClass.getName(), eventMethodName));
				// Every call shown passes a null receiver, so only static proxy methods can run. A
				// proxy without a public method taking exactly these parameter types throws
				// NoSuchMethodException, which the bare catch drops, so that proxy is simply
				// skipped.
				method.invoke(invoker, parameters);
			}catch(InvocationTargetException e){
				//プロキシ内で発生した例外をログ出力
				Log.e("ActivityProxy", String.format("proxy failed: %s#%s()", proxyClass.getName(), eventMethodName), e.getCause());
			}catch(Exception e){}			
		}			
	}
	
	/**
	 * Activity#onCreateのインターセプトプロキシー
	 */
	protected void onCreate(final Bundle savedInstanceState){
		try{
			//Manifest定義のActivityメタデータ取得
			ComponentName activityName = new ComponentName(this.currentActivity, this.currentActivity.getClass());
			PackageManager pm = this.currentActivity.getPackageManager();
			PackageItemInfo activityInfo = pm.getActivityInfo(activityName, PackageManager.GET_META_DATA);
			Bundle metaData = activityInfo.metaData;			
			//メタデータ情報からプロキシクラス情報を保持
			for(String key : metaData.keySet()){
				try{
					Object value = metaData.get(key);
					//Metadataの取得、プロキシー指定か？
					if(value instanceof String)
					{
						String strValue = (String)value;
						// Matches meta-data such as name "jp.lormeZo.game.nintsuku.NintsukuProxy"
						// with value "activity.proxy", ignoring case; the key is then loaded as a
						// class name.
						if(strValue.equalsIgnoreCase("activity.proxy")){
							//プロキシクラス登録
							Class proxyClass = Class.forName(key);
							this.proxies.add(proxyClass);
						}
					}					
				}catch(Exception e){
					// A bad entry, such as a class name that cannot be loaded, is logged, and the
					// loop goes on with the remaining keys.
					exceptionLogging(e);
				}
			}
		}catch(NullPointerException e){
			//メタデータが無い場合も、addProxyで登録済みのプロキシへonCreateを通知する
		}catch(Exception e){
			exceptionLogging(e);
		}
		//プロキシークラスのonCreate実行
		final Class[] parameterTypes = new Class[]{ Bundle.class };
		final Object[] parameters = new Object[]{ savedInstanceState };
		// Runs after registration, so proxies named in meta-data already receive this first event.
		invoke(null, "onCreate", parameterTypes, parameters);
	}
	//onNewIntent
	protected void onNewIntent(final Intent intent){
		final Class[] parameterTypes = new Class[]{ Intent.class };
		final Object[] parameters = new Object[]{ intent };
		invoke(null, "onNewIntent", parameterTypes, parameters);
	}
	//onActivityResult
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent){
		final Class[] parameterTypes = new Class[]{ int.class, int.class, Intent.class };
		// The ints are boxed to Integer here, and Method.invoke unboxes them to match int.class.
		final Object[] parameters = new Object[]{ requestCode, resultCode, intent };
		invoke(null, "onActivityResult", parameterTypes, parameters);
	}
	//onStart
	protected void onStart(){
		invoke(null, "onStart");
	}
	//onStop
	protected void onStop(){
		invoke(null, "onStop");
	}
	//onDestroy
	protected void onDestroy(){
		invoke(null, "onDestroy");
	}
	//onRestart
	protected void onRestart(){
		invoke(null, "onRestart");
	}
	protected void onPause(){
		invoke(null, "onPause");
	}
	protected void onResume(){
		invoke(null, "onResume");
	}
	protected void onBackPressed(){
		invoke(null, "onBackPressed");
	}
	protected void onSaveInstanceState(final Bundle savedInstanceState){
		final Class[] parameterTypes = new Class[]{ Bundle.class };
		final Object[] parameters = new Object[]{ savedInstanceState };
		invoke(null, "onSaveInstanceState", parameterTypes, parameters);
	}
	protected void onRestoreInstanceState(final Bundle savedInstanceState){
		final Class[] parameterTypes = new Class[]{ Bundle.class };
		final Object[] parameters = new Object[]{ savedInstanceState };
		invoke(null, "onRestoreInstanceState", parameterTypes, parameters);	
	}
	protected void onConfigurationChanged(final Configuration newConfig){
		final Class[] parameterTypes = new Class[]{ Configuration.class };
		final Object[] parameters = new Object[]{ newConfig };
		invoke(null, "onConfigurationChanged", parameterTypes, parameters);	
	}
}
