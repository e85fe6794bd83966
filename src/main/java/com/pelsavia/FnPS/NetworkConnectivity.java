/*
 * Tells whether the device's active network is of any kind selected by a bit mask of
 * CONNECTION_FLAG_ values. With no active network, the result is false.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Field;

public class NetworkConnectivity
{
	/**
	 * Each flag is a distinct bit, so masks combine with OR. Example: WIFI | MOBILE is 0x24 and
	 * matches either kind.
	 */
	public static int	CONNECTION_FLAG_BLUETOOTH	 = 0x0001;
	public static int	CONNECTION_FLAG_ETHERNET	 = 0x0002;
	public static int	CONNECTION_FLAG_MOBILE		 = 0x0004;
	public static int	CONNECTION_FLAG_MOBILE_DUN	 = 0x0008;
	public static int	CONNECTION_FLAG_VPN			 = 0x0010;
	public static int	CONNECTION_FLAG_WIFI		 = 0x0020;
	public static int	CONNECTION_FLAG_WIMAX		 = 0x0040;

	private static String TAG = "NetworkConnectivity";

	public static boolean isConnectionMatching(Context context, int iFlags )
	{
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		if( activeNetInfo == null ) return false;
			
		// From Lollipop on, the VPN type value is read reflectively from the TYPE_VPN field. If
		// that lookup fails, it is logged and only the VPN check is skipped.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Class mgrcls = connectivityManager.getClass();
			try	{
				Field ttype = mgrcls.getDeclaredField("TYPE_VPN");
				int iTypeValue = ttype.getInt(null);
				if((CONNECTION_FLAG_VPN & iFlags) != 0 && activeNetInfo.getType() == iTypeValue) {
					return true;
				}
			} catch (Exception e) {
				FnPLog.e(TAG, "Could not fetch TYPE_VPN value from " + mgrcls.getSimpleName());
			}
		}
		// Each selected flag is compared with its ConnectivityManager type, and unselected kinds
		// are ignored, so a mask of 0 always yields false.
		if( (((CONNECTION_FLAG_BLUETOOTH
				  & iFlags) != 0) && (activeNetInfo.getType()
										  == ConnectivityManager.TYPE_BLUETOOTH) )
				|| (((CONNECTION_FLAG_ETHERNET & iFlags) != 0) && (activeNetInfo.getType()
				== ConnectivityManager.TYPE_ETHERNET) )
				|| (((CONNECTION_FLAG_MOBILE & iFlags) != 0) && (activeNetInfo.getType()
				== android.net.ConnectivityManager.TYPE_MOBILE) )
						|| (((CONNECTION_FLAG_MOBILE_DUN & iFlags) != 0) && (activeNetInfo.getType()
						== android.net.ConnectivityManager.TYPE_MOBILE_DUN) )
								|| (((CONNECTION_FLAG_WIFI & iFlags) != 0) && (activeNetInfo.getType()
								== android.net.ConnectivityManager.TYPE_WIFI) )
										|| (((CONNECTION_FLAG_WIMAX & iFlags) != 0) && (activeNetInfo.getType()
										== android.net.ConnectivityManager.TYPE_WIMAX) )) {
			return true;
		}

		return false;
	}
}
