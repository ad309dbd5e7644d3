/*
 * Sends a POST through Volley, whose body is the map from getParams, form-encoded by
 * StringRequest; the listener receives the reply as a string.
 */
package com.raldenex.ryfibluetoothlibrary.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * POST 请求，params 作为表单参数发送，返回字符串
 */
public class MarsRequest extends StringRequest {

	private Map<String, String> params;

	public MarsRequest(String url, Map<String, String> params, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}
}
