/*
 * Sends a form-encoded POST built from a URL's query string and returns the server's XML reply as
 * a Response. It carries a JSESSIONID cookie across calls. doInBackground turns any HTTP or other
 * failure into a Response whose responsedetail holds the error. It therefore always returns a
 * value and never throws. onPostExecute shows a toast for connection failures and then copies the
 * reply's session id into this task. Callers read it back with getJsessionid and pass it on with
 * setJsessionid.
 */
package com.solmevik.BRForms.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.util.CommonUtils;

import java.net.URI;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.xml.SimpleXmlHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class FetchSecuredResourceTask extends AsyncTask<String, Void, Response> {

    final String TAG = "httpRequestTag";
    /**
     * Empty until set. It is sent as a cookie only when non-empty, and it is overwritten from
     * every non-null reply in onPostExecute. An AsyncTask runs only once, so the id reaches later
     * requests by copying it into each new task with setJsessionid.
     */
    private String jsessionid = "";
    private Context ctx;

    public FetchSecuredResourceTask(Context ctx) {
        this.ctx = ctx;
    }


    @Override
    protected Response doInBackground(String... params) {

        //Create headers..

        HttpHeaders headers = new HttpHeaders();

        // Asks for an Atom XML reply, which the SimpleXml converter added below deserializes into
        // Response.
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_ATOM_XML));

        //send the session cookie if a session id has been set
        if (this.jsessionid != null && this.jsessionid.length() > 0) {
            headers.add("Cookie", "JSESSIONID=" + this.jsessionid);
        }

        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();

        // Both connecting and reading give up after 5000 ms. A timeout lands in the generic
        // Exception branch.
        simpleClientHttpRequestFactory.setConnectTimeout(5000);
        simpleClientHttpRequestFactory.setReadTimeout(5000);

        RestTemplate restTemplate = new RestTemplate(simpleClientHttpRequestFactory);

        SimpleXmlHttpMessageConverter converter = new SimpleXmlHttpMessageConverter();

        restTemplate.getMessageConverters().add(converter);
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        String url = params[0];
        // the query string is sent as form data in the POST body
        String[] workArray = params[0].split("\\?");
        if (workArray.length > 1) {
            url = workArray[0];

            String[] queryArr = workArray[1].split("&");

            if (queryArr.length > 0) {
                for (String value : queryArr) {
                    // Pairs with no '=' or an empty value are dropped. A value that itself
                    // contains '=' keeps only the part before the next '='.
                    String[] formValue = value.split("=");
                    if (formValue.length > 1) {
                        formData.add(formValue[0], formValue[1]);
                    }
                }
            }
        }

        try {
            String nopwd = params[0];
            // Everything from the first "password=" to the end of the logged URL is replaced. For
            // example, "...?user=a&password=b&x=1" is logged as "...?user=a&password=notshown".
            if (params[0].contains("password=")) {
                nopwd = params[0].substring(0, params[0].indexOf("password=")) + "password=notshown";
            }
            Log.d(TAG, nopwd);
            ResponseEntity<Response> responseResponseEntity =
                    restTemplate.exchange(
                            URI.create(url),
                            HttpMethod.POST,
                            new HttpEntity<MultiValueMap<String,String>>(formData,headers),
                            Response.class);

            return responseResponseEntity.getBody();

        } catch (HttpClientErrorException ex) {

            Log.e(TAG, ex.getLocalizedMessage(), ex);

            Response result = new Response();
            result.responsedetail = new ResponseDetail();
            result.responsedetail.error = ex.getStatusText();
            result.responsedetail.errormessage = "" + ex.getMessage();
            return result;

        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            Response result = new Response();
            result.responsedetail = new ResponseDetail();
            result.responsedetail.error = "error";
            result.responsedetail.errormessage = "" + ex.getMessage();
            return result;

        }

    }

    @Override
    protected void onPostExecute(Response result) {

        if (result != null) {
            //if there is an error...,
            if (result.responsedetail.error != null) {
                Log.v(TAG, result.responsedetail.error);

                //if the particular error is 'connection error', then inform the user

                if (result.responsedetail.errormessage != null
                        && result.responsedetail.errormessage.contains("failed to connect"))
                {
                    if (ctx != null) {
                        CommonUtils.makeLongToast(ctx, (ctx.getResources().getText(R.string.failed_to_connect).toString()));
                    }
                }
            }

            //set jsessionid even if there is some type of error
            this.jsessionid = result.getJsessionid();
            Log.v(TAG, (this.jsessionid != null && this.jsessionid.length() > 0) ? "jsessionid set" : "no jsessionid");

        }
    }

    public String getJsessionid() {
        return this.jsessionid;
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }
}
