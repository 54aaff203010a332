/*
 * Lets the user buy one of a fixed set of in-app products, chosen by a SKU passed in the launching
 * intent. onCreate matches that SKU against productsArr, builds the screen and starts
 * BillingService. The buy button registers this activity's handler with BillingHelper and then
 * requests the purchase. When the handler receives a message, it reads
 * BillingHelper.latestPurchase and shows a success or error dialog. At most one result dialog is
 * kept in a field, and onDestroy stops the service through BillingHelper and dismisses that
 * dialog.
 */
package com.alvatra.accontrol.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvatra.accontrol.ConnectionTypeActivity;
import com.alvatra.accontrol.MainApplication;
import com.alvatra.accontrol.R;
import com.alvatra.accontrol.fragments.BillingResultDialog;
import com.alvatra.accontrol.utils.Utils;

import java.lang.ref.WeakReference;

public class BillingActivity extends FragmentActivity {

	public static final String INTENT_BILLING_PRODUCT_SKU 	= "product_sku";
	public static final String INTENT_BILLING_SYNERGY_PRO 	= "synergy_pro";
	public static final String INTENT_BILLING_ANDROID_TEST_PURCHASED = "android.test.purchased";
	
	/**
	 * Lookup table of purchasable products, pairing each SKU with its title string resource. An
	 * intent SKU not listed here leaves product null.
	 */
	private Product[] productsArr = { 
			new Product(INTENT_BILLING_SYNERGY_PRO, R.string.billing_producttitle_synergy_pro),
			new Product(INTENT_BILLING_ANDROID_TEST_PURCHASED, R.string.billing_producttitle_android_purchased),
	};
    /**
     * Stays null until onCreate finds a matching SKU. setView, buyProduct and
     * showConfirmationDialog each check for null before using it.
     */
    private Product product = null;
	
	/**
	 * Holds the result dialog currently on screen so that dismissDialogs can close it later.
	 */
	private BillingResultDialog dialog = null;
	
	private class Product {
		public String sku;
		public int nameId;
		
		public Product(String sku, int nameId) {
			this.sku = sku;
			this.nameId = nameId;
		}
	}
	
    private BillingActivityHandler billingActivityHandler = new BillingActivityHandler(this);
    
    /**
     * Keeps only a weak reference to the activity, so a message that arrives after the activity
     * has been collected is ignored rather than touching it.
     */
    private class BillingActivityHandler extends Handler {
    	private final WeakReference<BillingActivity> wrBillingActivity;

    	public BillingActivityHandler(BillingActivity billingActivity){
    		wrBillingActivity = new WeakReference<BillingActivity>(billingActivity);
    	}

    	@Override
    	public void handleMessage(Message msg) {
    	  
            final BillingActivity billingActivity = wrBillingActivity.get();
            if (billingActivity != null){
          	  
                Log.v("synlg-acc", "BillingActivityHandler:handleMessage() Transaction complete");
                Log.v("synlg-acc", "BillingActivityHandler:handleMessage() Transaction status: " + BillingHelper.latestPurchase.purchaseState);
                Log.v("synlg-acc", "BillingActivityHandler:handleMessage() Item attempted purchase is: " + BillingHelper.latestPurchase.productId);
                
                // Only a purchased state for the Pro SKU turns on Pro and shows the confirmation.
                // A purchased test SKU ends here with no dialog, and any state that is not
                // purchased shows the error dialog.
                if (BillingHelper.latestPurchase.isPurchased()) {
                	
            		if (BillingHelper.latestPurchase.productId.equals(INTENT_BILLING_SYNERGY_PRO)) {
                		// Settings are saved right away so the Pro flag persists beyond this
                		// activity.
                		MainApplication.userSettings.setProVersion(true);
                		MainApplication.userSettings.saveSettings();
                        Log.i("synlg-acc", "BillingActivityHandler:handleMessage() PRO version activated");
                        billingActivity.showConfirmationDialog();
            		}
                }
                else {
                	billingActivity.showErrorDialog();
                }
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Log.v("synlg-acc", "BillingActivity:onCreate");
        Utils.setFullscreen(this);
        
    	// Get selected product from intent
    	Intent intent = getIntent();
    	String productSku = intent.getStringExtra(INTENT_BILLING_PRODUCT_SKU);

    	// Linear search in which the first match wins. If the extra is missing, productSku is null
    	// and equals returns false for every entry, so no product is selected.
    	for (int i = 0; i < productsArr.length; i++) {
    		Product product = productsArr[i];
        	if (product.sku.equals(productSku)) {
        		Log.v("synlg-acc", "BillingActivity:onCreate() Selected item to buy product.sku=" + product.sku);
        		this.product = product;
        		break;
        	}
    	}

    	setView();

    	// Start service
    	Log.v("synlg-acc", "BillingActivity:onCreate() Starting billing service ...");
    	// Started here and paired with BillingHelper.stopService in onDestroy.
    	startService(new Intent(this, BillingService.class));
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        Log.v("synlg-acc", "BillingActivity:onDestroy() Stopping billing service ...");
        BillingHelper.stopService();
    	
    	dismissDialogs();
    }
    
    private void setView() {
    	setContentView(R.layout.activity_billing);
    	
    	// Without a matched product the layout is still shown, but no title is set and neither
    	// button gets a listener.
    	if (product != null) {
    		
	    	TextView textViewProductTitle = (TextView) findViewById(R.id.billing_textview_producttitle);
		    textViewProductTitle.setText(product.nameId);
    		
		    Button buttonBack = (Button) findViewById(R.id.billing_button_back);
	        buttonBack.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			goBack();
	    		}
	    	});
	        
