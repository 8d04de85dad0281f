// Example: a merchant's application pays an order through the SDK, against the development gateway stand-in.
// Run it as the README says, with the stand-in started and -Dunionpay.endpoint pointing at it.

import com.github.kevinsawicki.http.HttpRequest;
import com.privira.unionpay.APIResponse;
import com.privira.unionpay.FrontEndService;
import com.privira.unionpay.UPOP;

import java.util.HashMap;

public class Example {

	public static void main(String[] args) throws Exception {
		// A rerun with the same order id reuses it; without an argument the clock gives a new id
		// on each run.
		String orderId = args.length > 0 ? args[0] : "ORDER" + System.currentTimeMillis();
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("pfx", "stubs/merchant.pfx");
		settings.put("cert_password", "changeit");
		settings.put("mid", "700000000000001");
		settings.put("notify_url", "https://merchant.example/notify");
		UPOP.init("development", settings);

		// The form the merchant's page hands the customer's browser
		FrontEndService front = UPOP.initFrontEndService();
		front.purchase(orderId, 1000, 156);
		System.out.println(front.createApiRequestFormOnly());

		// The customer's browser posts it to the gateway, which shows the order
		System.out.println(HttpRequest.post(front.getRequestUrl()).trustAllCerts().trustAllHosts().form(front.getRequestParamsOnly()).body());

		APIResponse query = UPOP.initQueryService().findByOrderId(orderId);
		System.out.println("Query of " + orderId + ": " + query);
		APIResponse refund = UPOP.initBackEndService().refund((String) query.getResponse().get("queryId"), orderId + "R", 1000);
		System.out.println("Refund of " + orderId + ": " + refund);
	}

}
