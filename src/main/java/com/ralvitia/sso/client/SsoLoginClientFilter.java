/*
 * Servlet filter that lets a request through when the session already holds an account or the URI
 * ends with a configured exclude. Otherwise it checks an sso_ticket request parameter by POSTing
 * it, with the browser's cookies, to the login server, and stores the returned account and ticket
 * in the session. When no ticket is sent or the check returns nothing, the browser is redirected
 * to the login server's ticket-check page with the rejected ticket, the app code and the current
 * URL as targetUrl. init must run before doFilter because it fills excludeUri, and every setting
 * comes from the properties file read through pp.
 */
package com.ralvitia.sso.client;

import ice.tool.PropertiesProvider;
import ice.tool.validation.StringValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 主要完成了：
 * 1. 重定向至master单点登录
 * 2. 检查单点登录的结果
 * 3. 获取Account
 * 4. 判断是不是内部ip，外部ip使用outer_guarder_port配置的地址
 *
 */
public class SsoLoginClientFilter implements Filter {
	/**
	 * Suffixes matched with endsWith against the request URI; doFilter skips empty entries.
	 */
	private String[] excludeUri;
	public static String SSO_ACCOUNT = "sso_account";
	public static String SSO_TICKET = "sso_ticket";
	private PropertiesProvider pp = PropertiesProvider.getInstance("/inspur-guarder-client.properties");
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse)response;
		String account = (String)req.getSession().getAttribute(SSO_ACCOUNT);
		if(!StringValidator.isEmpty(account)){
			//如果已经登录
			chain.doFilter(request, response);
			return;
		}
		// Path parameters are stripped first so that a ";jsessionid=..." suffix cannot stop an
		// exclude suffix from matching.
		String myUri = removePathParameters(req.getRequestURI());
		for(String uri : excludeUri){
			if(!StringValidator.isEmpty(uri) && myUri.endsWith(uri)){
				chain.doFilter(request, response);
				return;
			}
		}
				
		String ticket = getTicket(req);
		// Stays empty when no ticket was sent, so the redirect reports a rejected ticket only
		// after a failed check.
		String illegalTicket = "";
		String cookieStr = getCookieStr(req);
		if(!StringValidator.isEmpty(ticket)){
			// A blank or null result from checkAccount, including the "" returned on any network
			// error, is treated as a rejected ticket.
			account = checkAccount(cookieStr,ticket);
			if(!StringValidator.isEmpty(account)){
				req.getSession().setAttribute(SSO_ACCOUNT, account);
				req.getSession().setAttribute(SSO_TICKET, ticket);
				chain.doFilter(request, response);
				return;
			}else{
				illegalTicket = ticket;
			}
		}
		// The host name the client used decides below whether the redirect uses the
		// outer_guarder_port value or an ip_map entry.
		String ip = req.getServerName();
		String ssoTicketCheckUrl = getRedirectUrl(req, ip, illegalTicket);
		resp.sendRedirect(ssoTicketCheckUrl);	
	}
	
	/**
	 * Drops each run from ';' up to the next '/', e.g. "/a;x=1/b.do;jsessionid=9" becomes
	 * "/a/b.do"; a null URI yields "".
	 */
	private String removePathParameters(String uri){
		if(uri == null){
			return "";
		}
		StringBuilder sb = new StringBuilder(uri.length());
		int i = 0;
		while(i < uri.length()){
			char c = uri.charAt(i);
			if(c == ';'){
				int next = uri.indexOf('/', i);
				// No '/' follows, so the rest of the URI is path parameters and is discarded.
				if(next < 0){
					break;
				}
				i = next;
				continue;
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
	
	private String getRedirectUrl(HttpServletRequest req,String ip,String illegalTicket) throws UnsupportedEncodingException{
		String host = pp.getValue("guarder_host");
		String port = pp.getValue("guarder_port");
		// Only a literal IP outside the internal ranges triggers this override; host names keep
		// guarder_host.
		if(IPAddressUtil.isIp(ip) && !IPAddressUtil.internalIp(ip)){
			String outIp = pp.getValue("outer_guarder_port");
			if(!StringValidator.isEmpty(outIp)){
				host = outIp;
			}
		}
		String ipMap = pp.getValue("ip_map");
		if(!StringValidator.isEmpty(ipMap)){
			ipMap = ipMap.trim();
			String[] ipms = ipMap.split("\\s*,\\s*");
			for(String im : ipms){
				if(im.startsWith(ip+":")){
					host = im.replace(ip+":", "");
					break;
				}
			}
		}
		
		String ssoTicketCheckUrl = "http://"+host+":"+port+"/Guarder/sso/ticketCheck.do?illegalTicket="+URLEncoder.encode(illegalTicket, "utf-8");		
		
		ssoTicketCheckUrl = addParam(req , ssoTicketCheckUrl);
		return ssoTicketCheckUrl;
	}
	
	/**
	 * Rebuilds a Cookie header value such as "a=1; b=2" from the request cookies so the login
	 * server sees the browser's cookies; no cookies yields "".
	 */
	private String getCookieStr(HttpServletRequest req){
		Cookie[] cs = req.getCookies();
		if(cs == null){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(Cookie c : cs){
			sb.append(c.getName()).append("=").append(c.getValue()).append("; ");
		}
		String str = sb.toString();
		if(str.endsWith("; ")){
			str = str.substring(0, str.length()-2);
		}
		return str;
	}
	
	/**
	 * 返回null表示请求中没有ticket
	 * @param req
	 * @return
	 */
	private String getTicket(HttpServletRequest req){
		return req.getParameter(SSO_TICKET);
	}
	
	
	/**
	 * 返回null或空串表示未登录
	 * @param cookieStr Cookie String
	 * @return
	 */
	private String checkAccount(String cookieStr, String ticket){
		String host = pp.getValue("guarder_host");
		String port = pp.getValue("guarder_port");
		
		String appCode = pp.getValue("app_code");
		try{
			// The ticket goes in the query string, the app code and cookie string in the POST
			// body, and only the first response line is read as the account.
			URL url = new URL("http://"+host+":"+port+"/Guarder/retrieveAccount.do?"+SSO_TICKET+"="+URLEncoder.encode(ticket, "utf-8"));
			HttpURLConnection uc = (HttpURLConnection)url.openConnection();
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			uc.connect();
			OutputStream os = uc.getOutputStream();
			String param = "appCode="+appCode+"&cookieStr="+URLEncoder.encode(cookieStr, "utf-8");
			os.write(param.getBytes());
			os.flush();
			// getInputStream throws on HTTP error statuses, and the catch turns that into "".
			InputStream is = uc.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			br.close();
			return line;
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	

	/**
	 * Rebuilds the current URL with every parameter, including sso_ticket, keeping only the first
	 * value of a repeated name, then encodes the whole URL again so it travels as one targetUrl
	 * value; a trailing "?" or "&" stays in it.
	 */
	private String addParam(HttpServletRequest req, String ssoLoginUrl) throws UnsupportedEncodingException{
		String appCode = pp.getValue("app_code");
		ssoLoginUrl += "&appCode="+appCode;
		StringBuffer reqSb = req.getRequestURL();
		Enumeration<String> pnames = req.getParameterNames();
		reqSb.append("?");
		while(pnames.hasMoreElements()){
			String pn = pnames.nextElement();
			String value = req.getParameter(pn);
			reqSb.append(pn+"="+URLEncoder.encode(value, "utf-8")+"&");
		}
		String reqS = reqSb.toString();
		try {
			reqS = URLEncoder.encode(reqS, "utf-8");
			ssoLoginUrl += "&targetUrl="+reqS;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ssoLoginUrl;
	}
	
	/**
	 * A missing or empty sso_excludes gives an empty array, so the loop in doFilter never meets
	 * null.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		//exclude uri (endsWith)
		String excludes = pp.getValue("sso_excludes");
		if(!StringValidator.isEmpty(excludes)){
			excludeUri = excludes.split(",");
		}else{
			excludeUri = new String[0];
		}
	}

}
