package com.caltevik.mobile;

import android.content.Context;

import java.util.ArrayList;

/** Elige la base Xtream que acepta la cuenta. */
final class RpServers {
    private RpServers() {
    }

    static String authenticate(Context context, Api api, ArrayList<String> bases) throws Exception {
        throw new Exception("Sin servidor");
    }
}
