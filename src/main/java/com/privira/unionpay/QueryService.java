/*
 * Looks up a transaction by order id. findByOrderId fills the shared core_data through
 * SecurePay.setApiData, then exec posts it as a form to the query URL. The parsed reply is wrapped
 * in an APIResponse only when Util.verify accepts it.
 */
package com.privira.unionpay;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;

public class QueryService extends SecurePay{

	public QueryService(Config config) {
		super(config);
		apiInterface = "back";
	}
	
	/**
	 * Get transaction details from unionpay by your unique order id
	 * 
	 * @param orderId 
	 */
	public APIResponse findByOrderId(String orderId) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "00");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000000");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		// No amount or currency is sent, and txnTime is the time of this call.
		transactionData.put("txnTime", Util.getCurrentDateTime());
		
		setApiData(transactionData);
		
	    return exec();
	}
	
	/**
	 * Execute the request to UnionPay
	 */
	private APIResponse exec() throws UnionPayException {

		HttpRequest request = HttpRequest.post( _config.getAPIResource().getQueryUrl() );
		if (UPOP.UPOP_DEV_ENV.equals(_config.getEnviroment())) {
			request.trustAllHosts().trustAllCerts();
		}
		HttpRequest response = request.form(core_data);
		int resCode = response.code();
	    String resBody = response.body();
	    
	    // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 302
	    // gives 3 and throws.
	    if ((resCode/100) != 2) {
			throw new UnionPayException("[1000] UnionPay (UPOP) API Error");
		}

	    HashMap<String, Object> responseData = null;
	    boolean verifyResponse = false;
		try {
			responseData = Util.splitQuery(resBody);
			// A parse or verify exception is printed and leaves verifyResponse false, so it
			// surfaces as the exception below.
			verifyResponse = Util.verify(responseData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!verifyResponse) {
			throw new UnionPayException("[1000] UnionPay (UPOP) API Error");
		}
		
	    return new APIResponse(responseData);
	}

}
