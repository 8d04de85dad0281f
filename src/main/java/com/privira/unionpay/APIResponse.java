package com.privira.unionpay;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps the key/value pairs parsed from a gateway reply. The map is held as given, not copied.
 */
public class APIResponse {

	private HashMap<String, Object> _response;

	public APIResponse(HashMap<String, Object> response) {
		_response = response;
	}

	/**
	 * Get the response object, which is HashMap<String,Object>.
	 * @return <java.util.HashMap<String, Object>>
	 */
	public HashMap<String, Object> getResponse() {
		return _response;
	}

	/**
	 * Return true only when the payment is successful.
	 * @return <boolean>
	 */
	public boolean isSuccess() {
		// Both fields must match exactly. A "00" code with any other message, or a missing key,
		// yields false.
		if ("00".equals(_response.get("respCode")) && "Success".equals(_response.get("respMsg"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get response code from UnionPay
	 * @return <String>
	 */
	public String getCode() {
		return (String) _response.get("respCode");
	}

	/**
	 * Get response message from UnionPay
	 * @return <String>
	 */
	public String getMessage() {
		return (String) _response.get("respMsg");
	}

	/**
	 * Print the response from UnionPay
	 * @return <String>
	 */
	@Override
	public String toString() {
		String print = "You may use APIResponse.getResponse().get(key) to obtain the value"+"\n======================\n";
		Iterator<Map.Entry<String, Object>> it = _response.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> pair = it.next();
			// Keys are padded to 20 characters so the values line up in one column.
			print = print + Util.padRight(pair.getKey(), 20) + pair.getValue()+"\n";
		}
		return print;
	}

}
