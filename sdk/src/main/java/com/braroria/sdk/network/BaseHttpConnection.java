package com.braroria.sdk.network;

import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.util.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/** 
 * 외부 서버와의 HTTP 통신 시 사용되는 클래스입니다.
 * */
public class BaseHttpConnection {
	/** TAG */
	private static final String TAG = BaseHttpConnection.class.getSimpleName();
	
	/**  실제로 데이터 통신을 위한 클래스의 인스턴스 */
	private HttpClient httpClient = new DefaultHttpClient();
	
	/** URL */
	private HttpRequestBase httpRequest;
	
	/** Response 객체 */
	private HttpResponse response;
	
	/**
	 * 생성자 입니다. <br>
	 * 외부에서 생성을 못하게 하기 위해서 protected로 선언합니다.
	 * 
	 * @param reqMethod GET/POST 타입
	 * @param url http 통신을 할 URL 주소
	 * */
	protected BaseHttpConnection(String reqMethod, String url) throws IOException {
	    // Any method other than exactly "GET" becomes a POST.
	    if (reqMethod.equals("GET")) {
	        httpRequest = new HttpGet(url);
	    } else {
	        httpRequest = new HttpPost(url);
	    }
	    // Every request asks for Korean content whatever the device locale is.
	    httpRequest.addHeader("Accept-Language", "ko-kr");
	}
	
	/**
	 * BaseHttpConnection을 생성해주는 클래스 메소드 입니다. 
	 * 
	 * @param reqMethod GET/POST 타입
	 * @param url http 통신을 할 URL 주소
	 * @return BaseHttpConnection의 인스턴스가 반환됩니다.
	 * */
	public static BaseHttpConnection newInstance(String reqMethod, String url) throws IOException {
	    return new BaseHttpConnection(reqMethod, url);
	}
	
	/**
	 * Http Header를 추가합니다.
	 * 
	 * @param h 추가할 header
	 * */
	public void addHeader(Header h) {
	    httpRequest.addHeader(h);
	}
	
	/**
	 * Basic Access 웹서버 접속 시 필요한 @Authorization Header를 추가 합니다.<br>
	 * id와 pw를 이용하여 MD5 hash 암호 방식을 이용하여 암호화 하여 전송을 합니다.<br>
	 * BASIC ACCESS 인증 시 반드시 호출해야 합니다.
	 * 
	 * @param userName BASIC ACCESS 인증 시 필요한 ID
	 * @param password BASIC ACCESS 인증 시 필요한 PW (MD5 Hash)
	 * */
	public void setUserAuthorization(String userName, String password) {
	    // Null or empty credentials add no header at all.
	    if(userName == null || password == null) {
	        return;
	    }
	    
	    if(userName.equals("") || password.equals("")) {
	        return;
	    }
	    
	    String userPwd = userName + ":" + password;
	    // The value is the hash from Base64Coder, not plain Base64 of "user:pass".
	    String encoding = Base64Coder.getMD5HashString(userPwd);
	    httpRequest.addHeader("Authorization", "Basic " + encoding);
	}
	
	/**
	 * HTTP 프로토콜(통신) 규약에 gzip encoding 할 수 있다고 알리는 부분을 추가<br>
	 * gzip encoding 된 값이 전송된 경우 gzip decoding 할 수 있도록<br> getInputStream()에 디코딩 부분 추가<br>
	 * */
	public void acceptGZipResponse() {
	    httpRequest.addHeader("Accept-Encoding", "gzip");
	}
	 
	
	/**
	 * 요청을 실행하고 응답의 HTTP 상태 코드를 반환합니다.
	 * 
	 * @return HTTP 상태 코드
	 * */
	public int getResponseCode() throws IOException {
		// Each call sends the request again; getResponseMessage, getContentLength and
		// getInputStream need it first or hit a null response.
		response = httpClient.execute(httpRequest);
	    return response.getStatusLine().getStatusCode();
	}
	
	/**
	 * Http header Message를 반환합니다.
	 * 
	 * @return HttpErrorMessage
	 * */
	public String getResponseMessage() {
        return response.getStatusLine().getReasonPhrase();
        
	}
	
	/**
	 * Logs every outgoing header, Authorization included.
	 */
	private class PrintRequestInterceptor implements HttpRequestInterceptor {
	    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
	        Header[] h = request.getAllHeaders();
	        for (Header header : h) {
	            SmartLog.i(TAG, "Name : " + header.getName() + "  Value : " + header.getValue());
	        }
	    }
	}
	/**
	 * Header를 출력합니다.
	 * */
	public void printHeaders() {
	    ((DefaultHttpClient) httpClient).addRequestInterceptor(new PrintRequestInterceptor());
	}
	
	/**
	 * Entity를 설정합니다. Post Method 전용입니다.
	 * 
	 * @param e entity value
	 * */
	public void setEntity(HttpEntity e) {
	    // Entities only go on POST; on a GET the entity is dropped with a log line.
	    if(this.httpRequest.getMethod().equals("GET")) {
	        SmartLog.i(TAG, "GET Method is not support entity.");
	    } else {
	        ((HttpPost) this.httpRequest).setEntity(e);
	    }
	}
	
	/**
	 * ConnectionTimout와 SocketTimeout을 설정합니다.
	 * 
	 * @param connectionTimout Connection 설정
	 * @param socketTimeout Socket Time Out 설정
	 * */
	public void setTimeoutTime(int connectionTimout, int socketTimeout) {
	    // Replaces the client's whole parameter set, not just the two timeouts.
	    HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimout);
	    HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
	    ((DefaultHttpClient) httpClient).setParams(httpParameters);
	}
	
	/**
	 * 접속을 강제로 끊습니다.
	 * */
	public void disconnect() {
	    // Shuts the connection manager down, so this client cannot send again.
	    httpClient.getConnectionManager().shutdown();
	}
	
	
	/**
	 * HttpRequest를 반환합니다.
	 * 
	 * @return HttpRequest
	 * */
	public HttpRequest getRequest() {
	    return httpRequest;
	}
	 
 
	/**
	 * InputStream의 contentLength를 반환합니다.
	 * 
	 * @return InputStream의 contentLength 값
	 * */
	public long getContentLength() {
	    return response.getEntity().getContentLength();
	}
	 
	
	/**
	 * HTTP 통신 결과를 읽어 오는 InputStream을 반환합니다.
	 * GZIP Filter가 달려 있는 경우 인코딩을 디코딩하여 InputStream을 반환합니다.
	 * 
	 * @return InputStream 디코딩된 InputStream
	 * */
	public InputStream getInputStream() throws IOException {
	    InputStream responseStream = response.getEntity().getContent();
	    if (responseStream == null) return responseStream;
	    
	    Header h = response.getEntity().getContentEncoding();
	    // Matches "gzip" anywhere in the Content-Encoding value.
	    if (h == null || !h.getValue().contains("gzip")) {
	        return responseStream;
	    }
	    
	    if (h.getValue().contains("gzip"))
	        responseStream = new GZIPInputStream(responseStream);

	    return responseStream;
	}
}
