/*
 * Performs HTTP Digest authentication for a GET request and reports the outcome as a string map
 * with the keys responseCode, responseMessage and token. Both static entry points first send a GET
 * without credentials. On a 401 they parse the WWW-Authenticate challenge, build an Authorization
 * header with a fresh random cnonce through the shared INSTANCE, and resend the request on a new
 * connection. getResponse works over HttpURLConnection via sendRequest, while getHttpsResponse
 * uses Niagara's HttpsConnection. The token entry carries the response body read when the final
 * status is 200.
 */
package com.tridium.videoDriver.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BIpHost;
import javax.baja.net.HttpsConnection;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BDigestAuthMD5Client
  extends BObject
{
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDigestAuthMD5Client.class);
    

    /**
     * Shared instance whose methods the static entry points call; it holds no per-call fields, so
     * concurrent calls share only the static SecureRandom.
     */
    public static final BDigestAuthMD5Client INSTANCE = new BDigestAuthMD5Client();

    private static final Logger authClientLogger = Logger.getLogger("DigestAuthClient");
    private static final SecureRandom secureRandom = new SecureRandom();

    public BDigestAuthMD5Client()
    {
    }

    /**
     * Any exception, such as a malformed URL or an I/O failure, replaces the response with a fresh
     * Response carrying the exception text, so a map is still returned instead of the exception
     * propagating.
     */
    public static Map<String, String> getResponse(String username, String password, String urlString) 
    {
    	String authHeaderValue = null;
        Response response = null;
    	try {
			URL url = new URL(urlString);
			HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
			// Send HTTP GET without Authorization header
			// to get WWW-Authenticate header
			response = INSTANCE.sendRequest(httpURLConnection, authHeaderValue);
			
			// Examine HTTP response code
			if (response.getResponseCode() == 401) {
				
				// The lookup uses the exact key "WWW-Authenticate" in the map that getHeaderFields
				// produced.
				List<String> headerList = response.getHeaders().get("WWW-Authenticate");
				String wwwAuthHeader = null;
				
				// there can be multiple headers and one of them has the values we need
				for (int index = 0; index < headerList.size(); index++) {
					wwwAuthHeader = headerList.get(index).trim();
					if (wwwAuthHeader.startsWith("Digest")) {
						break;
					}
				}
			
				Map<String, String> wwwAuthHeaderParamMap = AuthHeaderParser.parseWWWAuthHeader(wwwAuthHeader);
				String clientNonce = INSTANCE.getClientNonce();
				// url.getFile() gives the path plus any query, for example "/api/token?x=1". The
				// same string is both sent as uri and hashed into HA2, so the two agree.
				authHeaderValue = INSTANCE.buildAuthorizationHeader(username, password, clientNonce, 
						url.getFile(), wwwAuthHeaderParamMap);
				
				// A new connection is needed because an HttpURLConnection cannot take request
				// properties once it has connected.
				httpURLConnection = (HttpURLConnection)url.openConnection();
				response = INSTANCE.sendRequest(httpURLConnection, authHeaderValue);
			} 
		}
    	catch (Exception e) {
			response = new Response();
			authClientLogger.log(Level.FINE, e.getMessage(), e.toString());
			response.setResponseMessage(e.getMessage() +"::"+e.toString());
		}

        Map<String, String> responseMap = new HashMap<String, String>();
        responseMap.put("responseCode", ""+response.getResponseCode());
        responseMap.put("responseMessage", response.getResponseMessage());
        responseMap.put("token", response.getResponseBody());
        return responseMap;
    }


	/**
	 * Follows the same challenge-and-retry flow over HttpsConnection. Here token defaults to "-1",
	 * and on any exception all three entries are overwritten, with responseCode set to "-1".
	 */
	public static Map<String, String> getHttpsResponse(String username, String password, String urlString)
	{
		Map<String, String> responseMap = new HashMap<String, String>();
		String colonSep = "::",token=null;
		URL url = null;
		HttpsConnection httpsConn;
		
		try {
			url = new URL(urlString);
			httpsConn = new HttpsConnection(new BIpHost(url.getHost()), url.getPort(), url.toString());

			// newRequest returns the status code, which decides both whether to retry with
			// credentials and whether to read the body.
			int responseCode = httpsConn.newRequest(url.toString());

			if (responseCode == 401){
				String wwwAuthHeader = httpsConn.getResponseHeader("WWW-Authenticate");
				Map<String, String> wwwAuthHeaderParamMap = AuthHeaderParser.parseWWWAuthHeader(wwwAuthHeader);

				String clientNonce = INSTANCE.getClientNonce();
				String authHeaderValue = INSTANCE.buildAuthorizationHeader(username, password, 
						clientNonce, url.getFile(), wwwAuthHeaderParamMap);

				
				// The header is set on a new connection before newRequest, so the retry carries
				// the Authorization value.
				httpsConn = new HttpsConnection(new BIpHost(url.getHost()), url.getPort(), url.toString());
				httpsConn.setRequestHeader("Authorization", authHeaderValue);
				responseCode = httpsConn.newRequest(url.toString());
			}
			
			// The status values come from whichever connection ran last: the retry after a
			// challenge, otherwise the first request.
			responseMap.put("responseCode", ""+httpsConn.getStatusCode());
			responseMap.put("responseMessage", httpsConn.getStatusMessage());
			responseMap.put("token", "-1");
			
			if(responseCode == 200) {
				StringBuffer response = new StringBuffer();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()))) {
					String inputLine;
					// readLine strips line breaks, so the lines are joined without them. For
					// example, a body of "ab\ncd" becomes "abcd".
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
				}
				token = response.toString();
				responseMap.put("token", token);
			}

		} catch (Exception e) {
			authClientLogger.log(Level.FINE, e.getMessage(), e.toString());
			responseMap.put("token", "-1");
			responseMap.put("responseCode", "-1");
			responseMap.put("responseMessage", e.getMessage() +colonSep+e.toString());
		}

		return responseMap;
	}

	private String getClientNonce(){
		// 16 bytes from SecureRandom, hex-encoded, give a new unpredictable cnonce on every call.
		byte[] nonceBytes = new byte[16];
		secureRandom.nextBytes(nonceBytes);
		return ByteArrayUtil.toHexString(nonceBytes);
	}

	/**
	 * Returns null only if MD5 or UTF-8 is unavailable, and the failure is logged at SEVERE. The
	 * Java platform requires both.
	 */
	private String generateMd5HexDigest(String message) {
		String messageDigest = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(message.getBytes("UTF-8"));
			messageDigest = ByteArrayUtil.toHexString(hash);
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			authClientLogger.log(Level.SEVERE, e.getMessage(), e);
		}
		return messageDigest;
	}

	/**
	 * Declares the challenge's algorithm (MD5 if none), and qop=auth with nc=00000001 only when the
	 * server sent a qop, since each challenge is answered only once with a new cnonce.
	 */
	public String buildAuthorizationHeader(String username, String password, String cnonce, String uri, Map<String, String>wwwAuthHeaderParamMap) {
		StringBuilder authHeader = new StringBuilder();
		// The method is fixed to GET to match sendRequest, because HA2 hashes the method and the
		// server recomputes it from the request it receives.
		String nc = "00000001";
		String method = "GET";
		String qop = wwwAuthHeaderParamMap.get("qop");
		String algorithm = wwwAuthHeaderParamMap.get("algorithm");

		authHeader.append("Digest ");
		authHeader.append("username=").append("\"").append(username).append("\"").append(", ");
		authHeader.append("realm=").append("\"").append(wwwAuthHeaderParamMap.get("realm")).append("\"").append(", ");
		authHeader.append("nonce=").append("\"").append(wwwAuthHeaderParamMap.get("nonce")).append("\"").append(", ");
		authHeader.append("uri=").append("\"").append(uri).append("\"").append(", ");
		// The algorithm token is written unquoted, echoing the challenge's value.
		authHeader.append("algorithm=").append(algorithm == null ? "MD5" : algorithm).append(", ");
		if (qop != null) {
			authHeader.append("qop=").append("auth").append(", ");
			authHeader.append("nc=").append(nc).append(", ");
		}
		authHeader.append("cnonce=").append("\"").append(cnonce).append("\"").append(", ");
		authHeader.append("response=").append("\"").append(getClientResponseDigest(username, password, method, nc, cnonce,  uri, wwwAuthHeaderParamMap)).append("\"");
		return authHeader.toString();
	}

	private String getClientResponseDigest(String username, String password, String method, String nonceCount, String cnonce,  String digestURI, Map<String, String>wwwAuthHeaderParamMap) {
		String realm = wwwAuthHeaderParamMap.get("realm");
		String nonce = wwwAuthHeaderParamMap.get("nonce");
		String algorithm = wwwAuthHeaderParamMap.get("algorithm");
		String colon = ":";
		String HA1 = null;
		// HA1 is formed based on digest algorithm MD5 or MD5-sess
		if (algorithm == null || algorithm.equals("MD5")) {
			HA1 = generateMd5HexDigest(
					username + colon + realm + colon + password);
		} else if (algorithm.equals("MD5-sess")) {
			HA1 = generateMd5HexDigest(
					generateMd5HexDigest(username + colon + realm + colon + password)
							+ colon + nonce + colon + cnonce);
		}

		// HA2 is formed based on Quality of Protection
		String HA2 = generateMd5HexDigest(method + colon + digestURI);
		String responseDigest = null;
		
		// When the server sent a qop, which may list several options such as "auth,auth-int",
		// "auth" is hashed to match the header.
		String qop = wwwAuthHeaderParamMap.get("qop");
		// With a qop, response = MD5(HA1:nonce:nc:cnonce:auth:HA2), using the same nc and cnonce
		// written into the header. Without one, the shorter form MD5(HA1:nonce:HA2) is used.
		if (qop != null) { // qop = "auth" or "auth-int"
			responseDigest = generateMd5HexDigest(HA1 + colon + nonce + colon
					 + nonceCount 
					 + colon + cnonce + colon
					+ "auth" + colon + HA2);
		} else { // qop is not specified
			responseDigest = generateMd5HexDigest(HA1 + colon + nonce + colon + HA2);
		}
		return responseDigest;
	}

	/**
	 * Calling getResponseCode performs the request. The response headers are stored so the caller
	 * can look up WWW-Authenticate, and the body is read only on a 200.
	 */
	public Response sendRequest(HttpURLConnection httpURLConnection, String authHeaderValue) throws IOException {
		// Send HTTP GET request
		httpURLConnection.setRequestMethod("GET");
		if (authHeaderValue != null) { // with Authorization header
			httpURLConnection.setRequestProperty("Authorization", authHeaderValue);
		}

		Response responseObj = new Response();
		responseObj.setResponseCode(httpURLConnection.getResponseCode());
		responseObj.setResponseMessage(httpURLConnection.getResponseMessage());
		// save response headers;
		responseObj.setHeaders(httpURLConnection.getHeaderFields());

		// Get response from successful HTTP request
		if (httpURLConnection.getResponseCode() == 200) {
			StringBuffer response = new StringBuffer();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
			responseObj.setResponseBody(response.toString());
		}
		return responseObj;
	}
}
