/*
 * Runs the OAuth 1.0 HMAC-SHA1 handshake against a remote service and then signs later API calls
 * with the token it obtained. login chains three steps: requestToken fetches a request token on a
 * background thread, showVerifierWindow opens a popup web page on the UI thread and captures the
 * verifier from a redirected URL, and accessToken trades token and verifier for an access token.
 * Every step reads and overwrites the same instance fields. After login, a caller runs sign for
 * one request and then getHttpEntity or writeToOutput, which send the nonce, timestamp and
 * signature that sign just stored.
 */
package torsalor.open;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.PageBeforeStartListeners;
import torsalor.core.browser.clazz.PageReadyListeners;
import torsalor.core.transportation.SecureHttpClient;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.PopupWindow;

public class TencentOauth {

    /**
     * Supplies the progress dialog, the HTTP client's context, error reporting and the Activity
     * used to reach the UI thread.
     */
    private final Browser mBrowser;
    /**
     * The popup currently showing the authorize page; showVerifierWindow dismisses any earlier one
     * before creating a new one.
     */
    private PopupWindow mVerifierWindow = null;

    private static final String URL_TENCENTWEIBO_REQUESTTOKEN = "https://open.t.qq.com/cgi-bin/request_token";
    private static final String URL_TENCENTWEIBO_VERIFIERWINDOW = "https://open.t.qq.com/cgi-bin/authorize";
    private static final String URL_TENCENTWEIBO_ACCESSTOKEN = "https://open.t.qq.com/cgi-bin/access_token";

    private final String oauth_signature_method = "HMAC-SHA1";
    private final String oauth_version = "1.0";
    /**
     * The four-character text "null", not a Java null; it is both signed and sent in the
     * request-token query.
     */
    private final String oauth_callback = "null";

    private String oauth_consumer_key = null;
    private String oauth_consumer_secret = null;
    /**
     * getSignatureBase regenerates the nonce and the timestamp, and each signing overwrites the
     * signature. Both values are read again when the request is built, so all three must come from
     * the same signing.
     */
    private String oauth_nonce = null;
    private String oauth_timestamp = null;
    private String oauth_signature = null;
    /**
     * Holds the request token and its secret after requestToken, and the access pair after
     * accessToken replaces them.
     */
    private String oauth_token = null;
    private String oauth_token_secret = null;
    private String oauth_verifier = null;

    /**
     * Public progress flags that requestToken resets to false and the matching step sets to true
     * on success.
     */
    public boolean status_request_token = false;
    public boolean status_access_token = false;

    public TencentOauth(Browser browser) {
        this.mBrowser = browser;
    }

    /**
     * Collects name/value pairs in insertion order in two parallel lists and renders them as a
     * signature base string sorted by name.
     */
    private static class SignatureBase {

        public final String url, httpMethod;
        public final ArrayList<String> paramNameList = new ArrayList<String>();
        public final ArrayList<String> paramValueList = new ArrayList<String>();
        /**
         * order[k] holds the list index of the parameter whose name ranks k-th alphabetically.
         */
        private int[] order;

        public SignatureBase(String url, String httpMethod) {
            this.url = url;
            this.httpMethod = httpMethod;
        }

        /**
         * Each name's rank is the number of names strictly smaller than it. For example, names [b,
         * a, c] give ranks 1, 0, 2, so order = [1, 0, 2]. Names are expected to be distinct, since
         * equal names get the same rank and land in one slot.
         */
        private void order() {// sort parameter names alphabetically
            int size = paramNameList.size();
            order = new int[size];
            for (int i = 0; i < size; i++) {
                String candidate = paramNameList.get(i);
                int count = 0;
                for (int j = 0; j < size; j++) {
                    if (candidate.compareTo(paramNameList.get(j)) > 0) {
                        count++;
                    }
                }
                order[count] = i;
            }
        }

        public void add(String key, String content) {
            paramNameList.add(key);
            paramValueList.add(content);
        }

