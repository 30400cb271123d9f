package com.caltevik.mobile;

/**
 * Ajusta la extensión de las URLs en directo (las que contienen "/live/"): con hls=false
 * cambia .m3u8 por .ts; con hls=true cambia .ts por .m3u8. Cualquier otra URL se devuelve igual.
 */
final class RpLive
{
    /**
     * Only URLs containing "/live/" change. For example, ".../live/a.m3u8" with hls=false becomes
     * ".../live/a.ts".
     */
    static String fix(String url, boolean hls)
    {
        if (url == null || !url.contains("/live/")) return url;
        if (!hls)
        {
            if (url.endsWith(".m3u8")) return url.substring(0, url.length() - 5) + ".ts";
        }
        else
        {
            if (url.endsWith(".ts")) return url.substring(0, url.length() - 3) + ".m3u8";
        }
        return url;
    }
}
