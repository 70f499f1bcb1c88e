package com.meldavex.mix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.c;
import com.android.billingclient.api.j;
import com.android.billingclient.api.n;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.EngineRecord;

public class PurchaseTest extends LaunchedTest {

	/**
	 * If no nativeFinishPurchaseBuy was recorded, last gives null and the index throws
	 * NullPointerException.
	 */
	private static PurchaseBuy bought() {
		return (PurchaseBuy) EngineRecord.last("nativeFinishPurchaseBuy")[0];
	}

	/**
	 * Each id becomes a product at $1.00 (1000000 micros) and is queried, since buying a sku never
	 * queried gives a null purchase.
	 */
	private static void query(String... ids) {
		for (String id : ids) {
			c.addProduct(new n(id, "title " + id, "$1.00", 1000000L, "USD"));
		}
		MainActivity.cppPurchaseSkuDetails(ids);
	}

	@Test
	public void queryThenBuyIsUnpaidByDefault() {
		MainActivity.cppPurchaseCheck();
		assertArrayEquals(new Object[] {true}, EngineRecord.last("nativeFinishPurchaseCheck"));
		c.addProduct(new n("gem", "Gems", "$0.99", 990000L, "USD"));
		MainActivity.cppPurchaseSkuDetails(new String[] {"gem", "unknown"});
		List<?> details = (List<?>) EngineRecord.last("nativeFinishPurchaseItemQuery")[0];
		assertEquals(1, details.size());
		PurchaseSkuDetails gem = (PurchaseSkuDetails) details.get(0);
		assertEquals("gem Gems $0.99 990000 USD", gem.cppGetProductID() + " " + gem.cppGetTitle() + " "
				+ gem.cppGetPrice() + " " + gem.cppGetPriceMicros() + " " + gem.cppGetCurrency());

		// The reset flow result, response 1 (user cancels), reaches the engine as state 2 with no
		// token.
		MainActivity.cppPurchaseBuy("gem");
		assertEquals(2, bought().cppGetState());
		assertNull(bought().cppGetPurchaseToken());
	}

	@Test
	public void buyResultsFollowTheFlow() {
		query("paid", "failed", "pending");
		// Response 0 with state 1 pays: c owns the purchase and adds it to history.
		c.setFlowResult(0, 1);
		MainActivity.cppPurchaseBuy("paid");
		PurchaseBuy paid = bought();
		assertEquals(1, paid.cppGetState());
		assertEquals("paid", paid.cppGetProductID());
		assertNotNull(paid.cppGetPurchaseToken());
		assertNotNull(paid.cppGetSignatureData());
		assertEquals(true, paid.cppGetPurchaseData().contains(paid.cppGetPurchaseToken()));

		// paid is now owned, so c answers 7 and the engine gets state 3.
		MainActivity.cppPurchaseBuy("paid");
		assertEquals(3, bought().cppGetState());

		c.setFlowResult(6, 0);
		MainActivity.cppPurchaseBuy("failed");
		assertEquals(4, bought().cppGetState());

		// Pending: c owns it but keeps it out of history; the engine still gets state 4, no
		// product id.
		c.setFlowResult(0, 2);
		MainActivity.cppPurchaseBuy("pending");
		assertEquals(4, bought().cppGetState());
		assertNull(bought().cppGetProductID());

		MainActivity.cppPurchaseBuy("never-queried");
		assertNull(bought());
	}

	@Test
	public void checkTransactionTakesTheFirstPurchasedUnacknowledgedItem() {
		MainActivity.cppPurchaseCheckTransaction();
		assertNull(EngineRecord.last("nativeFinishPurchaseCheckTransaction")[0]);

		// c lists owned purchases in insertion order, so pending and the acknowledged done are
		// passed over and open comes before later.
		c.own("pending", 2, false);
		c.own("done", 1, true);
		j open = c.own("open", 1, false);
		c.own("later", 1, false);
		MainActivity.cppPurchaseCheckTransaction();
		PurchaseBuy buy = (PurchaseBuy) EngineRecord.last("nativeFinishPurchaseCheckTransaction")[0];
		assertEquals("open 3", buy.cppGetProductID() + " " + buy.cppGetState());
		assertEquals(open.b(), buy.cppGetPurchaseToken());

		c.disconnectService();
		MainActivity.cppPurchaseCheck();
		assertArrayEquals(new Object[] {false}, EngineRecord.last("nativeFinishPurchaseCheck"));
	}

	@Test
	public void historyThenOwnedAndAcknowledgeOrConsumeByToken() {
		query("bought");
		c.setFlowResult(0, 1);
		MainActivity.cppPurchaseBuy("bought");
		j owned = c.own("owned", 1, false);
		c.own("bought", 1, false);
		c.own("waiting", 2, false);

		// c's history holds only bought, yet the expected list adds owned and leaves out the
		// pending waiting.
		MainActivity.cppPurchaseGetHistory();
		List<String> history = new ArrayList<>();
		for (Object item : (List<?>) EngineRecord.last("nativeFinishPurchaseGetHistory")[0]) {
			history.add(((PurchaseBuy) item).cppGetProductID());
		}
		assertEquals(java.util.Arrays.asList("bought", "owned"), history);

		// No owned purchase has this token, so c answers 8 and the engine gets false.
		MainActivity.cppPurchaseAcknowledge("no-such-token");
		assertArrayEquals(new Object[] {false}, EngineRecord.last("nativeFinishPurchaseAcknowledge"));
		MainActivity.cppPurchaseAcknowledge(owned.b());
		assertArrayEquals(new Object[] {true}, EngineRecord.last("nativeFinishPurchaseAcknowledge"));
		MainActivity.cppPurchaseConsume(owned.b());
		assertArrayEquals(new Object[] {true}, EngineRecord.last("nativeFinishPurchaseConsume"));
		// The first consume removed the purchase from c, so this one finds nothing.
		MainActivity.cppPurchaseConsume(owned.b());
		assertArrayEquals(new Object[] {false}, EngineRecord.last("nativeFinishPurchaseConsume"));
	}
}
