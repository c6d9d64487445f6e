/*
 * Reacts to in-app billing callbacks for a CommonAct screen. When a purchase reports PURCHASED, it
 * sends the item id, signed data, timestamp and signature to the server in a background Task that
 * shows a progress dialog. When that task ends, it lets the app handle pending messages, reports
 * any error, and calls the OnAfterPurchaseListener given at construction. The other callbacks only
 * write debug logs, or do nothing.
 */
package net.pellaro.android.Billing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Editor.CommonAct;

public class PellaroPurchaseObserver extends PurchaseObserver {
	CommonAct act;
	OnAfterPurchaseListener listener;
	
	/**
	 * Callback the purchasing screen gets once server validation has ended, whether it succeeded
	 * or failed.
	 */
	public interface OnAfterPurchaseListener {
		public void onAfterPurchase();
	}
	
	public PellaroPurchaseObserver(CommonAct act, Handler handler,
			OnAfterPurchaseListener listener) {
		super(act, handler);
		this.act = act;
		this.listener = listener;
	}

	@Override
	public void onBillingSupported(boolean supported) {
		if (ModelSettings.debug) Log.v("purchased", "Supported: " + Boolean.toString(supported));
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			final String itemId, int quantity, long purchaseTime,
			String developerPayload, final String signedData, final String signature) {
		if (ModelSettings.debug) Log.v("purchase_result", purchaseState.toString());
		
		// Only the PURCHASED state starts validation; every other state is just logged when debug
		// is on.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			if (ModelSettings.debug) Log.v("purchase_result", "Item: " + itemId);
			
			ProgressDialog pd = new ProgressDialog(act);
			pd.setTitle(act.getString(R.string.please_wait));
			
			// Runs when the task ends: pending app messages are handled first, a failure is shown
			// to the user and logged, and the listener is called in both cases so the caller can
			// refresh.
			Task.TaskListener<Boolean> tl = new Task.TaskListener<Boolean>() {
				public void onTaskFinished(Task<Boolean> task) {
					act.app().handleMessages(act); 
					
					if (task.failed()) {
						Util.showError(act, task.getError());
						Log.v("error", task.getError().getMessage());
					}
					
					listener.onAfterPurchase();
				};
			};		
	        Task<Boolean> t = Task.getOrCreate(act, tl, 22);
	        t.setProgressDialog(pd, 0);
	        
	        // Let the server validate the signed purchase data
	        t.run(act, new Callable<Boolean>() {
				// Runs inside the task; true is returned only after req.run() returns, so an
				// exception from the request ends the call without a result.
				public Boolean call() throws Exception {
					  Request req = new Request(act, act.app(), true);
					  HashMap<String, String> params = new HashMap<String, String>();
					  params.put("service", "market_validate_feature");
					  params.put("feature", itemId);
					  params.put("data", signedData);
					  params.put("timestamp", Long.toString(purchaseTime));
					  params.put("signature", signature);
					  req.addParameters(params);
					  req.run();
					  
					  return new Boolean(true);
				}
			});
			
		}
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
	  	  // Only logs the outcome of sending the purchase request; a completed purchase is handled
	  	  // in onPurchaseStateChange.
	  	  if (responseCode == Consts.ResponseCode.RESULT_OK) {
              if (ModelSettings.debug) Log.v("purchase", "successfully sent to server. Request: " + request.mRequestId + ". Product: " + request.mProductId);

	  	  } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
              if (ModelSettings.debug) Log.v("purchase", "User cancelled. Request: " + request.mRequestId + ". Product: " + request.mProductId);

	  	  } else {
              if (ModelSettings.debug) Log.v("purchase", "Returned " + responseCode + ". Request: " + request.mRequestId + ". Product: " + request.mProductId);

	  	  }
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
	}

}
