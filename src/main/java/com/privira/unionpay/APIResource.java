/*
 * Builds gateway URLs and loads the verification certificate for the environment held by a Config.
 * Production selects the live host and production.cer; any other value selects the test host, or
 * an override, and development.cer.
 */
package com.privira.unionpay;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class APIResource {

	public final String LIVE_ENDPOINT = "https://gateway.95516.com";
	public final String TEST_ENDPOINT = "https://101.231.204.80:5000";

	public final String FRONT_END_URL = "/gateway/api/frontTransReq.do";
	public final String BACK_END_URL = "/gateway/api/backTransReq.do";
	public final String QUERY_URL = "/gateway/api/queryTrans.do";

	private Config _config;

	public APIResource(Config config) {
		_config = config;
	}

	public String getAPIBase() {
		if (_config.getEnviroment().equals(UPOP.UPOP_PROD_ENV)) {
			return this.LIVE_ENDPOINT;
		}
		// Every non-production environment, including an unknown string, reaches this line. The
		// system property unionpay.endpoint, when set, replaces the test host.
		return System.getProperty("unionpay.endpoint", this.TEST_ENDPOINT);
	}

	public String getFrontUrl() {
		return getAPIBase() + this.FRONT_END_URL;
	}

	public String getBackUrl() {
		return getAPIBase() + this.BACK_END_URL;
	}

	public String getQueryUrl() {
		return getAPIBase() + this.QUERY_URL;
	}

	public X509Certificate getCertificate() {

		CertificateFactory cf = null;
		X509Certificate validateCert = null;

		String path = "development.cer";
		if (_config.getEnviroment().equals(UPOP.UPOP_PROD_ENV)) {
			path = "production.cer";
		}

		// The certificate is read from the classpath, not from the file system.
		InputStream certStream = getClass().getClassLoader().getResourceAsStream("META-INF/" + path);

		try {
			cf = CertificateFactory.getInstance("X.509");
			validateCert = (X509Certificate) cf.generateCertificate(certStream);
		} catch (CertificateException e) {
			// On a CertificateException the stack trace is printed and null is returned to the
			// caller.
			e.printStackTrace();
		}

		return validateCert;
	}

}
