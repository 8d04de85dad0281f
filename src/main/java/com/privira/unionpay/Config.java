package com.privira.unionpay;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Loads the merchant's PKCS12 key store once at construction. It holds the key, certificate and
 * Signature used for signing requests.
 */
public class Config {

	//The resources of the certifications
	private KeyStore _keystore;
	private X509Certificate _certificate;
	private PrivateKey _privatekey;
	private PublicKey _publickey;
	private Signature _signature;


	private Object _cert;
	private Object _verify;

	//Input from constructor
	private String _env;
	private String _notify_url;
	private String _pfx;
	private String _mid;
	private String _cert_password;

	private APIResource APIResource;

	/**
	 * The constructor of the Config class
	 *
	 * @param args
	 * @param env
	 */
	public Config(HashMap<String, String> args, String env) throws UnionPayException {
		// args must hold "pfx" and "cert_password". A missing value fails inside _parseCert and is
		// reported as UnionPayException.
		_env = env;
		_notify_url = args.get("notify_url");
		_pfx = args.get("pfx");
		_mid = args.get("mid");
		_cert_password = args.get("cert_password");

		// Any failure here aborts construction, so a Config is never returned without a loaded key
		// store.
		_parseCert();
		_init();
	}

	/**
	 * Init objects
	 */
	private void _init() {
		APIResource = new APIResource(this);
	}

	/**
	 * Get the certification ready for signing
	 */
	private void _parseCert() throws UnionPayException {
		try {
	        try (FileInputStream fis = new FileInputStream(_pfx)) {
	            _keystore = KeyStore.getInstance("PKCS12");
	            _keystore.load(fis, _cert_password.toCharArray());

	            Enumeration<String> en = _keystore.aliases();
	            String keyAlias = null;
	            // Each key entry overwrites the previous one, so the last key alias enumerated
	            // wins. A store with no key entry leaves the certificate and key null.
	            while (en.hasMoreElements()) {
	                keyAlias = en.nextElement();
	                if (_keystore.isKeyEntry(keyAlias)) {
	                	_certificate = (X509Certificate)_keystore.getCertificate(keyAlias);
	                	_privatekey = (PrivateKey) _keystore.getKey(keyAlias, _cert_password.toCharArray());
	                	_publickey = _certificate.getPublicKey();

						// Initialised once with the private key. getSignature hands out this same
						// instance.
						_signature = Signature.getInstance("SHA1withRSA");
						_signature.initSign(_privatekey);
	                }
	            }
	        }
		}catch (Exception e) {
			// The cause is kept only as text in the message.
			throw new UnionPayException("Cannot load the certificate " + _pfx + ": " + e);
		}

	}

	/**
	 * Get the id of the certification
	 */
	public Object getCertId(){
		// The certificate serial number is sent as certId in every request.
		return _certificate.getSerialNumber();
	}


	/**
	 * Get the enviroment inwhich the payment is running, either "production" or "development"
	 *
	 * @return String
	 */
	public String getEnviroment(){
		return _env;
	}

	/**
	 * Get the private key of the certification
	 *
	 * @return PrivateKey
	 */
	public PrivateKey getPrivatekey(){
		return _privatekey;
	}

	/**
	 * Get the notification url of the current module
	 *
	 * @return String
	 */
	public String getNotifyUrl(){
		return _notify_url;
	}

	/**
	 * Get the signature object for sign() method
	 *
	 * @return Signature
	 */
	public Signature getSignature(){
		return _signature;
	};

	/**
	 * Get the root API resource URLs
	 * @return APIResource
	 */
	public APIResource getAPIResource(){
		return APIResource;
	}

	/**
	 * Get the merchant id provided by UnionPay
	 *
	 * @return String
	 */
	public String getMerchantId(){
		return _mid;
	}
	
	/**
	 * Get the public key of the certification
	 *
	 * @return PublicKey
	 */
	public PublicKey getPublicKey(){
		return _publickey;
	}

}
