package com.telsarix.enginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Iterator;

/** <PRE>
 * Connectivity 관련 정보 변화를 알리는 이벤트 감지 Broad Cast Receiver
 *
 * - Connectivity 정보가 바뀔 때마다 BroadcastReceiver가 연결된 Observer들에게 변경 정보를 전달한다.
 * - Observer를 등록할 때 구현한 update 함수로 전달된다. </PRE>
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver
{
	/**
	 * At most one receiver is registered with the system, however many times
	 * registerBroadcastReceiver is called.
	 */
	private static ConnectivityChangeReceiver INSTANCE = null;

	/**
	 * Shared by all callers. Every access locks on ConnectivityChangeReceiver.class, the same lock
	 * the static synchronized methods use.
	 */
	private static HashSet<Observer> observerSet = new HashSet<Observer>();

	/** <PRE>
	 * 네트워크와 관련된 정보가 변경된 경우 콜백 함수로 변경 정보를 전달받을 수 있다.
	 */
	public interface Observer
	{
		/** <PRE>
		 * 네트워크 변경에 따른 결과에 해당하는 상태값을 전달받는다.
		 *
		 * @param networkState : 네트워크 상태값</PRE>
		 */
		void update(int networkState);
	}

	/** <PRE>
	 * 네트워크와 관련된 정보가 변경된 경우 콜백 함수로 전달하기 위해 observerSet을 확인한 후 이벤트를 전달
	 *
	 * @param networkState : 네트워크 연결과 관련된 상태값 </PRE>
	 */
	private void notify(int networkState)
	{
		// Called from onReceive with this lock already held; Java monitors are reentrant. update()
		// runs while the set is being iterated, so an observer must not call register or remove
		// from inside update.
		synchronized(ConnectivityChangeReceiver.class)
		{
			Iterator<Observer> iterator;

			if(!observerSet.isEmpty())
			{
				iterator = observerSet.iterator();
				while(iterator.hasNext())
					iterator.next().update(networkState);
			}
		}
	}

	/** <PRE>
	 * 네트워크와 관련된 정보를 변경 시 전달받을 Observer를 등록하는 함수
	 * - Observer의 update(int networkState) 함수에 값을 전달한다.
	 *
	 * @param observer : 등록하고자 하는 Observer
	 * @return boolean : true 등록 성공
	 *                   false 등록 실패 </PRE>
	 */
	public static boolean register(@NonNull Observer observer)
	{
		// Uses HashSet equality, so registering the same observer twice returns false the second
		// time.
		boolean isSuccess = false;

		if(observer == null)
			return isSuccess;

		synchronized(ConnectivityChangeReceiver.class)
		{
			isSuccess = observerSet.add(observer);
		}

		return isSuccess;
	}

	/** <PRE>
	 * Connectivity 정보 변화를 감지하기 위해 BroadCastReceiver를 등록한다.
	 *
	 * @param context </PRE>
	 */
	protected static synchronized void registerBroadcastReceiver(@NonNull Context context)
	{
		if(context == null)
			throw new IllegalArgumentException("Context cannot be null.");

		// A second call is ignored, including its context. Unregistering needs a context through
		// which the receiver was actually registered, or Android throws IllegalArgumentException.
		if(INSTANCE == null)
		{
			INSTANCE = new ConnectivityChangeReceiver();

			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(INSTANCE, filter);
		}
	}

	/** <PRE>
	 * 네트워크와 관련된 정보를 변경 시 전달받을 Observer를 해지하는 함수
	 *
	 * @param observer : 해지하고자 하는 Observer
	 * @return boolean : true 해지 성공
	 *                   false 해지 실패(등록되지 않은 경우) </PRE>
	 */
	public static boolean remove(@NonNull Observer observer)
	{
		boolean isSuccess = false;

		if(observer == null)
			return isSuccess;

		synchronized(ConnectivityChangeReceiver.class)
		{
			if(!observerSet.isEmpty())
				isSuccess = observerSet.remove(observer);
		}

		return isSuccess;
	}

	/** <PRE>
	 * Connectivity 정보 변화 감지용 BroadCastReceiver 등록을 해제한다.
	 *
	 * @param context </PRE>
	 */
	protected static synchronized void unregisterBroadcastReceiver(@NonNull Context context)
	{
		if(context == null)
			throw new IllegalArgumentException("Context cannot be null.");

		if(INSTANCE != null)
		{
			context.unregisterReceiver(INSTANCE);
			INSTANCE = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(context == null || intent == null)
			return;

		String action = intent.getAction();
		if(action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			return;

		/////////////// Enter only when action is CONNECTIVITY_ACTION ///////////////

		synchronized(ConnectivityChangeReceiver.class)
		{
			// The network type is looked up only when someone is listening.
			if(!observerSet.isEmpty())
			{
				int networkState = SDKUtils.getConnectedNetworkType(context);
				notify(networkState);
			}
		}
	}
}
