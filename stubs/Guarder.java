// Stand-in for the SSO master (Guarder), a sign-in service that is not rebuilt here.
// It signs in the account given on its command line: java stubs/Guarder.java <port> <account>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Guarder {
	static Map<String, String> accounts = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		String account = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/Guarder/sso/ticketCheck.do", ex -> {
			Map<String, String> q = query(ex);
			String ticket = UUID.randomUUID().toString();
			accounts.put(ticket, account);
			String target = q.get("targetUrl");
			String illegal = q.get("illegalTicket");
			if(illegal != null && !illegal.isEmpty()){
				target = target.replace("sso_ticket=" + illegal + "&", "");
			}
			ex.getResponseHeaders().set("Location", target + "sso_ticket=" + ticket);
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/Guarder/retrieveAccount.do", ex -> {
			String found = accounts.get(query(ex).get("sso_ticket"));
			byte[] body = (found == null ? "" : found + "\n").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	static Map<String, String> query(HttpExchange ex) throws java.io.UnsupportedEncodingException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for(String pair : raw == null ? new String[0] : raw.split("&")){
			int eq = pair.indexOf('=');
			if(eq > 0){
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}
}
