/*
 * Builds a right-hand overlay that lists channels from the host's JSON arrays, filtered by a strip
 * of category chips and rendered at most 100 rows per page. open() builds the view tree, then
 * renderCategories() and renderList() fill it. A chip click resets the page limit and re-renders
 * both. "Show more" raises the limit and re-renders the list at the same scroll offset. The rows
 * and rowNames maps, keyed by stream_id, let repaint() restyle just the old and new active rows
 * without a rebuild. close() detaches the overlay and clears that state, so a later open() builds
 * everything again.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native channel list with paged rendering. */
final class LiveListPanel {
  /**
   * PAGE is how many rows each page adds; CYAN is the accent colour, passed through RpTheme.c
   * wherever it is used.
   */
  private static final int PAGE = 100, CYAN = 0xff19bfd2;

  /**
   * categories() and channels() are read fresh on every render, and touched() is called on chip,
   * row and show-more clicks, on list scrolls and at the end of open().
   */
  interface Host {
    JSONArray categories();

    JSONArray channels();

    int playingId();

    String playingCategory();

    boolean categoryLocked(String id);

    boolean channelBlocked(JSONObject channel);

    /**
     * The panel changes category only inside success, so nothing changes unless the host runs it.
     */
    void unlockCategory(String id, Runnable success);

    void play(JSONObject channel);

    void touched();

    void closed();
  }

  private final Activity activity;
  private final FrameLayout parent;
  private final Host host;
  /**
   * Non-null only while open; close() nulls it before the fade-out, so isOpen() turns false at
   * once.
   */
  private FrameLayout root;
  private LinearLayout list, categoryBar;
  private ScrollView scroll;
  /**
   * Selected category_id; empty means all categories.
   */
  private String category = "";
  /**
   * Cap on rendered rows: reset to PAGE on open and on a category change, and raised by PAGE on
   * each "show more".
   */
  private int limit = PAGE;
  /**
   * stream_id of the row currently styled as active, so repaint() can unstyle it.
   */
  private int highlighted;
  /**
   * Keyed by stream_id; if two channels share an id, the later row replaces the earlier one and
   * only it gets repainted.
   */
  private final HashMap<Integer, LinearLayout> rows = new HashMap<>();
  private final HashMap<Integer, TextView> rowNames = new HashMap<>();

  LiveListPanel(Activity activity, FrameLayout parent, Host host) {
    this.activity = activity;
    this.parent = parent;
    this.host = host;
  }

  boolean isOpen() {
    // Also requires root to still be attached, so a layer removed from its parent counts as
    // closed.
    return root != null && root.getParent() != null;
  }

