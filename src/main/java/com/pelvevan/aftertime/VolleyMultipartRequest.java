/*
 * Builds a multipart/form-data request body by hand for Volley. getBody writes each getParams
 * entry as a text part and each getByteData entry as a file part. Every part is preceded by the
 * boundary that getBodyContentType also names, and a closing boundary ends the body. Overrides
 * supply the two maps; a null map is skipped. The response goes to the listener given at
 * construction, raw, with its cache headers parsed.
 */
package com.pelvevan.aftertime;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sends what getParams() returns as form fields and what getByteData() returns as files, in one
 * multipart/form-data body. The listener gets the whole NetworkResponse.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Time-stamped once per request instance. getBodyContentType and getBody must use this same
     * value, or the server cannot split the parts.
     */
    private final String boundary = "AfterTime" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // getParams is Volley's form hook; its default in Request returns null, which leaves
            // no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                    // Values are encoded as UTF-8 bytes, while the header lines above go through
                    // writeBytes, which writes one byte per char.
                    dos.write(entry.getValue().getBytes("UTF-8"));
                    dos.writeBytes("\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().fileName + "\"\r\n");
                    // Every file part is labelled as generic binary, whatever its file name.
                    dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                    dos.write(entry.getValue().content);
                    dos.writeBytes("\r\n");
                }
            }
            // The trailing "--" marks the end of the body; with both maps null, the body is this
            // line alone.
            dos.writeBytes("--" + boundary + "--\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * The files to send, by field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Success carries the whole response, so the listener reads the status, headers and raw
        // bytes itself.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file part: the name placed in the filename attribute and the bytes written as the part's
     * content.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
