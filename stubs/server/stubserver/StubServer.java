// Stand-in for the two outside services the app calls, which can't be reached here: the prayer-times
// server (mpt.i906.my, plain HTTP) and the venue search (api.foursquare.com, HTTPS). It is an HTTP
// proxy on 127.0.0.1 that the test JVM's proxy settings point at: a plain request is answered here,
// and a CONNECT is answered 200 and its tunnel wrapped in TLS with stubs/stub.p12, so the app's URLs
// stay as written. Prayer times are computed by the adhan package from the coordinates that
// stubs/places.txt gives the requested code; mosques come from stubs/mosques.txt, with distances
// computed from the requested point.
package stubserver;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer {

	private static final char[] PASSWORD = "stubstub".toCharArray();

	/** Serves on the port in the background; does nothing when the port is already served. */
	public static synchronized void start(int port) throws Exception {
		final ServerSocket server;
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/stub.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		final SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, tls)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void serve(Socket socket, SSLContext tls) {
		try (Socket s = socket) {
			String[] request = readHead(s.getInputStream()).split(" ");
			if (request[0].equals("CONNECT")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, "localhost", s.getPort(), true);
				ssl.setUseClientMode(false);
				answer(ssl.getOutputStream(), readHead(ssl.getInputStream()).split(" ")[1]);
				ssl.close();
			} else {
				answer(s.getOutputStream(), request[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads a request's head and gives its first line. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			head.write(b);
			String text = head.toString("US-ASCII");
			if (text.endsWith("\r\n\r\n")) {
				return text.substring(0, text.indexOf("\r\n"));
			}
		}
		throw new IOException("request ended early");
	}

	private static void answer(OutputStream out, String target) throws Exception {
		URI uri = URI.create(target);
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String body;
		String status = "200 OK";
		if (uri.getPath().equals("/mpt.json")) {
			body = times(query.get("code"));
		} else if (uri.getPath().equals("/v2/venues/search")) {
			body = venues(query.get("ll"));
		} else {
			status = "404 Not Found";
			body = "{}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/** The current month's times for a code, one [subuh, syuruk, zohor, asar, maghrib, isyak] array of epoch seconds a day. */
	static String times(String code) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/places.txt"))) {
			String[] f = line.split(" ");
			if (f[0].equals(code)) {
				Coordinates place = new Coordinates(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
				CalculationParameters params = new CalculationParameters(20, 18);
				params.madhab = Madhab.SHAFI;
				LocalDate first = LocalDate.now(ZoneId.of("Asia/Kuala_Lumpur")).withDayOfMonth(1);
				StringBuilder days = new StringBuilder();
				for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1)) {
					PrayerTimes p = new PrayerTimes(place, new DateComponents(d.getYear(), d.getMonthValue(), d.getDayOfMonth()), params);
					days.append(days.length() == 0 ? "[" : ",[");
					Date[] six = {p.fajr, p.sunrise, p.dhuhr, p.asr, p.maghrib, p.isha};
					for (int i = 0; i < six.length; i++) {
						days.append(i == 0 ? "" : ",").append(six[i].getTime() / 1000);
					}
					days.append("]");
				}
				return "{\"meta\":{\"code\":200},\"response\":{\"times\":[" + days + "]}}";
			}
		}
		return "{\"meta\":{\"code\":404}}";
	}

	/**
	 * The mosques within 50 km of "lat,lng", in file order, each with its distance in whole metres. A
	 * mosque with no address in the file is sent without one, as the venue search does.
	 */
	static String venues(String ll) throws IOException {
		double lat, lng;
		try {
			String[] p = ll.split(",");
			lat = Double.parseDouble(p[0]);
			lng = Double.parseDouble(p[1]);
		} catch (RuntimeException e) {
			return "{\"meta\":{\"code\":400}}";
		}
		StringBuilder venues = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/mosques.txt"))) {
			String[] f = line.split("\\|");
			double mLat = Double.parseDouble(f[3]);
			double mLng = Double.parseDouble(f[4]);
			long distance = Math.round(metres(lat, lng, mLat, mLng));
			if (distance <= 50000) {
				venues.append(venues.length() == 0 ? "" : ",").append("{\"name\":\"").append(f[0])
						.append("\",\"location\":{").append(f[1].isEmpty() ? "" : "\"address\":\"" + f[1] + "\",")
						.append("\"city\":\"").append(f[2])
						.append("\",\"lat\":").append(mLat).append(",\"lng\":").append(mLng)
						.append(",\"distance\":").append(distance).append("}}");
			}
		}
		return "{\"meta\":{\"code\":200},\"response\":{\"venues\":[" + venues + "]}}";
	}

	/** Great-circle distance by the haversine formula. */
	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
