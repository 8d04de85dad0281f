/*
 * Runs the SDK's front-end, back-end and query services as a merchant calls them, against a
 * DevGateway started in this JVM on a free port. start() points the unionpay.endpoint property at
 * that gateway and initialises UPOP once for the whole class. Tests build orders through ordered()
 * and paid(): they post the front-end form, mark the order paid with an in-process call, then look
 * up its queryId. The gateway's order book lives for the whole class, so each test uses its own
 * orderIds.
 */
import com.github.kevinsawicki.http.HttpRequest;
import com.privira.unionpay.APIResponse;
import com.privira.unionpay.FrontEndService;
import com.privira.unionpay.UPOP;
import com.privira.unionpay.UnionPayException;
import com.privira.unionpay.Util;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's jobs as a merchant calls them, against the development gateway stand-in (stubs/DevGateway.java)
 */
public class UnionPayTest {

	private static DevGateway _gateway;
	private static String _endpoint;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port, and _endpoint is built from the port it
		// actually bound.
		_gateway = new DevGateway(0);
		_endpoint = "https://localhost:" + _gateway.port();
		// Set before any service is built so that requests reach the local gateway; the test of
		// failing answers swaps this value and restores it.
		System.setProperty("unionpay.endpoint", _endpoint);
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("pfx", "stubs/merchant.pfx");
		settings.put("cert_password", "changeit");
		settings.put("mid", "700000000000001");
		settings.put("notify_url", "https://merchant.example/notify");
		// as read from a configuration: equal to UPOP.UPOP_DEV_ENV, not the same object
		UPOP.init(new String("development"), settings);
	}

	@AfterClass
	public static void stop() {
		// Clears the property so that nothing run later in this JVM is sent to the stopped server.
		_gateway.stop();
		System.clearProperty("unionpay.endpoint");
	}

	// The customer's browser posts the merchant's form; the stand-in's page shows the order only when it took the signature
	private static String post(FrontEndService front) {
		// The gateway serves TLS with its own key from stubs/gateway.pfx, so this post skips
		// certificate and host checks.
		return HttpRequest.post(front.getRequestUrl()).trustAllCerts().trustAllHosts().form(front.getRequestParamsOnly()).body();
	}

	// An order bought or authorised and posted, awaiting payment
	private static void ordered(String orderId, boolean authorise) {
		FrontEndService front = UPOP.initFrontEndService();
		if (authorise) {
			front.authorise(orderId, 1000, 156);
		} else {
			front.purchase(orderId, 1000, 156);
		}
		// The page is discarded; the post matters because it stores the order and a new queryId at
		// the gateway. pay() looks the order up by orderId, so the post must come first.
		post(front);
	}

	// An order ordered and paid; its queryId as the merchant's query finds it
	private static String paid(String orderId, boolean authorise) throws Exception {
		ordered(orderId, authorise);
		_gateway.pay(orderId);
		// Once paid, the query answers respCode 00 with the queryId the gateway gave the front-end
		// order.
		return (String) UPOP.initQueryService().findByOrderId(orderId).getResponse().get("queryId");
	}

	/**
	 * Returns the answer's queryId so that a test can chain its next request on it.
	 */
	private static String success(APIResponse response) {
		assertTrue(response.toString(), response.isSuccess());
		assertNotNull(response.getResponse().get("queryId"));
		return (String) response.getResponse().get("queryId");
	}

	@Test
	public void purchaseWithoutAndWithOptions() {
		FrontEndService front = UPOP.initFrontEndService();
		front.purchase("A1", 1000, 156);
		HashMap<String, Object> params = front.getRequestParamsOnly();
		assertEquals("01", params.get("txnType"));
		assertEquals("A1", params.get("orderId"));
		// assertEquals on Objects compares the boxed types too, so the amount must be the Long
		// 1000L and the currency the Integer 156.
		assertEquals(1000L, params.get("txnAmt"));
		assertEquals(156, params.get("currencyCode"));
		assertEquals("https://merchant.example/notify", params.get("frontUrl"));
		assertEquals(UPOP.getConfig().getCertId(), params.get("certId"));
		assertEquals("700000000000001", params.get("merId"));
		// txnTime is yyyyMMddHHmmss, for example 20240131235959, which is 14 digits.
		assertTrue(params.get("txnTime").toString().matches("\\d{14}"));
		assertTrue(post(front).contains("orderId=A1"));

		HashMap<String, String> options = new HashMap<String, String>();
		// The quote, angle brackets and ampersand must be HTML-escaped in the form and URL-encoded
		// in the post, and the signature must still verify after both.
		options.put("reqReserved", "\"x\" <&>");
		front.purchase("A2", 1000, 156, options);
		assertEquals("\"x\" <&>", front.getRequestParamsOnly().get("reqReserved"));
		String form = front.createApiRequestFormOnly();
		assertTrue(form.contains("action=\"" + _endpoint + "/gateway/api/frontTransReq.do\""));
		assertTrue(form.contains("<input type=\"hidden\" name=\"reqReserved\" value=\"&quot;x&quot; &lt;&amp;&gt;\"/>"));
		// Splitting on n markers gives n+1 pieces, so this checks that each parameter becomes
		// exactly one hidden input.
		assertEquals(front.getRequestParamsOnly().size(), form.split("type=\"hidden\"").length - 1);
		assertTrue(post(front).contains("orderId=A2"));
	}

	@Test
	public void authorise() {
		FrontEndService front = UPOP.initFrontEndService();
		front.authorise("B1", 2500, 840);
		assertEquals("02", front.getRequestParamsOnly().get("txnType"));
		assertTrue(front.createApiRequestFormOnly().contains("name=\"txnType\" value=\"02\""));
		assertTrue(post(front).contains("txnType=02"));
	}

	@Test
	public void completeAuthorise() throws Exception {
		String queryId = paid("C1", true);
		APIResponse completion = UPOP.initBackEndService().completeAuthorise(queryId, "C1-done", 1000, 156);
		success(completion);
		// The gateway copies origQryId from the request into the new record, so the completion
		// points back to the authorisation.
		assertEquals(queryId, completion.getResponse().get("origQryId"));
	}

	@Test
	public void cancelAuthorization() throws Exception {
		success(UPOP.initBackEndService().cancelAuthorization(paid("C2", true), "C2-cancel", 1000));
	}

	@Test
	public void cancelCompletedAuthorization() throws Exception {
		// The gateway marks each accepted back-end record as paid, so the completion's queryId can
		// be cancelled at once.
		String completion = success(UPOP.initBackEndService().completeAuthorise(paid("C3", true), "C3-done", 1000, 156));
		success(UPOP.initBackEndService().cancelCompletedAuthorization(completion, "C3-cancel", 1000));
	}

	@Test
	public void refund() throws Exception {
		// the answer echoes the orderId unencoded: its value is split off at the first '='
		APIResponse refund = UPOP.initBackEndService().refund(paid("D1", false), "D1=refund", 1000);
		success(refund);
		assertEquals("D1=refund", refund.getResponse().get("orderId"));
	}

	@Test
	public void cancelPurchase() throws Exception {
		success(UPOP.initBackEndService().cancelPurchase(paid("D2", false), "D2-cancel", 1000));
	}

	@Test
	public void findByOrderIdAwaitingThenPaid() throws Exception {
		ordered("E1", false);
		APIResponse awaiting = UPOP.initQueryService().findByOrderId("E1");
		assertFalse(awaiting.isSuccess());
		// Code 20 means awaiting payment; pay() marks this same record, so the queryId is
		// unchanged after payment.
		assertEquals("20", awaiting.getCode());
		_gateway.pay("E1");
		APIResponse paid = UPOP.initQueryService().findByOrderId("E1");
		assertEquals(awaiting.getResponse().get("queryId"), success(paid));
		assertEquals("1000", paid.getResponse().get("txnAmt"));
	}

	@Test
	public void refundOfUnpaidOrderComesBackSignedButRefused() throws Exception {
		ordered("F1", false);
		String queryId = (String) UPOP.initQueryService().findByOrderId("F1").getResponse().get("queryId");
		// The queryId is known but unpaid, so the gateway answers 20 rather than 30; the answer is
		// still signed, so it comes back as a refusal instead of an exception.
		APIResponse refund = UPOP.initBackEndService().refund(queryId, "F1-refund", 1000);
		assertFalse(refund.isSuccess());
		assertEquals("20", refund.getCode());
	}

	@Test
	public void answerNot2xxOrNotSignedByTheGatewayThrows() throws Exception {
		// A success signed with the merchant's key instead of the gateway's
		HashMap<String, Object> forged = new HashMap<String, Object>();
		forged.put("respCode", "00");
		forged.put("respMsg", "Success");
		Util.sign(forged);
		byte[] body = ("respCode=00&respMsg=Success&signature=" + forged.get("signature")).getBytes(StandardCharsets.UTF_8);
		HttpServer forger = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		forger.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		forger.start();
		try {
			// The first base gets a 404 from the gateway. The second gets a 200 whose signature
			// fails against the gateway certificate. Each must raise UnionPayException for both a
			// back-end request and a query.
			for (String base : new String[] { _endpoint + "/missing", "http://localhost:" + forger.getAddress().getPort() }) {
				System.setProperty("unionpay.endpoint", base);
				assertThrows(base, UnionPayException.class, () -> UPOP.initBackEndService().refund("1", "G1", 1000));
				assertThrows(base, UnionPayException.class, () -> UPOP.initQueryService().findByOrderId("G1"));
			}
		} finally {
			// Restored in finally so that later tests still reach the gateway even when an
			// assertion here fails.
			System.setProperty("unionpay.endpoint", _endpoint);
			forger.stop(0);
		}
	}

	/**
	 * With the wrong password stubs/merchant.pfx cannot be opened, and init must report that as
	 * UnionPayException.
	 */
	@Test(expected = UnionPayException.class)
	public void initWithAWrongCertificatePasswordThrows() throws Exception {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("pfx", "stubs/merchant.pfx");
		settings.put("cert_password", "wrong");
		UPOP.init("development", settings);
	}

}
