/*
 * Stand-in for the three sites the app reads, which can't be had here: the clips server
 * (https://app.clipshost.example/appadmin/), the store server (http://app.clipstore.example/appadmin/)
 * and the parenting blog's feed (https://www.parenting-blog.example/blog/feed). It serves the files
 * under stubs/data by their URL paths on 127.0.0.1, http on port 80 and https on port 443 with the
 * certificate the build makes (target/stubs.p12), and keeps the vouchers' uses:
 * EditVoucherUses.aspx?name=CODE lowers that voucher's uses by one. The JVM's
 * -Djdk.net.hosts.file=stubs/hosts points the three names at this machine.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	private static final Pattern VOUCHER = Pattern.compile("<voucher>.*?</voucher>", Pattern.DOTALL);
	private static final Pattern USES = Pattern.compile("<uses>(\\d+)</uses>");

	private final File mRoot;
	private String mVouchers;
	private HttpServer mHttp;
	private HttpsServer mHttps;

	public StubServer(File root) throws IOException {
		mRoot = root;
		mVouchers = new String(Files.readAllBytes(new File(root, "appadmin/vouchers.xml").toPath()), StandardCharsets.UTF_8);
	}

	/** Serves on 127.0.0.1:80 and, with the key store's certificate, 127.0.0.1:443. */
	public void start(File keyStore, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttp.createContext("/", this);
		mHttps.createContext("/", this);
		mHttp.start();
		mHttps.start();
	}

	public void stop() {
		mHttp.stop(0);
		mHttps.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/appadmin/vouchers.xml")) {
			body = vouchers().getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/appadmin/EditVoucherUses.aspx")) {
			String query = exchange.getRequestURI().getRawQuery();
			String name = query != null && query.startsWith("name=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
			int uses = useVoucher(name);
			body = uses < 0 ? null : String.valueOf(uses).getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(mRoot, path);
			body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public synchronized String vouchers() {
		return mVouchers;
	}

	/** Lowers the named voucher's uses by one; its uses left, or -1 when no voucher has the name. */
	private synchronized int useVoucher(String name) {
		Matcher voucher = VOUCHER.matcher(mVouchers);
		while (voucher.find()) {
			String block = voucher.group();
			if (block.toLowerCase().contains("<name>" + name.toLowerCase() + "</name>")) {
				Matcher uses = USES.matcher(block);
				uses.find();
				int left = Integer.parseInt(uses.group(1)) - 1;
				mVouchers = mVouchers.substring(0, voucher.start()) + uses.replaceFirst("<uses>" + left + "</uses>") + mVouchers.substring(voucher.end());
				return left;
			}
		}
		return -1;
	}

	/** Starts the servers alone, from the project's root, until the process is stopped. */
	public static void main(String[] args) throws Exception {
		new StubServer(new File("stubs/data")).start(new File("target/stubs.p12"), "changeit".toCharArray());
		System.out.println("Stand-in servers on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
	}
}
