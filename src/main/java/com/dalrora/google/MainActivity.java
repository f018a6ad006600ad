/*
 * Unity player activity that connects Google Play Billing, Google Sign-In, shake detection,
 * runtime permissions and app exit to the Unity game, and reports back to Unity with
 * UnitySendMessage. Every message goes to the game object held in m_UnityObject, which only SignIn
 * assigns, so SignIn has to run before any other call whose result should reach Unity. The billing
 * client is built and connected in onCreate, and Unity polls IsConnectGoogleServer before buying.
 * A purchase goes from GoogleBuy through a SKU query and the billing UI into
 * purchasesUpdatedListener and then HandlePurchases, which sends the buy callback. Replenishment
 * feeds owned purchases through the same handler, and ConsumePurchase consumes a token afterwards.
 */
package com.dalrora.google;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends UnityPlayerActivity {
	private static final String TAG = "Google";
	/**
	 * Request code passed to startActivityForResult in SignIn and matched in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final String EXIT_RESULT_CALLBACK = "OnExitResultCallback";
	private static final String CLOSE_TOP_UI_CALLBACK = "OnCloseTopUICallback";

    //谷歌支付
    private BillingClient  billingClient;
	//谷歌支付更新监听
    private PurchasesUpdatedListener  purchasesUpdatedListener;
	//谷歌登录授权
    private GoogleSignInClient m_GoogleSignInClient;
	//摇晃监听
	private ShakeListener m_ShakeListener;

	/**
	 * Written from the billing connection callbacks: true after a successful setup, false after a
	 * failed setup or a disconnect.
	 */
	private boolean m_IsConnectGoogleServer;
	private String m_UnityObject;//unity gameObject
	/**
	 * GoogleBuy and Replenishment both overwrite this, so a purchase update that arrives later is
	 * sent to whichever callback name was set last.
	 */
	private String m_BuyCompleteCallback;//Unity 商品购买完成回调
	private String m_ConsumePurchaseCompleteCallback;//销毁订单凭证完成回调
	private String m_SignInSuccessCallback;
	private String m_SignInFailCallback;
	/**
	 * ID token from the last successful sign-in, embedded in every purchase entry; it stays null
	 * until sign-in succeeds, and string concatenation then writes the text "null".
	 */
	private String m_IdToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the outcome of launchBillingFlow and any other purchase updates the client
        // delivers; it must exist before the builder below takes it.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
				int response_code = billingResult.getResponseCode();
				Log.d(TAG,"Google Purchases Updated, responseCode: "+response_code+", debugMsg: "+billingResult.getDebugMessage());
				// Only an OK result with a non-null list is forwarded to Unity; user cancellation
				// and other codes are just logged.
				if(list != null && response_code == BillingClient.BillingResponseCode.OK){
				    HandlePurchases(list,false); /*购买成功走到这里*/
				}else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
				    Log.d(TAG,"用户关闭订单");
				}else{
					Log.e(TAG,"Google支付其他错误码:" + response_code);
				}
            }
        };
        //注册Google订单更新事件
        billingClient = BillingClient
                .newBuilder(MainActivity.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Connecting here lets the ready flag turn true before Unity starts polling
        // IsConnectGoogleServer.
        InitGooglePay();
    }

	/**
	 * @param item_list
	 * @param is_replenishment 是否补发订单
     */
    private void HandlePurchases(List<Purchase> item_list,boolean is_replenishment){
		// Builds one '@'-separated string of purchased entries; e.g. a purchase with SKUs gem_a
		// and gem_b gives "gem_a_gem_b|idToken|purchaseToken|orderId".
		String tokens = "";
		for(Purchase item : item_list){
			// Pending purchases are left out, so Unity only sees paid ones.
			if(Purchase.PurchaseState.PURCHASED == item.getPurchaseState()){//表示已经付完款了。
				String skus = "";
				for(String sku : item.getSkus()){
					skus += sku + "_";
				}
				// Drops the trailing '_' left after the last SKU.
				skus = skus.substring(0,skus.length() - 1);
				tokens += skus + "|" + m_IdToken + "|" + item.getPurchaseToken() + "|" + item.getOrderId() + "@";
			}
		}
		// When no purchase is in PURCHASED state nothing is sent, so Unity gets no callback at
		// all, not even an empty one.
		if(tokens.length() > 0){
			// Drops the trailing '@' after the last entry.
			tokens = tokens.substring(0,tokens.length() - 1);
			if(is_replenishment){
				Log.d(TAG,TAG + " 补单成功回调 tokens列表:" + tokens);
			}else{
				Log.d(TAG,TAG + " 购买成功回调 tokens列表:" + tokens);
			}
			UnityPlayer.UnitySendMessage(m_UnityObject,m_BuyCompleteCallback,tokens);
		}
    }

	public void InitGooglePay(){
		ConnectGoogleServer();
	}

	public void ConnectGoogleServer(){
		// The connection is asynchronous; after a disconnect the flag stays false until
		// ConnectGoogleServer is called again.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
					Log.i(TAG,"Google connect successfully!");
					m_IsConnectGoogleServer = true;
				}else{
					Log.e(TAG,"Google connect server fail!  code:" + billingResult.getResponseCode());
					m_IsConnectGoogleServer = false;
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				Log.i(TAG,"Google disconnect!!");
				m_IsConnectGoogleServer = false;
			}
		});
	}

	/**
	 * Unity轮询 判断是否可以购买
	 */
	public boolean IsConnectGoogleServer(){
		// Both checks are needed: the flag holds the last callback result, while isReady reflects
		// the client's current state.
		return m_IsConnectGoogleServer && billingClient.isReady();
	}

    /**
     * Queries details for the single ID as an in-app product, then opens the billing UI for the
     * matching entry; the purchase result does not come back here but through
     * purchasesUpdatedListener.
     */
    public void GoogleBuy(final String ID,String buyCompleteCallback){
		m_BuyCompleteCallback = buyCompleteCallback;
		// Connection state is only logged; the query is made whether or not the client is
		// connected.
		Log.i(TAG,"准备购买商品:" + ID + " 已连接Google服务器? " + IsConnectGoogleServer());
		//商品列表
		List<String> skuList = new ArrayList<>();
		skuList.add(ID);
		//商品查询参数
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		//查询并初始化购买
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				int response_code = billingResult.getResponseCode();
				if(response_code != BillingClient.BillingResponseCode.OK){//如果返回失败，一般可能是没有配置的商品。
					Log.e("Unity",String.format("购买商品时,查询失败。错误代码：%s", response_code));
					// A failed query is reported to the fixed Unity method
					// OnPurchaseErrorCallback, with the response code as a decimal string.
					UnityPlayer.UnitySendMessage(m_UnityObject,"OnPurchaseErrorCallback",Integer.toString(response_code));
					return;
				}
				if(skuDetailsList != null && skuDetailsList.size() > 0){
					for(SkuDetails details : skuDetailsList){//查询出商品列表
						Log.i(TAG,"查询出物品列表 物品id:" + details.getSku() + ", title:" + details.getTitle());
						// Only an exact SKU match starts the billing flow; if none matches,
						// nothing further happens and Unity receives no message.
						if(ID.equals(details.getSku())){//ID商品匹配成功
							//去创建支付跳转界面
							BillingFlowParams flowParams = BillingFlowParams.newBuilder()
									.setSkuDetails(details)
									.build();
							// This code only says whether the billing UI started; the outcome of
							// the purchase arrives later in purchasesUpdatedListener.
							int code = billingClient.launchBillingFlow(MainActivity.this,flowParams).getResponseCode();
							Log.i(TAG,"支付["+ID+"] 开始Start launchBillingFlow >> responseCode:"+code);
						}
					}
				}else{
					// A null or empty detail list is only logged, and no message reaches Unity.
					Log.e("Unity",String.format("购买商品异常失败, SkuDetailsList = %s",skuDetailsList));
				}
			}
		});
	}

	/**
	 * 对指定订单号进行消耗，以便可以再次购买
	 * 只有消耗成功后才能重新购买
	 * @param ConsumePurchaseCompleteCallback
	 * 消耗完成后的回调
	 * @param purchaseToken
	 * 订单凭证
	 */
	public void ConsumePurchase(final String purchaseToken,String ConsumePurchaseCompleteCallback){
		// Stored in a shared field, so a second consume started before the first finishes replaces
		// the callback both will use.
		m_ConsumePurchaseCompleteCallback = ConsumePurchaseCompleteCallback;
		//填充消耗参数对象
		ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();
		//消耗订单
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
				// Success sends an empty string; failure is only logged and Unity is not notified.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.i(TAG,"订单确认完毕!");
					//通知Unity消耗完成
					UnityPlayer.UnitySendMessage(m_UnityObject,m_ConsumePurchaseCompleteCallback,"");
				}else {
					Log.e(TAG,"订单确认异常, code:" + billingResult.getResponseCode());
				}
			}
		};
		billingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * 补单
	 * @param buyCompleteCallback
	 */
	public void Replenishment(String buyCompleteCallback){
		// Owned in-app purchases go through HandlePurchases with is_replenishment true, so Unity
		// receives them in the same format and through the same callback as new purchases.
		m_BuyCompleteCallback = buyCompleteCallback;
		Log.i(TAG,"准备补发商品 已连接Google服务器? " + IsConnectGoogleServer());
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
				int response_code = billingResult.getResponseCode();
				Log.d(TAG,"Google Purchases Replenishment, responseCode: "+response_code+", debugMsg: "+billingResult.getDebugMessage());
				// Same branching as purchasesUpdatedListener: OK with a list is forwarded,
				// everything else is logged.
				if(list != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
					HandlePurchases(list,true); /*校验补单订单*/
				}else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
					Log.d(TAG,"用户关闭补发订单请求");
				}else{
					Log.e(TAG,"Google补发订单 其他错误码:" + response_code);
				}
			}
		});
	}

	/**
	 * Sends Unity one '|'-separated entry per product found; query errors and empty results are
	 * only logged.
	 */
	public void SearchPrices(String[] iapItemIds,String searchCallback){
		//商品列表
		List<String> skuList = new ArrayList<>();
		String ids = "";
		for(String id : iapItemIds){
			skuList.add(id);
			ids += " " + id;
		}
		Log.i(TAG,"开始查询商品金额:" + ids);
		//设置查询参数
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		//查询商品详情
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				int response_code = billingResult.getResponseCode();
				if(response_code != BillingClient.BillingResponseCode.OK){//如果返回失败，一般可能是没有配置的商品。
					Log.e(TAG,String.format("获取商品金额时,查询失败。错误代码：%s", response_code));
					return;
				}
				if(skuDetailsList != null && skuDetailsList.size() > 0){
					String result = "";
					for(SkuDetails details : skuDetailsList){
						// Entry format is sku_price_micros/10000_currency; e.g. sku gem, price
						// "$4.99", 4990000 micros and USD give "gem_$4.99_499_USD", with integer
						// division dropping any remainder.
						result += details.getSku() + "_" + details.getPrice() + "_" + details.getPriceAmountMicros()/10000 + "_" + details.getPriceCurrencyCode()
								+ "|";
						Log.i(TAG,"商品详情信息:" + details.getSku() + "," + details.getPrice() + "," + details.getOriginalPrice() + "," + details.getPriceCurrencyCode() + "," + details.getOriginalJson());
					}
					if(result.length() > 0){
						// Removes the trailing '|' after the last entry.
						result = result.substring(0,result.length() - 1);
						UnityPlayer.UnitySendMessage(m_UnityObject,searchCallback,result);
					}
					Log.i(TAG,"查询商品金额结果:" + result);
				}else{
					Log.e(TAG,String.format("查询商品金额失败, SkuDetailsList = %s",skuDetailsList));
				}
			}
		});
	}

	/**
	 * Stores the Unity target and callback names, then asks for an ID token, the email and a
	 * server auth code, all for gameServerId.
	 */
	public void SignIn(String gameServerId,String unityObject,String signInSuccess,String signInFail){
		m_UnityObject = unityObject;
		m_SignInSuccessCallback = signInSuccess;
		m_SignInFailCallback = signInFail;

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(gameServerId)
				.requestEmail()
				.requestServerAuthCode(gameServerId)//获取serverAuthCode
				.build();
		m_GoogleSignInClient = GoogleSignIn.getClient(this,gso);

		// An already signed-in account with a live ID token skips the sign-in UI and reports success
		// at once. One with an expired or missing token goes through the sign-in UI for a new one.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if(account == null || account.isExpired() || account.getIdToken() == null){
			Intent signInIntent = m_GoogleSignInClient.getSignInIntent();
			startActivityForResult(signInIntent,RC_SIGN_IN);
		}else{
			m_IdToken = account.getIdToken();
			// A reused cached account sends the same "name|id|idToken" payload as a fresh sign-in.
			UnityPlayer.UnitySendMessage(m_UnityObject,m_SignInSuccessCallback,GetAccountProfile(account));
		}
	}

	/**
	 * Without a prior SignIn the client is null, so only a warning is logged and Unity gets no
	 * callback.
	 */
	public void SignOut(String signOutCompleteCallback){
		if(m_GoogleSignInClient != null){
			m_GoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					// Sent once the task completes, whether sign-out succeeded or not, because the
					// task result is not checked.
					UnityPlayer.UnitySendMessage(m_UnityObject,signOutCompleteCallback,"");
				}
			});
		}else{
			Log.w(TAG,"GoogleSignInClient object is null");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 登陆相关回调
		 */
		if (requestCode == RC_SIGN_IN) {
			// getResult throws ApiException when sign-in failed or was cancelled, and its status
			// code goes to the fail callback.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);
				// Kept for later purchase strings built by HandlePurchases.
				m_IdToken = account.getIdToken();
				UnityPlayer.UnitySendMessage(m_UnityObject,m_SignInSuccessCallback,GetAccountProfile(account));
				Log.d(TAG,TAG + " sign in successful : "+account.getId());
			} catch (ApiException apiException) {
				UnityPlayer.UnitySendMessage(m_UnityObject,m_SignInFailCallback, String.valueOf(apiException.getStatusCode()));
				Log.w(TAG,TAG + " sign in failed ", apiException);
			}
		}
	}

	/**
	 * Returns "displayName|id|idToken"; a null value shows up as the text "null" in its slot.
	 */
	private String GetAccountProfile(GoogleSignInAccount account){
		String info = account.getDisplayName();//用户名
		info += "|" + account.getId();//用户id
		info += "|" + account.getIdToken();//获取授权令牌
		return info;
	}

	/**
	 * ShakeListener registers with the accelerometer in its constructor, so detection starts here;
	 * StartShakeListen and StopShakeListen rely on this having run first.
	 */
	private void InitShakeListener(int m_SpeedShreshold){
		m_ShakeListener = new ShakeListener(this,m_SpeedShreshold);
		m_ShakeListener.setOnShakeListener(new ShakeListener.OnShakeListenerCallBack() {
			@Override
			public void onShake() {
				// Every shake is sent to the fixed Unity method OnShakeCallback with an empty
				// message.
				UnityPlayer.UnitySendMessage(m_UnityObject,"OnShakeCallback","");
			}
		});
	}

	private void StartShakeListen(){
		m_ShakeListener.start();
	}

	private void StopShakeListen(){
		m_ShakeListener.stop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i(TAG,"安卓点击返回键执行onBackPressed");
	}

	/**
	 * Runs on the UI thread; finish closes the activity and System.exit then ends the whole
	 * process.
	 */
	public void QuitGame(){
		Log.i(TAG,"QuitGame 准备退出游戏");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.i(TAG,"QuitGame 退出游戏执行");
					finish();
					System.exit(0);
				} catch (Exception e) {
					Log.e(TAG,e.getMessage());
				}
			}
		});
	}

	public void JumpAppSetting() {
		Intent intent = new Intent();
		// Opens the system app-details screen for this package, where the user can change its
		// permissions.
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}

	public boolean HasPermission(String permission){
		// True only when the permission is currently granted.
		return PermissionChecker.checkSelfPermission(this,permission) == PermissionChecker.PERMISSION_GRANTED;
	}

	/**
	 * The argument is a JSON array of permission names, e.g. ["android.permission.CAMERA"];
	 * malformed JSON prints a stack trace and requests nothing.
	 */
	public void RequestPermission(String permission){
		Log.i(TAG,"请求权限:" + permission);
		try {
			JSONArray json_array = new JSONArray(permission);
			String[] permission_array = new String[json_array.length()];
			for(int i = 0 ; i < json_array.length() ; i++){
				permission_array[i] = json_array.getString(i);
			}
			// Request code 100 is what onRequestPermissionsResult matches on.
			ActivityCompat.requestPermissions(this,permission_array,100);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only results for request code 100 are handled, and only the first grant result is sent
		// to Unity.
		if(requestCode == 100){//判断授权申请返回
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Sends "0" for granted and "-1" for denied, following PERMISSION_GRANTED
						// and PERMISSION_DENIED; an empty array makes the index throw, and the
						// catch logs it.
						UnityPlayer.UnitySendMessage(m_UnityObject,"d",String.valueOf(grantResults[0]));
					} catch (Exception e) {
						Log.e(TAG,e.getMessage());
					}
				}
			});
		}
	}
}
