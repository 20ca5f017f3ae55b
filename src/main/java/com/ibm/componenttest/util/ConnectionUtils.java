/*
 * Opens HttpURLConnections to a test topology's host in one of three ways: plainly, with HTTP
 * Basic credentials, or by walking a servlet form login (probe, login page, j_security_check POST,
 * final redirect). The public makeConnection and makeFormConnection overloads choose a port and a
 * basicAuth flag, then pass to the seven-argument makeConnection. That method retries
 * internalMakeConnection once a second until it succeeds or has failed 61 times. getHTTPResponse
 * reads a connection's body and is also used during login to check the login page. Each connection
 * opened here gets a 90 s connect timeout, a 60 s read timeout and has redirect following turned
 * off.
 */
package com.ibm.componenttest.util;

import com.ibm.ws.topology.helper.Topology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.logging.Logger;

import junit.framework.Assert;

public class ConnectionUtils {
    private static final String CLASS_NAME = ConnectionUtils.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
    
    
    /**
     * Gets the whole contents of a HTTP response from a connection as a single string with \r\n between each line
     * 
     * The response is always decoded as ISO-8859-1, whatever charset the response declares.
     */
    public static String getHTTPResponse(HttpURLConnection conn) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"ISO-8859-1"));
        try {
            StringBuilder response = new StringBuilder();
            // readLine drops each line terminator, so \r\n is added after every line, the last
            // included, even when the body had no final newline.
            for(String s = reader.readLine(); s != null; s = reader.readLine()) {
                response.append(s).append("\r\n");
            }
            return response.toString();
        } finally {
            // Closing the reader also closes the connection's input stream, and does so even when
            // reading throws.
            reader.close();
        }
    }

    /**
     * Make an http HttpURLConnection to the topology specified on the given port 
     */
    public static HttpURLConnection makeConnection(Topology topology, String contextPath, int port) throws Exception {
    	// With null credentials, passing basicAuth false still takes the plain path, because
    	// hasLoginInfo is false.
    	return makeConnection(topology, contextPath, "http", null, null, false, port);
    }

    public static HttpURLConnection makeConnection(Topology topology, String contextPath) throws Exception {
    	// Uses basic auth with no credentials, so this is a plain http request on the default
    	// web-container port.
    	return makeConnection(topology, contextPath, "http", null, null);
    }
    
    /**
     * Make an HttpURLConnection to the topology specified on the given port,
     * using basic auth or form login
     * 
     * @param protocol as http or https
     * @param userid if userid or password is null, no login will be done
     */
    public static HttpURLConnection internalMakeConnection(Topology topology, String contextPath, String protocol, String userid, String password, boolean basicAuth, int port) throws Exception {

        LOGGER.info("Context Path:"+contextPath);
        LOGGER.info("Protocol:"+protocol);
        LOGGER.info("User ID:"+userid);
        LOGGER.info("Password:"+(password == null ? null : "****"));
        LOGGER.info("Basic Auth:"+basicAuth);
        LOGGER.info("Port:"+port);
        LOGGER.info("Topology:"+topology);        
        
    	// Anything other than exactly "http" or "https" (case-sensitive) reaches the else branch
    	// and throws, and makeConnection then retries that as well.
    	if ( (protocol != null) &&
    		 (protocol.equals("http") || protocol.equals("https")) ) {
    		HttpURLConnection conn = null;
    		// Login happens only when both userid and password are non-null; if only one is given,
    		// the request goes out unauthenticated.
    		boolean hasLoginInfo = ( (userid != null) && (password != null) );
    		
    		// This branch creates conn for the plain and Basic cases; the form-login branch builds
    		// its own connections, so conn stays null until then.
    		if (basicAuth || (!hasLoginInfo)) {
	    		URL url = new URL(protocol, topology.getHost(), port , contextPath);
		        conn = (HttpURLConnection)url.openConnection();
		        conn.setUseCaches(false);
		        
		        // log the current read timeout
		        LOGGER.info("Current Connection read timeout: "+conn.getReadTimeout());
		    }
	    	
	    	if (hasLoginInfo) {
	    		if (basicAuth) {
		    		String userpassword = userid + ":" + password;
		    		// Credentials "u:p" become the header value "Basic dTpw"; getBytes uses the
		    		// platform default charset.
		    		String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
		    		conn.setRequestProperty("Authorization", "Basic " +
		    		      encodedAuthorization);		    		
	    		} else {
		    		URL login_url = new URL(protocol, topology.getHost(), port , contextPath);
		    		HttpURLConnection login_conn = (HttpURLConnection) login_url.openConnection();
		    		// Redirects are not followed, so the 302 to the login page stays visible and
		    		// can be handled step by step.
		    		login_conn.setInstanceFollowRedirects(false);
		    		//set conn and read timeout
		    		login_conn.setConnectTimeout(90000);
		            login_conn.setReadTimeout(60000);
		    		
		    		// The first request is an unauthenticated probe of the protected resource,
		    		// expected to answer 302 to the login page along with a session cookie.
		    		login_conn.connect();
		    		String login_cookie = login_conn.getHeaderField("Set-Cookie");
		    		if (login_cookie != null) {
		    			// Keeps only the text before the last ';', so "JSESSIONID=abc; Path=/"
		    			// becomes "JSESSIONID=abc"; a cookie with no ';' is kept whole.
		    			if (login_cookie.lastIndexOf(';') >= 0) {
		    			    login_cookie = login_cookie.substring(0, login_cookie.lastIndexOf(';'));
		    			}
		    		}
		    		String location = login_conn.getHeaderField("Location");
		    		URL redirect_url = location == null ? null : new URL(location);
		    		// The probe itself is returned if it was not a 302, or if it redirected http
		    		// to an https URL ending in contextPath. Any other redirect must point at
		    		// login.html.
		    		if ((login_conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) || 
		    		    ( "http".equals(protocol) && "https".equals(redirect_url.getProtocol()) && redirect_url.toString().endsWith(contextPath)) ) {
		    		    conn = login_conn;
		    		} else {
	                    Assert.assertEquals("Redirect for form secured resource didnt go to login.html instead it went to " + redirect_url + " ",true,redirect_url.toString().endsWith("login.html"));	                    
	                    login_conn.disconnect();
	                    // The login page request carries the probe's cookie, the same one later
	                    // sent with the j_security_check POST.
	                    login_conn = (HttpURLConnection) redirect_url.openConnection();
	                    if (login_cookie != null) {
	                        login_conn.setRequestProperty("Cookie", login_cookie);
	                    }
	                    login_conn.setInstanceFollowRedirects(false);
	                    
	                    // set conn and read timeout setting
	                    login_conn.setConnectTimeout(90000);
	                    login_conn.setReadTimeout(60000);
	                    
	                    login_conn.connect();
	                    
	                    // A login page that is not 200 is returned as it is; only a 200 page is
	                    // read and checked for a j_security_check form.
	                    if (login_conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                        conn = login_conn;
	                    } else {
	                        String login_resp = getHTTPResponse(login_conn);
	                        Assert.assertEquals("Login page did not have expected content",true,login_resp.contains("j_security_check"));
	                        login_conn.disconnect();

	                        // authenticate again to form, at the j_security_check beside login.html
	                        String login_path = redirect_url.getPath().substring(0, redirect_url.getPath().lastIndexOf('/') + 1);
	                        // For a redirect path of /app/login.html, login_path is /app/ and the
	                        // POST goes to /app/j_security_check?j_username=…&j_password=…, with
	                        // both values URL-encoded into the query string.
	                        login_url = new URL(protocol, topology.getHost(), port , login_path + "j_security_check?j_username=" + URLEncoder.encode(userid, "UTF-8") +"&j_password=" + URLEncoder.encode(password, "UTF-8"));
	                        login_conn = (HttpURLConnection)login_url.openConnection();
	                        login_conn.setRequestMethod("POST");
	                        login_conn.setRequestProperty("Cookie", login_cookie);
	                        login_conn.setInstanceFollowRedirects(false);
	                        
	                        // set conn and read timeout setting
	                        login_conn.setConnectTimeout(90000);
	                        login_conn.setReadTimeout(60000);
	                        
	                        login_conn.connect();

                            // anything other than a redirect means the login failed
	                        if (login_conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
	                            conn = login_conn;
	                        } else {

	                            // get the redirect_url
	                            redirect_url = new URL(login_conn.getHeaderField("Location"));
	                            String h, cookies = "";

	                            // get the cookies
	                            for (int i = 1; (h = login_conn.getHeaderFieldKey(i)) != null; i++) {
	                                if (h.equalsIgnoreCase("Set-Cookie")) {
	                                    cookies += login_conn.getHeaderField(i);
	                                    cookies += "; ";
	            }
	                            }
	        login_conn.disconnect();

	                            HttpURLConnection real_page = (HttpURLConnection) redirect_url.openConnection();
	                            // "A=1; " (length 6) is trimmed to "A=1". With no cookies the
	                            // string is empty and no Cookie header is set.
	                            if (cookies.length() > 2) {
	                                // Remove extraneous '; ' at the end.
	                                cookies = cookies.substring(0, cookies.length() - 2);
	                                real_page.setRequestProperty("Cookie", cookies);
	    }
	                            real_page.setInstanceFollowRedirects(false);
	    		
	                            LOGGER.info("Current Connection read timeout: "+real_page.getReadTimeout());
	                            LOGGER.info("Set read time out to 1 min");
	                            // set conn timeout to 1.5 min
	                            real_page.setConnectTimeout(90000);
	                            // set read time out to 1 min
	    		            real_page.setReadTimeout(60000);
	    		
	    		            // The form branch returns this connected page directly, without
	    		            // passing through the plain/Basic block below.
	    		            real_page.connect();
	                            conn = real_page;
	    		}
	                    }
	                }
	    	}
	    	}
    	    
    	    // if http/https is setup but we are not using form login, make sure the connection is active
    	    if ((basicAuth) || (!hasLoginInfo)) {
	    		    		
    		    // Plain and Basic connections have only been opened so far; timeouts and
    		    // no-redirect are applied here, before connect(), so they govern this request.
    		    conn.setConnectTimeout(90000);
    		    LOGGER.info("Set read time out to 1 min");
	            conn.setReadTimeout(60000);
	            conn.setInstanceFollowRedirects(false);	
	            	            		    		
	            LOGGER.info("About to make connection:"+conn);
	            
	            conn.connect();
	        }
	        // In the form flow, conn is the probe, the login page, the POST or the final page,
	        // depending on where the flow stopped.
	        return conn;
    	} else {
    		if (protocol==null) protocol="null";
    		throw new Exception("Test case error, makeConnection called with unsupported protocol '"
    			+ protocol + "' supported are http,https");
    	}
    }
    
    public static HttpURLConnection makeConnection(Topology topology, String contextPath, String protocol, String userid, String password, boolean basicAuth, int port) throws Exception {
    	// tries counts failed attempts, and the 61st failure (tries==60) rethrows the last
    	// exception. Assertion failures are Errors, not Exceptions, so a failed login-page check
    	// escapes at once without a retry.
    	int tries=0;
    	while (true) {
    	  try {
  	        return internalMakeConnection(topology, contextPath, protocol, userid, password, basicAuth, port);
    	  } catch (Exception e) {
    		LOGGER.warning("Got exception: "+e);
    		if (tries==60) {
    			throw e;
    		}	    		
    		Thread.sleep(1000);
    		tries++;
    	  }
    	}
    }

    public static HttpURLConnection makeConnection(Topology topology, String contextPath, String protocol, String userid, String password) throws Exception {
    	// "https" selects the secure web-container port. Any other protocol, null included, keeps
    	// the default port and fails later unless it is "http".
    	int port = topology.getDefaultWCPort();
    	if ("https".equals(protocol)) {
    		port = topology.getDefaultWCSecurePort();
    	}
    	
    	return makeConnection(topology, contextPath, protocol, userid, password, true, port);
    }

    public static HttpURLConnection makeWebServerConnection(Topology topology, String contextPath) throws Exception {
        // Targets the topology's web server port instead of the web container, unauthenticated
        // over http.
        return makeConnection(topology, contextPath, "http", null, null, false, topology.getWebServerPort());
    }
    
    public static HttpURLConnection makeFormConnection(Topology topology, String contextPath, String protocol, String userid, String password) throws Exception {
        int port = topology.getDefaultWCPort();
        if ("https".equals(protocol)) {
            port = topology.getDefaultWCSecurePort();
        }
        // With both credentials set, basicAuth false selects the form-login walk; if either is
        // null, the request is plain.
        return makeConnection(topology, contextPath, protocol, userid, password, false, port); // BasicAuth is not Used
    }
    
    public static HttpURLConnection makeFormConnection(Topology topology, String contextPath) throws Exception {
        // With null credentials this is a plain http request on the default port, the same as the
        // two-argument makeConnection.
        return makeFormConnection(topology, contextPath, "http", null, null);
    }
    
}
