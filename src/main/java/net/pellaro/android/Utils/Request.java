/*
 * Sends one POST to the server's /service endpoint and keeps the status, headers and body for
 * later reads. All instances share one static HttpClient and cookie store, so the session cookie
 * set by one request travels with every later one. After each run, cookie holds the first stored
 * cookie. Fill parameters and any binaries first, call run, then read the answer with
 * getContentAsXml, getContentAsRecordset, getContentAsFile or getContentHeaderAsMap. FileRequest
 * calls execute directly with its own request.
 */
package net.pellaro.android.Utils;

import android.app.Activity;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pellaro.android.App;
import net.pellaro.android.R;
import net.pellaro.android.Models.ModelSettings;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One call to the server's service endpoint. run() posts the parameters and keeps the whole
 * answer, headers and body, so it can be read later and more than once.
 * Server errors come in the "error" header and are thrown as ExceptionLoopsInfo; server
 * messages and the next allowed request time are handed to the App.
 */
public class Request {

	/** The session cookie, shared by every request and copied into the web views. */
	public static Cookie cookie = null;

	/**
	 * Static, so cookies persist across requests and activities; clearCookie empties this store
	 * and the public cookie together.
	 */
	protected static BasicCookieStore cookieStore = new BasicCookieStore();
	protected static HttpClient client = HttpClientBuilder.create()
			.setDefaultCookieStore(cookieStore)
			// A new connection per call: a kept-alive one the server has dropped would be retried,
			// and a save sent twice.
			.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(60000).build())
			.build();

	protected Activity act;
	protected App app;
	/**
	 * A HashMap, so form fields go out in no fixed order. setParameters replaces the whole map
	 * with a copy, and addParameters merges, overwriting equal keys.
	 */
	protected Map<String, String> parameters = new HashMap<String, String>();
	protected Object tag;
	/**
	 * A LinkedHashMap keeps the parts in the order addBinary added them; adding the same part name
	 * again replaces the earlier file.
	 */
	protected Map<String, FileBodyWithProgress> binaries = new LinkedHashMap<String, FileBodyWithProgress>();

	/**
	 * Set by execute. Until then status is 0 and headers and content are empty arrays, so the
	 * readers return nothing instead of failing.
	 */
	protected int status;
	protected Header[] headers = new Header[0];
	protected byte[] content = new byte[0];

	public Request(Activity act, App app) {
		this.act = act;
		this.app = app;
	}

	/**
	 * The flag changes nothing on the wire.
	 */
	public Request(Activity act, App app, boolean secure) {
		this(act, app);
	}

	public static void clearCookie() {
		cookie = null;
		cookieStore.clear();
	}

	public void setParameters(Map<String, String> params) {
		parameters = new HashMap<String, String>(params);
	}

	public void addParameters(Map<String, String> params) {
		parameters.putAll(params);
	}

	/**
	 * The file goes along as a part of a multipart body; the listener gets the upload progress.
	 */
	public void addBinary(String partName, File file, String mimeType, FileBodyWithProgress.IFileUploadProgressEventListener listener) {
		binaries.put(partName, new FileBodyWithProgress(file, mimeType, listener));
	}

	public void setTag(Object o) {
		tag = o;
	}

	public Object getTag() {
		return tag;
	}

	public void run() throws IOException, ExceptionLoops {
		HttpPost post = new HttpPost(ModelSettings.instance().getServerUrl() + "/service");
		// With no files the parameters go as a URL-encoded form; any added file switches the whole
		// body to multipart.
		if (binaries.isEmpty()) {
			ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				fields.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		} else {
			// multipart: the fields as UTF-8 text parts, then the files
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			ContentType text = ContentType.create("text/plain", Consts.UTF_8);
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				builder.addTextBody(entry.getKey(), entry.getValue(), text);
			}
			for (Map.Entry<String, FileBodyWithProgress> entry : binaries.entrySet()) {
				builder.addPart(entry.getKey(), entry.getValue());
			}
			post.setEntity(builder.build());
		}
		execute(post);
		List<Cookie> cookies = cookieStore.getCookies();
		// A response that leaves the store empty resets cookie to null.
		cookie = cookies.isEmpty() ? null : cookies.get(0);

		// Messages and next-request reach the App before the error check, so they still arrive
		// when the server also sends an error header. Header names match regardless of case, and
		// each message header adds one message.
		for (Header header : headers) {
			String name = header.getName();
			if (name.equalsIgnoreCase("message")) {
				app.addMessage(decode(header.getValue()));
			} else if (name.equalsIgnoreCase("next-request")) {
				app.setNextRequest(Integer.parseInt(header.getValue().trim()));
			}
		}
		// Only the first header named error counts. Its value is URL-decoded like the messages, so
		// "%20" or "+" becomes a space.
		String error = getHeader("error");
		if (error != null) {
			throw new ExceptionLoopsInfo(decode(error));
		}
	}

	/**
	 * Creates the account with the username, password and email held in ModelSettings; on
	 * success the account data is loaded and the user is logged in.
	 */
	public void register() throws IOException, ExceptionLoops, XmlPullParserException {
		ModelSettings settings = ModelSettings.instance();
		parameters.put("service", "register");
		parameters.put("username", settings.getUsername());
		parameters.put("password", settings.getPassword());
		parameters.put("email", settings.getEmail());
		// As a login, a registration starts with no wait before the next render.
		app.setNextRequest(0);
		run();
		// setLogged(true) is reached only when both run and loadAccount return without throwing.
		app.loadAccount(getContentAsXml());
		settings.setLogged(true);
	}

	protected void execute(HttpUriRequest request) throws ExceptionLoopsUnrechable {
		try {
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			headers = response.getAllHeaders();
			// The whole body is read into memory here; a response with no entity leaves an empty
			// array.
			content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		} catch (IOException e) {
			throw new ExceptionLoopsUnrechable(act.getString(R.string.error_server_unreacheable));
		}
		// Only 5xx statuses throw here, and other codes are left to the caller; FileRequest, for
		// example, rejects everything but 200.
		if (status >= 500) {
			throw new ExceptionLoopsUnrechable(act.getString(R.string.error_server_down));
		}
	}

	protected String getHeader(String name) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}

	protected static String decode(String value) {
		try {
			// Every Java platform must support UTF-8, so the fallback to the raw value is not
			// reached.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Reads a header of "old:new" pairs separated by "|"; an absent header gives an empty map.
	 */
	public Map<Long, Long> getContentHeaderAsMap(String headerName) throws ExceptionLoops {
		HashMap<Long, Long> map = new HashMap<Long, Long>();
		String value = getHeader(headerName);
		if (value == null) {
			return map;
		}
		try {
			// Example: "4:10|7:12" gives {4=10, 7=12}. A pair without exactly one ':', such as
			// "5", is skipped, while a non-number such as "a:3" fails the whole header.
			for (String pair : Util.fastSplit(value.trim(), '|')) {
				String[] ids = Util.fastSplit(pair.trim(), ':');
				if (ids.length == 2) {
					map.put(Long.parseLong(ids[0].trim()), Long.parseLong(ids[1].trim()));
				}
			}
		} catch (NumberFormatException e) {
			throw new ExceptionLoopsError("Bad " + headerName + " header: " + value);
		}
		return map;
	}

	public void getContentAsFile(File f) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	public XmlPullParser getContentAsXml() throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// Each call makes a new parser over the kept bytes, so the same body can be parsed more
		// than once.
		parser.setInput(new ByteArrayInputStream(content), "UTF-8");
		return parser;
	}

	/**
	 * One map of attribute name to value for every element named tagName.
	 */
	public ArrayList<HashMap<String, String>> getContentAsRecordset(String tagName) throws XmlPullParserException, IOException {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		XmlPullParser parser = getContentAsXml();
		// Only attributes are read, and text and child content are ignored. Matching elements at
		// any depth each make one row, in document order.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals(tagName)) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					row.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
