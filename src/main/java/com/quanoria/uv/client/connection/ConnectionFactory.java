/*
 * Creates the RtmpConnection for a protocol, host, port and configuration map.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.rtmp.RtmpConnection;

import java.util.Map;

public interface ConnectionFactory
{
    RtmpConnection createConnection(String protocol, String host, int port, Map<String, Object> configuration);    
}