		    Button buttonBuy = (Button) findViewById(R.id.billing_button_buy);
		    buttonBuy.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			buyProduct();
	    		}
	    	});
    	}
    }
    
    private void buyProduct() {
		if (product != null) {
			Log.v("synlg-acc", "BillingActivity:buyProduct() Start buying product.sku=" + product.sku + " ...");
			
			// The handler is registered before the request so that the completion message for this
			// purchase reaches this activity.
			BillingHelper.setCompletedHandler(billingActivityHandler);
			// If billing is unsupported, no request is sent and the user sees the not-available
			// dialog instead.
			if (BillingHelper.isBillingSupported()) { 
				BillingHelper.requestPurchase(this, product.sku);
			}
	    	else {
	    		showBillingUnavaiableDialog();
	    		Log.e("synlg-acc", "BillingActivity:buyProduct() Billing is NOT supported on this device.");
	    	}
		
		}
    }
    
    private void showConfirmationDialog() {
		if (product != null) {
			// Closes any earlier dialog before the field is replaced, so the old one is not left
			// open and unreferenced.
			dismissDialogs();
			String productName = getResources().getString(product.nameId);
			dialog = new BillingResultDialog(this, R.string.dialog_billingresult_success, productName, "");
			Button buttonOK = (Button) dialog.findViewById(R.id.dialog_billingresult_button_ok);
			final BillingActivity activity = this;
			buttonOK.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			dismissDialogs();
	    			
	    	        Intent intent = new Intent((Context) activity, ConnectionTypeActivity.class);
	    	        // CLEAR_TOP removes any activities above an existing ConnectionTypeActivity in
	    	        // the task. finish() then closes this screen as well.
	    	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	        startActivity(intent);
	        		finish();
	    		}
	    	});
			
			dialog.show();
		}
    }
    
    private void showErrorDialog() {
		dialog = new BillingResultDialog(this, R.string.dialog_billingresult_error, "", "");
		Button buttonOK = (Button) dialog.findViewById(R.id.dialog_billingresult_button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			dismissDialogs();
    		}
    	});
		
		dialog.show();
    }
    
    private void showBillingUnavaiableDialog() {
		dialog = new BillingResultDialog(this, R.string.dialog_billingresult_notavailable, "", "");
		Button buttonOK = (Button) dialog.findViewById(R.id.dialog_billingresult_button_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			dismissDialogs();
    		}
    	});
		
		dialog.show();
    }
    
    /**
     * The field is reset to null after dismissing, so a second call, such as the OK click followed
     * by onDestroy, does nothing.
     */
    private void dismissDialogs() {
    	if (dialog != null) {
    		dialog.dismiss();
    		dialog = null;
    	}
    }
    
    private void goBack() {
    	finish();
    }
}
