// Development gateway stand-in, not the UnionPay gateway: a plain HTTPS server on localhost that lets the
// SDK's jobs run here. It knows one merchant (stubs/merchant.pfx) and signs with its own key (stubs/gateway.pfx,
// whose certificate is src/main/resources/META-INF/development.cer). It takes no card, so it answers unpaid:
// nothing that comes over HTTP marks an order paid, only an in-process call to pay(orderId).
// Start it from the project's root: java stubs/DevGateway.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DevGateway {

	static final String PASSWORD = "changeit";
	static final String FRONT = "/gateway/api/frontTransReq.do";
	static final String BACK = "/gateway/api/backTransReq.do";
	static final String QUERY = "/gateway/api/queryTrans.do";

	private final HttpsServer _server;
	private final PrivateKey _key;
	private final X509Certificate _merchant;
	private final Map<String, Map<String, String>> _byOrder = new HashMap<>();
	private final Set<String> _queryIds = new HashSet<>();
	private final Set<String> _paid = new HashSet<>();
	private long _lastQueryId;

	public static void main(String[] args) throws Exception {
		DevGateway gateway = new DevGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Development gateway stand-in: -Dunionpay.endpoint=https://localhost:" + gateway.port());
	}

	/**
	 * Start the stand-in on localhost; port 0 takes a free one
	 */
	public DevGateway(int port) throws Exception {
		KeyStore own = load("stubs/gateway.pfx");
		_key = (PrivateKey) own.getKey("gateway", PASSWORD.toCharArray());
		_merchant = (X509Certificate) load("stubs/merchant.pfx").getCertificate("merchant");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(own, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		_server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		_server.setHttpsConfigurator(new HttpsConfigurator(tls));
		_server.createContext("/", this::handle);
		_server.start();
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * The customer pays the order: the only way an order becomes paid, called in-process by a test
	 */
	public synchronized void pay(String orderId) {
		_paid.add(_byOrder.get(orderId).get("queryId"));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!List.of(FRONT, BACK, QUERY).contains(path)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> request = new TreeMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] keyValue = pair.split("=", 2);
			request.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
		}
		// The browser gets a page with a line a field; the SDK gets key=value pairs joined by &, not URL-encoded
		boolean page = path.equals(FRONT);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : answer(path, request).entrySet()) {
			String pair = field.getKey() + "=" + field.getValue();
			body.append(body.length() > 0 ? (page ? "\n" : "&") : "").append(page ? pair.replace("&", "&amp;").replace("<", "&lt;") : pair);
		}
		String text = page ? "<html><body><h1>Development gateway stand-in</h1><pre>\n" + body + "\n</pre></body></html>" : body.toString();
		byte[] bytes = text.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (page ? "text/html" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Map<String, String> answer(String path, Map<String, String> request) {
		Map<String, String> answer = new TreeMap<>();
		if (!verified(request)) {
			return result(answer, "10", "Signature check failed");
		}
		if (path.equals(QUERY)) {
			Map<String, String> order = _byOrder.get(request.get("orderId"));
			if (order == null) {
				return result(answer, "30", "Transaction not found");
			}
			answer.putAll(order);
			return _paid.contains(order.get("queryId")) ? result(answer, "00", "Success") : result(answer, "20", "Awaiting payment");
		}
		if (path.equals(BACK)) {
			String origQryId = request.get("origQryId");
			if (!_paid.contains(origQryId)) {
				boolean known = _queryIds.contains(origQryId);
				return result(answer, known ? "20" : "30", known ? "Awaiting payment" : "Transaction not found");
			}
		}
		Map<String, String> order = new TreeMap<>();
		for (String key : List.of("orderId", "txnType", "txnAmt", "currencyCode", "origQryId")) {
			if (request.containsKey(key)) {
				order.put(key, request.get(key));
			}
		}
		order.put("queryId", String.format("%021d", ++_lastQueryId));
		_byOrder.put(order.get("orderId"), order);
		_queryIds.add(order.get("queryId"));
		answer.putAll(order);
		if (path.equals(BACK)) {
			_paid.add(order.get("queryId"));
			return result(answer, "00", "Success");
		}
		return result(answer, "20", "Awaiting payment");
	}

	// A request is taken when its certId is the merchant's serial and its signature verifies by the 5.0.0 rules
	private boolean verified(Map<String, String> request) {
		try {
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initVerify(_merchant.getPublicKey());
			rsa.update(signText(request));
			return _merchant.getSerialNumber().toString().equals(request.get("certId"))
					&& rsa.verify(Base64.getDecoder().decode(request.getOrDefault("signature", "")));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	private Map<String, String> result(Map<String, String> answer, String code, String message) {
		answer.put("respCode", code);
		answer.put("respMsg", message);
		try {
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(_key);
			rsa.update(signText(answer));
			answer.put("signature", Base64.getEncoder().encodeToString(rsa.sign()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}

	// 5.0.0: the sorted key=value pairs but signature, joined by &; its SHA-1 as lowercase hex, as UTF-8 bytes
	private static byte[] signText(Map<String, String> fields) throws GeneralSecurityException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
			if (!field.getKey().equals("signature")) {
				text.append(text.length() > 0 ? "&" : "").append(field.getKey()).append("=").append(field.getValue());
			}
		}
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(UTF_8))).getBytes(UTF_8);
	}

	private static KeyStore load(String file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

}
