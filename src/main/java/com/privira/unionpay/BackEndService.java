package com.privira.unionpay;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;

/**
 * Sends signed server-to-server requests that act on an existing transaction.
 */
public class BackEndService extends SecurePay{

	public BackEndService(Config config) {
		super(config);
		// Must be set before setApiData runs, since setApiType reads it to add the notify URL as
		// backUrl.
		apiInterface = "back";
	}
	
	/**
	 * Complete an authorized transaction registered by authorise() method of FrontEndService object
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the authorized transaction
	 * @param orderAmount
	 * @param currency
	 */
	public APIResponse completeAuthorise(String queryId, String orderId, long orderAmount, int currency) throws UnionPayException {
		// Each call builds fresh fields. setApiData moves them into core_data, leaving this map
		// empty afterwards.
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "03");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		// txnTime is stamped at build time, so repeating a call for the same orderId sends a new
		// request time.
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		// origQryId ties this request to the original transaction given by queryId.
		transactionData.put("origQryId", queryId);
		// Only completion sends currencyCode. The cancellation and refund methods below omit it.
		transactionData.put("currencyCode", currency);
		
		setApiData(transactionData);
		
		
	    return exec();
	}
	/**
	 * Complete an authorized transaction registered by authorise() method of FrontEndService object
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the authorized transaction
	 * @param orderAmount
	 * @param currency
	 * @param advanceOptions 
	 */
	public APIResponse completeAuthorise(String queryId, String orderId, long orderAmount, int currency, HashMap<String, String> advanceOptions) throws UnionPayException {

		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "03");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		transactionData.put("currencyCode", currency);
		
		// Options are copied after the fixed fields, so an option with the same key replaces them.
		// frontUrl/backUrl are still overwritten afterwards by setApiType.
		setApiData(transactionData, advanceOptions);
		
		return exec();
	}
	/**
	 * Cancel an authorized transaction registered by authorise() method of FrontEndService object
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the authorized transaction
	 * @param orderAmount
	 */
	public APIResponse cancelAuthorization(String queryId, String orderId, long orderAmount) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		// Same fields as completeAuthorise except txnType, and no currencyCode is sent.
		transactionData.put("txnType", "32");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData);
		
		return exec();
	}
	
	/**
	 * Cancel an authorized transaction registered by authorise() method of FrontEndService object
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the authorized transaction
	 * @param orderAmount
	 * @param advanceOptions
	 */
	public APIResponse cancelAuthorization(String queryId, String orderId, long orderAmount, HashMap<String, String> advanceOptions) throws UnionPayException {

		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "32");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData, advanceOptions);

	    return exec();
	}
	
	/**
	 * Refund the amount of a transaction registered by purchase() or completeAuthorise() method
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the transaction
	 * @param orderAmount
	 */
	public APIResponse refund(String queryId, String orderId, long orderAmount) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		// Same fields as cancelAuthorization except txnType.
		transactionData.put("txnType", "04");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData);
		
		return exec();
	}
	
	/**
	 * Refund the amount of a transaction registered by purchase() or completeAuthorise() method
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the transaction
	 * @param orderAmount
	 * @param advanceOptions
	 */
	public APIResponse refund(String queryId, String orderId, long orderAmount, HashMap<String, String> advanceOptions) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "04");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData, advanceOptions);

	    return exec();
	}
	
	/**
	 * Cancel a transaction completed by completeAuthorise() method
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the transaction
	 * @param orderAmount
	 */
	public APIResponse cancelCompletedAuthorization(String queryId, String orderId, long orderAmount) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		// Same fields as cancelAuthorization except txnType.
		transactionData.put("txnType", "33");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData);
		
	    return exec();
	}
	
	/**
	 * Cancel a transaction completed by completeAuthorise() method
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the transaction
	 * @param orderAmount
	 * @param advanceOptions
	 */
	public APIResponse cancelCompletedAuthorization(String queryId, String orderId, long orderAmount, HashMap<String, String> advanceOptions) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "33");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData, advanceOptions);
		
		return exec();
	}
	
	/**
	 * Cancel the amount of a purchase transaction registered by purchase() method
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the transaction
	 * @param orderAmount
	 */
	public APIResponse cancelPurchase(String queryId, String orderId, long orderAmount) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		// Same fields as cancelAuthorization except txnType.
		transactionData.put("txnType", "31");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData);
		
		return exec();
	}
	
	/**
	 * Cancel the amount of a purchase transaction registered by purchase() method
	 * 
	 * @param queryId
	 * @param orderId the existing orderId of the transaction
	 * @param orderAmount
	 * @param advanceOptions
	 */
	public APIResponse cancelPurchase(String queryId, String orderId, long orderAmount, HashMap<String, String> advanceOptions) throws UnionPayException {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "31");
		transactionData.put("txnSubType", "00");
		transactionData.put("bizType", "000301");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("origQryId", queryId);
		
		setApiData(transactionData, advanceOptions);

	    return exec();
	}
	/**
	 * Execute the request to UnionPay
	 */
	private APIResponse exec() throws UnionPayException {

		// Posts core_data as a form to the back URL. The parsed reply is returned only when its
		// signature verifies.
		HttpRequest request = HttpRequest.post( _config.getAPIResource().getBackUrl() );
		// Only in the development environment does the request accept any host and certificate.
		// Production keeps the default checks.
		if (UPOP.UPOP_DEV_ENV.equals(_config.getEnviroment())) {
			request.trustAllHosts().trustAllCerts();
		}
		HttpRequest response = request.form(core_data);
		int resCode = response.code();
	    String resBody = response.body();
	    
	    // Integer division keeps only the status class. Any code from 200 to 299 gives 2, so 302
	    // or 500 throws here.
	    if ((resCode/100) != 2) {
			throw new UnionPayException("[1000] UnionPay (UPOP) API Error");
		}

	    HashMap<String, Object> responseData = null;
	    boolean verifyResponse = false;
		// A parse or verify failure is printed and leaves verifyResponse false. It then surfaces
		// as the exception below.
		try {
			responseData = Util.splitQuery(resBody);
			verifyResponse = Util.verify(responseData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This message matches the HTTP failure above, so callers cannot tell the two cases apart
		// from the text.
		if (!verifyResponse) {
			throw new UnionPayException("[1000] UnionPay (UPOP) API Error");
		}
		
	    return new APIResponse(responseData);
	}

}
