/*
 * Builds two kinds of bottom sheets from views created in code: a yes/no confirmation and a
 * single-choice list. Both start from card(), which makes the rounded panel with its handle, title
 * and optional subtitle. Each then adds its own content and buttons, and show() sets up the window
 * and hands the dialog to RpFont.showDialog. Accent colours pass through RpTheme.c, so they follow
 * the panel's accent when one is set. Every click handler dismisses the dialog before it runs its
 * callback.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Diálogos de confirmación y de elección con el estilo oscuro de la app. Both rise from the bottom
 * of the screen as a rounded card, built in code and shown through RpFont like the other dialogs.
 */
final class Sheet {
    /**
     * Receives the position in labels of the row that was tapped.
     */
    interface Choice {
        void chosen(int index);
    }

    /**
     * Fixed dark colours for the card, the unchecked rows and the secondary text; they are never
     * tinted by the accent.
     */
    private static final int CARD = 0xFF171B26;
    private static final int ROW = 0xFF202533;
    private static final int MUTED = 0xFF9DA7B8;

    /**
     * The class has only static helpers and is never instantiated.
     */
    private Sheet() {
    }

    /**
     * Cancel and back only close the sheet; onOk runs after the sheet is dismissed, so it may open
     * another one.
     */
    static void confirm(Activity activity, String title, String message, String ok, String cancel, Runnable onOk) {
        // A finishing activity cannot host a new dialog window, so the call does nothing.
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout card = card(activity, title, null);
        TextView text = text(activity, message, 15, 0xFFC9D3DC, false);
        text.setLineSpacing(dp(activity, 3), 1f);
        text.setPadding(dp(activity, 2), dp(activity, 12), dp(activity, 2), 0);
        card.addView(text);
        LinearLayout actions = new LinearLayout(activity);
        // -1 is MATCH_PARENT, so the row of buttons spans the card at a fixed 48 dp height.
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(-1, dp(activity, 48));
        actionsLp.topMargin = dp(activity, 22);
        card.addView(actions, actionsLp);
        TextView no = button(activity, cancel, false);
        // Zero width with weight 1 on both buttons splits the row equally, and the 6 dp margins on
        // each side leave a 12 dp gap between them.
        LinearLayout.LayoutParams noLp = new LinearLayout.LayoutParams(0, -1, 1f);
        noLp.rightMargin = dp(activity, 6);
        actions.addView(no, noLp);
        TextView yes = button(activity, ok, true);
        LinearLayout.LayoutParams yesLp = new LinearLayout.LayoutParams(0, -1, 1f);
        yesLp.leftMargin = dp(activity, 6);
        actions.addView(yes, yesLp);
        // Cancel only dismisses; onOk is not called.
        no.setOnClickListener(v -> dialog.dismiss());
        yes.setOnClickListener(v -> {
            // Dismissing first lets onOk open another sheet without stacking it over this one.
            dialog.dismiss();
            if (onOk != null) onOk.run();
        });
        show(activity, dialog, card);
    }

