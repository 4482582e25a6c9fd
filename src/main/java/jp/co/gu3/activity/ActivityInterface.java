/*
 * Lets ActivityController.runOnMainThread pass a Runnable to the current Activity, which must
 * implement this.
 */
package jp.co.gu3.activity;

/*
 * 拡張させる為に定義
 */
public interface ActivityInterface {
	public void runOnMainThread(java.lang.Runnable r);
}