        /**
         * Produces METHOD&encodedUrl&pairs, writing each '=' as %3D and each joining '&' as %26
         * and URL-encoding each value once. Names are appended unencoded. For example, GET with
         * a=1 and b=2 yields "GET&<encoded url>&a%3D1%26b%3D2".
         */
        public String get(){
            StringBuffer buffer = new StringBuffer() ;
            try{
            	buffer.append(httpMethod) ;
            	buffer.append("&") ;
            	buffer.append(URLEncoder.encode(url, "UTF-8")) ;
            	buffer.append("&") ;
            	// order is rebuilt on every call, so parameters added after an earlier get() are
            	// still sorted in.
            	order() ;
            	int location = 0 ;
            	for(int i=0; i<paramNameList.size(); i++){
            		location = order[i] ;
            		buffer.append(paramNameList.get(location)) ;
            		buffer.append("%3D");
            		buffer.append(URLEncoder.encode(paramValueList.get(location), "UTF-8")) ;
            		// The separator goes only between pairs, never after the last one.
            		if(i<(paramNameList.size()-1)) buffer.append("%26") ;
		            
		        }
	        }catch(Exception e){
	        	// On an encoding error the partially built string is returned, and the signature
	        	// is computed over it.
	        	e.printStackTrace() ;
	        }		        
            return buffer.toString() ;
        }        
    }

    /**
     * The nonce comes from Utilities.getRandom(32) and the timestamp is in whole seconds. Both are
     * stored in fields rather than locals so that the query built after signing carries exactly
     * the values that were signed.
     */
    private SignatureBase getSignatureBase(String url, String httpMethod) {
        // generate nonce
        oauth_nonce = Utilities.getRandom(32);

        // generate timestamp
        oauth_timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        // build base string
        SignatureBase sb = new SignatureBase(url, httpMethod);
        sb.add("oauth_consumer_key", oauth_consumer_key);
        sb.add("oauth_signature_method", oauth_signature_method);
        sb.add("oauth_version", oauth_version);
        sb.add("oauth_timestamp", oauth_timestamp);
        sb.add("oauth_nonce", oauth_nonce);

        return sb;
    }

