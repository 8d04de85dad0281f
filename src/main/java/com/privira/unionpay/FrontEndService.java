package com.privira.unionpay;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Prepares signed form fields for the browser flow. Nothing is sent from here; the caller posts
 * the form or uses the params.
 */
public class FrontEndService extends SecurePay{

	public FrontEndService(Config config) {
		super(config);
		// "front" makes setApiType add the notify URL as frontUrl.
		apiInterface = "front";
	}

	/**
	 * Initialize a purchase transaction with UnionPay, this method do not send request to unionpay, only prepare the required data, then later you can create redirect url or just use the html form to confirm it.
	 * 
	 * @param orderId 
	 * @param orderAmount 
	 * @param currency
	 */
	public void purchase(String orderId, long orderAmount, int currency){

		// Calling purchase or authorise again replaces all prepared data, because setApiData
		// clears core_data first.
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "01");
		transactionData.put("txnSubType", "01");
		transactionData.put("bizType", "000201");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("currencyCode", currency);
		
		setApiData(transactionData);
		
	}
	
	/**
	 * Initialize a purchase transaction with UnionPay, this method do not send request to unionpay, only prepare the required data, then later you can create redirect url or just use the html form to confirm it.
	 * 
	 * @param orderId 
	 * @param orderAmount 
	 * @param currency
	 * @param options
	 */
	public void purchase(String orderId, long orderAmount, int currency, HashMap<String, String> options){

		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "01");
		transactionData.put("txnSubType", "01");
		transactionData.put("bizType", "000201");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("currencyCode", currency);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		
		setApiData(transactionData, options);
		
	}
	
	/**
	 * Authorise a purchase transaction with UnionPay, this method do not send request to unionpay, only prepare the required data, then later you can create redirect url or just use the html form to confirm it.
	 * 
	 * @param orderId 
	 * @param orderAmount 
	 * @param currency
	 */
	public void authorise(String orderId, long orderAmount, int currency){
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		// Differs from purchase only in txnType.
		transactionData.put("txnType", "02");
		transactionData.put("txnSubType", "01");
		transactionData.put("bizType", "000201");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("currencyCode", currency);
		
		setApiData(transactionData);
		
	}
	/**
	 * Authorise a purchase transaction with UnionPay, this method do not send request to unionpay, only prepare the required data, then later you can create redirect url or just use the html form to confirm it.
	 * 
	 * @param orderId 
	 * @param orderAmount 
	 * @param currency
	 * @param options
	 */
	public void authorise(String orderId, long orderAmount, int currency, HashMap<String, String> options) {
		HashMap<String, Object> transactionData = new HashMap<String, Object>();
		transactionData.put("txnType", "02");
		transactionData.put("txnSubType", "01");
		transactionData.put("bizType", "000201");
		transactionData.put("channelType", "07");
		transactionData.put("accessType", "0");
		transactionData.put("orderId", orderId);
		transactionData.put("txnTime", Util.getCurrentDateTime());
		transactionData.put("txnAmt", orderAmount);
		transactionData.put("currencyCode", currency);
		
		setApiData(transactionData, options);
		
	}
	
	public String getRequestUrl() {
		// This is the form's post target; its base follows the configured environment.
		return _config.getAPIResource().getFrontUrl();
	}
	
	public HashMap<String, Object> getRequestParamsOnly(){
		// Returns a shallow copy, so changing the map leaves core_data intact. It is empty until
		// purchase or authorise has run.
		return (HashMap<String, Object>) core_data.clone();
	}
	
	/**
	 * This method gnerates UnionPay form html source code
	 * 
	 * @return String
	 */
	public String createApiRequestFormOnly(){
		HashMap<String, Object> params = getRequestParamsOnly();
		String action = getRequestUrl();
		StringBuilder html = new StringBuilder();
		html.append("<form id=\"pay_form\" name=\"pay_form\" action=\""+action+"\" method=\"post\" target=\"_blank\">");

		// Hidden inputs follow HashMap iteration order, which is unspecified.
		Iterator<Map.Entry<String,Object>> it=params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Object> pair = it.next();
			html.append("\n"+"\t<input type=\"hidden\" name=\""+escapeHtml(pair.getKey())+"\" value=\"" + escapeHtml(pair.getValue()) + "\"/>");
		}
		
		String button = "<input type=\"submit\" value=\"Confirm\" class=\"btn btn-primary unionpay-submit\" id=\"unionpay-submit\">";
		
		html.append("\n\t"+button+"\n</form>");
		
		return html.toString();
	}

	// Escapes a value for use inside a double-quoted HTML attribute
	private static String escapeHtml(Object value) {
		// "&" is replaced first so entities added by the later replacements are not escaped again.
		// For example, '"' becomes "&quot;", not "&amp;quot;". A null value is written as "null".
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
