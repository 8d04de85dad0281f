package com.privira.unionpay;

import java.util.HashMap;

/**
 * Static entry point. init must run first, since the service factories and getMerchantId read the
 * Config it stores.
 */
public class UPOP {

	public static final String VERSION = "5.0.0";
	public static final String ENCODING = "UTF-8";
	public static final String SIGN_METHOD = "01";
	public static final String UPOP_PROD_ENV = "production";
	public static final String UPOP_DEV_ENV = "development";

	private static String _env;
	private static HashMap<String, HashMap<String, String>> _certs;
	private static HashMap _args;

	private static Config _config;

	/**
	 * Initialize environment
	 * @param env enviroment="development" or "production"
	 * @param UPOPConfigs
	 */
	public static void init(String env, HashMap UPOPConfigs) throws UnionPayException {
		// The Config is built before _env is set. A failed certificate load therefore leaves any
		// earlier environment and config in place.
		_config = new Config(UPOPConfigs, env);
		_env = env;
	}

	/**
	 * Set enviroment "development" or "production"
	 * @param env
	 */
	public void setEnviroment(String env){
		// Values other than the two constants are ignored. The Config created by init keeps its
		// own environment, and that is what endpoint and TLS choices read.
		if (this.UPOP_DEV_ENV.equals(env) || this.UPOP_PROD_ENV.equals(env) ) {
			_env = env;
		}
	};

	/**
	 * Get the environment param
	 *
	 * @return String
	 */
	public static String getEnvironment(){
		return _env;
	}

	/**
	 * Get
	 * @return Signature method
	 */
	public static String getSignMethod(){
		return SIGN_METHOD;
	}

	/**
	 * Get
	 * @return ENCODING
	 */
	public static String getEncoding(){
		return ENCODING;
	}

	/**
	 * Get
	 * @return The version of the API
	 */
	public static String getVersion(){
		return VERSION;
	}

	/**
	 * Get the config object
	 *
	 * @return Config
	 */
	public static Config getConfig(){
		return _config;
	}

	/**
	 * Get merchant ID
	 *
	 * @return Merchant ID
	 */
	public static String getMerchantId(){
		// Throws NullPointerException if init has not run.
		return _config.getMerchantId();
	}

	/**
	 * Initialize frontend service object
	 *
	 * @return Frontend service object
	 */
	public static FrontEndService initFrontEndService(){
		return new FrontEndService(_config);
	}

	/**
	 * Initialize backend service object
	 *
	 * @return Backend service object
	 */
	public static BackEndService initBackEndService(){
		return new BackEndService(_config);
	}

	/**
	 * Initialize query service object
	 *
	 * @return Query service object
	 */
	public static QueryService initQueryService(){
		return new QueryService(_config);
	}


}
