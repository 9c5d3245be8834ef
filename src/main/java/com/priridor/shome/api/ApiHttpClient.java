/*
 * Fetches images, video bytes and visitor image pages over HTTP from the same host as the socket
 * API, on port 8280 under /sip-service. Text endpoints use one shared, pooled client built once
 * with fixed timeouts; they return the body on status 200 and null otherwise. Byte downloads go
 * through loadByteStream, which makes a fresh default client per call and shuts it down
 * afterwards. Every method is blocking and static, so callers must keep them off the UI thread.
 */
package com.priridor.shome.api;

import com.priridor.shome.entity.page.Pageable;
import com.priridor.shome.utils.ValidatorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ApiHttpClient {
	public static final String HTTP_PORT = "8280";
	public static final String BASE_URL = String.format("http://%s:%s/sip-service", ApiAction.API_SERVER_ADDRESS,HTTP_PORT);
	protected static boolean isDebug = true;
	
    protected static HttpClient httpclient;  
  
    static {  
        // The timeouts set here apply only to the shared client; loadByteStream builds its own
        // client and does not use them.
        HttpParams httpParams = new BasicHttpParams();  
        // 设置连接超时时间  
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);  
        // 设置请求超时时间  
        HttpConnectionParams.setSoTimeout(httpParams, 25000);  
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);  
  
        // 设置客户端连接池的超时时间  
        ConnManagerParams.setTimeout(httpParams, 30000);  
  
        // 注册http/https协议  
        SchemeRegistry schReg = new SchemeRegistry();  
        // Registers both schemes so the shared client can follow http URLs on 80 and https URLs on
        // 443.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));  
  
        // 创建http客户端  
        httpclient = new DefaultHttpClient(  
                new ThreadSafeClientConnManager(httpParams, schReg), httpParams);  
    } 
    
    /**
     * The url is used as given, as a full address, and is not joined to BASE_URL.
     */
    public static byte[] loadHistoryImage(String url) throws ClientProtocolException, IOException {
    	if(ValidatorUtils.isEmpty(url)) {
    		throw new IllegalArgumentException("url must cannot be null!");
    	}
    	return loadByteStream(url);
    }  
    
    public static byte[] loadVideo(String unitNo) throws ClientProtocolException, IOException {
    	if(ValidatorUtils.isEmpty(unitNo)) {
    		throw new IllegalArgumentException("unitNo must cannot be null!");
    	}
    	// With unitNo "101" this becomes BASE_URL + "/image/getimage.json?number=101"; BASE_URL
    	// holds no % sign, so the format call only fills the number.
    	String uri = String.format(BASE_URL + "/image/getimage.json?number=%s",unitNo);
    	return loadByteStream(uri);
    }
    
    /**
     * page must not be null, since its page number and size are read directly.
     */
    public static String getVisitorImages(String username,Pageable page) throws ClientProtocolException, IOException {
    	if(ValidatorUtils.isEmpty(username)) {
    		throw new IllegalArgumentException("username must cannot be null!");
    	}
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("username", username));
    	params.add(new BasicNameValuePair("currentPage", String.valueOf(page.getPageNumber())));
    	params.add(new BasicNameValuePair("pageSize", String.valueOf(page.getPageSize())));
    	// With username "a b", page 1 and size 10, the query is form-encoded as
    	// "username=a+b&currentPage=1&pageSize=10".
    	String uri = BASE_URL + "/visitor/image/getimage.json?"
    			+ URLEncodedUtils.format(params, HTTP.UTF_8); 
    	HttpGet get = new HttpGet(uri);
    	HttpResponse resp = httpclient.execute(get);
    	if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    		return EntityUtils.toString(resp.getEntity());
    	}
    	EntityUtils.consume(resp.getEntity()); // 读完响应, 连接才归还连接池
    	return null;
    } 
    
    /**
     * ids is sent as one query value with no check, unlike the other methods, which reject empty
     * input.
     */
    public static String removeVisitorPictoureByIds(String ids) throws ClientProtocolException, IOException {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("ids", ids));
    	String uri = BASE_URL + "/visitor/image/delete.json?"
    			+ URLEncodedUtils.format(params, HTTP.UTF_8); 
    	HttpGet get = new HttpGet(uri);
    	HttpResponse resp = httpclient.execute(get);
    	if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    		return EntityUtils.toString(resp.getEntity());
    	}
    	EntityUtils.consume(resp.getEntity()); // 读完响应, 连接才归还连接池
    	return null;
    } 
    
    public static byte[] visitorImageBuff(String path) throws ClientProtocolException, IOException {
    	if(ValidatorUtils.isEmpty(path)) {
    		throw new IllegalArgumentException("path must cannot be null!");
    	}
    	// path is appended directly, so it must start with "/": "/v/1.jpg" yields BASE_URL +
    	// "/image/v/1.jpg".
    	String uri = BASE_URL + "/image" + path;
    	return loadByteStream(uri);
    }
    
    private static byte[] loadByteStream(String url) throws ClientProtocolException, IOException {
    	if(ValidatorUtils.isEmpty(url)) {
    		throw new IllegalArgumentException("url must cannot be null!");
    	}
    	
        // A new client per download, so the pooled timeouts and schemes of the shared client do
        // not apply here.
        HttpClient httpclient = new DefaultHttpClient();  
        HttpGet get = new HttpGet(url);  
        HttpResponse httpResp = httpclient.execute(get);  
        if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
            HttpEntity entity = httpResp.getEntity();  
            // Buffering reads the whole entity into memory before the byte-by-byte copy below.
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(  
                    entity);  // 读取输入流  
            InputStream in = bufferedHttpEntity.getContent();  
  
            ByteArrayOutputStream out = new ByteArrayOutputStream();  
            while (true) {  
                int nextByte = in.read();  
                if (nextByte == -1) {  
                    break;  
                }  
                out.write(nextByte);  
            }  
            httpclient.getConnectionManager().shutdown(); // 每次新建的客户端用完即关闭
            // A 200 response with an empty body returns null, the same as a non-200 status, so
            // callers cannot tell the two apart.
            if (out.size() == 0) { // 读取不到内容,则返回null  
                return null;  
            }  
            return out.toByteArray();  
        }
        httpclient.getConnectionManager().shutdown();
    	
		return null;
    }
}
