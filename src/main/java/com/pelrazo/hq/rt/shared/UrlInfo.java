package com.pelrazo.hq.rt.shared;

/** Names the URL a performance summary is about. */
public class UrlInfo extends ResourceInfo {
}
