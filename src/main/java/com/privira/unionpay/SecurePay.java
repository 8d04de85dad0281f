/*
 * Keeps one request map that the service subclasses fill and sign. setApiData clears core_data and
 * adds the fixed protocol fields and the certificate id. It then moves in the transaction fields
 * and the caller's options, adds the notify URL under the key apiInterface selects, and calls
 * Util.sign last. The subclasses set apiInterface to front or back in their constructors.
 */
package com.privira.unionpay;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SecurePay {

	protected Config _config;
	protected HashMap<String, Object> core_data;

	protected String apiInterface;

	public SecurePay(Config config) {
		_config = config;
		core_data = new HashMap<String, Object>();
	}
	
	protected void setApiData(HashMap<String, Object> transactionData) {

		core_data.clear();
		core_data.put("signMethod", UPOP.getSignMethod());
		core_data.put("version", UPOP.getVersion());
		core_data.put("encoding", UPOP.getEncoding());
		core_data.put("certId", _config.getCertId());
		// The merchant id and the notify URL come from the static UPOP configuration, not from
		// _config.
		core_data.put("merId", UPOP.getMerchantId());
		Iterator<Map.Entry<String,Object>> it=transactionData.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Object> pair = it.next();
			if ( "signature".equals(pair.getKey()) ) {
				continue;
			}
			core_data.put(pair.getKey(), pair.getValue());
			// Each entry except signature is moved out of the caller's map, so at most that one
			// key remains in it.
			it.remove();
		}
		
		setApiType(core_data);
		Util.sign(core_data);
	}
	
	protected void setApiData(HashMap<String, Object> transactionData, HashMap<String, String> options) {

		core_data.clear();
		core_data.put("signMethod", UPOP.getSignMethod());
		core_data.put("version", UPOP.getVersion());
		core_data.put("encoding", UPOP.getEncoding());
		core_data.put("certId", _config.getCertId());
		core_data.put("merId", UPOP.getMerchantId());
		Iterator<Map.Entry<String,Object>> it=transactionData.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Object> pair = it.next();
			if ( "signature".equals(pair.getKey()) ) {
				continue;
			}
			core_data.put(pair.getKey(), pair.getValue());
			it.remove();
		}
		
		// Options are applied after the fixed fields, so they can replace values such as version
		// or orderId. Because they come before setApiType, the notify URL still overwrites any
		// frontUrl or backUrl given in them.
		setAdvanceOptions(options);
		
		setApiType(core_data);
		Util.sign(core_data);
	}
	
	protected void setAdvanceOptions(HashMap<String, String> options) {
		// Iterating a shallow clone leaves the caller's options map unchanged.
		HashMap<String, String> tempdata =  (HashMap<String, String>) options.clone();
		
		Iterator<Map.Entry<String,String>> it=tempdata.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,String> pair = it.next();
			if ( "signature".equals(pair.getKey()) ) {
				continue;
			}
			core_data.put(pair.getKey(), pair.getValue());
			it.remove();
		}
	}

	public void setApiType(HashMap<String, Object> core_data) {
		if ("front" == apiInterface) {
			core_data.put("frontUrl", UPOP.getConfig().getNotifyUrl());
		} else if("back" == apiInterface) {
			core_data.put("backUrl", UPOP.getConfig().getNotifyUrl());
		}
	}

}
