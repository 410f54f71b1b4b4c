// Stand-in for the SSO master (Guarder), a sign-in service that is not rebuilt here.
// It signs in the account given on its command line: java stubs/Guarder.java <port> <account>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Guarder {
	static Map<String, String> accounts = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		String account = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/Guarder/sso/ticketCheck.do", ex -> {
			String ticket = UUID.randomUUID().toString();
			accounts.put(ticket, account);
			//去掉被拒绝的ticket
			String target = param(ex, "targetUrl").replace("sso_ticket=" + URLEncoder.encode(param(ex, "illegalTicket"), "UTF-8") + "&", "");
			ex.getResponseHeaders().set("Location", target + "sso_ticket=" + ticket);
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/Guarder/retrieveAccount.do", ex -> {
			String found = accounts.get(param(ex, "sso_ticket"));
			byte[] body = (found == null ? "" : found + "\n").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	static String param(HttpExchange ex, String name) throws IOException {
		for(String pair : (ex.getRequestURI().getRawQuery() + "").split("&")){
			if(pair.startsWith(name + "=")){
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}
}
