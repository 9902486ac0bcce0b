package com.norlerio.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP reply: its status, its headers (a repeated name keeps each value) and its body.
 */
public class Response {

    private int myStatus;
    private Map<String, List<String>> myHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    private InputStream myEntityBody;

    public Response(int status) {
        myStatus = status;
    }

    public int getStatus() {
        return myStatus;
    }

    public void addHeader(String name, String value) {
        if (!myHeaders.containsKey(name)) {
            myHeaders.put(name, new ArrayList<String>());
        }
        myHeaders.get(name).add(value);
    }

    /**
     * The values of the named header in the order they came, matched without regard to case;
     * empty when there are none.
     */
    public List<String> getHeaders(String name) {
        List<String> values = myHeaders.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    public void setEntityBody(InputStream entityBody) {
        myEntityBody = entityBody;
    }

    public InputStream getEntityBody() {
        return myEntityBody;
    }

    /**
     * Reads the whole body. The bytes are kept, so the body can still be read afterwards.
     */
    public byte[] getEntityBodyAsByteArray() throws IOException {
        if (myEntityBody == null) {
            return new byte[0];
        }
        byte[] body = myEntityBody.readAllBytes();
        myEntityBody = new ByteArrayInputStream(body);
        return body;
    }
}