    /**
     * One row per label, the checked one marked (-1 marks none); details, when given, add a second
     * line under the label of the same index. Tapping a row closes the sheet and passes its index.
     * extra, when given, adds a button under the list that closes the sheet and runs onExtra.
     */
    static void choose(Activity activity, String title, String subtitle, String[] labels, String[] details,
                       int checked, Choice onChoose, String extra, Runnable onExtra) {
        // A null labels array shows nothing, and no callback ever runs.
        if (activity == null || activity.isFinishing() || labels == null) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout card = card(activity, title, subtitle);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < labels.length; i++) {
            // A checked value of -1, or any index outside the labels, leaves every row unmarked.
            boolean on = i == checked;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 11));
            // The translucent cyan fill and stroke pass through RpTheme.c, so they keep their
            // alpha and take the accent's hue when the panel is themed.
            GradientDrawable rowBg = shape(activity, on ? RpTheme.c(0x2619BFD2) : ROW, 16);
            // Math.max keeps the stroke at least 1 px even if 1 dp rounds down to 0.
            if (on) rowBg.setStroke(Math.max(1, dp(activity, 1)), RpTheme.c(0x8019BFD2));
            // With a null mask, the ripple is bounded by the rounded background.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), rowBg, null));
            row.setClickable(true);
            TextView mark = text(activity, on ? "●" : "○", 16, on ? RpTheme.c(0xFF19BFD2) : 0xFF5C6678, true);
            mark.setGravity(Gravity.CENTER);
            // The mark column is 26 dp wide; -2 is WRAP_CONTENT height.
            row.addView(mark, new LinearLayout.LayoutParams(dp(activity, 26), -2));
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 gives the text column all the width the mark leaves.
            LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, -2, 1f);
            textsLp.leftMargin = dp(activity, 8);
            row.addView(texts, textsLp);
            TextView label = text(activity, labels[i], 15, Color.WHITE, on);
            // A long label stays on one line and ends with an ellipsis.
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(label);
            // A null details array, or one shorter than labels, leaves the later rows with only
            // their label; null or empty entries also add no second line.
            String detail = details != null && i < details.length ? details[i] : null;
            if (detail != null && !detail.isEmpty()) {
                TextView line = text(activity, detail, 12, MUTED, false);
                line.setPadding(0, dp(activity, 2), 0, 0);
                texts.addView(line);
            }
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            // Rows are spaced 8 dp apart, with no gap above the first.
            rowLp.topMargin = dp(activity, i == 0 ? 0 : 8);
            list.addView(row, rowLp);
            // The lambda needs an effectively final copy of the loop index.
            final int index = i;
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (onChoose != null) onChoose.chosen(index);
            });
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // More than six rows scroll inside 55% of the screen height, so the sheet never covers it all.
        int height = labels.length > 6 ? activity.getResources().getDisplayMetrics().heightPixels * 55 / 100 : -2;
        // For example, 7 labels on a screen 2000 px high give 2000 * 55 / 100 = 1100 px; six
        // labels or fewer use -2, which wraps the content.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, height);
        scrollLp.topMargin = dp(activity, 16);
        card.addView(scroll, scrollLp);
        // With extra set but onExtra null, the button still shows and only closes the sheet.
        if (extra != null) {
            TextView more = button(activity, extra, false);
            LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(-1, dp(activity, 46));
            moreLp.topMargin = dp(activity, 14);
            card.addView(more, moreLp);
            more.setOnClickListener(v -> {
                dialog.dismiss();
                if (onExtra != null) onExtra.run();
            });
        }
        show(activity, dialog, card);
    }

    /**
     * Converts dp to pixels with rounding; for example, 1 dp at density 2.75 gives 2.75, which
     * rounds to 3 px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable shape(Activity activity, int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(activity, radius));
        return shape;
    }

    /**
     * setTextSize with a plain float uses sp units, so these sizes follow the user's font scale.
     */
    private static TextView text(Activity activity, String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** The primary button gets the accent gradient, the other a translucent white pill. */
    private static TextView button(Activity activity, String value, boolean primary) {
        TextView button = text(activity, value, 15, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        GradientDrawable background;
        if (primary) {
            // The gradient runs from top-left to bottom-right, and both stops go through
            // RpTheme.c.
            background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { RpTheme.c(0xFF35DCEE), RpTheme.c(0xFF0E86A6) });
            background.setCornerRadius(dp(activity, 24));
        } else {
            background = shape(activity, 0x22FFFFFF, 24);
        }
        // A translucent white ripple is drawn over either background when the button is pressed.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), background, null));
        return button;
    }

    /** The sheet's card: a grab handle, the title and an optional subtitle; top corners rounded. */
    private static LinearLayout card(Activity activity, String title, String subtitle) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), dp(activity, 26));
        GradientDrawable background = new GradientDrawable();
        background.setColor(CARD);
        float r = dp(activity, 26);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded, because the card sits on the screen's
        // bottom edge.
        background.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        background.setStroke(Math.max(1, dp(activity, 1)), 0x22FFFFFF);
        card.setBackground(background);
        // The grab handle is a 38 by 4 dp pill centred above the title.
        View handle = new View(activity);
        handle.setBackground(shape(activity, 0x33FFFFFF, 2));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = dp(activity, 14);
        card.addView(handle, handleLp);
        card.addView(text(activity, title, 19, Color.WHITE, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = text(activity, subtitle, 13, MUTED, false);
            sub.setPadding(0, dp(activity, 3), 0, 0);
            card.addView(sub);
        }
        return card;
    }

    private static void show(Activity activity, Dialog dialog, LinearLayout card) {
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        Window window = dialog.getWindow();
        // The transparent window lets the card's rounded top and stroke show instead of the frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Darkens whatever is behind the sheet to 60%.
        window.setDimAmount(0.6f);
        // Full width on a phone held upright, at most 560 dp wide in landscape.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels, dp(activity, 560));
        // For example, on a screen 1080 px wide at density 2.75, 560 dp is 1540 px, so the width
        // used is 1080.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Back and a tap outside both close the sheet without running any callback.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown through RpFont.showDialog rather than by calling show() directly.
        RpFont.showDialog(dialog);
    }
}
