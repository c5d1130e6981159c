// Stand-in for Google Play Billing (Play Billing Library 7 and billing-ktx), which no registry here serves: only
// what the plugin calls. It keeps a product catalogue that its caller fills and the purchases owned, and answers
// unpaid: a billing flow is cancelled by the user unless a test's own call has set payNextFlow.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.text.NumberFormat
import java.util.Collections
import java.util.Currency
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class ProductDetails(val productId: String, val productType: String, val title: String, priceAmountMicros: Long, priceCurrencyCode: String) {
  class PricingPhase(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
  class PricingPhases(val pricingPhaseList: List<PricingPhase>)
  class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

  private val price = PricingPhase(NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(priceCurrencyCode) }
    .format(priceAmountMicros / 1_000_000.0), priceAmountMicros, priceCurrencyCode)
  val oneTimePurchaseOfferDetails = price.takeIf { productType == BillingClient.ProductType.INAPP }
  val subscriptionOfferDetails = listOf(SubscriptionOfferDetails("$productId-offer", PricingPhases(listOf(price))))
    .takeIf { productType == BillingClient.ProductType.SUBS }
}

class Purchase(val products: List<String>, val orderId: String?, val purchaseToken: String, internal val productType: String) {
  object PurchaseState { const val PURCHASED = 1 }

  val purchaseState = PurchaseState.PURCHASED
  @Volatile var isAcknowledged = false
    internal set
}

// Each params class here is its own builder.
class AcknowledgePurchaseParams(var purchaseToken: String = "") {
  fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
  fun build() = this
  companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

class ConsumeParams(var purchaseToken: String = "") {
  fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
  fun build() = this
  companion object { fun newBuilder() = ConsumeParams() }
}

class QueryPurchasesParams(val productType: String) {
  class Builder {
    private var productType = ""
    fun setProductType(productType: String) = apply { this.productType = productType }
    fun build() = QueryPurchasesParams(productType)
  }

  companion object { fun newBuilder() = Builder() }
}

class QueryProductDetailsParams(var productList: List<Product> = emptyList()) {
  class Product(var productId: String = "", var productType: String = "") {
    fun setProductId(productId: String) = apply { this.productId = productId }
    fun setProductType(productType: String) = apply { this.productType = productType }
    fun build() = this
    companion object { fun newBuilder() = Product() }
  }

  fun setProductList(productList: List<Product>) = apply { this.productList = productList }
  fun build() = apply { require(productList.map { it.productType }.toSet().size == 1) { "Products must be of one type" } }
  companion object { fun newBuilder() = QueryProductDetailsParams() }
}

class BillingFlowParams(var productDetailsParamsList: List<ProductDetailsParams> = emptyList()) {
  class ProductDetailsParams {
    lateinit var productDetails: ProductDetails
    fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
    /**
     * The offer token is ignored in this stub, while the real builder keeps it for the chosen
     * subscription offer.
     */
    fun setOfferToken(offerToken: String) = this
    fun build() = this
    companion object { fun newBuilder() = ProductDetailsParams() }
  }

  fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { this.productDetailsParamsList = productDetailsParamsList }
  fun build() = this
  companion object { fun newBuilder() = BillingFlowParams() }
}

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(billingResult: BillingResult)

  fun onBillingServiceDisconnected()
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
  }

  object ProductType {
    const val INAPP = "inapp"
    const val SUBS = "subs"
  }

  class Builder {
    private var listener: PurchasesUpdatedListener? = null
    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases() = this
    fun build() = BillingClient(listener!!)
  }

  private val ok = BillingResult(BillingResponseCode.OK)

  /**
   * Setup finishes synchronously on the caller's thread and always with OK here, while the real
   * client connects to the Play service and reports later.
   */
  fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
    listener.onProductDetailsResponse(ok, catalogue.filter { details ->
      params.productList.any { it.productId == details.productId && it.productType == details.productType }
    })

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
    listener.onQueryPurchasesResponse(ok, owned.filter { it.productType == params.productType }.toMutableList())

  /**
   * No purchase screen is shown in this stub: the listener is called before this returns, on the
   * caller's thread, whereas the real library delivers the outcome later through the listener.
   */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val product = params.productDetailsParamsList.first().productDetails
    if (!payNextFlow) {
      listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null)
      return ok
    }
    payNextFlow = false
    val order = ++orders
    val purchase = Purchase(listOf(product.productId), "GPA.$order", "token-$order", product.productType)
    owned += purchase
    listener.onPurchasesUpdated(ok, mutableListOf(purchase))
    return ok
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    owned.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
    listener.onAcknowledgePurchaseResponse(ok)
  }

  companion object {
    val catalogue = mutableListOf<ProductDetails>()
    val owned: MutableList<Purchase> = Collections.synchronizedList(mutableListOf())
    @Volatile var payNextFlow = false
    private var orders = 0

    fun newBuilder(context: Context) = Builder()
  }
}

/**
 * In this stub consuming just removes matching owned purchases and returns a BillingResult that is
 * always OK, while the billing-ktx extension returns a ConsumeResult from Google Play.
 */
suspend fun BillingClient.consumePurchase(params: ConsumeParams): BillingResult {
  BillingClient.owned.removeAll { it.purchaseToken == params.purchaseToken }
  return BillingResult(BillingClient.BillingResponseCode.OK)
}

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) = suspendCoroutine { continuation ->
  queryPurchasesAsync(params) { billingResult, purchases -> continuation.resume(PurchasesResult(billingResult, purchases)) }
}
