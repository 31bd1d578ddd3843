/*
 * Receives a call's returned value or a string-keyed status map.
 */
package com.quanoria.uv;

import java.util.Map;

public interface Responder
{
    public void onResult(Object result);

    public void onStatus(Map<String, Object> status);
}
