/*
 * Chooses one implementation at class load, based on the running API level, and routes
 * total-memory and view-background calls through it.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class JellyBeanV16Compat {
	
	static BaseImpl IMPL;
	
	static
	{
		// API 16 and later get V16Impl, and older versions use BaseImpl.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			IMPL = new V16Impl();
		}
		else
		{
			IMPL = new BaseImpl();
		}
	}

	public static long getTotalMem( ActivityManager.MemoryInfo memInfo )
	{
		return IMPL.getTotalMem( memInfo );
	}

	public static void setViewBackground( View view, Drawable background )
	{
		IMPL.setViewBackground( view, background );
	}

	private static class BaseImpl 
	{
		public long getTotalMem( ActivityManager.MemoryInfo memInfo )
		{
			// Below API 16, total memory is reported as 0.
			return 0;
		}

		public void setViewBackground( View view, Drawable background )
		{
			view.setBackgroundDrawable( background );	
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static class V16Impl extends BaseImpl 
	{
		@Override
		public long getTotalMem( ActivityManager.MemoryInfo memInfo )
		{
			return memInfo.totalMem;
		}
		@Override
		public void setViewBackground( View view, Drawable background )
		{
			// If setBackground fails at run time, the older setBackgroundDrawable is used instead.
			try
			{	
				view.setBackground( background );
			}
			catch( Throwable e )
			{
				view.setBackgroundDrawable( background );
			}
		}
	}
}