  private int dp(float value) {
    // Converts dp to pixels, e.g. 380 dp at density 2.0 gives 760 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private GradientDrawable shape(int color, float radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  void open() {
    if (isOpen()) return;
    // Starts on the playing channel's category, or on all channels when the host reports none.
    category = host.playingCategory() == null ? "" : host.playingCategory();
    limit = PAGE;
    int width = activity.getResources().getDisplayMetrics().widthPixels;
    // The panel takes the smaller of 380 dp and 48% of screen width; a 1000 px screen at density 2
    // gives min(760, 480) = 480 px.
    int panelWidth = Math.min(dp(380), (int) (width * 0.48f));
    root = new FrameLayout(activity);
    root.setBackgroundColor(0x55000000);
    // A tap on the dim backdrop outside the panel closes it.
    root.setClickable(true);
    root.setOnClickListener(view -> close());
    LinearLayout shell = new LinearLayout(activity);
    shell.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable shellBg = new GradientDrawable();
    shellBg.setColor(0xf2121620);
    // Rounds only the top-left and bottom-left corners, the edge facing inward, because the panel
    // sits against the right edge.
    shellBg.setCornerRadii(
        new float[] {dp(20), dp(20), 0, 0, 0, 0, dp(20), dp(20)});
    shell.setBackground(shellBg);
    // Consumes taps inside the panel so they don't reach the backdrop's close listener.
    shell.setClickable(true);
    root.addView(shell, new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

    // Header: title and close button.
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(10), dp(8), dp(2));
    TextView title = new TextView(activity);
    title.setText("Canales");
    title.setTextColor(Color.WHITE);
    title.setTextSize(17);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ControlIcon close = new ControlIcon(activity, "✕", "Cerrar lista").style(ControlIcon.PLAIN);
    close.setOnClickListener(view -> close());
    header.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
    shell.addView(header);

    HorizontalScrollView categoryScroll = new HorizontalScrollView(activity);
    categoryScroll.setHorizontalScrollBarEnabled(false);
    categoryBar = new LinearLayout(activity);
    categoryBar.setPadding(dp(12), dp(4), dp(8), dp(8));
    categoryScroll.addView(categoryBar);
    shell.addView(categoryScroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(dp(10), dp(2), dp(10), dp(12));
    scroll.addView(list);
    scroll.setOnScrollChangeListener(
        (view, x, y, oldX, oldY) -> host.touched());
    shell.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Attaching root is what makes isOpen() true, which repaint() and close() check.
    parent.addView(root, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    renderCategories();
    renderList();
    // The shell starts off-screen by its own width and slides in while the backdrop fades in, both
    // over 180 ms.
    shell.setTranslationX(panelWidth);
    root.setAlpha(0f);
    shell.animate().translationX(0).setDuration(180).start();
    root.animate().alpha(1f).setDuration(180).start();
    host.touched();
  }

  void close() {
    if (!isOpen()) return;
    // Keeps a local reference because root is nulled at once; the end action removes this captured
    // layer after the 140 ms fade.
    FrameLayout layer = root;
    root = null;
    rows.clear();
    rowNames.clear();
    host.closed();
    layer.animate().alpha(0f).setDuration(140)
        .withEndAction(
            () -> {
              // Skips removal if the layer was already detached during the fade.
              if (layer.getParent() != null) parent.removeView(layer);
            })
        .start();
  }

  void repaint(int currentId) {
    // paint() skips ids with no rendered row, such as a channel beyond the page limit, so both
    // calls are harmless then.
    if (!isOpen()) return;
    paint(highlighted, false);
    paint(currentId, true);
    highlighted = currentId;
  }

  private void paint(int id, boolean active) {
    // addRow fills both maps together, so a missing entry means the row isn't on screen.
    LinearLayout row = rows.get(id);
    TextView name = rowNames.get(id);
    if (row == null || name == null) return;
    GradientDrawable background = shape(active ? RpTheme.c(0x3319bfd2) : 0xff1d2230, 14);
    if (active) background.setStroke(Math.max(1, dp(1)), RpTheme.c(0xaa19bfd2));
    row.setBackground(background);
    RpFrame.r14(row);
    name.setTextColor(active ? RpTheme.c(CYAN) : Color.WHITE);
  }

  /**
   * Active chips get the accent fill with dark text; inactive ones a grey fill with white text.
   */
  private TextView chip(String text, boolean active) {
    TextView chip = new TextView(activity);
    chip.setText(text);
    chip.setSingleLine(true);
    chip.setTextSize(13);
    chip.setTypeface(Typeface.DEFAULT_BOLD);
    chip.setTextColor(active ? 0xff06171b : Color.WHITE);
    chip.setPadding(dp(14), dp(7), dp(14), dp(7));
    chip.setBackground(shape(active ? RpTheme.c(CYAN) : 0xff252a39, 18));
    RpFrame.r18(chip);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.rightMargin = dp(7);
    chip.setLayoutParams(params);
    return chip;
  }

  private void renderCategories() {
    // Rebuilt whole on each selection, so the active styling and lock markers follow the host's
    // current state.
    categoryBar.removeAllViews();
    TextView all = chip("Todos", category.isEmpty());
    categoryBar.addView(all);
    all.setOnClickListener(
        view -> {
          host.touched();
          category = "";
          limit = PAGE;
          renderCategories();
          renderList();
        });
    JSONArray categories = host.categories();
    // The chip to scroll into view; it stays null if the selected id isn't in the host's list.
    TextView selected = category.isEmpty() ? all : null;
    for (int index = 0; categories != null && index < categories.length(); index++) {
      JSONObject item = categories.optJSONObject(index);
      // Entries that aren't objects or lack a category_id get no chip, so they can't be selected.
      if (item == null) continue;
      String id = item.optString("category_id", "");
      if (id.isEmpty()) continue;
      boolean locked = host.categoryLocked(id);
      TextView chip = chip((locked ? "🔒 " : "") + item.optString("category_name", "Categoría"),
          id.equals(category));
      categoryBar.addView(chip);
      if (id.equals(category)) selected = chip;
      chip.setOnClickListener(
          view -> {
            host.touched();
            // Every category click, locked or not, goes through unlockCategory.
            host.unlockCategory(id, () -> {
              category = id;
              limit = PAGE;
              renderCategories();
              renderList();
            });
          });
    }
    // Chip positions exist only after layout, hence the post; it scrolls the strip so the selected
    // chip sits 24 dp from the left edge, clamped at 0.
    if (selected != null && categoryBar.getParent() instanceof HorizontalScrollView) {
      HorizontalScrollView strip = (HorizontalScrollView) categoryBar.getParent();
      TextView target = selected;
      strip.post(() -> strip.scrollTo(Math.max(0, target.getLeft() - dp(24)), 0));
    }
  }

  private void renderList() {
    // Clears the id maps along with the views, so paint() never touches rows from an earlier
    // render.
    list.removeAllViews();
    rows.clear();
    rowNames.clear();
    JSONArray channels = host.channels();
    int currentId = host.playingId();
    // addRow styles rows against this id, so highlighted must match it.
    highlighted = currentId;
    int visible = 0;
    int total = 0;
    for (int index = 0; channels != null && index < channels.length(); index++) {
      JSONObject item = channels.optJSONObject(index);
      if (item == null) continue;
      // category_id is compared as text; a channel without one gives "" and is dropped whenever a
      // category is selected.
      if (!category.isEmpty() && !category.equals(item.optString("category_id"))) continue;
      if (host.channelBlocked(item)) continue;
      // total counts every matching unblocked channel and visible only the rendered ones; 250
      // matches with limit 100 give 100 rows and "Mostrar más (150)".
      total++;
      if (visible < limit) {
        addRow(item, currentId);
        visible++;
      }
    }
    if (visible == 0) {
      TextView empty = new TextView(activity);
      empty.setText("No hay canales en esta categoría.");
      empty.setTextColor(0xff9da7b8);
      empty.setTextSize(14);
      empty.setPadding(dp(8), dp(18), dp(8), 0);
      list.addView(empty);
    }
    if (total > visible) {
      TextView more = new TextView(activity);
      more.setText("Mostrar más (" + (total - visible) + ")");
      more.setGravity(Gravity.CENTER);
      more.setTextColor(RpTheme.c(CYAN));
      more.setTextSize(14);
      more.setTypeface(Typeface.DEFAULT_BOLD);
      more.setPadding(0, dp(14), 0, dp(14));
      more.setOnClickListener(
          view -> {
            host.touched();
            limit += PAGE;
            // renderList posts its own scroll to the playing row first, so this later post runs
            // after it and keeps the user's place.
            int position = scroll.getScrollY();
            renderList();
            scroll.post(() -> scroll.scrollTo(0, position));
          });
      list.addView(more);
    }
    LinearLayout current = rows.get(currentId);
    if (current != null) {
      // Once laid out, puts the playing row 60 dp below the top, clamped at 0.
      scroll.post(() -> scroll.scrollTo(0, Math.max(0, current.getTop() - dp(60))));
    }
  }

  private void addRow(JSONObject channel, int currentId) {
    // stream_id defaults to 0 when missing, so such channels share one map key.
    int id = channel.optInt("stream_id");
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(8), dp(7), dp(10), dp(7));
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.bottomMargin = dp(6);
    list.addView(row, rowParams);
    ImageView logo = new ImageView(activity);
    logo.setBackground(shape(0xff303542, 10));
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setPadding(dp(4), dp(4), dp(4), dp(4));
    row.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
    String icon = channel.optString("stream_icon", "");
    // Rows without stream_icon keep the plain rounded placeholder.
    if (!icon.isEmpty()) Artwork.load(activity, logo, icon, 42);
    TextView name = new TextView(activity);
    name.setText(channel.optString("name", "Canal"));
    name.setTextSize(14);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    name.setTextColor(Color.WHITE);
    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    nameParams.leftMargin = dp(10);
    row.addView(name, nameParams);
    rows.put(id, row);
    rowNames.put(id, name);
    // Both maps were just filled, so this styles the new row at once.
    paint(id, id == currentId);
    row.setOnClickListener(
        view -> {
          host.touched();
          host.play(channel);
          // Moves the highlight to this row right after asking the host to play it.
          repaint(id);
        });
  }
}
