/*
 * Drives the plugin through Engine on the yl_iap channel and checks each method's answers against
 * the billing stub. The stub's catalogue, owned purchases and payNextFlow are static, so setUp
 * resets them and refills three products before building a fresh Engine for every test. Tests that
 * buy call retrieve first, and buy arms one paid billing flow.
 */
package welronor

import android.provider.Settings
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelroNorPluginTest {
  private lateinit var engine: Engine
  /**
   * What a receipt check answers for an owned product versus an unowned one, whose expiry is 0.0;
   * receiptData is empty in both.
   */
  private val owned = mapOf("expiriedDate" to 4102444800000.0, "receiptData" to "")
  private val unowned = mapOf("expiriedDate" to 0.0, "receiptData" to "")

  @Before
  fun setUp() {
    // Currency formatting in the stub and in the expected strings depends on the default locale:
    // 990_000 micros of USD prints as $0.99 under US.
    Locale.setDefault(Locale.US)
    BillingClient.owned.clear()
    BillingClient.payNextFlow = false
    BillingClient.catalogue.clear()
    BillingClient.catalogue += ProductDetails("coins", "inapp", "Coins", 990_000, "USD")
    BillingClient.catalogue += ProductDetails("gold", "inapp", "Gold", 1_990_000, "USD")
    BillingClient.catalogue += ProductDetails("premium", "subs", "Premium", 49_990_000, "EUR")
    engine = Engine()
  }

  /**
   * With no pairs this sends an empty map, not null, so missing-parameter errors come from absent
   * keys.
   */
  private fun call(method: String, vararg arguments: Pair<String, Any>) = engine.call(method, mapOf(*arguments))

  private fun retrieve() = call("retrieveProductsInfo", "productIds" to listOf("coins", "gold", "premium"),
    "purchaseProductIds" to listOf("premium"), "consumeProductIds" to listOf("coins")) as List<*>

  private fun buy(productId: String): Map<*, *> {
    // The stub pays only the next billing flow and then resets the flag, so each buy yields one
    // purchase.
    BillingClient.payNextFlow = true
    return call("purchaseProduct", "productIdentifier" to productId) as Map<*, *>
  }

  @Test
  fun retrieveProductsInfoListsOneTimeProductsAndSubscriptions() {
    val products = retrieve()
    // Answers follow the catalogue order, and premium's 49_990_000 micros of EUR reads back as
    // 49.99 and €49.99.
    assertEquals(mapOf("productIdentifier" to "coins", "title" to "Coins", "price" to 0.99, "priceString" to "$0.99", "currencyCode" to "USD"), products[0])
    assertEquals(mapOf("productIdentifier" to "premium", "title" to "Premium", "price" to 49.99, "priceString" to "€49.99", "currencyCode" to "EUR"), products[2])
    assertEquals("error paramError: productIds param null", call("retrieveProductsInfo"))
  }

  @Test
  fun purchaseProductAnswersUnpaidPaidAndUnknownProducts() {
    retrieve()
    assertEquals(mapOf("isSuccess" to false, "error_msg" to "user cancel"), call("purchaseProduct", "productIdentifier" to "gold"))
    assertEquals(mapOf("isSuccess" to false, "error_msg" to "product null"), call("purchaseProduct", "productIdentifier" to "none"))
    assertEquals("error paramError: productIdentifier param null", call("purchaseProduct"))
    val gold = buy("gold")
    val purchase = BillingClient.owned.single()
    assertEquals(mapOf("isSuccess" to true, "productId" to "gold", "transactionId" to purchase.orderId, "channel" to "Google Play",
      "receipt_data" to purchase.purchaseToken), gold)
    // Acknowledgement is expected to finish after the answer, so the test waits for it.
    idleUntil { purchase.isAcknowledged }
    buy("coins")
    // Buying coins, listed as consumable in retrieve, raises owned to two until consumption
    // removes it again, leaving gold.
    idleUntil { BillingClient.owned.size == 1 }
  }

  @Test
  fun receiptChecksAnswerWhatIsOwned() {
    retrieve()
    assertEquals(unowned, call("verifyReceipt", "productIds" to listOf("premium")))
    assertEquals("not purchased", (call("verifyConsumptionReceipt", "productId" to "gold") as Map<*, *>)["error_msg"])
    assertEquals("error paramError: productId param null", call("verifyPurchaseReceipt"))
    val gold = buy("gold")
    buy("premium")
    // verifyPurchaseReceipt reports gold as owned but premium, a subscription, as unowned, while
    // verifyReceipt covers premium.
    assertEquals(owned, call("verifyPurchaseReceipt", "productId" to "gold"))
    assertEquals(unowned, call("verifyPurchaseReceipt", "productId" to "premium"))
    assertEquals(owned, call("verifyReceipt", "productIds" to listOf("premium")))
    assertEquals(gold, call("verifyConsumptionReceipt", "productId" to "gold"))
  }

  @Test
  fun restorePurchasesListsBothTypes() {
    retrieve()
    assertEquals(emptyList<Any>(), call("restorePurchases"))
    val purchases = listOf(buy("premium"), buy("gold"))
    // Restored entries equal the purchase answers without isSuccess, here in buying order.
    assertEquals(purchases.map { it - "isSuccess" }, call("restorePurchases"))
  }

  @Test
  fun weeklyPricesAreFormattedInTheDefaultLocale() {
    assertEquals("$7.00", call("getWeeklyPrice", "price" to 365.0, "currencyCode" to "USD"))
    assertEquals("$7.00", call("getWeeklyPriceForMonth", "price" to 30.0, "currencyCode" to "USD"))
    assertEquals("error paramError: null error", call("getWeeklyPrice", "currencyCode" to "USD"))
  }

  @Test
  fun deviceIdIsAndroidIdElseAKeptUuid() {
    // Without an activity getDeviceID answers null; until ANDROID_ID is set, the UUID kept in
    // device_id preferences is answered each time.
    assertNull(Engine(withActivity = false).call("getDeviceID"))
    val uuid = call("getDeviceID") as String
    assertEquals(uuid, engine.activity.getSharedPreferences("device_id", 0).getString("uuid", null))
    assertEquals(uuid, call("getDeviceID"))
    Settings.Secure.putString(engine.activity.contentResolver, Settings.Secure.ANDROID_ID, "android-id")
    assertEquals("android-id", call("getDeviceID"))
  }

  @Test
  fun otherCallsAndDetaching() {
    assertEquals("", call("requestAsaToken"))
    assertEquals("not implemented", call("unknown"))
    engine.plugin.onDetachedFromEngine(engine.binding)
    assertFalse("yl_iap" in engine.messenger.handlers)
  }
}
