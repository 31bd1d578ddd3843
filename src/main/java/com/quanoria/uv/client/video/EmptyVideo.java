/*
 * A concrete video that keeps every inherited no-op and zero result unchanged.
 */
package com.quanoria.uv.client.video;

public final class EmptyVideo extends AbstractVideo {
}
