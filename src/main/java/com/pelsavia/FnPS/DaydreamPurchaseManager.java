/*
 * Wraps an in-app billing helper to track which items are bought, start purchases and consume
 * them, and reports each change to native code through onPurchaseUpdated. The constructor takes
 * the only permit of a fair semaphore before starting helper setup, and the setup callback returns
 * it, so queryPurchases waits until setup ends. Inventory query results fill a map from SKU to
 * InventoryInfo, which the purchase and consume callbacks later update. Buying takes two steps:
 * purchase posts a message carrying request code 10002, and when handleActivityResult receives
 * that code with RESULT_OK it launches the helper's purchase flow under code 10001.
 */
package com.pelsavia.FnPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.IabResult;
import com.pelsavia.FnPS.util.Inventory;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DaydreamPurchaseManager implements IabHelper.OnConsumeMultiFinishedListener
{
	private Handler activity_handler_;

	private Activity mMainActivity;
	private IabHelper mHelper;
	/**
	 * Has one permit, held from construction until the setup callback runs.
	 */
	private final Semaphore mSetupSemaphore = new Semaphore(1, true);
	private Map<String, InventoryInfo> mInventory;

	public DaydreamPurchaseManager(Activity mainActivity, String key, Handler activity_handler)
	{
		mMainActivity = mainActivity;
		activity_handler_ = activity_handler;
		try
		{
			// The permit taken here is returned by ListenSetupFinished once setup reports back.
			mSetupSemaphore.acquire();
		}
		catch(Exception e){};
		mInventory = new HashMap<String, InventoryInfo>();

		mHelper = new IabHelper(mMainActivity, key);
		mHelper.startSetup(new ListenSetupFinished(this));
	}

	class ListenSetupFinished implements IabHelper.OnIabSetupFinishedListener
	{
		private DaydreamPurchaseManager mPurchaseManager;

		public ListenSetupFinished(DaydreamPurchaseManager purchase_manager)
		{
			mPurchaseManager = purchase_manager;
		}

		public void onIabSetupFinished(IabResult result)
		{
			if (!result.isSuccess())
			{
				// TODO: handle setup error
			}
			// Released whether setup succeeded or not, so a failed setup still lets queryPurchases
			// go on.
			mPurchaseManager.mSetupSemaphore.release();
		}
	}

	public class ListenPurchaseInventory implements IabHelper.QueryInventoryFinishedListener
	{
		private DaydreamPurchaseManager mPurchaseManager;

		public ListenPurchaseInventory(DaydreamPurchaseManager purchase_manager)
		{
			mPurchaseManager = purchase_manager;
		}

		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if(result.isFailure())
			{
				FnPLog.e(getClass().getName(), "Error when fetching purchase inventory");
			}
			else
			{
				// Only SKUs from the native key list that have details in the result get a map
				// entry; the rest stay absent.
				List<String> purchasable_items = mPurchaseManager.getAllKeys();

				for (String sku : purchasable_items)
				{
					SkuDetails myItemDetails = inv.getSkuDetails(sku);
					if(myItemDetails != null)
					{
						InventoryInfo inv_info = new InventoryInfo();
						boolean hasPurchase = inv.hasPurchase(sku);
						inv_info.mStatus = hasPurchase ? InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
						// Converts micro-units to a currency amount, e.g. 1990000 micros gives
						// 1.99f.
						inv_info.mPrice = myItemDetails.getPriceAmountMicros() / 1000000f;
						inv_info.mPriceString = myItemDetails.getPrice();
						inv_info.mType = myItemDetails.getType();
						if (hasPurchase) {
							Purchase purchase = inv.getPurchase(sku);
							inv_info.mJsonPurchaseInfo = purchase.getOriginalJson();
							inv_info.mPurchaseSignature = purchase.getSignature();
						}
						mPurchaseManager.addInventory(myItemDetails.getSku(), inv_info);
						// Native code is told about each SKU only after its entry is stored.
						DaydreamPurchaseManager.this.onPurchaseUpdated(sku);
					}
				}
			}
		}
	}

	public void addInventory(String sku, InventoryInfo info)
	{
		FnPLog.v(getClass().getName(), "New inventory item " + sku + " Price " + info.mPriceString + " status " + info.mStatus);
		mInventory.put(sku, info);
	}

	/**
	 * Rebuilds Purchase objects only for SKUs already marked BOUGHT, using their stored type, JSON
	 * and signature; unknown or AVAILABLE SKUs are skipped, and nothing is sent when the list ends
	 * up empty.
	 */
	public void consume_purchases(List<String> item_skus)
	{
		List<Purchase> consume_list = new ArrayList<Purchase>();
		for(String item_sku: item_skus)
		{
			InventoryInfo info = mInventory.get(item_sku);
			if(info != null && info.mStatus == InventoryInfo.InventoryStatus.BOUGHT)
			{
				try
				{
					consume_list.add(new Purchase(info.mType, info.mJsonPurchaseInfo, info.mPurchaseSignature));
				}
				catch(Exception e)
				{
					FnPLog.e(getClass().getName(), "Error when consuming purchase for : " + item_sku + ". Error : " + e.getMessage());
				}
			}
		}
		if(consume_list.size() > 0)
		{
			try
			{
				mHelper.consumeAsync(consume_list, this);
			}
			catch(Exception e)
			{
				FnPLog.e(getClass().getName(), "Exception in the consumption flow " + e.getMessage());
			}
		}
	}

	/**
	 * Purchases and results are paired by index; each purchase's own state decides its new
	 * inventory status before native code is notified.
	 */
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
	{
		for(int i = 0; i < purchases.size(); i++)
		{
			Purchase p = purchases.get(i);
			IabResult r = results.get(i);
			updatePurchaseInventory(p);
			onPurchaseUpdated(p.getSku());
		}
	}

	class ListenPurchaseFinished implements IabHelper.OnIabPurchaseFinishedListener
	{
		private DaydreamPurchaseManager mPurchaseManager;

		public ListenPurchaseFinished(DaydreamPurchaseManager purchase_manager)
		{
			mPurchaseManager = purchase_manager;
		}

		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure()) {
				return;
			} else if (purchase.getPurchaseState() == 0) {
				updatePurchaseInventory(purchase);
				onPurchaseUpdated(purchase.getSku());
			}
		}
	}

	/**
	 * Expects the SKU to already have an entry from the inventory query; with no entry, info is
	 * null and the status write throws.
	 */
	private void updatePurchaseInventory(Purchase purchase)
	{
			String sku = purchase.getSku();
			InventoryInfo info = mInventory.get(sku);
			// State 0 sets BOUGHT and stores the JSON and signature that consume_purchases needs;
			// any other state sets AVAILABLE and keeps the old values.
			boolean is_success = purchase.getPurchaseState() == 0;
			info.mStatus = is_success ?
					InventoryInfo.InventoryStatus.BOUGHT : InventoryInfo.InventoryStatus.AVAILABLE;
			if(is_success)
			{
				info.mJsonPurchaseInfo = purchase.getOriginalJson();
				info.mPurchaseSignature = purchase.getSignature();
			}
			mInventory.put(sku, info);
	}

	public void setPublicKey(String key)
	{
		mHelper.setPublicKey(key);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 10002 is the code that purchase() posts; an OK result with a PurchaseKey extra starts
		// the real purchase under code 10001.
		if(requestCode == 10002 && resultCode == Activity.RESULT_OK)
		{
			if(data != null && data.hasExtra("PurchaseKey"))
			{
				String what = data.getStringExtra("PurchaseKey");
				try
				{
					mHelper.launchPurchaseFlow(mMainActivity, what, 10001, new ListenPurchaseFinished(this), "");
				}
				catch(Exception e)
				{
					FnPLog.e(getClass().getName(), "Exception in the purchase flow for " + what + " : " + e.getMessage());
				}
			}
			else
			{
				FnPLog.e(getClass().getName(), "Unable to purchase, data is invalid");
			}
		}
		else if(requestCode == 10001 && mHelper != null)
		{
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void initialize()
	{
		FnPLog.v(getClass().getName(), "Initialize");
		queryPurchases();
	}

	/**
	 * Errors from dispose are ignored, and setting the helper to null makes later calls, including
	 * the one from finalize, do nothing.
	 */
	public void close()
	{
		if (mHelper != null) {
			try{mHelper.dispose();}catch(Exception e){}
			mHelper = null;
		}
	}

	protected void finalize()
	{
		close();
	}

	public void purchase(String item_sku_id)
	{
		if(mMainActivity != null)
		{
			Intent purchase_intent = new Intent();
			purchase_intent.putExtra("PurchaseKey", item_sku_id);
			// Sends what=1, arg1=10002 and the intent as obj; 10002 is the request code that
			// handleActivityResult checks for.
			activity_handler_.obtainMessage(1, 10002, 0, purchase_intent).sendToTarget();
		}
		else
		{
			FnPLog.e(getClass().getName(), "Error when trying to purchase " + item_sku_id + " : MainActivity not set");
		}
	}

	/**
	 * Returns false for SKUs not in the map as well as for those not yet bought.
	 */
	public boolean purchased(String item_sku_id)
	{
	    InventoryInfo inv = mInventory.get(item_sku_id);
	    return inv != null && inv.mStatus == InventoryInfo.InventoryStatus.BOUGHT;
	}

	void queryPurchases()
	{
		try
		{
			// Blocks until the setup callback releases the permit; the finally block returns it,
			// so later queries are not blocked.
			mSetupSemaphore.acquire();
			mHelper.queryInventoryAsync(true, getAllKeys(), null, new ListenPurchaseInventory(this));
		}
		catch(Exception e)
		{
			FnPLog.e(getClass().getName(), "Error when querying purchase items : " + e.getMessage());
		}
		finally
		{
			mSetupSemaphore.release();
		}
	}

	private native List<String> getAllKeys();

	/**
	 * Returns the live map rather than a copy, so callers see later updates.
	 */
	public Map<String, InventoryInfo> getInventory() {
		return mInventory;
	}

	public InventoryInfo getInventoryInfo(String product_id) {
		return mInventory.get(product_id);
	}

	private native void onPurchaseUpdated(String sku);
}
