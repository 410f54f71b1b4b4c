package com.ralvitia.sso.client;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Scanner;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SsoLoginClientFilterTest {
	private SsoLoginClientFilter filter = new SsoLoginClientFilter();
	private MockFilterChain chain;

	@Before
	public void init() throws Exception {
		filter.init(new MockFilterConfig());
	}

	private String redirect(MockHttpServletRequest req) throws Exception {
		chain = new MockFilterChain();
		MockHttpServletResponse resp = new MockHttpServletResponse();
		filter.doFilter(req, resp, chain);
		return resp.getRedirectedUrl();
	}

	private String redirectFrom(String serverName) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/p");
		req.setServerName(serverName);
		return redirect(req);
	}

	@Test
	public void redirectsToSsoLogin() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/x/page");
		req.addParameter("a", "1&2");
		assertEquals("http://localhost:18091/Guarder/sso/ticketCheck.do?illegalTicket=&appCode=test"
				+ "&targetUrl=http%3A%2F%2Flocalhost%2Fx%2Fpage%3Fa%3D1%25262%26", redirect(req));
		assertNull(chain.getRequest());
	}

	@Test
	public void checksTicketWithMaster() throws Exception {
		final String[] posted = new String[1];
		HttpServer master = HttpServer.create(new InetSocketAddress("localhost", 18091), 0);
		master.createContext("/Guarder/retrieveAccount.do", new HttpHandler(){
			public void handle(HttpExchange ex) throws IOException {
				posted[0] = ex.getRequestMethod() + " " + new Scanner(ex.getRequestBody()).nextLine();
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("sso_ticket=good".equals(ex.getRequestURI().getQuery()) ? "alice\n".getBytes() : new byte[0]);
				ex.close();
			}
		});
		master.start();
		try{
			MockHttpServletRequest req = new MockHttpServletRequest("GET", "/p");
			req.addParameter("sso_ticket", "good");
			req.setCookies(new Cookie("a", "1"), new Cookie("b", "2"));
			assertNull(redirect(req));
			assertEquals("POST appCode=test&cookieStr=a%3D1%3B+b%3D2", posted[0]);
			assertEquals("alice", req.getSession().getAttribute("sso_account"));
			assertEquals("good", req.getSession().getAttribute("sso_ticket"));

			MockHttpServletRequest next = new MockHttpServletRequest("GET", "/q");
			next.setSession(req.getSession());
			assertNull(redirect(next));

			MockHttpServletRequest bad = new MockHttpServletRequest("GET", "/p");
			bad.addParameter("sso_ticket", "b&d");
			assertTrue(redirect(bad).contains("?illegalTicket=b%26d&"));
		}finally{
			master.stop(0);
		}
	}

	@Test
	public void excludedUrisPassWithoutLogin() throws Exception {
		assertNull(redirect(new MockHttpServletRequest("GET", "/app/login.do")));
		assertNull(redirect(new MockHttpServletRequest("GET", "/app/login.do;jsessionid=x1")));
		assertNotNull(redirect(new MockHttpServletRequest("GET", "/app/home.do")));
	}

	@Test
	public void picksSsoHostByServerIp() throws Exception {
		assertTrue(redirectFrom("8.8.8.8").startsWith("http://outer.test:18091/"));
		assertTrue(redirectFrom("192.168.1.5").startsWith("http://localhost:18091/"));
		assertTrue(redirectFrom("app.test").startsWith("http://localhost:18091/"));
		assertTrue(redirectFrom("203.0.113.9").startsWith("http://mapped.test:18091/"));
	}

	@Test
	public void ipRules() {
		assertFalse(IPAddressUtil.isIp("256.0.0.1"));
		assertFalse(IPAddressUtil.isIp("10.0.1"));
		assertFalse(IPAddressUtil.internalIp("172.15.0.1"));
		assertTrue(IPAddressUtil.internalIp("172.16.0.1"));
		assertTrue(IPAddressUtil.internalIp("172.31.0.1"));
		assertFalse(IPAddressUtil.internalIp("172.32.0.1"));
		assertTrue(IPAddressUtil.internalIp("10.1.2.3") && IPAddressUtil.internalIp("127.0.0.1"));
	}
}
