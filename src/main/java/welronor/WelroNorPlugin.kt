/*
 * Bridges a Flutter method channel to Google Play Billing. onMethodCall parses each call and hands
 * it to a helper, which answers the Dart side's Result either at once or later from a billing
 * callback or a coroutine. retrieveProductsInfo must run before purchaseProduct: it splits the ids
 * into one-time and subscription groups, connects the lazily built client, and stores the found
 * ProductDetails that purchases look up. A purchase keeps its Result in pendingResult until the
 * purchases-updated listener answers it and then consumes or acknowledges the new purchases. The
 * receipt checks and restore query owned purchases and reply with maps, and small helpers format
 * weekly prices and supply a device id.
 */
package welronor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.Log

import androidx.annotation.NonNull

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchasesAsync

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.text.NumberFormat
import java.util.Currency
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements ActivityAware because launchBillingFlow and the device id lookup both need the host
 * activity, which only the activity callbacks provide.
 */
class WelroNorPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  private var activity: Activity? = null
  /**
   * Holds the Result of the purchase in flight until onPurchasesUpdated answers and clears it; a
   * new purchaseProduct call replaces it.
   */
  private var pendingResult: Result? = null
  /**
   * Written only by ProductDetailsListener after a successful product query; launchPurchase
   * searches it by id and answers cancel for ids it does not hold.
   */
  var products = emptyList<ProductDetails>()
  /**
   * Ids from retrieveProductsInfo that are not listed as purchaseProductIds;
   * ProductDetailsListener queries these as INAPP and the remaining ids as SUBS.
   */
  private var oneTimeProductIds: List<String> = emptyList()
  /**
   * Like consumeProductIds, replaced only when the call supplies the list, so an omitted list
   * keeps the previous value.
   */
  private var purchaseProductIds: List<String> = emptyList()
  /**
   * handlePurchase consumes purchases whose first product is in this list instead of acknowledging
   * them.
   */
  private var consumeProductIds: List<String> = emptyList()

  /**
   * Main dispatcher, so coroutine replies to Result run on the main thread; handlePurchase
   * switches to IO for its billing calls.
   */
  private val scope = CoroutineScope(
    Dispatchers.Main
  )

  private val purchasesUpdatedListener =
    PurchasesUpdatedListener { billingResult, purchases ->
      onPurchasesUpdated(billingResult, purchases)
    }

  /**
   * Built on first use and needs context, so it can only be touched after onAttachedToEngine has
   * set that lateinit. enablePendingPurchases lets pending purchases reach the listener, and
   * handlePurchase then leaves them alone because they are not PURCHASED.
   */
  private val billingClient by lazy {
    BillingClient.newBuilder(context)
      .setListener(purchasesUpdatedListener)
      .enablePendingPurchases()
      .build()
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "yl_iap")
    channel.setMethodCallHandler(this)
    // The billing client is built on the application context; the activity is kept separately for
    // the purchase screen and the device id.
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "retrieveProductsInfo" -> {
        // Only productIds is required; the other two lists may be absent and are then left as
        // before.
        val productIds = call.argument<List<String>>("productIds")
        val purchaseProductIds = call.argument<List<String>>("purchaseProductIds")
        val consumeProductIds = call.argument<List<String>>("consumeProductIds")
        if (productIds == null) {
          result.error("paramError", "productIds param null", null)
          return
        }
        // Every id missing from purchaseProductIds counts as one-time. For example, productIds [a,
        // b, c] with purchaseProductIds [b] gives oneTimes [a, c], so b is queried as SUBS. When
        // purchaseProductIds is null, all ids become one-time.
        val oneTimes: MutableList<String> = arrayListOf()
        productIds.forEach {
          if (purchaseProductIds?.contains(it) != true) {
            oneTimes.add(it)
          }
        }
        oneTimeProductIds = oneTimes
        if (purchaseProductIds != null) {
          this.purchaseProductIds = purchaseProductIds
        }
        if (consumeProductIds != null) {
          this.consumeProductIds = consumeProductIds
        }
        // The result is answered later from the billing callbacks, not here.
        queryProductDetails(productIds, result)
      }
      "purchaseProduct" -> {
        val productIdentifier = call.argument<String>("productIdentifier")
        if (productIdentifier == null) {
          result.error("paramError", "productIdentifier param null", null)
          return
        }
        // An id not found in products is answered with a cancel map, not with result.error.
        launchPurchase(productIdentifier, result)
      }
      "verifyPurchaseReceipt" -> {
        val productId = call.argument<String>("productId")
        if (productId == null) {
          result.error("paramError", "productId param null", null)
          return
        }
        queryProductPurchase(productId, result)
      }
      "verifyConsumptionReceipt" -> {
        val productId = call.argument<String>("productId")
        if (productId == null) {
          result.error("paramError", "productId param null", null)
          return
        }
        queryConsumptionPurchase(productId, result)
      }
      "verifyReceipt" -> {
        val productIds = call.argument<List<String>?>("productIds")
        if (productIds == null) {
          result.error("paramError", "productIds param null", null)
          return
        }
        verifySubscriptionReceipt(productIds, result)
      }
      "restorePurchases" -> {
        // The builders are passed unbuilt; restorePurchasesBlock builds each one when it queries.
        val subscriptionParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
        val noSubscriptionParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
        scope.launch(block = restorePurchasesBlock(result, subscriptionParams, noSubscriptionParams))
      }
      "requestAsaToken" -> {
        result.success("")
      }
      "getWeeklyPrice" -> {
        val price = call.argument<Double>("price")
        val currencyCode = call.argument<String>("currencyCode")
        if (price != null && currencyCode != null) {
          result.success(getWeeklyPrice(price, currencyCode))
        } else {
          result.error("paramError", "null error", null)
        }
      }
      "getWeeklyPriceForMonth" -> {
        val price = call.argument<Double>("price")
        val currencyCode = call.argument<String>("currencyCode")
        if (price != null && currencyCode != null) {
          result.success(getWeeklyPriceForMonth(price, currencyCode))
        } else {
          result.error("paramError", "null error", null)
        }
      }
      "getDeviceID" -> {
        // Null until an activity has been attached.
        result.success(currentDeviceId())
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  private fun currentDeviceId(): String? {
    val tempActivity = activity ?: return null
    return getDeviceId(tempActivity)
  }

  @SuppressLint("HardwareIds")
  fun getDeviceId(context: Context): String? {
    val sharedPref = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
    // 1.采用Android系统自身获取方式
    var deviceAndroidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    if (deviceAndroidId.isNullOrEmpty()) {
      deviceAndroidId = sharedPref.getString("uuid", "") ?: ""
      if (deviceAndroidId.isNullOrEmpty()) {
        deviceAndroidId = UUID.randomUUID().toString()
        sharedPref.edit().putString("uuid", deviceAndroidId).apply()
      }
    }
    return deviceAndroidId
  }

  /**
   * Spreads a yearly price over one week as price * 7 / 365; for example, 52.14 gives about
   * 0.99994, which formats to 1.00.
   */
  private fun getWeeklyPrice(price: Double, currencyCode: String): String {
    return formatCurrency(price * 7 / 365, currencyCode)
  }

  /**
   * Treats a month as 30 days: 9.99 * 7 / 30 gives 2.331, which formats to 2.33 in a two-digit
   * currency.
   */
  private fun getWeeklyPriceForMonth(price: Double, currencyCode: String): String {
    return formatCurrency(price * 7 / 30, currencyCode)
  }

  /**
   * Layout and grouping come from the device's default locale, while symbol and fraction digits
   * come from the given currency; Currency.getInstance throws IllegalArgumentException for a code
   * it does not know.
   */
  private fun formatCurrency(amount: Double, currencyCode: String): String {
    val currency = Currency.getInstance(currencyCode)
    return NumberFormat.getCurrencyInstance().apply { this.currency = currency }.format(amount)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Only this callback stores the activity; the detach and reattach callbacks below leave the
    // field unchanged.
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  }

  override fun onDetachedFromActivity() {
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private fun queryProductDetails(productIDs: List<String>, result: Result) {
    // Each call starts a new connection, and the listener runs the detail queries once setup
    // finishes.
    billingClient.startConnection(ProductDetailsListener(productIDs, this, result))
  }

  private fun launchPurchase(productId: String, result: Result) {
    val productDetail = products.firstOrNull { it.productId == productId }
    if (productDetail == null) {
      result.cancel("product null")
      return
    }
    // INAPP products need no offer token; for subscriptions the token comes from the first
    // subscription offer.
    val details = if (productDetail.productType == BillingClient.ProductType.INAPP) {
      BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(productDetail)
        .build()
    } else {
      BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(productDetail)
        .setOfferToken(productDetail.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: "")
        .build()
    }
    val productDetailsParamsList = listOf(details)

    val billingFlowParams = BillingFlowParams
      .newBuilder()
      .setProductDetailsParamsList(productDetailsParamsList)
      .build()
    val tempActivity = activity ?: return
    // Set only after the activity check, right before the billing screen opens.
    pendingResult = result
    billingClient.launchBillingFlow(
      tempActivity,
      billingFlowParams
    )
  }

  // Consumes purchases of consumable products and acknowledges all other unacknowledged ones.
  private suspend fun handlePurchase(purchase: Purchase) {
    // Pending and unspecified purchases are neither consumed nor acknowledged here.
    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
      // Only the purchase's first product id decides whether it is consumed or acknowledged.
      if (!consumeProductIds.contains(purchase.products.firstOrNull() ?: "")) {
        if (!purchase.isAcknowledged) {
          val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
          withContext(Dispatchers.IO) {
            // The acknowledge callback is empty, so the outcome of the acknowledgement is not
            // looked at.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { }
          }
        }
      } else {
        val consumeParams = ConsumeParams.newBuilder()
          .setPurchaseToken(purchase.purchaseToken)
          .build()
        withContext(Dispatchers.IO) {
          // consumePurchase is the suspending extension, so this waits for the consume to finish;
          // its outcome is not used.
          billingClient.consumePurchase(consumeParams)
        }
      }
    }
  }

  private fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
      && purchases != null
    ) {
      // The purchases are handled in a coroutine while the reply below is sent at once, so the
      // Dart side can hear of success before the consume or acknowledge finishes.
      scope.launch {
        purchases.forEach { handlePurchase(it) }
      }
      // The reply describes only the first purchase of the update and its first product.
      pendingResult?.success(mapOf("isSuccess" to true, "productId" to purchases[0].products[0], "transactionId" to purchases[0].orderId, "channel" to "Google Play", "receipt_data" to purchases[0].purchaseToken))
    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      pendingResult?.cancel("user cancel")
    } else {
      // Handle any other error codes.
      pendingResult?.cancel(billingResult.debugMessage)
    }
    // Cleared in every branch, so an update arriving with no purchase in flight answers nobody.
    pendingResult = null
  }

  private fun verifySubscriptionReceipt(productIDs: List<String>, result: Result) {
    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS)
    billingClient.queryPurchasesAsync(queryPurchasesParams.build()) { billingResult, purchases ->
      this.onSubscriptionsQueried(result, productIDs, billingResult, purchases)
    }
  }

  /**
   * Any returned subscription purchase, in any purchase state, that lists one of productIDs counts
   * as owned. A failed query also goes through result.success, with the not-owned reply.
   */
  private fun onSubscriptionsQueried(result: Result, productIDs: List<String>, billingResult: BillingResult, purchases: MutableList<Purchase>) {
    Log.e("queryPurchasesRestore", "${billingResult.responseCode}--${purchases.joinToString(transform = purchaseLogFormatter)}")
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      val purchased = purchases.any { purchase -> purchase.products.any { it in productIDs } }
      if (purchased) {
        // An owned product gets a fixed nonzero expiriedDate; not owned and failed queries both
        // get 0.0, so the caller cannot tell them apart.
        result.success(mapOf(
          "expiriedDate" to 4102444800000.0, "receiptData" to ""
        ))
      } else {
        result.success(mapOf(
          "expiriedDate" to 0.0,
          "receiptData" to ""
        ))
      }
    } else {
      result.success(mapOf(
        "expiriedDate" to 0.0,
        "receiptData" to ""
      ))
    }
  }

  private fun queryProductPurchase(productID: String, result: Result) {
    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.INAPP)
    billingClient.queryPurchasesAsync(queryPurchasesParams.build()) { billingResult, purchases ->
      this.onProductPurchaseQueried(result, productID, billingResult, purchases)
    }
  }

  private fun onProductPurchaseQueried(result: Result, productID: String, billingResult: BillingResult, purchases: MutableList<Purchase>) {
    Log.e("queryPurchasesRestore", "${billingResult.responseCode}--${purchases.joinToString(transform = purchaseLogFormatter)}")
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      // The same check as the subscription one, but over INAPP purchases and a single product id.
      val purchased = purchases.any { purchase -> purchase.products.any { it == productID } }
      if (purchased) {
        result.success(mapOf(
          "expiriedDate" to 4102444800000.0,
          "receiptData" to ""
        ))
      } else {
        result.success(mapOf(
          "expiriedDate" to 0.0,
          "receiptData" to ""
        ))
      }
    } else {
      result.success(mapOf(
        "expiriedDate" to 0.0,
        "receiptData" to ""
      ))
    }
  }

  private fun queryConsumptionPurchase(productID: String, result: Result) {
    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.INAPP)
    billingClient.queryPurchasesAsync(queryPurchasesParams.build()) { billingResult, purchases ->
      this.onConsumptionPurchaseQueried(result, productID, billingResult, purchases)
    }
  }

  /**
   * Unlike the two checks above, this replies in the purchase reply form; a failed query puts the
   * billing debug message into error_msg.
   */
  private fun onConsumptionPurchaseQueried(result: Result, productID: String, billingResult: BillingResult, purchases: MutableList<Purchase>) {
    Log.e("queryPurchasesRestore", "${billingResult.responseCode}--${purchases.joinToString(transform = purchaseLogFormatter)}")
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      // The first returned purchase that lists the id supplies the transaction id and token.
      val purchase = purchases.find { purchase -> purchase.products.any { it == productID } }
      if (purchase != null) {
        result.success(mapOf(
          "isSuccess" to true,
          "productId" to productID,
          "transactionId" to purchase.orderId,
          "channel" to "Google Play",
          "receipt_data" to purchase.purchaseToken
        ))
      } else {
        result.success(mapOf(
          "isSuccess" to false,
          "productId" to productID,
          "channel" to "Google Play",
          "error_msg" to "not purchased"
        ))
      }
    } else {
      result.success(mapOf(
        "isSuccess" to false,
        "productId" to productID,
        "channel" to "Google Play",
        "error_msg" to billingResult.debugMessage
      ))
    }
  }

  // Answers restorePurchases with every purchase owned, of both types, in the plugin's purchase reply form.
  private fun restorePurchasesBlock(result: Result, subscriptionParams: QueryPurchasesParams.Builder, noSubscriptionParams: QueryPurchasesParams.Builder): suspend CoroutineScope.() -> Unit = {
    val purchases = listOf(subscriptionParams, noSubscriptionParams).flatMap {
      val queried = billingClient.queryPurchasesAsync(it.build())
      Log.e("queryPurchasesRestore", "${queried.billingResult.responseCode}--${queried.purchasesList.joinToString(transform = purchaseLogFormatter)}")
      if (queried.billingResult.responseCode == BillingClient.BillingResponseCode.OK) queried.purchasesList else emptyList()
    }
    result.success(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.map {
      // productId is null for a purchase with no products.
      mapOf("productId" to it.products.firstOrNull(), "transactionId" to it.orderId, "channel" to "Google Play", "receipt_data" to it.purchaseToken)
    })
  }

  // Once connected, queries the one-time products as INAPP and the rest of productIDs as SUBS, keeps what is
  // found in plugin.products for purchaseProduct, and answers retrieveProductsInfo once.
  private class ProductDetailsListener(val productIDs: List<String>, val plugin: WelroNorPlugin, val result: Result) : BillingClientStateListener {
    /**
     * The one-time list is read when setup finishes, not when the call came in. For example, ids
     * [a, b, c] with one-time [a, c] give INAPP [a, c] and SUBS [b]; a group with no ids is
     * dropped.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
      val queries = listOf(
        BillingClient.ProductType.INAPP to plugin.oneTimeProductIds,
        BillingClient.ProductType.SUBS to productIDs.filter { it !in plugin.oneTimeProductIds }
      )
      // The setup result is passed in as the first result, so a failed connection is answered with
      // billingError before any query runs.
      query(billingResult, queries.filter { it.second.isNotEmpty() }, emptyList())
    }

    /**
     * Nothing reconnects here; the next retrieveProductsInfo starts a new connection.
     */
    override fun onBillingServiceDisconnected() {
    }

    /**
     * Runs the queries one after another: each callback calls query again with the remaining
     * queries and the details found so far. The empty-queries case ends the chain with a single
     * success. A failed step answers billingError and leaves plugin.products as it was.
     */
    private fun query(billingResult: BillingResult, queries: List<Pair<String, List<String>>>, found: List<ProductDetails>) {
      if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        result.error("billingError", billingResult.debugMessage, null)
      } else if (queries.isEmpty()) {
        plugin.products = found
        result.success(found.map(::productInfo))
      } else {
        val (type, ids) = queries.first()
        val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
          QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        })
        plugin.billingClient.queryProductDetailsAsync(params.build()) { queried, details ->
          query(queried, queries.drop(1), found + details)
        }
      }
    }

    private fun productInfo(details: ProductDetails): Map<String, Any?> {
      val offer = details.oneTimePurchaseOfferDetails
      // Takes the last pricing phase of the first subscription offer, which is used when the
      // product has no one-time offer.
      val phase = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
      return mapOf(
        "productIdentifier" to details.productId,
        "title" to details.title,
        "price" to (offer?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0L) / 1_000_000.0,
        "priceString" to (offer?.formattedPrice ?: phase?.formattedPrice),
        "currencyCode" to (offer?.priceCurrencyCode ?: phase?.priceCurrencyCode)
      )
    }
  }

}

// Answers a purchase call as failed, in the form of the plugin's other purchase replies.
fun Result.cancel(message: String) = success(mapOf("isSuccess" to false, "error_msg" to message))

// Formats one purchase for the receipt checks' log lines.
val purchaseLogFormatter: (Purchase) -> CharSequence = {
  "${it.products}/${it.orderId}/state=${it.purchaseState}/acknowledged=${it.isAcknowledged}"
}
