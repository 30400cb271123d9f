/*
 * Restyles hero cards, pairing each card with the recommendation at the same index. For each
 * frame-layout card it crops the background image, blurs it where the platform allows, lays a dark
 * scrim over it and inserts a framed 2:3 poster at the left, loaded from the item's artwork URL.
 * The text block then moves to the right of the poster, with a larger title. url chooses which
 * image field to use.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

final class RpHero {

    private RpHero() {
    }

    static void fix(Activity a,
                    ArrayList<?> cards,
                    ArrayList<?> picks) {
        try {
            float density = a.getResources().getDisplayMetrics().density;
            // Stops at the shorter list; all work sits in one try, so any exception ends
            // processing of the remaining cards.
            for (int i = 0; i < cards.size() && i < picks.size(); i++) {
                Object o = cards.get(i);
                if (!(o instanceof FrameLayout)) {
                    continue;
                }
                FrameLayout card = (FrameLayout) o;
                MainActivity.Recommendation pick = (MainActivity.Recommendation) picks.get(i);

                int height = 0;
                // Card height comes from the parent's layout height; WRAP_CONTENT and MATCH_PARENT
                // are negative and, like a missing value, fall back to 220 dp.
                if (card.getParent() instanceof View) {
                    ViewGroup.LayoutParams lp = ((View) card.getParent()).getLayoutParams();
                    if (lp != null) {
                        height = lp.height;
                    }
                }
                if (height <= 0) {
                    height = Math.round(220f * density);
                }

                // The first child is treated as the background and the last LinearLayout as the
                // text block.
                View bgView = card.getChildCount() > 0 ? card.getChildAt(0) : null;
                LinearLayout textBox = null;
                for (int c = card.getChildCount() - 1; c >= 0; c--) {
                    if (card.getChildAt(c) instanceof LinearLayout) {
                        textBox = (LinearLayout) card.getChildAt(c);
                        break;
                    }
                }

                if (bgView instanceof ImageView) {
                    ((ImageView) bgView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Blur needs RenderEffect, available from API 31; older devices get no blur
                    // and a darker scrim instead.
                    if (Build.VERSION.SDK_INT >= 31) {
                        bgView.setRenderEffect(RenderEffect.createBlurEffect(
                                28f, 28f, Shader.TileMode.CLAMP));
                    }
                }

                View scrim = new View(a);
                scrim.setBackgroundColor(Build.VERSION.SDK_INT >= 31
                        ? 0x66000000 : 0x99000000);
                // Index 1 puts the scrim just above the background and below the other children.
                card.addView(scrim, 1, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                int pad = Math.round(14f * density);
                int posterHeight = height - (pad * 2);
                // Example: at density 2 with the default 440 px height, pad is 28, the poster is
                // 384 px tall and 256 px wide, and Artwork gets 192 dp.
                int posterWidth = posterHeight * 2 / 3;

                ImageView img = new ImageView(a);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(
                        posterWidth, posterHeight, Gravity.START | Gravity.CENTER_VERTICAL);
                ilp.leftMargin = pad;
                // Inserted right before the text block so the text draws on top; without a text
                // block the poster goes last.
                card.addView(img, textBox != null
                        ? card.indexOfChild(textBox) : card.getChildCount(), ilp);
                RpFrame.poster(img);

                String url = url(pick.item, pick.kind);
                if (url.length() > 0) {
                    // Height is passed in dp, at least 1.
                    Artwork.load(a, img, url, Math.max(1, Math.round(posterHeight / density)));
                }

                if (textBox != null) {
                    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_VERTICAL);
                    // The left margin clears the poster and its left padding.
                    tlp.leftMargin = posterWidth + pad;
                    textBox.setLayoutParams(tlp);
                    int textPad = Math.round(12f * density);
                    textBox.setPadding(textPad, 0, textPad, 0);
                    for (int c = 0; c < textBox.getChildCount(); c++) {
                        View child = textBox.getChildAt(c);
                        // Only the second child, when it is a TextView, is treated as the title.
                        if (child instanceof TextView && c == 1) {
                            TextView title = (TextView) child;
                            title.setTextSize(21f);
                            title.setMaxLines(3);
                            title.setEllipsize(TextUtils.TruncateAt.END);
                            title.setPadding(0, Math.round(4f * density),
                                    0, Math.round(6f * density));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Series use only the cover; other kinds prefer stream_icon and fall back to cover. A null
     * item or missing fields give an empty string, which makes fix skip loading.
     */
    static String url(JSONObject it, String kind) {
        if (it == null) {
            return "";
        }
        String c = it.optString("cover", "");
        if ("series".equals(kind)) {
            return c;
        }
        String icon = it.optString("stream_icon", "");
        return icon.isEmpty() ? c : icon;
    }
}