    /**
     * Returns true at once when a verifier is already known. Only the first detection stores it
     * and calls the runnable, even though two page listeners call this method. For example, a URL
     * ending "...&v=abc" sets the verifier to "abc". A URL without "&v=" returns false.
     */
    private boolean parseToken(String url, final OauthRunnable runnable) {
        if (oauth_verifier != null) {
            return true;
        }
        if (url != null && url.contains("&v=")) {
            String[] parts = url.split("&v=");
            oauth_verifier = parts[1];
            if (runnable != null) {
                runnable.run(true, oauth_verifier);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on its own thread. It resets both status flags and stores the consumer key and secret
     * that every later signing uses.
     */
    private void requestToken(final String key, final String secret, final OauthRunnable runnable) {
        new Thread() {
            @Override
            public void run() {
                mBrowser.progressDialog.show(STRING_REQUESTTOKEN);
                status_request_token = false;
                status_access_token = false;
                oauth_consumer_key = key;
                oauth_consumer_secret = secret;

                try {
                    // generate signature          
                    SignatureBase sb = getSignatureBase(URL_TENCENTWEIBO_REQUESTTOKEN, "GET");
                    // oauth_callback is signed here, so the query below must send the same value.
                    sb.add("oauth_callback", oauth_callback);

                    String baseString = sb.get();

                    // There is no token secret yet, so the HMAC key is the consumer secret
                    // followed by a bare "&".
                    oauth_signature = Utilities.getHmacSHA1Signature(baseString, oauth_consumer_secret + "&");

                    // send request
                    String query =
                            "oauth_callback=" + URLEncoder.encode(oauth_callback, "UTF-8") +
                            "&oauth_consumer_key=" + URLEncoder.encode(oauth_consumer_key, "UTF-8") +
                            "&oauth_nonce=" + URLEncoder.encode(oauth_nonce, "UTF-8") +
                            "&oauth_signature=" + URLEncoder.encode(oauth_signature, "UTF-8") +
                            "&oauth_signature_method=" + URLEncoder.encode(oauth_signature_method, "UTF-8") +
                            "&oauth_timestamp=" + URLEncoder.encode(oauth_timestamp, "UTF-8") +
                            "&oauth_version=" + URLEncoder.encode(oauth_version, "UTF-8");
                    String url = URL_TENCENTWEIBO_REQUESTTOKEN + "?" + query;
                    String result = new SecureHttpClient(mBrowser).get(url);
                    // The response is parsed as '&'-separated name=value pairs. It counts as
                    // success only when oauth_callback_confirmed is exactly "true".
                    HashMap<String, String> params = Utilities.string2map(result, "&", "=", false);
                    if ("true".equals(params.get("oauth_callback_confirmed"))) {
                        oauth_token = params.get("oauth_token");
                        oauth_token_secret = params.get("oauth_token_secret");
                        status_request_token = true;
                        if (runnable != null) {
                            runnable.run(true, result);
                        }
                    } else {
                        if (runnable != null) {
                            runnable.run(false, result);
                        }
                    }
                } catch (Exception e) {
                    // On an exception the runnable is not called, so login stops after this step.
                    // It only reports the error.
                    mBrowser.exception("Oauth.requestToken", e);
                }
                // Reached on success, failure and caught exceptions alike, so the dialog always
                // closes.
                mBrowser.progressDialog.hide();
            }
        }.start();
    }

    /**
     * Opens the authorize page for the current request token. The popup is built inside
     * runOnUiThread because this method is reached from the request-token thread.
     */
    private void showVerifierWindow(final OauthRunnable runnable) {
        if (mVerifierWindow != null) {
            mVerifierWindow.dismiss();
            mVerifierWindow = null;
        }
        final String url = URL_TENCENTWEIBO_VERIFIERWINDOW + "?oauth_token=" + oauth_token;
        // The verifier is cleared before the popup opens. Otherwise parseToken would return true
        // immediately with the verifier from an earlier login and never call the new runnable.
        oauth_verifier = null;
        ((Activity) mBrowser.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mVerifierWindow = new PopupWindow(mBrowser, "TencentWeiboVerifierWindow", url, "window-cancelable:false;", null);
                    mVerifierWindow.mChild.allowErrorDialog = false;
                    // Checks each URL before it starts loading, so a redirect carrying the
                    // verifier is caught before the page renders. On a match it stops loading and
                    // closes the popup.
                    mVerifierWindow.mChild.pageBeforeStartListeners.add(new PageBeforeStartListeners.PageBeforeStartListener() {
                        @Override
                        public void run(Browser webView, String newUrl) {
                            if (parseToken(newUrl, runnable)) {
                                mVerifierWindow.mChild.stopLoading();
                                mVerifierWindow.dismiss();
                            }
                        }
                    });
                    // Checks the loaded page's URL again, which catches the verifier when it
                    // appears only once a page has finished loading.
                    mVerifierWindow.mChild.pageReadyListeners.add(new PageReadyListeners.PageReadyListener() {
                        @Override
                        public void run(Context context, Browser webView, String newUrl) {
                            if (parseToken(mVerifierWindow.mChild.getUrl(), runnable)) {
                                mVerifierWindow.mChild.stopLoading();
                                mVerifierWindow.dismiss();
                            }
                        }
                    });

                    Button cancelButton = new Button(mBrowser.getContext());
                    cancelButton.setText(android.R.string.cancel);
                    // Cancel only dismisses the popup and never calls the runnable, so the login
                    // chain ends with no callback.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mVerifierWindow.dismiss();
                        }
                    });
                    // Full width, 70 px high, weight 1, inside a horizontal bottom bar.
                    cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 70, 1f));
                    mVerifierWindow.mBottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                    mVerifierWindow.mBottomLayout.setPadding(0, 5, 0, 0);
                    mVerifierWindow.mBottomLayout.addView(cancelButton);
                    mVerifierWindow.start();
                } catch (Exception e) {
                    mBrowser.exception("Oauth.showVerifierWindow", e);
                }
            }
        });
    }

    /**
     * Runs on its own thread. The HMAC key is the consumer secret joined with the request-token
     * secret, and the verifier and token are both signed. On success the access pair replaces the
     * request pair that sign uses afterwards.
     */
    private void accessToken(final OauthRunnable runnable) {
        new Thread() {
            @Override
            public void run() {
                mBrowser.progressDialog.show("正在获取访问密钥......");
                status_access_token = false;
                try {
                    // build base string
                    SignatureBase sb = getSignatureBase(URL_TENCENTWEIBO_ACCESSTOKEN, "GET");
                    sb.add("oauth_verifier", oauth_verifier);
                    sb.add("oauth_token", oauth_token);

                    // The query below lists its parameters in a different order, which is fine
                    // because the signature covers the sorted base string, not the query text.
                    oauth_signature = Utilities.getHmacSHA1Signature(sb.get(), oauth_consumer_secret + "&" + oauth_token_secret);

                    String query =
                            "oauth_consumer_key=" + URLEncoder.encode(oauth_consumer_key, "UTF-8") +
                            "&oauth_token=" + URLEncoder.encode(oauth_token, "UTF-8") +
                            "&oauth_signature_method=" + URLEncoder.encode(oauth_signature_method, "UTF-8") +
                            "&oauth_timestamp=" + URLEncoder.encode(oauth_timestamp, "UTF-8") +
                            "&oauth_nonce=" + URLEncoder.encode(oauth_nonce, "UTF-8") +
                            "&oauth_version=" + URLEncoder.encode(oauth_version, "UTF-8") +
                            "&oauth_signature=" + URLEncoder.encode(oauth_signature, "UTF-8") +
                            "&oauth_verifier=" + URLEncoder.encode(oauth_verifier, "UTF-8");
                    String url = URL_TENCENTWEIBO_ACCESSTOKEN + "?" + query;
                    String result = new SecureHttpClient(mBrowser).get(url);
                    HashMap<String, String> params = Utilities.string2map(result, "&", "=", false);
                    // Success requires both keys in the response. In that case the runnable gets
                    // the raw response body.
                    if (params.containsKey("oauth_token") && params.containsKey("oauth_token_secret")) {
                        oauth_token = params.get("oauth_token");
                        oauth_token_secret = params.get("oauth_token_secret");
                        status_access_token = true;
                        if (runnable != null) {
                            runnable.run(true, result);
                        }
                    } else {
                        if (runnable != null) {
                            runnable.run(false, result);
                        }
                    }
                } catch (Exception e) {
                    mBrowser.exception("Oauth.accessToken", e);
                }
                mBrowser.progressDialog.hide();
            }
        }.start();
    }

    /**
     * Writes one multipart form part with boundary "*****" and no closing boundary. The text is
     * encoded with the platform default charset, and write errors are ignored.
     */
    private static void writeParamToOutput(OutputStream os, String name, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append("--*****").append("\r\n");
        sb.append("content-disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        sb.append(value).append("\r\n");

        byte[] res = sb.toString().getBytes();
        try {
            os.write(res);
        } catch (Exception e) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public abstract static class OauthRunnable {

        /**
         * success tells whether the step worked. response is the raw server body, or the verifier
         * when called from parseToken.
         */
        public abstract void run(boolean success, String response);
    }

    /**
     * Builds a UTF-8 form body from the OAuth fields stored by the latest sign call, plus
     * format=json and the caller's parameters. Caller values are URL-decoded first because the
     * entity encodes them again. Returns null if UTF-8 encoding is rejected.
     */
    public HttpEntity getHttpEntity(HashMap<String, String> params) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("oauth_consumer_key", oauth_consumer_key));
        data.add(new BasicNameValuePair("oauth_token", oauth_token));
        data.add(new BasicNameValuePair("oauth_version", oauth_version));
        data.add(new BasicNameValuePair("oauth_signature_method", oauth_signature_method));
        data.add(new BasicNameValuePair("oauth_signature", oauth_signature));
        data.add(new BasicNameValuePair("oauth_nonce", oauth_nonce));
        data.add(new BasicNameValuePair("oauth_timestamp", oauth_timestamp));
        data.add(new BasicNameValuePair("format", "json"));
        for (String key : params.keySet()) {
            data.add(new BasicNameValuePair(key, URLDecoder.decode(params.get(key))));
        }
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return entity;
    }

    /**
     * Builds JSON by string concatenation without escaping the values. A field that is still unset
     * is written as the quoted text "null". The output includes the consumer and token secrets.
     */
    public String getJson() {
        String r = "{";
        r += "\"oauth_signature_method\":\"" + oauth_signature_method + "\"";
        r += ",\"oauth_version\":\"" + oauth_version + "\"";
        r += ",\"oauth_callback\":\"" + oauth_callback + "\"";
        r += ",\"oauth_consumer_key\":\"" + oauth_consumer_key + "\"";
        r += ",\"oauth_consumer_secret\":\"" + oauth_consumer_secret + "\"";
        r += ",\"oauth_nonce\":\"" + oauth_nonce + "\"";
        r += ",\"oauth_timestamp\":\"" + oauth_timestamp + "\"";
        r += ",\"oauth_signature\":\"" + oauth_signature + "\"";
        r += ",\"oauth_token\":\"" + oauth_token + "\"";
        r += ",\"oauth_token_secret\":\"" + oauth_token_secret + "\"";
        r += ",\"oauth_verifier\":\"" + oauth_verifier + "\"";
        r += ",\"status_request_token\":" + String.valueOf(status_request_token);
        r += ",\"status_access_token\":" + String.valueOf(status_access_token);
        r += "}";
        return r;
    }

    /**
     * The final runnable only receives the access-token outcome. Failures in the request-token or
     * verifier steps go to mBrowser.exception instead.
     */
    public void login(String key, String secret, final OauthRunnable runnable) {
        requestToken(key, secret, new OauthRunnable() {
            @Override
            public void run(boolean success, String response) {
                if (success) {
                    showVerifierWindow(new OauthRunnable() {
                        @Override
                        public void run(boolean success, String response) {
                            if (success) {
                                TencentOauth.this.accessToken(runnable);
                            } else {
                                mBrowser.exception("Oauth.login", response);
                            }
                        }
                    });
                } else {
                    mBrowser.exception("Oauth.login", response);
                }
            }
        });
    }

    /**
     * Signs one API call with fresh nonce and timestamp, the access token, format=json and the
     * caller's parameters, using consumer secret & token secret as the key. Call it right before
     * getHttpEntity or writeToOutput with the same params, since they send the values stored here.
     * Returns false if signing throws.
     */
    public boolean sign(String url, String httpMethod, HashMap<String, String> params) {
        SignatureBase sb = getSignatureBase(url, httpMethod);
        sb.add("oauth_token", oauth_token);
        sb.add("format", "json");

        for (String key : params.keySet()) {
            sb.add(key, params.get(key));
        }

        try {
            oauth_signature = Utilities.getHmacSHA1Signature(sb.get(), oauth_consumer_secret + "&" + oauth_token_secret);
            return true;
        } catch (Exception e) {
            mBrowser.exception("Oauth.signAPI", e);
            return false;
        }
    }

    /**
     * Sends the same fields in the same order as getHttpEntity, but as multipart parts written
     * straight to the stream. It writes no closing boundary.
     */
    public void writeToOutput(OutputStream os, HashMap<String, String> params) {

        writeParamToOutput(os, "oauth_consumer_key", oauth_consumer_key);
        writeParamToOutput(os, "oauth_token", oauth_token);
        writeParamToOutput(os, "oauth_version", oauth_version);
        writeParamToOutput(os, "oauth_signature_method", oauth_signature_method);
        writeParamToOutput(os, "oauth_signature", oauth_signature);
        writeParamToOutput(os, "oauth_nonce", oauth_nonce);
        writeParamToOutput(os, "oauth_timestamp", oauth_timestamp);
        writeParamToOutput(os, "format", "json");
        for (String key : params.keySet()) {
            writeParamToOutput(os, key, URLDecoder.decode(params.get(key)));
        }
    }

    private static final String STRING_LOADING = "正在获取数据......";
    /**
     * Progress text shown while requestToken runs.
     */
    private static final String STRING_REQUESTTOKEN = "正在获取申请密钥......";
}
