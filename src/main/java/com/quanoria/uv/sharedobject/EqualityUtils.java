package com.quanoria.uv.sharedobject;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.rtmp.chunk.Chunk;
import com.quanoria.uv.rtmp.chunk.RtmpPacket;

import java.util.Arrays;

/**
 * Equality utilities.
 */
public final class EqualityUtils {

    // /////////////
    // CONSTRUCTOR
    // /////////////

    /**
     * This class cannot be instantiated.
     */
    private EqualityUtils() {
        super();

        return;
    }

    // //////////////////
    // PUBLIC API
    // //////////////////

    /**
     * Determines, if packets are same.
     * 
     * @param packet1
     *            packet 1
     * @param packet2
     *            packet 2
     * @return <code>true</code>, if the packets are same
     */
    public static boolean samePacket(RtmpPacket packet1, RtmpPacket packet2) {
        // Timestamps are compared first, then array contents by value; Arrays.equals counts two
        // nulls as equal. The transient cache and filters are ignored. Both packets must be
        // non-null.
        if (packet1.timestamp1 != packet2.timestamp1) {
            return false;
        }

        if (packet1.timestamp2 != packet2.timestamp2) {
            return false;
        }

        if (packet1.timestamp3 != packet2.timestamp3) {
            return false;
        }

        if (!Arrays.equals(packet1.data1, packet2.data1)) {
            return false;
        }

        if (!Arrays.equals(packet1.data2, packet2.data2)) {
            return false;
        }

        if (!Arrays.equals(packet1.data3, packet2.data3)) {
            return false;
        }

        return true;
    }

    /**
     * Determines, if headers are same.
     * 
     * @param header1
     *            header 1
     * @param header2
     *            header 2
     * @return <code>true</code>, if the headers are same
     */
    public static boolean sameHeader(Chunk.BandwidthInfo header1, Chunk.BandwidthInfo header2) {
        // Ignores format and timestamp, unlike BandwidthInfo.equals, so headers of consecutive
        // messages on one channel can still match.
        if (header1.channelId != header2.channelId) {
            return false;
        }

        if (header1.messageType != header2.messageType) {
            return false;
        }

        if (header1.bodyLength != header2.bodyLength) {
            return false;
        }

        if (header1.streamId != header2.streamId) {
            return false;
        }

        return true;
    }

    /**
     * Determines, if layer infos are same.
     * 
     * @param layerInfo1
     *            layer info 1
     * @param layerInfo2
     *            layer info 2
     * @return <code>true</code>, if the layer infos are same
     */
    public static boolean sameLayerInfo(ProtocolLayerInfo layerInfo1, ProtocolLayerInfo layerInfo2) {
        // All seven counters must match. Both arguments must be non-null, so the null from
        // NoOpProtocolListener.getLayerInfo cannot be passed.
        if (layerInfo1.timestamp != layerInfo2.timestamp) {
            return false;
        }

        if (layerInfo1.readBytes != layerInfo2.readBytes) {
            return false;
        }

        if (layerInfo1.writtenBytes != layerInfo2.writtenBytes) {
            return false;
        }

        if (layerInfo1.readPackets != layerInfo2.readPackets) {
            return false;
        }

        if (layerInfo1.writtenPackets != layerInfo2.writtenPackets) {
            return false;
        }

        if (layerInfo1.transportReadBytes != layerInfo2.transportReadBytes) {
            return false;
        }

        if (layerInfo1.transportWrittenBytes != layerInfo2.transportWrittenBytes) {
            return false;
        }

        return true;
    }
}
