/*
 * Hosts the Unity player and gives it static entry points for in-app billing, sharing, store and
 * URL links, a music check and runtime permissions. Results go back as messages to the Unity
 * object named Game. onCreate stores the instance in a static field and binds the billing service,
 * and every static helper reaches the activity and the service through that field, so they depend
 * on onCreate having run. Product ids must be registered in order with registerSortedInAppPurchase
 * before initInAppBilling, because prices and restores are matched against that list. Purchases
 * return through onActivityResult with request code 1001, and permission answers return through
 * onRequestPermissionsResult.
 */
package com.calmetia.flappyrings;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomActivity extends UnityPlayerActivity {		
	
	private static String 	LogTag							= "BOUNCY_KINGDOM";
	
	/**
	 * API version passed to every billing service call in this class.
	 */
	private static int 		BILLING_API_VERSION				= 3;
	private static int 		BILLING_RESPONSE_RESULT_OK		= 0;
	/**
	 * Compared against the activity result code in onActivityResult, not against a bundle response
	 * code.
	 */
	private static int 		BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	
	/**
	 * Set in onCreate; the static helpers and the AsyncTasks reach the live activity and its
	 * billing service only through this field.
	 */
	private static CustomActivity activity;
	
	 ServiceConnection 		mServiceConn;
	 /**
	  * Null until onServiceConnected runs, and null again after a disconnect; BillingRequest waits
	  * for it, while the other callers use it directly.
	  */
	 IInAppBillingService 	billingService;
	 /**
	  * Hold the latest tasks started by doBillingRequest and doRestoreRequest; each call replaces
	  * the previous reference.
	  */
	 BillingRequest			bRequest;
	 RestoreRequest			rRequest;
	  /**Products IDs on sell**/
	 public static ArrayList<String> orderedProductsIds;
	 
	 /**
	  * IDs used to request and confirm permission to the OS
	  */
	 private static ArrayList<Integer> requestPermissionIDs;
	 
	 @Override		
		protected void onCreate(Bundle savedInstanceState)
		{		
			super.onCreate(savedInstanceState);	
			// Stored before binding so that static calls from Unity can find this instance.
			activity										=	this;
			Log.d(LogTag, "onCreate() : "		+ savedInstanceState);
			
			// Records the bound service when connected and clears it when the connection drops;
			// BillingRequest polls for this.
			mServiceConn = new ServiceConnection() {
				   @Override
				   public void onServiceDisconnected(ComponentName name) {
				       billingService = null;
				       
				       Log.d(LogTag, "onServiceDisconnected!");
				   }

				   @Override
				   public void onServiceConnected(ComponentName name, 
				      IBinder service) {
				       // Turns the raw binder into the billing interface used by all billing calls
				       // below.
				       billingService = IInAppBillingService.Stub.asInterface(service);
				       Log.d(LogTag, "onServiceConnected! - billingService: "+billingService);
				   }
				};
				
				// Setting the package restricts the bind to the Play Store app, and
				// BIND_AUTO_CREATE starts the service if needed; the bind is asynchronous, so
				// billingService stays null until the callback fires.
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	      
		public void doBillingRequest(){			
			// An AsyncTask instance can run only once, so each request creates a new one.
			bRequest 												= new BillingRequest();			
			Log.d(LogTag, "DoBillingRequest(): - request: " + bRequest);
			bRequest.execute();
		}
		
		public void doRestoreRequest(){			
			rRequest 												= new RestoreRequest();			
			rRequest.execute();
		}
		
		@Override
		public void onDestroy() {
		    super.onDestroy();
		    // Unbinds only while the service is connected; after a disconnect the field is null
		    // and the unbind is skipped.
		    if (billingService != null) {
		        unbindService(mServiceConn);
		    }
		}
	 
		
		@Override
		public void onBackPressed()
		{
			  
		    super.onBackPressed();
		}
	
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(LogTag, "onActivityResult() : requestCode: "+requestCode+" resultCode: "+resultCode+" data: "+data);

		   // 1001 is the request code that requestPayment passes to startIntentSenderForResult, so
		   // only purchase flows are handled here.
		   if (requestCode == 1001) {           
		        
			   
			   // The purchase JSON and its signature from the billing flow; both are forwarded to
			   // Unity unchanged.
			   String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			   String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			   
			   String purchaseStatus	= null;
			   if (resultCode == RESULT_OK)
			   {			        	
			        try {
			            // The JSON is parsed only to read the product id for the log, and a parse
			            // failure turns the result into Failed|BadJSON.
			            JSONObject jo = new JSONObject(purchaseData);
			            
			            String sku = jo.getString("productId");
			            Log.d(LogTag, "onActivityResult() : You have bought the " + sku + ". Purchase completed!");
			            // Example: data {"productId":"x"} with signature s becomes
			            // Purchased|{"productId":"x"}|s.
			            purchaseStatus	= "Purchased|"+purchaseData+"|"+dataSignature;
			            
			        }
			        catch (JSONException e) {
			        	Log.d(LogTag, "Failed to parse purchase data.");
			            e.printStackTrace();
			            purchaseStatus	= "Failed|BadJSON";			         
			        }
			   }   
			   else   
			   {			
				   // The already-owned case sends no status here; restoreTransactions reports the
				   // owned items later as Restored messages.
				   if (resultCode	== BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
					   Log.d(LogTag, "Item already owned, restoring transactions");
					   restoreTransactions();
				   }
				   else {
					   Log.d(LogTag, "onActivityResult() : result code != from RESULT_OK "+resultCode);			  
					   // Any other code is reported as Failed followed by the number, for example
					   // a cancel gives Failed|0.
					   purchaseStatus	= "Failed|"+Integer.toString(resultCode);
				   }
			   }  
			   
			   // Null only on the already-owned path, so Unity gets at most one message per result
			   // here.
			   if (purchaseStatus	!= null){
				   UnityPlayer.UnitySendMessage("Game", "OnPurchaseStatusChanged", purchaseStatus );
			   }	  
		        
		   }
		}

		 /**
		  * Queries owned in-app items off the main thread and reports each one that is in the
		  * registered product list.
		  */
		 public class RestoreRequest extends AsyncTask<Void, Void, Bundle> {
				
				@Override
				protected Bundle doInBackground(Void... params) {					

					try {
						
						// The last argument is the continuation token; null asks for the first
						// page of owned items.
						Bundle ownedItems = activity.billingService.getPurchases(BILLING_API_VERSION, activity.getPackageName(), "inapp", null);
						
						int response = ownedItems.getInt("RESPONSE_CODE");
						
						if(response == BILLING_RESPONSE_RESULT_OK){
						   ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						   ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						   ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						   
						  
						   
						   // The three lists are read at the same index, so entry i of each one
						   // describes the same purchase.
						   for (int i = 0; i < purchaseDataList.size(); ++i) {
						      String purchaseData = purchaseDataList.get(i);						      		      
						      String signature = signatureList.get(i);						      
						      String sku = ownedSkus.get(i);						     
						      
						      Log.d(LogTag,"RestoreRequest::doInBackground() sku: "+sku+" sign: "+signature+" data: "+purchaseData);
						      // Owned items that were not registered through
						      // registerSortedInAppPurchase are logged but not reported.
						      if (CustomActivity.orderedProductsIds.indexOf(sku) > -1)
							   {
						    	  Log.d(LogTag,"RestoreRequest::doInBackground() - calling OnPurchaseStatusChanged");
						    	  String result	= "Restored|"+purchaseData+"|"+signature;
								  UnityPlayer.UnitySendMessage("Game", "OnPurchaseStatusChanged", result);							   
							   }							    
						      
						}}						
					} catch (RemoteException re)
					{
						Log.d(LogTag,"RestoreRequest::doInBackground() - RemoteException : " + re);
					}
					
					// Results go out through Unity messages, so the task returns nothing and
					// onPostExecute does nothing.
					return null;
				}

				@Override
				protected void onPostExecute(Bundle b) {
			
				
				}
			}
	 
	 @Override
	 public void onStart(){
	  	    super.onStart();
	  }
	  
	 @Override
	 public void onStop(){
	        super.onStop();
	    }
	 
	 //##################   GOOGLE PLAY BILLING    #################### 
	 
   public class BillingRequest extends AsyncTask<Void, Void, Bundle>
	{
		/**
		 * Polls every 10 ms until onServiceConnected has set billingService, so a request started
		 * right after onCreate waits for the bind; an interrupt is printed and polling goes on.
		 */
		@Override
		protected Bundle doInBackground(Void... params)
		{
			Log.d(LogTag, "BillingRequest::doInBackground() : " + params);
		
			// wait until the billing service is bound
			while (activity.billingService == null){
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
		    Bundle querySkus = new Bundle();
		    // The whole registered list is sent as one query, so it must be filled before this
		    // runs.
		    querySkus.putStringArrayList("ITEM_ID_LIST", orderedProductsIds);
		    for(String s : orderedProductsIds)
		    {
		    	Log.d(LogTag, "BillingRequest::doInBackground() - query sku: "+s);
		    }	
		    
		    Bundle skuDetails 	= null;
		    try
            {
		    	skuDetails 	= activity.billingService.getSkuDetails(BILLING_API_VERSION, activity.getPackageName(), "inapp", querySkus);
            }
            catch (RemoteException e)
            {
	                    e.printStackTrace();	                 
            }
		    
			// Null after a RemoteException; the catch-all in onPostExecute then ends without
			// sending prices.
			return skuDetails;
		}

		@Override
		protected void onPostExecute(Bundle b)
		{	
			Log.d(LogTag, "BillingRequest::onPostExecute() : " + b);
			
			// A JSON error in any entry ends the method before any price is sent, because sending
			// only starts after every entry is parsed.
			try{
			int responseCode = b.getInt("RESPONSE_CODE");
			
			if(responseCode == BILLING_RESPONSE_RESULT_OK){
				Log.d(LogTag, "BillingRequest::onPostExecute() : response with no errors");
				ArrayList<String> responseList = b.getStringArrayList("DETAILS_LIST");
				Log.d(LogTag, "BillingRequest::onPostExecute() : response len: "+responseList.size());
			
				// Prices are placed by the product's index in the registered list, and ids missing
				// from the response keep an empty string. Example: registered [a, b, c], with a
				// response of 0.99 for a and 1.99 for c, sends 0.99, "", 1.99.
				int expectedProductsCount	= CustomActivity.orderedProductsIds.size();	
				String[] sortedValues		= new String[expectedProductsCount];			
				for (int i=0; i < expectedProductsCount; i++)
					sortedValues[i]			= "";
							
				for (String thisResponse : responseList)
				 {
				     JSONObject object 			= new JSONObject(thisResponse);		 				    
				     String productId 			= object.getString("productId");
				     String price 				= object.getString("price");					
					 int indexOfPurchase 		= CustomActivity.orderedProductsIds.indexOf(productId);
					 // Details for ids that were not registered are ignored.
					 if (indexOfPurchase > -1)
						sortedValues[indexOfPurchase]	= price;
				 }
				
				// One OnProductPrice message per registered id, sent in index order.
				for (String value : sortedValues){
					/* Sending data to the Unity Engine */
					 UnityPlayer.UnitySendMessage("Game", "OnProductPrice", value);
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.d(LogTag, "BillingRequest::onPostExecute() : method ended");
		}
	}
   
   
   /* ################################# Unity Engine Methods ################################# */
  
   public static void share(String textToShare, String fullImagePath){
	    // Builds a plain-text share intent, attaches the image as a stream only when the file
	    // exists, and lets the user pick the target app.
	    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
	    
	    File imageFileToShare = new File(fullImagePath);
	    if(imageFileToShare.exists()){
	    	Uri uri = Uri.fromFile(imageFileToShare);
	        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	    }	    
	   
	    activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
   }
    
   public static void rateThisApp(String androidPackageName)
   {
       // Tries the store app's market link first and falls back to the web page when no activity
       // handles it; the toast appears only when both fail.
       Intent intent                   		= new Intent(Intent.ACTION_VIEW);
       intent.setData(Uri.parse("market://details?id=" + androidPackageName));
       if(!CustomStartActivity(intent))
       {
           // market app unavailable, fall back to the web store page
           intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + androidPackageName));
           if(!CustomStartActivity(intent))
           {
               Toast.makeText(activity, "Could not open Android market, please check the market app is installed.", Toast.LENGTH_SHORT).show();
           }
       }
   }
   
   public static void openURL(String androidURL)
   {
       Intent intent                   		= new Intent(Intent.ACTION_VIEW);
       intent.setData(Uri.parse(androidURL));
       // Shows the same store-related toast as rateThisApp when no app handles the URL.
       if(!CustomStartActivity(intent))
       {         
           Toast.makeText(activity, "Could not open Android market, please check the market app is installed.", Toast.LENGTH_SHORT).show();
       }
   }
   
   private static boolean CustomStartActivity(Intent newIntent)
   {
       // True only when the activity exists and startActivity did not throw
       // ActivityNotFoundException; callers use false to try a fallback or to warn.
       boolean result                   	= false;
       if(activity != null)
       {
           try
           {
               activity.startActivity(newIntent);
               result                       = true;
               Log.d(LogTag, "CustomStartActivity() - Activity started : "+newIntent);
           }
           catch(ActivityNotFoundException e)
           {
        	   Log.d(LogTag, "CustomStartActivity() - Exception raised : "+e);
           }
       } else Log.d(LogTag, "CustomStartActivity() - Main activity is NULL");
       
       return result;
   }
   
   public static void registerSortedInAppPurchase(String productid){			 
  	   // Created on first registration. The order of calls sets the index used to sort prices. A
  	   // duplicate id is added again, and because indexOf finds the first entry, the second slot
  	   // always stays empty in price results.
  	   if (orderedProductsIds == null){
  		   orderedProductsIds	= new ArrayList<String>();	
  	   }
  	   orderedProductsIds.add(productid);
   }
   
   public static void initInAppBilling(){
	   Log.d(LogTag, "InitInAppBilling()");
	   // Goes through the static activity, so onCreate must have run.
	   activity.doBillingRequest();
   }
    
   protected static void restoreTransactions(){
	   Log.d(LogTag, "restoreTransactions() ");	   
	   activity.doRestoreRequest();
   }
   
	/**
	 * Checks owned items first: an owned product starts a restore instead of a new purchase, and
	 * otherwise the buy flow starts and its result returns to onActivityResult with code 1001. The
	 * ownership check runs on the calling thread and uses billingService directly.
	 */
	public static void requestPayment(String productId){
		
		Log.d(LogTag, "requestPayment() - id : " + productId);		

		
		// test if already owned
		boolean productAlreadyOwned =false;
		
		try {
				  
				  Log.d(LogTag, "requestPayment() - test if already owned");  
				  Bundle ownedItems = activity.billingService.getPurchases(BILLING_API_VERSION, activity.getPackageName(), "inapp", null);
				  
				  int response = ownedItems.getInt("RESPONSE_CODE");
				  if(response == BILLING_RESPONSE_RESULT_OK){
					  
					   ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					   
					   int 	listSize = ownedSkus.size();
					   String sku;
					   
					   for (int i = 0; i < listSize; ++i) {
						   
						      sku = ownedSkus.get(i);	
						      if(sku.equals(productId)){
						    	  Log.d(LogTag, "requestPayment() - test if already owned");  
						    	  restoreTransactions();
						    	  productAlreadyOwned	= true;
						    	  break;
						      }
					   }	
				  }
				  
		} catch (RemoteException re)
		{	
			// A failed ownership check leaves productAlreadyOwned false, so the buy flow is still
			// attempted.
			Log.d(LogTag, "requestPayment() | RemoteException : " + re);
		}
			
		if(!productAlreadyOwned){
			
		    try {
		    	/**Get BuyIntent**/
				Bundle buyIntentBundle 								= activity.billingService.getBuyIntent(BILLING_API_VERSION, activity.getPackageName(), productId, "inapp", "");
				Log.d(LogTag, "requestPayment() - getBuyIntent");
				// The BUY_INTENT pending intent opens the store's confirmation screen.
				PendingIntent pendingIntent 								= buyIntentBundle.getParcelable("BUY_INTENT");	
				Log.d(LogTag, "requestPayment() - pendingIntent");
				/** Get Confirm Screen **/
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
				           1001, new Intent(), 0, 0, 0);	
				Log.d(LogTag, "requestPayment() - activity started");
				
			} catch (RemoteException e) {						
				Log.d(LogTag, "requestPayment() - Exception raised : " + e);
				e.printStackTrace();					
			}catch (IntentSender.SendIntentException e) {
				Log.d(LogTag, "requestPayment() - Exception raised : " + e);
				e.printStackTrace();
			}
		}
		
		
	}
	
	
   public static void consumePurchase(String purchaseData)
   {
	   // The single purchase JSON is consumed on a background task.
	   Log.d(LogTag, "consumePurchase");

       ConsumePurchasesTask.Run(purchaseData);
   }
	
   /**
    * Lists owned in-app items in the background and passes every purchase JSON to
    * ConsumePurchasesTask, which consumes them on its own task.
    */
   public static void consumeAllPurchases()
   {
	   // fetch all purchases
	   new AsyncTask<Void, Void, Bundle>() {
			
			@Override
			protected Bundle doInBackground(Void... params) {					

				try {
					
					Bundle ownedItems = activity.billingService.getPurchases(BILLING_API_VERSION, activity.getPackageName(), "inapp", null);
					
					int response = ownedItems.getInt("RESPONSE_CODE");
					Log.d(LogTag,"consumeAllPurchases::doInBackground() - response: "+response);
					if (response == BILLING_RESPONSE_RESULT_OK) {

						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						String[] purchases = purchaseDataList.toArray(new String[purchaseDataList.size()]);

						Log.d(LogTag,"consumeAllPurchases::doInBackground() purchaseDataList len: "+purchaseDataList.size());

						// Starting a second AsyncTask from doInBackground queues it, and that task
						// consumes each entry by its purchase token.
						ConsumePurchasesTask.Run(purchases);
					} else {
						Log.d(LogTag,"consumeAllPurchases::doInBackground() - Error billing response");
					}
				} 
				catch (RemoteException re)
				{
					Log.d(LogTag, "consumeAllPurchases::RestoreRequest::doInBackground() - RemoteException : " + re);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Bundle b) {
				Log.d(LogTag, "onPostExecute");
			}
		}.execute();  
   }
   /**
    * Consumes each purchase JSON by its purchaseToken; null entries are skipped, and a bad entry
    * is printed without stopping the rest.
    */
   private static class ConsumePurchasesTask extends AsyncTask<String, Void, Void>
   {
       public static void Run(String... purchaseDataList)
       {
           // Varargs let one call pass either a single purchase or a whole array.
           new ConsumePurchasesTask().execute(purchaseDataList);
       }

       @Override
       protected Void doInBackground(String... purchaseDataList)
       {
           Log.d(LogTag, "ConsumePurchasesTask() - Ready to process " + purchaseDataList.length + " entries.");

           for (int i = 0; i < purchaseDataList.length; i++)
           {
               String purchaseData = purchaseDataList[i];
               if (purchaseData != null)
               {
                   try
                   {
                	   JSONObject jo = new JSONObject(purchaseData);
                       // Reading productId makes an entry without that field fail as a
                       // JSONException before any consume call.
                       jo.getString("productId");
                       Log.d(LogTag, "ConsumePurchasesTask() - Consuming Already owned item " + jo.getString("purchaseToken"));
                       // The response code is only logged; Unity is not told whether consumption
                       // succeeded.
                       int response = activity.billingService.consumePurchase(BILLING_API_VERSION, activity.getPackageName(), jo.getString("purchaseToken"));

                       Log.d(LogTag, "ConsumePurchasesTask() - response from consuming is " + response);


                   }
                   catch (RemoteException e)
                   {
                       e.printStackTrace();
                   }
                   catch (JSONException e)
                   {
                       e.printStackTrace();
                   }
               }
           }

           return null;
       }
   }

   protected static boolean externalMusicIsPlaying(){
	   
	   Log.d(LogTag, "externalMusicIsPlaying() - Invocation ok");
	   
	   // Asks AudioManager whether music is playing anywhere on the device.
	   AudioManager am	= (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	   return am.isMusicActive();
   }
   
   /**
    * Sends true at once when the permission is already granted. Otherwise it asks the OS and
    * records the id so onRequestPermissionsResult can answer it. Example: requestID 5 that is
    * already granted sends 5:true.
    */
   public static void checkDangerousPermissionAndRequest(String androidPermissionID, int requestID){
	   Log.d(LogTag, "checkDangerousPermissionAndRequest() : "+androidPermissionID+" requested!  id : "+requestID);
	   
	   if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), androidPermissionID) != PackageManager.PERMISSION_GRANTED) {
		   
		   ActivityCompat.requestPermissions(activity,
				   new String[]{androidPermissionID},
				   requestID);		
		   Log.d(LogTag, "checkDangerousPermissionAndRequest() : PERMISSION REQUESTED");
		   
		   // Created on first use; each pending request adds its id, and a repeated id is stored
		   // twice.
		   if (requestPermissionIDs	== null){
			   requestPermissionIDs	= new ArrayList<Integer>();
		   }
		   requestPermissionIDs.add(requestID);
	   } else {	
		   Log.d(LogTag, "checkDangerousPermissionAndRequest() : REQUESTED SKIPPED");
		   UnityPlayer.UnitySendMessage("Game", "OnPermissionRequestResult", Integer.toString(requestID)+":true");
	   }
   }
   
  	/**
  	 * Answers every stored entry equal to requestCode using only the first grant result, then
  	 * removes it; an empty grant array counts as denied.
  	 */
  	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  		Log.d(LogTag, "onRequestPermissionResult() : requestCode: "+requestCode);
  		for (int i=0; i < permissions.length; i++)
  			Log.d(LogTag, "onRequestPermissionResult() : permissions: "+permissions[i]);
  		
  		for (int i=0; i < grantResults.length; i++)
  			Log.d(LogTag, "onRequestPermissionResult() : grantResults: "+grantResults[i]);
  		
  		Log.d(LogTag, "onRequestPermissionResult() : requestPermissionIDs len : "+requestPermissionIDs.size());
  		// Walking backwards keeps the indices valid while entries are removed inside the loop.
  		for (int i=requestPermissionIDs.size()-1; i >= 0; i--){
  			Log.d(LogTag, "onRequestPermissionResult() : requestPermissionIds["+i+"] : "+requestPermissionIDs.get(i)+"  requestCode: "+requestCode);
  			// The stored Integer is unboxed for the comparison with the int request code.
  			if (requestPermissionIDs.get(i) == requestCode){
  				Log.d(LogTag, "onRequestPermissionResult() : requestCode Found!");
  				// Example: requestCode 5 with a first grant result of granted sends 5:true, and
  				// otherwise 5:false.
  				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
  			
	  				Log.d(LogTag, "onRequestPermissionResult() : Unity method OnPermissionRequestResult invoked!");
	  				UnityPlayer.UnitySendMessage("Game", "OnPermissionRequestResult", Integer.toString(requestCode)+":true");
  				
  				} else {	
  					Log.d(LogTag, "onRequestPermissionResult() : Unity method OnPermissionRequestResult invoked!");
  					UnityPlayer.UnitySendMessage("Game", "OnPermissionRequestResult", Integer.toString(requestCode)+":false");
  				}
  				
  				requestPermissionIDs.remove(i);
  			}
  		}
 

	}
}
