/*
 * Drives the login and the tabbed main screen. onCreate syncs the panel config and opens the login
 * or, for a stored user, the main screen, where selectTab and render refill one content area per
 * tab. Background work runs on the io pool and returns through runOnUiThread, where the session
 * number captured at its start drops results of an older session. loadCatalog shows the saved
 * catalog, then the server's, and setCatalog hands each one to the tabs and to onCatalogLoaded,
 * which fills the platform rows. The Vivo tab's mini player box outlives tab redraws and stops on
 * a tab change or logout.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start of the app: login, session and the main screen with its header, content area and bottom
 * tab bar. Each tab fills the content area through its show method further down.
 */
public class MainActivity extends Activity implements LiveListPanel.Host {
    /**
     * Rounds dp to pixels, e.g. 12 dp at density 2.75 gives 33.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Text size is in sp; the color is an ARGB int.
     */
    TextView label(String s, int sp, int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;}

    /** Shown by RpHero on the home tab: a catalog item and its kind ("movie", "series" or "live"). */
    static final class Recommendation {
        /**
         * kind decides how the item is shown and which detail it opens.
         */
        final JSONObject item; final String kind;
        Recommendation(JSONObject item, String kind){this.item=item;this.kind=kind;}
    }

    /**
     * Created in onCreate before any screen, since sign-in, the catalog and every stream address
     * go through it.
     */
    Api api;
    /** The authenticated server base of this session, e.g. http://tv.example:8080 (null until known). */
    String base;
    /** The panel config of the last sync, null until it arrives. */
    JSONObject config;
    /** The catalog of the signed-in account; empty arrays until it loads. */
    JSONArray liveCategories=new JSONArray(), movieCategories=new JSONArray(), seriesCategories=new JSONArray();
    /**
     * The catalog lists are replaced whole, never edited in place: buildSearchIndexes compares
     * these references to know a list is new.
     */
    JSONArray live=new JSONArray(), movies=new JSONArray(), series=new JSONArray();
    /** True once a catalog copy is shown; the version grows on every catalog change. */
    boolean catalogReady; int catalogVersion;
    /** The content area of the main screen (null on the login) and the selected tab, 0 to 4. */
    FrameLayout content; int tab;
    /**
     * A cached pool starts a thread per concurrent task; onDestroy shuts it down and interrupts
     * what still runs.
     */
    final ExecutorService io=Executors.newCachedThreadPool();

    /**
     * The position is the tab number 0 to 4 used by tab, selectTab and NavIcon; 4 is Cuenta, the
     * only tab the panel can hide.
     */
    static final String[] TABS={"Inicio","Vivo","Películas","Series","Cuenta"};
    /** The catalog lists, in the order they are fetched and kept on disk. */
    static final String[] ACTIONS={"get_live_categories","get_live_streams","get_vod_categories","get_vod_streams","get_series_categories","get_series"};
    /** The stream fields the screens read; listTrimmed keeps only these. */
    static final HashSet<String> KEEP=new HashSet<>(Arrays.asList("num","name","title","stream_id","series_id","stream_type","stream_icon","cover","category_id","container_extension","added","last_modified","rating","rating_5based","year","releaseDate","release_date","releasedate","plot","genre","cast","director","tmdb","tmdb_id","epg_channel_id","tv_archive","is_adult","backdrop_path"));

    /**
     * Views of the screen on show; showLogin clears the main-screen ones so their null checks stop
     * late callbacks.
     */
    private LinearLayout root, tabBar; private LoadingRing ring; private TextView notice;
    /**
     * The login views, read by signIn and handed to RpMacUi.attach.
     */
    private EditText loginUser, loginPass; private Button loginEnter; private TextView loginMessage;
    /** Grows on every sign-in and logout, so late results of an older session are dropped. */
    private int session;

    @Override public void onCreate(Bundle b){super.onCreate(b);
        // Crash reporting, the app and the Api are set up first because everything below uses
        // them.
        CrashReport.install(this);RpApp.create(this);api=new Api(this);
        getWindow().setStatusBarColor(0xff191a23);getWindow().setNavigationBarColor(0xff191a23);
        // The panel config is synced on every start, signed in or not: the demo button and the
        // MAC block's Enter wait for it.
        syncPanel();
        // A stored user means a kept session: the main screen opens without asking again.
        if(api.user().length()>0)showMain();else showLogin();
        // RpMac.startup runs on the pool, off the main thread.
        io.execute(()->RpMac.startup(this));
        RpIntro.start(this);CrashReport.showIfPresent(this);}

    /**
     * Coming back from the player or the detail screen redraws Continuar viendo and Mis favoritos,
     * so new progress and favorites show.
     */
    @Override protected void onResume(){super.onResume();DeviceHeartbeat.send(this);refreshHomeRows();}
    /**
     * Pauses the mini player rather than stopping it; onStart resumes what was paused.
     */
    @Override protected void onStop(){super.onStop();pauseLive();}
    @Override protected void onDestroy(){super.onDestroy();io.shutdownNow();}
    /**
     * Back first shrinks an expanded mini player, then returns any other tab to Inicio, and only
     * on Inicio or the login leaves the activity.
     */
    @Override public void onBackPressed(){if(liveBack())return;if(content!=null&&tab!=0){selectTab(0);return;}super.onBackPressed();}

    /** The root every screen is built on: a LinearLayout whose first child is the panel column, as RpBackground expects. */
    private LinearLayout screen(){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xff191a23);root.setOnApplyWindowInsetsListener((v,insets)->{v.setPadding(0,insets.getSystemWindowInsetTop(),0,insets.getSystemWindowInsetBottom());return insets;});
        // The panel column is the root's first child and fills it; every screen adds its views to
        // this column.
        LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);panel.setBackgroundColor(0xff191a23);root.addView(panel,new LinearLayout.LayoutParams(-1,-1));
        // requestApplyInsets makes the listener pad the root by the status and navigation bars at
        // once.
        setContentView(root);root.requestApplyInsets();RpBackground.apply(root);return panel;}

    /**
     * A failed fetch keeps the previous config. A fetched config is taken even if the session has
     * changed; panelSynced then skips stale sessions and the login, selects Inicio when the shown
     * Cuenta tab became hidden, and otherwise rebuilds the bar.
     */
    private void syncPanel(){final int s=session;io.execute(()->{try{JSONObject c=api.config();runOnUiThread(()->{config=c;panelSynced(s);});}catch(Throwable ignored){}});}
    /** RpPanel repaints the icons, background, apps and demo button itself; the tab bar follows the accent and the account-tab switch. */
    private void panelSynced(int s){if(isDestroyed()||content==null||s!=session)return;if(tab==4&&RpAccount.hidden(this))selectTab(0);else buildTabs();}

    // ---- Login -------------------------------------------------------------------------------

    private EditText field(String hint){EditText e=new EditText(this);e.setHint(hint);e.setSingleLine(true);e.setTextSize(16);e.setTextColor(0xffffffff);e.setHintTextColor(0xff8d97a8);e.setPadding(dp(16),0,dp(16),0);GradientDrawable g=new GradientDrawable();g.setColor(0x1affffff);g.setStroke(Math.max(1,dp(1)),0x30ffffff);g.setCornerRadius(dp(12));e.setBackground(g);return e;}

    /**
     * With content, tabBar, ring and notice null, loadCatalog, buildTabs, showLoading and
     * panelSynced return early while the login is up.
     */
    void showLogin(){content=null;tabBar=null;ring=null;notice=null;
        LinearLayout panel=screen();ScrollView sc=new ScrollView(this);sc.setFillViewport(true);panel.addView(sc,new LinearLayout.LayoutParams(-1,-1));
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setGravity(Gravity.CENTER_HORIZONTAL);col.setPadding(dp(28),dp(36),dp(28),dp(28));sc.addView(col,new FrameLayout.LayoutParams(-1,-2));
        ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.brand_logo);RpBrand.apply(logo);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);col.addView(logo,new LinearLayout.LayoutParams(-1,dp(110)));
        TextView title=label("Inicia sesión",22,0xffffffff);title.setTypeface(Typeface.DEFAULT_BOLD);title.setGravity(Gravity.CENTER);title.setPadding(0,dp(12),0,dp(18));col.addView(title,new LinearLayout.LayoutParams(-1,-2));
        loginUser=field("Usuario");col.addView(loginUser,new LinearLayout.LayoutParams(-1,dp(52)));
        // Password input type so the text is masked.
        loginPass=field("Contraseña");loginPass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(-1,dp(52));pl.topMargin=dp(12);col.addView(loginPass,pl);
        loginMessage=label("",13,0xffff8f9c);loginMessage.setGravity(Gravity.CENTER);loginMessage.setPadding(0,dp(10),0,0);col.addView(loginMessage,new LinearLayout.LayoutParams(-1,-2));
        // The gradient colors pass through RpTheme.c, under a ripple.
        loginEnter=new Button(this);loginEnter.setText("Entrar");loginEnter.setAllCaps(false);loginEnter.setTextSize(16);loginEnter.setTextColor(RpTheme.on(0xff06171b));loginEnter.setStateListAnimator(null);GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{RpTheme.c(0xff35dcee),RpTheme.c(0xff0e86a6)});g.setCornerRadius(dp(26));loginEnter.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x44ffffff),g,null));
        LinearLayout.LayoutParams el=new LinearLayout.LayoutParams(-1,dp(52));el.topMargin=dp(12);col.addView(loginEnter,el);
        loginEnter.setOnClickListener(v->signIn());
        // RpMacUi attaches only after the fields and button exist.
        RpMacUi.attach(this,loginUser,loginPass,loginEnter);}

    /**
     * Reads the fields at once (RpMacUi empties them right after the click), then checks the
     * account off the main thread. The button stays disabled until it fails; RpMacUi watches it.
     */
    private void signIn(){final String u=loginUser.getText().toString().trim(),p=loginPass.getText().toString().trim();
        // Empty input never reaches the server.
        if(u.isEmpty()||p.isEmpty()){loginMessage.setText("Escribe tu usuario y tu contraseña.");return;}
        // ++session makes any earlier sign-in still running fail its session check; the views are
        // captured because a later showLogin replaces the fields.
        final Button enter=loginEnter;final TextView message=loginMessage;enter.setEnabled(false);message.setTextColor(0xffaeb7c7);message.setText("Conectando…");final int s=++session;
        io.execute(()->{String error=null;String renew="";
            // Order matters: the credentials are set first. The panel config follows, keeping
            // renewUrl for the expired dialog. authenticate then tries the panel's bases and
            // returns the one that answered, and the account info decides whether the session
            // stays.
            try{api.credentials(u,p);JSONObject cfg=api.config();renew=cfg.optString("renewUrl","");String b=api.authenticate(api.bases(cfg));long now=System.currentTimeMillis();AccountStatus st=AccountStatus.from(api.accountInfo(),now);
                // Only an active account keeps the session: config and base are taken, RpMac
                // records the login, the main screen opens and the welcome dialog shows.
                if(!st.expired&&!st.disabled){runOnUiThread(()->{if(s!=session||isDestroyed())return;config=cfg;RpMac.entered(this,u,p,true);base=b;showMain();AccountDialog.showWelcome(this,u,st,now,null);});return;}}
            catch(Throwable e){error=e.getMessage()==null||e.getMessage().trim().isEmpty()?"No se pudo iniciar sesión. Revisa tu conexión e inténtalo de nuevo.":e.getMessage();}
            // Expired, disabled or failed: no session is kept.
            AccountStatus st=AccountStatus.from(api.accountInfo(),System.currentTimeMillis());api.logout();
            // error is null only when the server answered with an expired or disabled account,
            // which shows the renewal dialog; any exception shows its message instead.
            final String shown=error,link=renew;
            // The button comes back only on failure; on success the login screen is replaced.
            runOnUiThread(()->{if(s!=session||isDestroyed())return;enter.setEnabled(true);
                if(shown==null){message.setText("");AccountDialog.showExpired(this,st,link,null);}
                else{message.setTextColor(0xffff8f9c);message.setText(shown);}});});}

    /** Logs out, stops any playing stream and shows the login again, where RpMacUi shows a stored notice. */
    void rpLogout(){session++;stopPlayback();api.logout();base=null;catalogReady=false;catalogVersion++;
        // Empty arrays rather than null, so every screen can still iterate them. With
        // catalogVersion raised, an onCatalogLoaded worker of the old catalog returns before
        // indexing.
        liveCategories=new JSONArray();movieCategories=new JSONArray();seriesCategories=new JSONArray();live=new JSONArray();movies=new JSONArray();series=new JSONArray();
        showLogin();}

    // ---- Main screen -------------------------------------------------------------------------

    void showMain(){LinearLayout panel=screen();tab=0;
        // 56 dp header; the brand takes the width the icons leave (weight 1).
        LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(14),dp(6),dp(8),dp(6));panel.addView(header,new LinearLayout.LayoutParams(-1,dp(56)));
        ImageView brand=new ImageView(this);brand.setImageResource(R.drawable.brand_logo);RpBrand.apply(brand);brand.setScaleType(ImageView.ScaleType.FIT_START);header.addView(brand,new LinearLayout.LayoutParams(0,dp(38),1));
        // The three header actions, paired index by index with their hints.
        String[] hints={"Buscar","Categorías","Descargas"};Runnable[] acts={this::openSearch,this::openCategories,this::openDownloads};
        // NavIcon numbers 5 to 7 follow the tab icons 0 to 4.
        for(int i=0;i<3;i++){NavIcon icon=new NavIcon(this,5+i,0xffffffff);icon.setPadding(dp(9),dp(9),dp(9),dp(9));icon.setContentDescription(hints[i]);icon.setClickable(true);final Runnable a=acts[i];icon.setOnClickListener(v->a.run());header.addView(icon,new LinearLayout.LayoutParams(dp(44),dp(44)));}
        // The body takes the height between header and tab bar.
        FrameLayout body=new FrameLayout(this);panel.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        content=new FrameLayout(this);body.addView(content,new FrameLayout.LayoutParams(-1,-1));
        // The ring and the notice sit centered over the content in the same frame.
        ring=new LoadingRing(this);body.addView(ring,new FrameLayout.LayoutParams(dp(64),dp(64),Gravity.CENTER));
        // A tap on the error notice loads the catalog again.
        notice=label("",15,0xffd8dce5);notice.setGravity(Gravity.CENTER);notice.setPadding(dp(24),dp(12),dp(24),dp(12));notice.setVisibility(View.GONE);notice.setOnClickListener(v->loadCatalog());body.addView(notice,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
        tabBar=new LinearLayout(this);tabBar.setBackgroundColor(0xff12131a);tabBar.setPadding(0,dp(4),0,dp(4));panel.addView(tabBar,new LinearLayout.LayoutParams(-1,dp(62)));
        // The base saved per user under "base_<user>" in the "sesion" preferences. An empty one
        // becomes null, which sends loadCatalog straight to a new sign-in through the panel's
        // bases.
        if(base==null)base=getSharedPreferences("sesion",MODE_PRIVATE).getString("base_"+api.user(),"");if(base.isEmpty())base=null;
        // tab is already 0, so selectTab(0) sees no change and calls no stopPlayback.
        selectTab(0);loadCatalog();
        // Downloads left queued by an earlier run go on (the manager also starts DownloadService).
        DownloadManager.get(this).pump();}

    /** Rebuilds the bottom bar; each icon goes through RpNav.wrap so panel icons cover it. Cuenta is left out when the panel hides it. */
    private void buildTabs(){if(tabBar==null)return;tabBar.removeAllViews();int accent=RpTheme.accent;
        // A hidden Cuenta is skipped, but index stays the tab number, so each click still selects
        // its own tab.
        for(int i=0;i<TABS.length;i++){if(i==4&&RpAccount.hidden(this))continue;final int index=i;boolean active=i==tab;
            LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);item.setClickable(true);item.setContentDescription(RpNav.label(TABS[i]));
            // Icon and label take the accent on the active tab, RpNav.IDLE otherwise.
            View icon=RpNav.wrap(new NavIcon(this,i,active?accent:RpNav.IDLE),i,active);item.addView(icon,new LinearLayout.LayoutParams(dp(26),dp(26)));
            TextView t=label(RpNav.label(TABS[i]),11,active?accent:RpNav.IDLE);t.setGravity(Gravity.CENTER);t.setSingleLine(true);t.setPadding(0,dp(3),0,0);item.addView(t);
            // Weight 1 shares the bar's width equally among the shown tabs.
            item.setOnClickListener(v->selectTab(index));tabBar.addView(item,new LinearLayout.LayoutParams(0,-1,1));}}

    /** Shows a tab: any playing stream stops when the tab changes, then the tab fills the emptied content area. */
    void selectTab(int i){if(content==null)return;if(i==4&&RpAccount.hidden(this))i=0;if(i!=tab)stopPlayback();tab=i;buildTabs();render();}
    /**
     * Content is emptied first; each show method adds to an empty area.
     */
    private void render(){content.removeAllViews();
        // Any tab other than 0 to 3 shows Cuenta.
        if(tab==0)showHome(content);else if(tab==1)showLive(content);else if(tab==2)showMovies(content);else if(tab==3)showSeries(content);else showAccount(content);}

    // ---- Catalog -----------------------------------------------------------------------------

    File catalogFolder(String user){return new File(getFilesDir(),RpCache.catalogDir(user));}

    /**
     * Shows the account's saved copy at once, then refreshes it from the server: the saved base
     * first, a new sign-in through the panel's bases when that fails.
     */
    void loadCatalog(){final String user=api.user();if(user.isEmpty()||content==null)return;final int s=session;final String known=base;
        // The ring shows only while no catalog is on screen; a refresh behind a shown catalog
        // stays quiet.
        showLoading(!catalogReady,null);
        io.execute(()->{File dir=catalogFolder(user);
            // The disk copy is read only before the first catalog is shown, and used only if all
            // six files parse.
            if(!catalogReady){JSONArray[] saved=readCatalog(dir);if(saved!=null)runOnUiThread(()->{if(s==session&&!isDestroyed())setCatalog(saved,true);});}
            JSONArray[] fresh=null;String b=known;
            // Without a known base it throws at once, so the fallback signs in again; the same
            // fallback covers a saved base that stopped answering.
            try{if(b==null)throw new Exception("sin servidor");fresh=fetchCatalog(b);}catch(Throwable first){
                // If the new sign-in fails too, fresh stays null.
                try{b=api.authenticate(api.bases(api.config()));fresh=fetchCatalog(b);}catch(Throwable ignored){}}
            // Written on the worker; changed tells the main thread whether the server's copy
            // differs from the saved one.
            final JSONArray[] got=fresh;final String nb=b;final boolean changed=got!=null&&writeCatalog(dir,got);
            runOnUiThread(()->{if(s!=session||isDestroyed())return;
                // A failed refresh with a catalog already shown is silent; without one, the notice
                // offers a tap to retry.
                if(got==null){if(!catalogReady)showLoading(false,"No se pudo cargar el contenido.\nToca para reintentar.");return;}
                // The base that worked is kept. An unchanged refresh only hides the ring. A
                // changed one redraws unless Vivo or Cuenta is shown, which keep their views; the
                // first catalog always redraws in setCatalog.
                base=nb;if(changed||!catalogReady)setCatalog(got,tab!=1&&tab!=4);else showLoading(false,null);});});}

    /**
     * Does nothing without the main screen; an error text shows the notice, null hides it.
     */
    private void showLoading(boolean loading,String error){if(ring==null)return;ring.setVisibility(loading?View.VISIBLE:View.GONE);notice.setText(error==null?"":error);notice.setVisibility(error==null?View.GONE:View.VISIBLE);}

    /** Takes a new catalog on the main thread; the current tab is drawn again the first time, or when asked. */
    private void setCatalog(JSONArray[] c,boolean redraw){boolean first=!catalogReady;
        // Indices follow ACTIONS: even ones are category lists, odd ones the items.
        liveCategories=c[0];live=c[1];movieCategories=c[2];movies=c[3];seriesCategories=c[4];series=c[5];catalogReady=true;catalogVersion++;showLoading(false,null);
        // onCatalogLoaded runs after every catalog taken, from disk or from the server.
        if(content!=null&&(first||redraw))render();onCatalogLoaded();}

    private JSONArray[] fetchCatalog(String b)throws Exception{JSONArray[] out=new JSONArray[ACTIONS.length];
        // Category lists are kept whole; the stream lists keep only the KEEP fields. E.g. i=1
        // (get_live_streams) is trimmed, i=2 (get_vod_categories) is not.
        for(int i=0;i<ACTIONS.length;i++)out[i]=i%2==0?api.list(b,ACTIONS[i]):api.listTrimmed(b,ACTIONS[i],KEEP);return out;}

    private static JSONArray[] readCatalog(File dir){try{JSONArray[] out=new JSONArray[ACTIONS.length];
        // One missing or unreadable file voids the whole copy: null means nothing saved.
        for(int i=0;i<ACTIONS.length;i++){File f=new File(dir,ACTIONS[i]+".json");if(!f.isFile())return null;out[i]=new JSONArray(read(f));}return out;}catch(Throwable e){return null;}}

    /** Writes each list through a .tmp file; returns true when any list differs from the saved copy. */
    private static boolean writeCatalog(File dir,JSONArray[] c){boolean changed=false;try{dir.mkdirs();
        // A list whose text equals the saved file is not rewritten and does not count as a change.
        for(int i=0;i<ACTIONS.length;i++){File f=new File(dir,ACTIONS[i]+".json");String text=c[i].toString();if(f.isFile()&&text.equals(read(f))){continue;}changed=true;
            // The text goes to a .tmp file that is renamed over the list, so a failed write leaves
            // the old copy whole; when the rename fails, the old file is deleted and the rename
            // tried again.
            File tmp=new File(dir,ACTIONS[i]+".json.tmp");try(OutputStream o=new FileOutputStream(tmp)){o.write(text.getBytes(StandardCharsets.UTF_8));}if(!tmp.renameTo(f)){f.delete();tmp.renameTo(f);}}
        // The folder's time is set on every pass; any exception reports a change, so the caller
        // redraws anyway.
        dir.setLastModified(System.currentTimeMillis());}catch(Throwable ignored){changed=true;}return changed;}

    /**
     * Reads the whole file in 64 KiB chunks and decodes it as UTF-8.
     */
    private static String read(File f)throws Exception{try(InputStream in=new FileInputStream(f)){java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();byte[] buf=new byte[65536];for(int n;(n=in.read(buf))!=-1;)out.write(buf,0,n);return out.toString("UTF-8");}}


    // ---- Inicio ----

    void showHome(FrameLayout content){
        // One scrolling column; the sections below stack in the order they are added.
        LinearLayout column=browsePage(content);
        // Adds nothing when there are no recommendations.
        heroStrip(column);
        // Kept in fields so refreshHomeRows can refill these two sections without redrawing
        // Inicio.
        homeContinue=new LinearLayout(this);homeContinue.setOrientation(LinearLayout.VERTICAL);column.addView(homeContinue);
        homeFavorites=new LinearLayout(this);homeFavorites.setOrientation(LinearLayout.VERTICAL);column.addView(homeFavorites);
        refreshHomeRows();
        // A section filled now and refilled by refreshPlatformRows as availability arrives.
        addPlatformRows(column);
        LinearLayout sports=new LinearLayout(this);sports.setOrientation(LinearLayout.VERTICAL);sports.setPadding(0,dp(18),0,0);column.addView(sports);
        // RpSports fills the padded container on its own.
        RpSports.show(this,sports);
        // RpApps keeps the section's first child (its title) when the panel refreshes the apps.
        LinearLayout apps=new LinearLayout(this);apps.setOrientation(LinearLayout.VERTICAL);sectionTitle(apps,"Mis Apps");column.addView(apps);
        RpApps.fill(this,apps);
    }

    /**
     * Null until Inicio is first drawn; refreshHomeRows returns while they are null.
     */
    private LinearLayout homeContinue,homeFavorites;

    /** A scrolling column filling the content area. */
    private LinearLayout browsePage(FrameLayout content){ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);
        LinearLayout column=new LinearLayout(this);column.setOrientation(LinearLayout.VERTICAL);column.setPadding(dp(12),dp(4),dp(12),dp(24));
        // The column wraps its height inside the scroll, which fills the content area.
        scroll.addView(column,new FrameLayout.LayoutParams(-1,-2));content.addView(scroll,new FrameLayout.LayoutParams(-1,-1));return column;}

    /**
     * Returned so callers can change the title later.
     */
    private TextView sectionTitle(LinearLayout column,String title){TextView t=label(title,19,0xffffffff);t.setTypeface(Typeface.DEFAULT_BOLD);t.setPadding(dp(2),dp(16),0,dp(8));column.addView(t);return t;}

    /** The detail screen with the extras it reads; movies take the other movies of their category as suggestions. */
    void openDetail(JSONObject item,String kind,boolean resume){Intent i=new Intent(this,DetailActivity.class);
        // The item travels as JSON text; base lets the detail screen build stream addresses.
        i.putExtra("item",item.toString());i.putExtra("kind",kind);i.putExtra("base",base);
        // resume is added only when true.
        if(kind.equals("movie"))i.putExtra("suggestions",sameCategory(item).toString());if(resume)i.putExtra("resume",true);startActivity(i);}

    /**
     * Up to 24 movies sharing the item's category_id, leaving out the item itself (by stream_id)
     * and blocked ones; an item without category_id matches the movies without one.
     */
    private JSONArray sameCategory(JSONObject item){JSONArray out=new JSONArray();String cat=item.optString("category_id","");int id=item.optInt("stream_id");
        for(int i=0;i<movies.length()&&out.length()<24;i++){JSONObject m=movies.optJSONObject(i);
            if(m!=null&&cat.equals(m.optString("category_id",""))&&m.optInt("stream_id")!=id&&!itemBlocked("movie",m))out.put(m);}return out;}

    /** Up to three movies and three series with artwork, best rated first (newest on a tie), alternated. */
    ArrayList<Recommendation> recommendations(){ArrayList<Recommendation> m=topRated(movies,"movie"),s=topRated(series,"series"),out=new ArrayList<>();
        // Alternates movie and series picks; with 3 movies and 1 series the order is m0, s0, m1,
        // m2.
        for(int i=0;i<3;i++){if(i<m.size())out.add(m.get(i));if(i<s.size())out.add(s.get(i));}return out;}

    /**
     * Only items that have an artwork address and are not blocked can be picked.
     */
    private ArrayList<Recommendation> topRated(JSONArray source,String kind){ArrayList<Recommendation> all=new ArrayList<>();
        for(int i=0;i<source.length();i++){JSONObject it=source.optJSONObject(i);if(it!=null&&!RpHero.url(it,kind).isEmpty()&&!itemBlocked(kind,it))all.add(new Recommendation(it,kind));}
        // Higher rating first; on an equal rating, the larger TmdbLogic.recency comes first.
        java.util.Collections.sort(all,(a,b)->{int r=Double.compare(rating(b.item),rating(a.item));if(r!=0)return r;
            return Long.compare(TmdbLogic.recency(b.item),TmdbLogic.recency(a.item));});
        // A copy of the top three, not a view into the full list.
        return new ArrayList<>(all.subList(0,Math.min(3,all.size())));}

    /**
     * A NaN rating counts as 0, so it sorts last and is not printed.
     */
    private static double rating(JSONObject it){double r=it.optDouble("rating",0);return Double.isNaN(r)?0:r;}

    /** Cards as RpHero expects: a FrameLayout with the background image first and the text box last, the title at index 1. */
    private void heroStrip(LinearLayout column){ArrayList<Recommendation> picks=recommendations();if(picks.isEmpty())return;
        HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);
        // The row and its cards are 210 dp high.
        LinearLayout row=new LinearLayout(this);hs.addView(row,new FrameLayout.LayoutParams(-2,dp(210)));column.addView(hs,new LinearLayout.LayoutParams(-1,-2));
        // Each card is the screen width less 44 dp.
        ArrayList<FrameLayout> cards=new ArrayList<>();int width=getResources().getDisplayMetrics().widthPixels-dp(44);
        // Clipping to the outline keeps the image inside RpFrame.r16's shape.
        for(Recommendation pick:picks){FrameLayout card=new FrameLayout(this);RpFrame.r16(card);card.setClipToOutline(true);card.setContentDescription(pick.item.optString("name",""));
            // The background image is the card's first child, loaded at 220 dp.
            ImageView bg=new ImageView(this);bg.setBackgroundColor(0xff262b38);card.addView(bg,new FrameLayout.LayoutParams(-1,-1));Artwork.load(this,bg,RpHero.url(pick.item,pick.kind),220);
            LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);
            TextView tag=label(pick.kind.equals("series")?"SERIE RECOMENDADA":"PELÍCULA RECOMENDADA",11,RpTheme.c(CYAN));tag.setTypeface(Typeface.DEFAULT_BOLD);text.addView(tag);
            TextView title=label(pick.item.optString("name",""),19,0xffffffff);title.setTypeface(Typeface.DEFAULT_BOLD);text.addView(title);
            text.addView(label(metaLine(pick.item),13,0xffb9c2d6));
            TextView watch=label("▶  Ver ahora",14,0xffffffff);watch.setTypeface(Typeface.DEFAULT_BOLD);watch.setPadding(0,dp(10),0,0);text.addView(watch);
            // The text box is added last and centered vertically over the image.
            card.addView(text,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER_VERTICAL));
            card.setOnClickListener(v->openDetail(pick.item,pick.kind,false));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,-1);lp.setMargins(0,0,dp(10),0);row.addView(card,lp);cards.add(card);}
        // RpHero.fix receives cards and picks in the same order.
        RpHero.fix(this,cards,picks);}

    /**
     * The year is taken by TmdbLogic.extractYear from the name or any date field.
     */
    private String metaLine(JSONObject it){int year=TmdbLogic.extractYear(it.optString("name",""),it.optString("year",""),it.optString("releaseDate",""),it.optString("releasedate",""),it.optString("release_date",""));
        double r=rating(it);StringBuilder b=new StringBuilder();if(year>0)b.append(year);
        // The line reads like "2019  ·  ★ 7.0"; a part that is 0 is left out, and Locale.US keeps
        // a dot as the decimal mark.
        if(r>0)b.append(b.length()>0?"  ·  ":"").append("★ ").append(String.format(Locale.US,"%.1f",r));return b.toString();}

    /** "Continuar viendo" and "Mis favoritos" from ViewingState; drawn again whenever Inicio comes back to the front. */
    void refreshHomeRows(){if(homeContinue==null||tab!=0||content==null)return;ViewingState state=new ViewingState(this,api.user());
        // Returns unless Inicio is on screen; shelf gives null for an empty history, adding
        // nothing.
        homeContinue.removeAllViews();JSONArray history=state.history();LinearLayout row=shelf(homeContinue,"Continuar viendo",history.length());
        // Entries without an item, or blocked ones, are skipped; a missing kind counts as a movie.
        for(int i=0;row!=null&&i<history.length();i++){JSONObject h=history.optJSONObject(i);final JSONObject it=h==null?null:h.optJSONObject("item");final String kind=h==null?"":h.optString("kind","movie");if(it==null||itemBlocked(kind,it))continue;
            LinearLayout card=posterCard(row,it,kind,112);
            // The bar needs a known duration.
            long pos=h.optLong("position"),dur=h.optLong("duration");
            if(dur>0){FrameLayout track=new FrameLayout(this);track.setBackgroundColor(0x33ffffff);View done=new View(this);done.setBackgroundColor(RpTheme.c(CYAN));
                // The filled width is 112 dp times the share watched, capped at 1: position 1800
                // of 5400 fills a third. The track goes in at index 1, between poster and title.
                track.addView(done,new FrameLayout.LayoutParams(Math.round(dp(112)*Math.min(1f,pos/(float)dur)),-1));LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,dp(3));tp.topMargin=dp(4);card.addView(track,1,tp);}
            // Only series entries show the episode name.
            String episode=kind.equals("series")?h.optString("episode_name",""):"";
            if(!episode.isEmpty()){TextView e=label(episode,11,0xff9aa5b8);e.setSingleLine(true);e.setEllipsize(TextUtils.TruncateAt.END);e.setPadding(dp(2),0,dp(2),0);card.addView(e);}
            // resume true, so the detail screen picks up where viewing stopped.
            card.setOnClickListener(v->openDetail(it,kind,true));}
        // When every entry was skipped, the title and empty row go too.
        if(row!=null&&row.getChildCount()==0)homeContinue.removeAllViews();
        homeFavorites.removeAllViews();JSONArray favorites=state.favorites();row=shelf(homeFavorites,"Mis favoritos",favorites.length());
        for(int i=0;row!=null&&i<favorites.length();i++){JSONObject f=favorites.optJSONObject(i);final JSONObject it=f==null?null:f.optJSONObject("item");final String kind=f==null?"":f.optString("kind","movie");if(it==null||itemBlocked(kind,it))continue;
            LinearLayout card=posterCard(row,it,kind,112);
            // The star sits at the top end of the poster's frame.
            TextView star=label("★",18,0xfff5c542);star.setGravity(Gravity.CENTER);star.setContentDescription("Quitar de favoritos");
            GradientDrawable sb=new GradientDrawable();sb.setShape(GradientDrawable.OVAL);sb.setColor(0x99000000);star.setBackground(sb);
            ((FrameLayout)card.getChildAt(0)).addView(star,new FrameLayout.LayoutParams(dp(30),dp(30),Gravity.TOP|Gravity.END));RpControls.star(star);
            // Toggling an item that is a favorite removes it; both rows are then redrawn.
            star.setOnClickListener(v->{new ViewingState(this,api.user()).toggle(it,kind);refreshHomeRows();});
            card.setOnClickListener(v->openDetail(it,kind,false));}
        // As above, a shelf whose items were all skipped is removed.
        if(row!=null&&row.getChildCount()==0)homeFavorites.removeAllViews();}

    /** A titled horizontal row, or null when there is nothing to show. */
    private LinearLayout shelf(LinearLayout section,String title,int count){if(count==0)return null;sectionTitle(section,title);
        // The row is returned to take cards; the scroll hides its bar.
        HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(this);hs.addView(row);
        section.addView(hs,new LinearLayout.LayoutParams(-1,-2));return row;}

    /** A framed poster (its FrameLayout is the card's first child) over the title; width 0 shares a grid row in thirds. */
    private LinearLayout posterCard(LinearLayout row,JSONObject it,String kind,int widthDp){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);
        card.setContentDescription(it.optString("name",""));
        // Grid cards (widthDp 0) are a third of the screen less 48 dp: 1080 px at density 3 gives
        // (1080-144)/3 = 312 px.
        int w=widthDp>0?dp(widthDp):(getResources().getDisplayMetrics().widthPixels-dp(48))/3;
        FrameLayout frame=new FrameLayout(this);ImageView poster=new ImageView(this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);RpFrame.poster(poster);
        // The poster is one and a half times as tall as it is wide: 312 px wide gives 468 px.
        frame.addView(poster,new FrameLayout.LayoutParams(-1,-1));card.addView(frame,new LinearLayout.LayoutParams(-1,w*3/2));
        // Artwork takes the size back in dp, e.g. 312 px at density 3 gives 104 dp; never below 1.
        Artwork.load(this,poster,RpHero.url(it,kind),Math.max(1,w/dp(1)));
        TextView name=label(it.optString("name",""),13,0xffffffff);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(dp(2),dp(6),dp(2),0);card.addView(name);
        // Row cards have a fixed width; grid cards share the row by weight 1.
        LinearLayout.LayoutParams lp=widthDp>0?new LinearLayout.LayoutParams(w,-2):new LinearLayout.LayoutParams(0,-2,1);
        // Grid cards get 4 dp on both sides, row cards 10 dp on the right only; both get 14 dp
        // below.
        lp.setMargins(widthDp>0?0:dp(4),0,widthDp>0?dp(10):dp(4),dp(14));row.addView(card,lp);return card;}

    // ---- end Inicio ----


    // ---- Vivo ----

    /** Categories unlocked with the parental PIN ("kind:id"), for this app run. */
    private static final HashSet<String> unlockedCategories=new HashSet<>();
    /**
     * LIVE_PAGE is how many channels the list draws per page.
     */
    private static final int LIVE_PAGE=100, CYAN=0xff19bfd2;
    /**
     * The main-thread handler that runs the panel's idle timer.
     */
    private final android.os.Handler liveHandler=new android.os.Handler(android.os.Looper.getMainLooper());
    /** The channel panel closes after 8 s without a touch. */
    private final Runnable panelIdle=()->{if(this.livePanel!=null)this.livePanel.close();};
    /** The mini player: its box outlives the tab's views so a refresh keeps the channel playing. */
    FrameLayout liveBox;private FrameLayout liveSlot;private LinearLayout liveList,liveChips;private TextView liveStatus,liveTitle;
    private ControlIcon liveMute,liveFull;private org.videolan.libvlc.util.VLCVideoLayout liveSurface;
    /**
     * liveVlc is set only while VLC drives the mini player; livePanel only while the player is
     * expanded.
     */
    org.videolan.libvlc.MediaPlayer liveVlc;LiveListPanel livePanel;JSONObject liveChannel;
    /**
     * "" means all categories; liveLimit grows by LIVE_PAGE with each "Mostrar más".
     */
    private String liveCategory="";private int liveLimit=LIVE_PAGE;
    /**
     * liveShown: the picture is up. liveFailed: a tap on the box retries. livePaused: onStart must
     * resume.
     */
    boolean liveShown,liveFailed;private boolean liveMuted,liveZoom,liveExpanded,livePaused;

    /**
     * Rebuilds the Vivo column: optional mini player and its title, the category chips, then the
     * channel list.
     */
    void showLive(FrameLayout content){
        // Collapsing first puts the box back in its slot before it is moved below.
        if(liveExpanded)setLiveExpanded(false);
        LinearLayout column=new LinearLayout(this);column.setOrientation(LinearLayout.VERTICAL);content.addView(column,new FrameLayout.LayoutParams(-1,-1));
        // Cleared so play does not write to a title of an earlier tab when the mini player is off.
        liveTitle=null;
        // The box is built once and moved from its previous parent into this column, so the stream
        // keeps playing across redraws.
        if(PlaybackSettings.miniEnabled(this)){if(liveBox==null)buildLiveBox();if(liveBox.getParent() instanceof ViewGroup)((ViewGroup)liveBox.getParent()).removeView(liveBox);
            // 16:9 of the shorter screen side, e.g. 1080 px wide gives 607 px high.
            android.util.DisplayMetrics dm=getResources().getDisplayMetrics();column.addView(liveBox,new LinearLayout.LayoutParams(-1,Math.min(dm.widthPixels,dm.heightPixels)*9/16));
            liveTitle=label(liveChannel==null?"Elige un canal":liveChannel.optString("name","Canal"),15,0xffffffff);liveTitle.setTypeface(Typeface.DEFAULT_BOLD);liveTitle.setSingleLine(true);liveTitle.setEllipsize(TextUtils.TruncateAt.END);liveTitle.setPadding(dp(14),dp(8),dp(14),dp(2));column.addView(liveTitle);}
        HorizontalScrollView strip=new HorizontalScrollView(this);strip.setHorizontalScrollBarEnabled(false);liveChips=new LinearLayout(this);liveChips.setPadding(dp(12),dp(8),dp(8),dp(8));strip.addView(liveChips);column.addView(strip,new LinearLayout.LayoutParams(-1,-2));
        ScrollView scroll=new ScrollView(this);liveList=new LinearLayout(this);liveList.setOrientation(LinearLayout.VERTICAL);liveList.setPadding(dp(10),0,dp(10),dp(16));scroll.addView(liveList);column.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // Each visit starts at the first page.
        liveLimit=LIVE_PAGE;renderLiveChips();renderLiveList();}

    private TextView liveChip(String text,boolean active){TextView chip=label(text,13,active?0xff06171b:0xffffffff);chip.setSingleLine(true);chip.setTypeface(Typeface.DEFAULT_BOLD);chip.setPadding(dp(14),dp(7),dp(14),dp(7));
        // The active chip is filled with the accent, the others dark; RpFrame.r18 shapes it.
        GradientDrawable g=new GradientDrawable();g.setColor(active?RpTheme.c(CYAN):0xff252a39);g.setCornerRadius(dp(18));chip.setBackground(g);RpFrame.r18(chip);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(7);chip.setLayoutParams(lp);return chip;}

    /** "Todos" and the live categories; a locked one shows the lock and asks the PIN before it opens. */
    private void renderLiveChips(){if(liveChips==null)return;liveChips.removeAllViews();
        TextView all=liveChip("Todos",liveCategory.isEmpty());all.setOnClickListener(v->selectLiveCategory(""));liveChips.addView(all);
        // Categories without an id get no chip.
        for(int i=0;i<liveCategories.length();i++){JSONObject c=liveCategories.optJSONObject(i);if(c==null)continue;final String id=c.optString("category_id","");if(id.isEmpty())continue;
            // Every chip goes through unlockCategory, which selects an open category at once.
            TextView chip=liveChip((categoryLocked(id)?"🔒 ":"")+c.optString("category_name","Categoría"),id.equals(liveCategory));chip.setOnClickListener(v->unlockCategory(id,()->selectLiveCategory(id)));liveChips.addView(chip);}}

    /**
     * A new category starts at the first page.
     */
    private void selectLiveCategory(String id){liveCategory=id;liveLimit=LIVE_PAGE;renderLiveChips();renderLiveList();}

    /** The channels of the chosen category, without blocked ones, 100 at a time; the playing one is marked. */
    private void renderLiveList(){if(liveList==null)return;liveList.removeAllViews();int playing=playingId(),shown=0,total=0;
        // playing is 0 with no channel chosen, so no row is marked.
        for(int i=0;i<live.length();i++){final JSONObject ch=live.optJSONObject(i);if(ch==null)continue;
            if(!liveCategory.isEmpty()&&!liveCategory.equals(ch.optString("category_id")))continue;if(channelBlocked(ch))continue;
            // total counts every match, shown only the rows drawn: 250 matches at limit 100 draw
            // 100 and offer "Mostrar más (150)".
            total++;if(shown>=liveLimit)continue;shown++;boolean on=playing!=0&&ch.optInt("stream_id")==playing;
            // The row is tagged with its stream_id.
            LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(8),dp(7),dp(10),dp(7));row.setTag(ch.optInt("stream_id"));
            GradientDrawable g=new GradientDrawable();g.setColor(on?RpTheme.c(0x3319bfd2):0xff1d2230);g.setCornerRadius(dp(14));if(on)g.setStroke(Math.max(1,dp(1)),RpTheme.c(0xaa19bfd2));row.setBackground(g);RpFrame.r14(row);
            ImageView logo=new ImageView(this);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(logo,new LinearLayout.LayoutParams(dp(42),dp(42)));
            // Only channels with an icon ask for a logo.
            String icon=ch.optString("stream_icon","");if(!icon.isEmpty())Artwork.load(this,logo,icon,42);
            TextView name=label(ch.optString("name","Canal"),14,on?RpTheme.c(CYAN):0xffffffff);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams nl=new LinearLayout.LayoutParams(0,-2,1);nl.leftMargin=dp(10);row.addView(name,nl);
            if(on){TextView now=label("● EN VIVO",11,RpTheme.c(CYAN));row.addView(now);}
            row.setOnClickListener(v->openChannel(ch));LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(-1,-2);rl.bottomMargin=dp(6);liveList.addView(row,rl);}
        // Nothing drawn shows the empty message.
        if(shown==0){TextView empty=label("No hay canales en esta categoría.",14,0xff9da7b8);empty.setPadding(dp(8),dp(18),dp(8),0);liveList.addView(empty);}
        // Each tap adds LIVE_PAGE and redraws the whole list from the top.
        if(total>shown){TextView more=label("Mostrar más ("+(total-shown)+")",14,RpTheme.c(CYAN));more.setGravity(Gravity.CENTER);more.setTypeface(Typeface.DEFAULT_BOLD);more.setPadding(0,dp(14),0,dp(14));more.setOnClickListener(v->{liveLimit+=LIVE_PAGE;renderLiveList();});liveList.addView(more);}}

    /** A channel tap (list or search): in the mini player when it is on and shown, otherwise PlayerActivity. */
    void openChannel(JSONObject channel){if(PlaybackSettings.miniEnabled(this)&&liveBox!=null&&liveBox.getParent()!=null)play(channel);else openLiveFull(channel,false);}

    /**
     * The .ts live address passed through RpLive.fix; any exception gives null.
     */
    private String liveUrl(JSONObject channel){try{return RpLive.fix(api.stream(base,"live",channel.optInt("stream_id"),"ts"),false);}catch(Throwable e){return null;}}

    /**
     * Nothing opens without an address or a base.
     */
    private void openLiveFull(JSONObject channel,boolean landscape){String url=liveUrl(channel);if(url==null||base==null)return;
        Intent i=new Intent(this,PlayerActivity.class);i.putExtra("url",url);i.putExtra("title",channel.optString("name","Canal"));i.putExtra("kind","live");i.putExtra("base",base);
        // landscapeFull is added only when asked.
        if(landscape)i.putExtra("landscapeFull",true);startActivity(i);}

    /**
     * A plain 40 dp icon added to the bar with its listener.
     */
    private ControlIcon liveIcon(LinearLayout bar,String glyph,String hint,View.OnClickListener l){ControlIcon icon=new ControlIcon(this,glyph,hint).style(ControlIcon.PLAIN);icon.setOnClickListener(l);bar.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(40)));return icon;}

    /** The mini player: VLC's view, the watermark, the state text and the controls (mute, aspect, audio, channel panel, full screen). */
    private void buildLiveBox(){liveBox=new FrameLayout(this);liveBox.setBackgroundColor(0xff000000);
        // The VLC view goes first so everything added after draws over it; RpMark adds the
        // watermark.
        liveSurface=new org.videolan.libvlc.util.VLCVideoLayout(this);liveBox.addView(liveSurface,new FrameLayout.LayoutParams(-1,-1));RpMark.attach(liveBox);
        // The state text shows centered over the video.
        liveStatus=label("Elige un canal",13,0xffffffff);liveStatus.setGravity(Gravity.CENTER);liveStatus.setPadding(dp(16),dp(9),dp(16),dp(9));GradientDrawable sb=new GradientDrawable();sb.setColor(0xcc10131b);sb.setCornerRadius(dp(16));liveStatus.setBackground(sb);
        liveBox.addView(liveStatus,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
        // A tap retries a failed channel; on the expanded player it brings the channel panel back.
        liveBox.setOnClickListener(v->{if(liveChannel==null)return;if(liveFailed)play(liveChannel);else if(liveExpanded&&livePanel!=null&&!livePanel.isOpen())livePanel.open();});
        // The glass bar holds the controls.
        LinearLayout bar=ControlIcon.glassBar(this);
        liveMute=liveIcon(bar,"◖","Silenciar",v->setLiveMuted(!liveMuted));
        // A one-element array lets the listener reach its own icon. RpExo.aspect applies the
        // change when it returns true; otherwise VLC switches between fill and best fit.
        ControlIcon[] aspect=new ControlIcon[1];aspect[0]=liveIcon(bar,"▣","Cambiar aspecto",v->{liveZoom=!liveZoom;aspect[0].setText(liveZoom?"▢":"▣");
            if(!RpExo.aspect(liveZoom)&&liveVlc!=null)liveVlc.setVideoScale(liveZoom?org.videolan.libvlc.MediaPlayer.ScaleType.SURFACE_FILL:org.videolan.libvlc.MediaPlayer.ScaleType.SURFACE_BEST_FIT);});
        // RpExo.tracks is tried first; only when it returns false does the VLC chooser open.
        liveIcon(bar,"♫","Pista de audio",v->{if(!RpExo.tracks(this))chooseLiveTrack();});
        // The first tap expands the player, which opens the panel; later taps reopen a closed
        // panel.
        liveIcon(bar,"list","Lista de canales",v->{if(!liveExpanded)setLiveExpanded(true);else if(livePanel!=null&&!livePanel.isOpen())livePanel.open();});
        // Full screen: the player fills the window with the channel panel over it; pressed again, PlayerActivity in landscape.
        liveFull=liveIcon(bar,"⛶","Pantalla completa",v->{if(!liveExpanded)setLiveExpanded(true);else if(liveChannel!=null){JSONObject ch=liveChannel;setLiveExpanded(false);openLiveFull(ch,true);}});
        // The bar sits 8 dp from the bottom-left corner.
        FrameLayout.LayoutParams bl=new FrameLayout.LayoutParams(-2,dp(44),Gravity.BOTTOM|Gravity.LEFT);bl.setMargins(dp(8),0,0,dp(8));liveBox.addView(bar,bl);}

    /** Full screen in place: the box moves over the whole window (a placeholder keeps its slot) and LiveListPanel opens over it. */
    void setLiveExpanded(boolean expand){if(liveBox==null||liveExpanded==expand||(expand&&liveChannel==null))return;
        // Expanding needs the box on screen; its index and params go to the placeholder.
        if(expand){ViewGroup home=(ViewGroup)liveBox.getParent();if(home==null)return;int at=home.indexOfChild(liveBox);ViewGroup.LayoutParams lp=liveBox.getLayoutParams();
            // The placeholder holds the box's place and size in the column while the box covers
            // the window.
            home.removeView(liveBox);liveSlot=new FrameLayout(this);home.addView(liveSlot,at,lp);
            ((FrameLayout)findViewById(android.R.id.content)).addView(liveBox,new FrameLayout.LayoutParams(-1,-1));liveExpanded=true;setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);liveFull.setContentDescription("Pantalla completa horizontal");
            // A new panel is made on every expand and opened at once.
            livePanel=new LiveListPanel(this,liveBox,this);livePanel.open();return;}
        // Collapsing cancels the idle timer, then closes and drops the panel.
        liveExpanded=false;liveHandler.removeCallbacks(panelIdle);if(livePanel!=null&&livePanel.isOpen())livePanel.close();livePanel=null;
        if(liveBox.getParent() instanceof ViewGroup)((ViewGroup)liveBox.getParent()).removeView(liveBox);
        // The box returns at the placeholder's index with its params, and the placeholder is
        // removed.
        if(liveSlot!=null&&liveSlot.getParent() instanceof ViewGroup){ViewGroup home=(ViewGroup)liveSlot.getParent();int at=home.indexOfChild(liveSlot);ViewGroup.LayoutParams lp=liveSlot.getLayoutParams();home.removeView(liveSlot);home.addView(liveBox,at,lp);}
        // The orientation is released again.
        liveSlot=null;liveFull.setContentDescription("Pantalla completa");setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}

    /** Back on the expanded player shrinks it; returns whether it did. */
    boolean liveBack(){if(!liveExpanded)return false;setLiveExpanded(false);return true;}

    /**
     * Icon and description follow the new state.
     */
    private void setLiveMuted(boolean mute){liveMuted=mute;liveMute.setText(mute?"×":"◖");liveMute.setContentDescription(mute?"Activar sonido":"Silenciar");
        // With RpExo active the mute goes there. VLC gets its volume only once the picture is up,
        // because until then it stays silent and onLiveEvent applies liveMuted.
        if(RpExo.active())RpExo.volume(mute);else if(liveVlc!=null&&liveShown)liveVlc.setVolume(mute?0:100);}

    /**
     * The player is captured so a choice made after a channel change does not touch the new
     * player.
     */
    private void chooseLiveTrack(){final org.videolan.libvlc.MediaPlayer p=liveVlc;if(p==null)return;final org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks=p.getAudioTracks();
        if(tracks==null||tracks.length==0){Toast.makeText(this,"No hay pistas disponibles",Toast.LENGTH_SHORT).show();return;}
        // checked stays -1 when the active track is not listed, so none is marked.
        String[] labels=new String[tracks.length];int active=VideoGate.trackId(p,"getAudioTrack"),checked=-1;
        for(int i=0;i<tracks.length;i++){labels[i]=VideoGate.trackLabel(tracks[i].name,tracks[i].id,i);if(tracks[i].id==active)checked=i;}
        Sheet.choose(this,"Pista de audio","Elige el idioma o la pista de sonido",labels,null,checked,which->{if(liveVlc==p)p.setAudioTrack(tracks[which].id);},null,null);}

    private void liveState(String text){if(liveStatus==null)return;liveStatus.setText(text==null?"":text);liveStatus.setVisibility(text==null?View.GONE:View.VISIBLE);}

    // LiveListPanel.Host: the panel lists the same catalog and plays in this mini player.

    @Override public JSONArray categories(){return liveCategories;}
    @Override public JSONArray channels(){return live;}
    /**
     * 0 means none; a channel without stream_id also reads as 0.
     */
    @Override public int playingId(){return liveChannel==null?0:liveChannel.optInt("stream_id");}
    @Override public String playingCategory(){return liveChannel==null?null:liveChannel.optString("category_id",null);}
    /**
     * Every touch restarts the 8 s countdown.
     */
    @Override public void touched(){liveHandler.removeCallbacks(panelIdle);liveHandler.postDelayed(panelIdle,8000);}
    /**
     * A closed panel needs no countdown.
     */
    @Override public void closed(){liveHandler.removeCallbacks(panelIdle);}

    /** Plays a channel in the mini player: ExoPlayer first through RpExo, VLC when RpExo declines or falls back. */
    @Override public void play(JSONObject channel){if(liveBox==null)buildLiveBox();stopEngines();
        // claim registers liveSuperseded to run when another player takes over; the flags start
        // fresh for the new channel.
        PlaybackOwner.claim(this,this::liveSuperseded);liveChannel=channel;liveShown=false;liveFailed=false;livePaused=false;
        // The list and the panel are redrawn to mark the new channel.
        if(liveTitle!=null)liveTitle.setText(channel.optString("name","Canal"));renderLiveList();if(livePanel!=null)livePanel.repaint(channel.optInt("stream_id"));
        // Without an address or a base the box shows failure, and a tap retries.
        String url=liveUrl(channel);if(url==null||base==null){liveFailed=true;liveState("No se pudo reproducir este canal.");return;}
        // A null from RpExo.open hands the channel to VLC. Otherwise the views after it bring
        // every child but the video views back to the front.
        liveState("Cargando canal…");if(RpExo.open(this,liveBox,url,channel.optInt("stream_id"),true)==null){playVlc(channel.optInt("stream_id"));return;}
        // Exo adds its video view last: the state, watermark, controls and panel go back over it.
        ArrayList<View> over=new ArrayList<>();for(int i=0;i<liveBox.getChildCount();i++){View v=liveBox.getChildAt(i);if(v!=liveSurface&&!(v instanceof android.view.TextureView))over.add(v);}for(View v:over)v.bringToFront();}

    // ---- end Vivo ----


    // ---- Mini player callbacks from RpExo ----

    void rpExoShown(int id){if(id!=playingId())return;liveShown=true;liveState(null);}

    /**
     * Read by RpExo to start muted or with sound.
     */
    boolean rpExoMuted(){
        return liveMuted;
    }

    /**
     * Falls back only for the channel still chosen, and only while the box and the activity exist.
     */
    void rpExoFallback(int id){if(id!=playingId()||liveBox==null||isDestroyed())return;playVlc(id);}

    /** VLC on the mini player's own view; its events arrive on the main thread and drop out once another stream took over. */
    private void playVlc(final int id){stopVlc();String url=liveChannel==null?null:liveUrl(liveChannel);if(url==null)return;
        // A new MediaPlayer on the shared LibVLC from VlcEngine.
        org.videolan.libvlc.LibVLC lib=VlcEngine.get(this);final org.videolan.libvlc.MediaPlayer p=new org.videolan.libvlc.MediaPlayer(lib);liveVlc=p;
        // Each event carries the player and channel it belongs to, so onLiveEvent can drop stale
        // ones.
        p.setEventListener(e->runOnUiThread(()->onLiveEvent(p,id,e)));p.attachViews(liveSurface,null,false,false);
        // Starts with the scale of the current aspect choice.
        p.setVideoScale(liveZoom?org.videolan.libvlc.MediaPlayer.ScaleType.SURFACE_FILL:org.videolan.libvlc.MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        // network-caching is VLC's network buffer in milliseconds.
        org.videolan.libvlc.Media m=new org.videolan.libvlc.Media(lib,android.net.Uri.parse(url));m.addOption(":network-caching=1500");p.setMedia(m);m.release();
        // Silent until it plays, as on Exo.
        p.setVolume(0);p.play();}

    /**
     * Events from a replaced player or an earlier channel are dropped.
     */
    private void onLiveEvent(org.videolan.libvlc.MediaPlayer p,int id,org.videolan.libvlc.MediaPlayer.Event e){if(p!=liveVlc||id!=playingId())return;
        // The first Playing event shows the picture and restores the chosen volume.
        if(e.type==org.videolan.libvlc.MediaPlayer.Event.Playing){liveShown=true;p.setVolume(liveMuted?0:100);liveState(null);}
        else if(e.type==org.videolan.libvlc.MediaPlayer.Event.EncounteredError||e.type==org.videolan.libvlc.MediaPlayer.Event.EndReached){
            // An end after the picture was up reads as a cut signal; an error, or an end before
            // any picture, as a channel that never played. Either stops VLC and makes a tap retry.
            boolean cut=liveShown&&e.type==org.videolan.libvlc.MediaPlayer.Event.EndReached;stopVlc();liveShown=false;liveFailed=true;
            liveState(cut?"Se cortó la señal del canal.\nToca para reintentar.":"No se pudo reproducir este canal.\nToca para reintentar.");}}

    /**
     * The field is cleared first, so any event still queued fails the p!=liveVlc check.
     */
    private void stopVlc(){org.videolan.libvlc.MediaPlayer p=liveVlc;liveVlc=null;if(p==null)return;
        // Each teardown step has its own try, so one failing step does not skip the release.
        try{p.setEventListener(null);}catch(Throwable ignored){}try{p.detachViews();}catch(Throwable ignored){}
        try{p.stop();}catch(Throwable ignored){}try{p.release();}catch(Throwable ignored){}}

    /**
     * Stops both engines, whichever was in use.
     */
    private void stopEngines(){RpExo.stop();stopVlc();}

    /** Another player (PlayerActivity) took over: the engines stop, the channel stays chosen for a tap to resume. */
    private void liveSuperseded(){if(liveExpanded)setLiveExpanded(false);stopEngines();liveShown=false;livePaused=false;if(liveChannel!=null){liveFailed=true;liveState("Toca para volver a ver el canal.");}}

    /** Leaving the app pauses the mini player (onStop); coming back resumes it (onStart). A finishing activity stops it. */
    void pauseLive(){if(isFinishing()){stopPlayback();return;}boolean paused=RpExo.pauseForStop();if(liveVlc!=null&&liveVlc.isPlaying()){liveVlc.pause();paused=true;}livePaused=paused;}

    /**
     * Resumes only what pauseLive paused: the RpExo player when active, VLC otherwise.
     */
    @Override protected void onStart(){super.onStart();if(!livePaused)return;livePaused=false;if(RpExo.active())RpExo.play();else if(liveVlc!=null)liveVlc.play();}

    // ---- end mini player callbacks ----


    // ---- Stop playback: called on logout and on tab change; onStop pauses through pauseLive ----

    void stopPlayback(){PlaybackOwner.release(this);if(liveExpanded)setLiveExpanded(false);stopEngines();
        // Box and title go back to "Elige un canal".
        liveChannel=null;liveShown=false;liveFailed=false;livePaused=false;liveState("Elige un canal");if(liveTitle!=null)liveTitle.setText("Elige un canal");}

    // Parental lock: while a PIN is set, categories whose name reads as adult stay locked, and
    // adult items with them, until the PIN is given once in this app run.

    private JSONArray categoriesOf(String kind){return kind.equals("movie")?movieCategories:kind.equals("series")?seriesCategories:liveCategories;}

    /**
     * A category is adult when SearchIndex.adultLabel accepts its name; an id not in the list is
     * not adult.
     */
    private boolean adultCategory(String kind,String id){JSONArray cats=categoriesOf(kind);
        for(int i=0;i<cats.length();i++){JSONObject c=cats.optJSONObject(i);if(c!=null&&id.equals(c.optString("category_id")))return SearchIndex.adultLabel(c.optString("category_name"));}return false;}

    /**
     * Reads the PIN state of the signed-in user's ViewingState.
     */
    private boolean pinSet(){return new ViewingState(this,api.user()).hasPin();}

    /** kind "live", "movie" or "series". */
    boolean categoryLocked(String kind,String id){return id!=null&&!unlockedCategories.contains(kind+":"+id)&&adultCategory(kind,id)&&pinSet();}

    /** For lists and search: an item of a locked category, or one whose own name reads as adult outside an unlocked category. */
    boolean itemBlocked(String kind,JSONObject item){String cat=item.optString("category_id","");if(unlockedCategories.contains(kind+":"+cat))return false;
        // An adult-named movie in an ordinary category is blocked while a PIN exists, unless its
        // category was unlocked; without a PIN nothing is blocked.
        return (adultCategory(kind,cat)||SearchIndex.adultLabel(item.optString("name")))&&pinSet();}

    /**
     * The live versions that LiveListPanel calls.
     */
    @Override public boolean categoryLocked(String id){return categoryLocked("live",id);}
    @Override public boolean channelBlocked(JSONObject channel){return itemBlocked("live",channel);}
    @Override public void unlockCategory(String id,Runnable success){unlockCategory("live",id,success);}

    /** Runs success at once when the category is open; otherwise asks the PIN and runs it only on the right one. */
    void unlockCategory(final String kind,final String id,final Runnable success){if(!categoryLocked(kind,id)){success.run();return;}
        // A numeric, masked field.
        final EditText pin=new EditText(this);pin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);pin.setHint("PIN");
        // The right PIN adds "kind:id" to the unlocked set for the rest of the run, redraws the
        // live chips without the lock and runs success; a wrong one only shows a toast.
        RpFont.showBuilder(new android.app.AlertDialog.Builder(this).setTitle("Categoría bloqueada").setMessage("Escribe el PIN de control parental para ver esta categoría.").setView(pin)
            .setPositiveButton("Desbloquear",(d,w)->{if(new ViewingState(this,api.user()).verifyPin(pin.getText().toString())){unlockedCategories.add(kind+":"+id);renderLiveChips();success.run();}
                else Toast.makeText(this,"PIN incorrecto",Toast.LENGTH_SHORT).show();})
            .setNegativeButton("Cancelar",null));}

    // ---- end stop playback ----


    // ---- Películas ----

    void showMovies(FrameLayout content){showCatalog(content,"movie");}

    /**
     * Posters drawn per page, 20 rows of three.
     */
    private static final int GRID_PAGE=60;
    /** The chosen category of each grid ("todos" for all) and how many posters each shows. */
    private String movieCategory="todos",seriesCategory="todos";private int movieShown,seriesShown;

    /** Category chips over a poster grid; a locked (adult) category asks the PIN before it opens. */
    private void showCatalog(FrameLayout content,String kind){boolean isSeries=kind.equals("series");JSONArray cats=isSeries?seriesCategories:movieCategories;String selected=isSeries?seriesCategory:movieCategory;
        LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);content.addView(page,new FrameLayout.LayoutParams(-1,-1));
        HorizontalScrollView chipsScroll=new HorizontalScrollView(this);chipsScroll.setHorizontalScrollBarEnabled(false);LinearLayout chips=new LinearLayout(this);chips.setPadding(dp(12),dp(8),dp(12),dp(8));
        chipsScroll.addView(chips);page.addView(chipsScroll,new LinearLayout.LayoutParams(-1,-2));
        chips.addView(chip("Todas","todos".equals(selected),v->selectCategory(kind,"todos")));
        for(int i=0;i<cats.length();i++){JSONObject c=cats.optJSONObject(i);if(c==null)continue;final String id=c.optString("category_id","");
            // Unlike the live chips, a category with an empty id still gets a chip.
            chips.addView(chip((categoryLocked(kind,id)?"🔒 ":"")+c.optString("category_name",""),id.equals(selected),v->selectCategory(kind,id)));}
        ScrollView scroll=new ScrollView(this);LinearLayout grid=new LinearLayout(this);grid.setOrientation(LinearLayout.VERTICAL);grid.setPadding(dp(8),dp(4),dp(8),dp(24));
        scroll.addView(grid);page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // The count resets, so fillGrid starts at the top.
        if(isSeries)seriesShown=0;else movieShown=0;fillGrid(grid,kind);}

    private TextView chip(String text,boolean active,View.OnClickListener click){TextView t=label(text,14,active?0xffffffff:0xffb8c0cd);t.setSingleLine(true);if(active)t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(14),dp(7),dp(14),dp(7));GradientDrawable g=new GradientDrawable();g.setCornerRadius(dp(18));g.setColor(active?RpTheme.c(0xff0e86a6):0x1affffff);t.setBackground(g);
        t.setOnClickListener(click);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.setMargins(0,0,dp(8),0);t.setLayoutParams(lp);return t;}

    /** Filters the movie or series grid by a category id, or "todos". */
    void selectCategory(String kind,String id){if(!"todos".equals(id)&&categoryLocked(kind,id)){unlockCategory(kind,id,()->selectCategory(kind,id));return;}
        // The choice is remembered per kind.
        boolean isSeries=kind.equals("series");if(isSeries)seriesCategory=id;else movieCategory=id;
        // Redraws only when that kind's grid is on screen; otherwise the choice waits for the next
        // showCatalog.
        if(content!=null&&tab==(isSeries?3:2)){content.removeAllViews();showCatalog(content,kind);}}

    /** Adds the next page of posters; a "Mostrar más" row at the end loads the following one. */
    private void fillGrid(LinearLayout grid,String kind){boolean isSeries=kind.equals("series");JSONArray source=isSeries?series:movies;String selected=isSeries?seriesCategory:movieCategory;int from=isSeries?seriesShown:movieShown;
        // A trailing TextView is the "Mostrar más" row or the empty text; it goes before the next
        // page.
        if(grid.getChildCount()>0&&grid.getChildAt(grid.getChildCount()-1) instanceof TextView)grid.removeViewAt(grid.getChildCount()-1);
        LinearLayout row=null;int matched=0,shown=0;boolean more=false;
        for(int i=0;i<source.length();i++){final JSONObject it=source.optJSONObject(i);
            if(it==null||(!"todos".equals(selected)&&!selected.equals(it.optString("category_id","")))||itemBlocked(kind,it))continue;
            // The first from matches were drawn before; the 61st stops the page. From 60 with 150
            // matches it draws matches 61 to 120 and keeps "Mostrar más".
            if(matched++<from)continue;if(shown==GRID_PAGE){more=true;break;}
            // A new row every three posters.
            if(shown%3==0){row=new LinearLayout(this);grid.addView(row,new LinearLayout.LayoutParams(-1,-2));}
            posterCard(row,it,kind,0).setOnClickListener(v->openDetail(it,kind,false));shown++;}
        // Empty weighted views pad a short last row so its cards stay a third wide.
        if(shown%3!=0&&row!=null)for(int i=shown%3;i<3;i++)row.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        // The next page starts after the last poster drawn.
        if(isSeries)seriesShown=from+shown;else movieShown=from+shown;
        // Before the catalog arrives, an empty grid reads Cargando….
        if(from+shown==0){TextView empty=label(catalogReady?(isSeries?"No hay series en esta categoría.":"No hay películas en esta categoría."):"Cargando…",14,0xff9da7b8);empty.setPadding(dp(8),dp(18),dp(8),0);grid.addView(empty);}
        else if(more){TextView next=label("Mostrar más",15,RpTheme.c(CYAN));next.setTypeface(Typeface.DEFAULT_BOLD);next.setGravity(Gravity.CENTER);next.setPadding(0,dp(12),0,dp(12));
            next.setOnClickListener(v->fillGrid(grid,kind));grid.addView(next,new LinearLayout.LayoutParams(-1,-2));}}

    // ---- end Películas ----


    // ---- Series ----

    void showSeries(FrameLayout content){showCatalog(content,"series");}

    // ---- end Series ----


    // ---- Search, header NavIcon 5 ----

    /** The search screen: a query field, the tabs Nombre / Año / Actor and results over channels, movies and series. */
    void openSearch(){if(content==null||(searchDialog!=null&&searchDialog.isShowing()))return;buildSearchIndexes();
        // A fullscreen dialog; the guard above keeps a second one from opening.
        final android.app.Dialog d=new android.app.Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setBackgroundColor(0xff191a23);col.setPadding(dp(12),dp(10),dp(12),0);
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);col.addView(bar);
        TextView back=label("‹",30,RpTheme.c(CYAN));back.setContentDescription("Volver");back.setPadding(dp(4),0,dp(14),dp(4));back.setOnClickListener(v->d.dismiss());bar.addView(back);
        final EditText field=new EditText(this);field.setSingleLine(true);field.setTextSize(16);field.setTextColor(0xffffffff);field.setHintTextColor(0xff8d97a8);
        GradientDrawable fb=new GradientDrawable();fb.setColor(0x1affffff);fb.setCornerRadius(dp(22));field.setBackground(fb);field.setPadding(dp(16),dp(10),dp(16),dp(10));
        bar.addView(field,new LinearLayout.LayoutParams(0,-2,1));
        final LinearLayout tabs=new LinearLayout(this);tabs.setPadding(0,dp(10),0,dp(6));col.addView(tabs);
        final TextView status=label("",13,0xff9aa5b8);status.setPadding(dp(4),dp(4),dp(4),dp(4));col.addView(status);
        ScrollView scroll=new ScrollView(this);final LinearLayout results=new LinearLayout(this);results.setOrientation(LinearLayout.VERTICAL);results.setPadding(0,0,0,dp(24));
        scroll.addView(results);col.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // run reads the field each time it runs.
        final Runnable run=()->runSearch(field.getText().toString(),results,status);
        // Key and label per tab; the one-element array lets paint call itself from a chip's
        // listener.
        final String[][] names={{"name","Nombre"},{"year","Año"},{"actor","Actor"}};final Runnable[] paint=new Runnable[1];
        // Choosing a tab stores it, redraws the chips and searches again with the same text.
        paint[0]=()->{tabs.removeAllViews();for(String[] t:names)tabs.addView(chip(t[1],t[0].equals(searchTab),v->{searchTab=t[0];paint[0].run();run.run();}));
            field.setHint(searchTab.equals("year")?"Año completo, por ejemplo 2019":searchTab.equals("actor")?"Nombre del actor (mínimo 3 letras)":"Buscar canales, películas y series");
            // The Año tab gets a number keyboard.
            field.setInputType(searchTab.equals("year")?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT);};
        paint[0].run();
        field.addTextChangedListener(new android.text.TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            // Every edit cancels the pending search and schedules a new one 300 ms later.
            public void afterTextChanged(android.text.Editable s){searchHandler.removeCallbacksAndMessages(null);searchHandler.postDelayed(run,300);}});
        // Dismissing cancels a pending search and raises searchSeq, so an actor query still
        // running is dropped; the first run shows the prompt.
        d.setContentView(col);d.setOnDismissListener(x->{searchHandler.removeCallbacksAndMessages(null);searchSeq++;});searchDialog=d;d.show();run.run();}

    /**
     * searchTab outlives the dialog, so search reopens on the last tab used.
     */
    private android.app.Dialog searchDialog;private String searchTab="name";private int searchSeq;
    private final android.os.Handler searchHandler=new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The lists last indexed, compared by reference with the current ones.
     */
    private JSONArray indexedLive,indexedMovies,indexedSeries;private SearchIndex liveIndex,movieIndex,seriesIndex;

    /** Each catalog list is indexed once; a new list from a catalog refresh is indexed again. */
    private void buildSearchIndexes(){if(indexedLive!=live){liveIndex=SearchIndex.build(live,"live");indexedLive=live;}
        // Same check for movies and for series.
        if(indexedMovies!=movies){movieIndex=SearchIndex.build(movies,"movie");indexedMovies=movies;}
        if(indexedSeries!=series){seriesIndex=SearchIndex.build(series,"series");indexedSeries=series;}}

    /** The actor tab asks the panel (ActorSearch) and the cast kept with the platform data, off the main thread. */
    private void runSearch(String raw,final LinearLayout results,final TextView status){final int seq=++searchSeq;final String q=raw.trim(),tabName=searchTab;buildSearchIndexes();
        // Name and year searches, and actor queries under three letters, run at once on the main
        // thread.
        if(!tabName.equals("actor")||q.length()<3){showResults(q,tabName,null,null,results,status);return;}
        status.setText("Buscando…");
        io.execute(()->{HashSet<String> keys=new HashSet<>();String problem=null;
            // Movies and series are both asked; the first problem reported is kept to show.
            for(String kind:new String[]{"movie","series"}){ActorSearch.Result r=ActorSearch.query(this,kind,q);if(r.ok&&r.keys!=null)keys.addAll(r.keys);else if(problem==null)problem=r.problem;}
            // Cast matches from the platform data join the panel's.
            keys.addAll(castKeys(q));final String note=problem;
            // Only the latest search is shown, and only while the activity lives.
            runOnUiThread(()->{if(seq==searchSeq&&!isDestroyed())showResults(q,tabName,keys,note,results,status);});});}

    /** "kind:id" of the titles whose cast, as the platform data (panel dictionary or TMDb indexing) tells it, names the query. */
    private HashSet<String> castKeys(String q){HashSet<String> keys=new HashSet<>();
        // Checks every stored entry's cast.
        for(PlatformEntry e:platformEntries.values())if(TmdbLogic.castMatches(e.cast,q))keys.add(e.key);return keys;}

    private void showResults(String q,String tabName,java.util.Set<String> keys,String problem,LinearLayout results,TextView status){results.removeAllViews();
        boolean actor=tabName.equals("actor");
        // An empty query, or under three letters on Actor, shows a hint instead of results.
        if(q.isEmpty()||(actor&&q.length()<3)){status.setText(tabName.equals("year")?"Escribe un año completo.":actor?"Escribe al menos 3 letras del nombre del actor.":"Escribe para buscar.");return;}
        // On Películas or Series the search keeps the grid's chosen category; channels always
        // search all.
        int total=resultSection(results,"Canales","live",liveIndex,tabName,q,"todos",keys)+resultSection(results,"Películas","movie",movieIndex,tabName,q,tab==2?movieCategory:"todos",keys)
            +resultSection(results,"Series","series",seriesIndex,tabName,q,tab==3?seriesCategory:"todos",keys);
        // 1 gives "1 resultado", 12 gives "12 resultados"; a problem shows on the line above.
        String msg=total==0?"Sin resultados para «"+q+"».":total+(total==1?" resultado":" resultados");status.setText(problem==null?msg:problem+"\n"+msg);}

    /** One kind's matches (adult items stay out while locked); a tap opens the detail, or plays the channel. */
    private int resultSection(LinearLayout results,String title,final String kind,final SearchIndex index,String tabName,String q,String category,java.util.Set<String> keys){
        // The predicate leaves out parental-blocked items; found holds positions in index.source.
        int[] found=index.find(kind,tabName,q,category,false,0,(i,cat)->itemBlocked(kind,index.source.optJSONObject(i)),keys);if(found.length==0)return 0;
        // The title counts every match.
        sectionTitle(results,title+" ("+found.length+")");
        // At most 50 rows are drawn, though the returned count covers all.
        for(int n=0;n<found.length&&n<50;n++){final JSONObject it=index.source.optJSONObject(found[n]);boolean isLive=kind.equals("live");
            LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(6),dp(6),dp(6),dp(6));row.setContentDescription(it.optString("name",""));
            ImageView img=new ImageView(this);img.setScaleType(isLive?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);RpFrame.poster(img);
            // Channels get a 48 dp square, titles 48x72 dp; artwork is asked at 72 dp.
            row.addView(img,new LinearLayout.LayoutParams(dp(48),dp(isLive?48:72)));Artwork.load(this,img,RpHero.url(it,kind),72);
            LinearLayout texts=new LinearLayout(this);texts.setOrientation(LinearLayout.VERTICAL);texts.setPadding(dp(12),0,0,0);
            TextView name=label(it.optString("name",""),15,0xffffffff);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);texts.addView(name);
            // A year of 0 is left out.
            int year=index.years[found[n]];texts.addView(label(isLive?"Canal en vivo":(kind.equals("series")?"Serie":"Película")+(year>0?"  ·  "+year:""),12,0xff9aa5b8));
            row.addView(texts,new LinearLayout.LayoutParams(0,-2,1));
            // A channel first closes the search and switches to Vivo, so an enabled mini player is
            // on screen before openChannel picks it.
            row.setOnClickListener(v->{if(!isLive){openDetail(it,kind,false);return;}searchDialog.dismiss();if(tab!=1)selectTab(1);openChannel(it);});
            results.addView(row,new LinearLayout.LayoutParams(-1,-2));}
        return found.length;}

    // ---- end search ----


    // ---- Categories, header NavIcon 6 ----

    /** Chooses among the categories of the tab on screen: Vivo, Series, or Películas from the other tabs. */
    void openCategories(){if(content==null)return;final String kind=tab==1?"live":tab==3?"series":"movie";JSONArray cats=kind.equals("live")?liveCategories:kind.equals("series")?seriesCategories:movieCategories;
        final ArrayList<String> ids=new ArrayList<>();ArrayList<String> names=new ArrayList<>();ids.add(kind.equals("live")?"":"todos");names.add("Todas");
        for(int i=0;i<cats.length();i++){JSONObject c=cats.optJSONObject(i);if(c==null)continue;String id=c.optString("category_id","");ids.add(id);names.add((categoryLocked(kind,id)?"🔒 ":"")+c.optString("category_name",""));}
        RpFont.showBuilder(new android.app.AlertDialog.Builder(this).setTitle(kind.equals("live")?"Categorías de canales":kind.equals("series")?"Categorías de series":"Categorías de películas")
            .setItems(names.toArray(new String[0]),(d,which)->{final String id=ids.get(which);
                // Channels go through the PIN check here. From a tab other than Películas or
                // Series, a movie choice opens Películas first; selectCategory asks the PIN
                // itself.
                if(kind.equals("live"))unlockCategory("live",id,()->selectLiveCategory(id));
                else{if(tab!=2&&tab!=3)selectTab(2);selectCategory(kind,id);}}));}

    // ---- end categories ----


    // ---- Cuenta ----

    /** Glyphs of the account tiles, in RpControls.ACCOUNT_TITLES order; a panel icon covers each through RpControls.tile. */
    private static final String[] ACCOUNT_GLYPHS={"↻","↓","▣","⧉","≋","⚿","⏻"};
    /** Set while the system settings ask for the install permission; the downloaded update opens on return. */
    private boolean updatePending;

    /** Account rows, then the tiles named as RpControls.ACCOUNT_TITLES with the mini-player switch beside PiP. */
    void showAccount(FrameLayout content){String[] titles=RpControls.ACCOUNT_TITLES;
        ScrollView sc=new ScrollView(this);sc.setFillViewport(true);content.addView(sc,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(dp(16),dp(8),dp(16),dp(24));sc.addView(col,new FrameLayout.LayoutParams(-1,-2));
        TextView head=label("Mi cuenta",22,0xffffffff);head.setTypeface(Typeface.DEFAULT_BOLD);head.setPadding(0,0,0,dp(10));col.addView(head);
        // The status is read once, when the tab is drawn.
        long now=System.currentTimeMillis();AccountStatus st=AccountStatus.from(api.accountInfo(),now);
        accountRow(col,"Usuario",api.user(),0xffffffff);accountRow(col,"Tipo de cuenta",st.kind(),0xffffffff);
        // Red when expired or disabled, amber when ending soon, white otherwise.
        accountRow(col,"Vencimiento",st.expiryText(now),st.expired||st.disabled?0xffff6b7a:st.endingSoon(now)?0xfff5b942:0xffffffff);accountRow(col,"Conexiones",st.connectionsText(),0xffffffff);
        TextView sub=label("Ajustes",17,0xffffffff);sub.setTypeface(Typeface.DEFAULT_BOLD);sub.setPadding(0,dp(14),0,dp(8));col.addView(sub);
        accountTile(col,0,"Versión 0.84.0 · toca para buscar una nueva",null,s->checkUpdate());
        accountTile(col,1,downloadsSummary(),null,s->openDownloads());
        accountTile(col,2,DecodeCompat.modeSummary(DecodeCompat.mode(this)),null,this::chooseDecode);
        // The PiP switch appears only where PiP is supported.
        if(AppPrefs.pipSupported(this))accountSwitch(col,titles[3],3,AppPrefs.pip(this),"Sigue viendo en una ventana pequeña al salir del reproductor","Al salir del reproductor se detiene el video",on->AppPrefs.setPip(this,on));
        // Index -1 gives the placeholder glyph.
        accountSwitch(col,"Mini reproductor",-1,PlaybackSettings.miniEnabled(this),"Los canales se ven arriba de su lista","Los canales se abren en pantalla completa",on->PlaybackSettings.setMiniEnabled(this,on));
        // A change pumps the queue, so waiting and running downloads follow the new rule.
        accountSwitch(col,titles[4],4,DownloadManager.wifiOnly(this),"Las descargas esperan una red Wi-Fi","También se descarga con datos móviles",on->{DownloadManager.setWifiOnly(this,on);DownloadManager.get(this).pump();});
        accountTile(col,"Plataformas",-1,"Orden de las filas «Disponible en» de Inicio",null,s->openPlatformOrder());
        accountTile(col,5,parentalSummary(),null,this::parentalControl);
        // Confirmed first; DownloadManager.get follows the logout.
        accountTile(col,6,"Sesión de "+api.user()+" en este teléfono",null,s->Sheet.confirm(this,"Cerrar sesión","Se cerrará la sesión de «"+api.user()+"» en este teléfono. Las descargas en curso se detienen; las terminadas te esperan al volver a entrar.","Cerrar sesión","Cancelar",()->{rpLogout();DownloadManager.get(this);}));
        // RpAccount.clean runs after every tile is added.
        RpAccount.clean(col);}

    private void accountRow(LinearLayout col,String name,String value,int color){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.setPadding(dp(14),dp(10),dp(14),dp(11));
        GradientDrawable g=new GradientDrawable();g.setColor(0xff202533);g.setCornerRadius(dp(16));row.setBackground(g);row.addView(label(name,12,0xff9da7b8));
        TextView v=label(value,16,color);v.setTypeface(Typeface.DEFAULT_BOLD);v.setPadding(0,dp(3),0,0);row.addView(v);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(8);col.addView(row,lp);}

    /** A tile: its glyph (or the panel's icon), title and summary, and a switch when given; a tap hands the summary to the action. */
    private TextView accountTile(LinearLayout col,int index,String summary,View end,java.util.function.Consumer<TextView> tap){return accountTile(col,RpControls.ACCOUNT_TITLES[index],index,summary,end,tap);}
    /**
     * A negative index uses the placeholder glyph; the summary view is returned.
     */
    private TextView accountTile(LinearLayout col,String title,int index,String summary,View end,java.util.function.Consumer<TextView> tap){
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(10),dp(12),dp(10));row.setClickable(true);row.setContentDescription(title);
        GradientDrawable g=new GradientDrawable();g.setColor(0xff202533);g.setCornerRadius(dp(16));row.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x33ffffff),g,null));
        TextView icon=label(index<0?"▭":ACCOUNT_GLYPHS[index],20,RpTheme.c(CYAN));icon.setGravity(Gravity.CENTER);RpControls.tile(icon,title);row.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(40)));
        LinearLayout texts=new LinearLayout(this);texts.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(0,-2,1);tl.setMargins(dp(12),0,dp(8),0);row.addView(texts,tl);
        TextView t=label(title,15,0xffffffff);t.setTypeface(Typeface.DEFAULT_BOLD);texts.addView(t);TextView s=label(summary,12,0xff9da7b8);s.setPadding(0,dp(2),0,0);texts.addView(s);
        // The whole row is the target; the action gets the summary view so it can rewrite it.
        if(end!=null)row.addView(end);row.setOnClickListener(v->tap.accept(s));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(8);col.addView(row,lp);return s;}

    /** A tile with a ToggleSwitch; a tap anywhere on it flips the switch, stores the value and rewrites the summary. */
    private void accountSwitch(LinearLayout col,String title,int index,boolean on,String onText,String offText,java.util.function.Consumer<Boolean> changed){
        // Starts at the stored value.
        ToggleSwitch sw=new ToggleSwitch(this);sw.setChecked(on,false);
        // The new value is the opposite of what the switch shows: it is set, handed to changed,
        // and the summary follows.
        accountTile(col,title,index,on?onText:offText,sw,s->{boolean value=!sw.isChecked();sw.setChecked(value,true);changed.accept(value);s.setText(value?onText:offText);});}

    private String downloadsSummary(){DownloadManager m=DownloadManager.get(this);int n=m.list().size();
        // Three downloads using 350 MB read "3 descargas · 350 MB"; none shows a hint instead.
        return n==0?"Películas y episodios para ver sin internet":n+(n==1?" descarga":" descargas")+" · "+fileSize(m.usedBytes());}

    /** The three decoding modes; a new mode also forgets the titles remembered as software-only. */
    private void chooseDecode(TextView summary){int mode=DecodeCompat.mode(this);String[] names=new String[3],details=new String[3];
        // Names and details of modes 0 to 2.
        for(int i=0;i<3;i++){names[i]=DecodeCompat.modeName(i);details[i]=DecodeCompat.modeSummary(i);}
        // Choosing the current mode again only rewrites the summary.
        Sheet.choose(this,RpControls.ACCOUNT_TITLES[2],"Cómo decodifica el video el reproductor",names,details,mode,i->{if(i!=DecodeCompat.mode(this)){DecodeCompat.setMode(this,i);DecodeCompat.clearMemory(this);}summary.setText(DecodeCompat.modeSummary(i));},null,null);}

    // -- Control parental: the PIN that locks the adult categories --

    private String parentalSummary(){return new ViewingState(this,"").hasPin()?"PIN activo · las categorías para adultos piden el PIN":"Sin PIN · toca para crear uno";}

    /**
     * Without a PIN, the tile goes straight to creating one.
     */
    private void parentalControl(TextView summary){if(!new ViewingState(this,"").hasPin()){pinDialog("Crear PIN parental",false,true,summary);return;}
        // Cambiar asks the old PIN and a new one; Quitar only the old.
        Sheet.choose(this,RpControls.ACCOUNT_TITLES[5],"Las categorías para adultos piden este PIN",new String[]{"Cambiar PIN","Quitar PIN"},null,-1,i->pinDialog(i==0?"Cambiar PIN":"Quitar PIN",true,i==0,summary),null,null);}

    /** Asks the current PIN first when one is set, then the new one twice; without a new one, the PIN is cleared. */
    private void pinDialog(String title,boolean askOld,boolean askNew,TextView summary){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),dp(8),dp(20),0);
        // Only the fields of the needed steps are made.
        EditText old=askOld?pinField(box,"PIN actual"):null,pin=askNew?pinField(box,"PIN nuevo (4 dígitos)"):null,again=askNew?pinField(box,"Repite el PIN nuevo"):null;
        RpFont.showBuilder(new android.app.AlertDialog.Builder(this).setTitle(title).setView(box).setNegativeButton("Cancelar",null).setPositiveButton(askNew?"Guardar":"Quitar",(d,w)->{ViewingState vs=new ViewingState(this,"");
            // A wrong current PIN stops there.
            if(old!=null&&!vs.verifyPin(old.getText().toString().trim())){Toast.makeText(this,"El PIN actual no es correcto.",Toast.LENGTH_LONG).show();return;}
            // No new-PIN field means removing.
            if(pin==null){vs.clearPin();Toast.makeText(this,"PIN quitado: las categorías para adultos quedan abiertas.",Toast.LENGTH_LONG).show();}
            else{String p=pin.getText().toString().trim();if(!p.matches("[0-9]{4}")){Toast.makeText(this,"El PIN debe tener 4 dígitos.",Toast.LENGTH_LONG).show();return;}
                // The new PIN must be four digits and typed the same twice.
                if(!p.equals(again.getText().toString().trim())){Toast.makeText(this,"Los PIN no coinciden.",Toast.LENGTH_LONG).show();return;}
                vs.setPin(p);Toast.makeText(this,"PIN guardado: las categorías para adultos piden el PIN.",Toast.LENGTH_LONG).show();}
            // The tile's summary follows the new state.
            summary.setText(parentalSummary());}));}

    private EditText pinField(LinearLayout box,String hint){EditText e=field(hint);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setContentDescription(hint);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(50));lp.topMargin=dp(10);box.addView(e,lp);return e;}

    // -- Actualizaciones: the panel's androidUpdate, downloaded and checked by AppUpdater --

    /** Reads the panel's offer off the main thread (the last synced config when the panel can't be reached). */
    private void checkUpdate(){Toast.makeText(this,"Buscando actualizaciones…",Toast.LENGTH_SHORT).show();final JSONObject last=config;
        // Without the panel, the last synced config serves; cfg is null only when neither exists.
        // RpUpdate.apply sees it before the offer.
        io.execute(()->{JSONObject c=last;try{c=api.config();}catch(Throwable ignored){}final JSONObject cfg=c;if(cfg!=null)RpUpdate.apply(this,cfg);runOnUiThread(()->offerUpdate(cfg));});}

    private void offerUpdate(JSONObject cfg){if(isFinishing())return;
        if(cfg==null){Toast.makeText(this,"No se pudo consultar si hay actualizaciones. Revisa tu conexión.",Toast.LENGTH_LONG).show();return;}
        // Without androidUpdate the code reads 0 and the apk is empty.
        JSONObject au=cfg.optJSONObject("androidUpdate");int code=au==null?0:au.optInt("versionCode",0);String apk=au==null?"":au.optString("apk","").trim();
        // An offer needs a versionCode above 84, the code of the shown 0.84.0, and an apk address.
        if(code<=84||!RpAssets.isUrl(apk)){Toast.makeText(this,"La app está al día (versión 0.84.0).",Toast.LENGTH_LONG).show();return;}
        String name=au.optString("versionName","").trim(),notes=au.optString("notes","").trim();
        Sheet.confirm(this,"Actualización disponible","Hay una versión nueva"+(name.isEmpty()?"":" ("+name+")")+"."+(notes.isEmpty()?"":"\n"+notes)+"\n¿Quieres descargarla e instalarla ahora?","Actualizar","Más tarde",()->downloadUpdate(apk));}

    /** Downloads with a cancellable progress dialog; AppUpdater's messages reach the user as they are. */
    private void downloadUpdate(String apk){android.app.ProgressDialog progress=new android.app.ProgressDialog(this);progress.setTitle("Actualización");progress.setMessage("Descargando…");
        // Indeterminate until the total size is known.
        progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);progress.setIndeterminate(true);progress.setMax(100);progress.setCanceledOnTouchOutside(false);
        AppUpdater.Handle handle=AppUpdater.download(this,apk,new AppUpdater.Listener(){
            // 30 MB of 60 sets 50.
            public void onProgress(long done,long total){if(total>0)runOnUiThread(()->{progress.setIndeterminate(false);progress.setProgress((int)(done*100/total));});}
            public void onDone(){runOnUiThread(()->{progress.dismiss();if(!isFinishing())installUpdate();});}
            public void onError(String message){runOnUiThread(()->{progress.dismiss();if(!isFinishing())RpFont.showBuilder(new android.app.AlertDialog.Builder(MainActivity.this).setTitle("No se pudo actualizar").setMessage(message).setPositiveButton("Entendido",null));});}});
        // The Cancelar button and a back press both cancel the download.
        progress.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,"Cancelar",(d,w)->handle.cancel());progress.setOnCancelListener(d->handle.cancel());progress.show();}

    /** Android must allow installs from this app first: the settings open and the install follows on return. */
    private void installUpdate(){if(AppUpdater.canInstall(this)){startActivity(AppUpdater.installIntent(this));return;}updatePending=true;
        // When installs are not allowed yet, updatePending carries the install over to
        // onActivityResult.
        Toast.makeText(this,"Activa «Permitir desde esta fuente» y vuelve: la instalación sigue sola.",Toast.LENGTH_LONG).show();startActivityForResult(AppUpdater.permissionSettings(this),UPDATE_PERMISSION);}

    /**
     * The request code that onActivityResult matches.
     */
    private static final int UPDATE_PERMISSION=4108;
    /** Back from the install permission's settings: the downloaded update opens once Android allows it. */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);
        // Installs only when allowed and the apk file exists; pending is cleared so it opens once.
        if(request==UPDATE_PERMISSION&&updatePending&&AppUpdater.canInstall(this)&&AppUpdater.apkFile(this).isFile()){updatePending=false;startActivity(AppUpdater.installIntent(this));}}

    /** "1,4 GB", "350 MB", "12 KB". */
    static String fileSize(long bytes){if(bytes>=1L<<30)return String.format(new Locale("es"),"%.1f GB",bytes/1073741824.0);if(bytes>=1L<<20)return (bytes>>20)+" MB";return Math.max(0,bytes>>10)+" KB";}

    // ---- end Cuenta ----


    // ---- Downloads, header NavIcon 7 ----

    private android.app.Dialog downloadsDialog;

    /**
     * The downloads over the whole screen, kept current by a DownloadManager.Listener: a finished
     * one plays offline, an active one pauses, a paused or failed one resumes, a long press deletes.
     */
    void openDownloads(){if(api.user().isEmpty()||isFinishing()||(downloadsDialog!=null&&downloadsDialog.isShowing()))return;
        // One downloads screen at a time; nothing opens without a user or while finishing.
        DownloadManager m=DownloadManager.get(this);android.app.Dialog d=new android.app.Dialog(this,android.R.style.Theme_Material_NoActionBar);
        LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setBackgroundColor(0xff191a23);page.setPadding(dp(16),dp(8),dp(16),0);
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);page.addView(top,new LinearLayout.LayoutParams(-1,dp(46)));
        TextView back=label("‹  Volver",16,RpTheme.c(CYAN));back.setOnClickListener(v->d.dismiss());top.addView(back,new LinearLayout.LayoutParams(0,-2,1));
        TextView title=label("Descargas",22,0xffffffff);title.setTypeface(Typeface.DEFAULT_BOLD);page.addView(title);
        TextView space=label("",13,0xff9da7b8);space.setPadding(0,dp(4),0,dp(10));page.addView(space);
        ScrollView sc=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(0,0,0,dp(24));sc.addView(list);page.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        // Each download id maps to its state text and bar, for in-place updates.
        HashMap<String,View[]> rows=new HashMap<>();
        // fill rebuilds the list and the map from the manager's current items.
        Runnable fill=()->{list.removeAllViews();rows.clear();java.util.List<DownloadItem> items=m.list();long free=m.freeBytes();
            // A free size of Long.MAX_VALUE is unknown, so only the used size shows.
            space.setText("Ocupan "+fileSize(m.usedBytes())+(free==Long.MAX_VALUE?"":" · Libres "+fileSize(free)));
            if(items.isEmpty()){TextView empty=label("Aún no tienes descargas. Abre una película o una serie y toca «Descargar» para verla sin internet.",15,0xffb3bdcc);empty.setPadding(0,dp(24),0,0);list.addView(empty);}
            for(DownloadItem item:items)rows.put(item.id,downloadRow(list,m,item));};
        // A structural change rebuilds everything; any other change rewrites each row in place.
        // Nothing happens once the dialog is gone.
        DownloadManager.Listener listener=structural->{if(!d.isShowing())return;if(structural){fill.run();return;}
            for(java.util.Map.Entry<String,View[]> e:rows.entrySet()){DownloadItem item=m.findById(e.getKey());if(item!=null)showDownloadState(item,e.getValue());}};
        // Dismissing removes the listener and clears the field, so the screen can open again.
        fill.run();m.addListener(listener);d.setOnDismissListener(x->{m.removeListener(listener);downloadsDialog=null;});d.setContentView(page);downloadsDialog=d;RpFont.showDialog(d);}

    /** One download: poster, title, subtitle, state and a bar; returns the views its progress rewrites. */
    private View[] downloadRow(LinearLayout list,DownloadManager m,DownloadItem item){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(8),dp(8),dp(12),dp(8));row.setContentDescription(item.title);
        GradientDrawable g=new GradientDrawable();g.setColor(0xff252734);g.setCornerRadius(dp(12));row.setBackground(g);
        ImageView poster=new ImageView(this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.setBackgroundColor(0xff323b49);File pf=m.posterFile(item.id);
        // The poster shows only when its file was saved.
        if(pf.isFile())poster.setImageBitmap(android.graphics.BitmapFactory.decodeFile(pf.getPath()));row.addView(poster,new LinearLayout.LayoutParams(dp(54),dp(78)));
        LinearLayout texts=new LinearLayout(this);texts.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(0,-2,1);tl.setMargins(dp(12),0,0,0);row.addView(texts,tl);
        TextView name=label(item.title,15,0xffffffff);name.setTypeface(Typeface.DEFAULT_BOLD);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);texts.addView(name);
        // Series episodes get their series name in front.
        texts.addView(label(item.kind.equals("series")&&!item.seriesName.isEmpty()?item.seriesName+" · "+item.subtitle:item.subtitle,12,0xff9da7b8));
        TextView state=label("",12,0xff9da7b8);state.setPadding(0,dp(4),0,dp(4));texts.addView(state);
        android.widget.ProgressBar bar=new android.widget.ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(100);texts.addView(bar,new LinearLayout.LayoutParams(-1,dp(4)));
        // State text first, bar second, as showDownloadState reads them.
        View[] views={state,bar};showDownloadState(item,views);
        row.setOnClickListener(v->onDownloadTap(item.id));
        // A long press asks before deleting.
        row.setOnLongClickListener(v->{Sheet.confirm(this,"¿Eliminar descarga?","«"+item.title+"» se borrará del teléfono. Podrás descargarla de nuevo.","Eliminar","Cancelar",()->m.remove(item.id));return true;});
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(9);list.addView(row,lp);return views;}

    private void showDownloadState(DownloadItem item,View[] views){TextView state=(TextView)views[0];android.widget.ProgressBar bar=(android.widget.ProgressBar)views[1];int brand=RpTheme.c(CYAN);String text;int color=0xff9da7b8;
        switch(item.state){case DownloadItem.QUEUED:text="En cola · toca para pausar";break;case DownloadItem.DOWNLOADING:text="Descargando "+item.percent()+"% · toca para pausar";color=brand;break;
            case DownloadItem.PAUSED:text="En pausa "+item.percent()+"% · toca para reanudar";color=0xffc9d3dc;break;case DownloadItem.WAITING:text="Esperando Wi-Fi · toca para pausar";break;
            case DownloadItem.DONE:text="✓ Descargada"+(item.total>0?" · "+fileSize(item.total):"")+" · toca para ver";color=0xff2ecc71;break;
            default:text="Error"+(item.error.isEmpty()?"":": "+item.error)+" · toca para reintentar";color=0xffff7a8a;}
        // A finished download hides its bar.
        state.setText(text);state.setTextColor(color);bar.setProgress(item.percent());bar.setVisibility(item.state==DownloadItem.DONE?View.GONE:View.VISIBLE);}

    /** The same rules as DetailActivity's download button: play when finished, pause when active, else resume. */
    private void onDownloadTap(String id){DownloadManager m=DownloadManager.get(this);DownloadItem item=m.findById(id);if(item==null)return;
        // A finished item plays offline, and a null intent means it cannot open. An active one
        // pauses; any other resumes, with a warning when it waits for Wi-Fi.
        if(item.state==DownloadItem.DONE){Intent i=OfflinePlayback.intent(this,item);if(i==null){Toast.makeText(this,"No se pudo abrir esta descarga. Elimínala y vuelve a descargarla.",Toast.LENGTH_LONG).show();return;}startActivity(i);}
        else if(item.active())m.pause(id);else{m.resume(id);DownloadManager.warnIfWaitingForWifi(this);}}

    // ---- end downloads ----


    // ---- After each catalog load, on the main thread ----

    /** Where each title can be seen ("kind:id" → entry) for the signed-in profile, as its PlatformStore holds it. */
    volatile ConcurrentHashMap<String,PlatformEntry> platformEntries=new ConcurrentHashMap<>();
    /**
     * platformStore belongs to platformProfile and is swapped under platformLock. platformKey is
     * the TMDb key in use; platformKeyRefused is one that failed.
     */
    private PlatformStore platformStore;private final Object platformLock=new Object();private String platformProfile="";private volatile String platformKey="",platformKeyRefused="";
    /** The TMDb indexing of the last catalog (null while the panel's dictionary serves). */
    volatile PlatformIndexer platformIndexer;
    /** The Inicio section holding the "Disponible en" rows. */
    private LinearLayout platformSection;

    /**
     * The stored availability first, then the panel's dictionary; without one, TMDb indexes the
     * movie and series catalogs and the rows follow each saved batch. A refused key stops quietly
     * and is not tried again until the panel gives another.
     */
    void onCatalogLoaded(){final String user=api.user();if(user.isEmpty())return;final JSONArray m=movies,s=series;final int version=catalogVersion;final android.content.Context app=getApplicationContext();
        // A running indexer stops first; if it reported an auth failure, its key is remembered as
        // refused.
        if(platformIndexer!=null){if(platformIndexer.authFailed())platformKeyRefused=platformKey;platformIndexer.stop();}
        // Everything below runs on the pool; any failure ends it silently.
        io.execute(()->{try{PlatformStore store;ConcurrentHashMap<String,PlatformEntry> map;
            // A different user closes the old store and starts a new map, so one profile's entries
            // never mix with another's.
            synchronized(platformLock){if(platformStore==null||!user.equals(platformProfile)){if(platformStore!=null)platformStore.close();platformEntries=new ConcurrentHashMap<>();platformStore=new PlatformStore(app,user);platformProfile=user;}store=platformStore;map=platformEntries;}
            // Saved availability shows first.
            map.putAll(store.loadAll());runOnUiThread(this::refreshPlatformRows);
            JSONObject remote=RemotePlatforms.fetch(app);
            // A panel dictionary with content wins: its entries are saved and merged, its logos
            // kept, and TMDb is not asked.
            if(RemotePlatforms.hasContent(remote)){java.util.List<PlatformEntry> entries=RemotePlatforms.parseEntries(remote);store.putAll(entries);
                for(PlatformEntry e:entries)map.put(e.key,e);
                for(java.util.Map.Entry<String,String> logo:RemotePlatforms.parseLogos(remote).entrySet())TmdbKeys.saveLogo(app,logo.getKey(),logo.getValue());
                runOnUiThread(this::refreshPlatformRows);return;}
            // No TMDb run without a key, with a refused key, after the user changed, or once a
            // newer catalog arrived.
            String key=TmdbKeys.key(app);if(key.isEmpty()||key.equals(platformKeyRefused)||!user.equals(api.user())||version!=catalogVersion)return;
            // The sink stores each batch and redraws the rows after it.
            PlatformIndexer indexer=new PlatformIndexer(new TmdbClient(key),new PlatformSink(app,store,map,()->runOnUiThread(this::refreshPlatformRows)));
            // Indexes the movie and series lists captured at the start.
            platformKey=key;platformIndexer=indexer;indexer.start(m,s);}catch(Throwable ignored){}});}

    /** Inicio's "Disponible en <plataforma>" rows, in the saved platform order; drawn again as the data changes. */
    void addPlatformRows(LinearLayout column){platformSection=new LinearLayout(this);platformSection.setOrientation(LinearLayout.VERTICAL);column.addView(platformSection);refreshPlatformRows();}

    /**
     * Draws only on Inicio, rebuilding the section each time.
     */
    private void refreshPlatformRows(){final LinearLayout section=platformSection;if(section==null||tab!=0||isDestroyed())return;section.removeAllViews();
        // Nothing is drawn before any availability exists.
        if(platformEntries.isEmpty())return;final android.content.Context app=getApplicationContext();
        // Platforms in their saved order.
        for(final String name:Platforms.order(this)){ArrayList<JSONObject> items=new ArrayList<>();ArrayList<String> kinds=new ArrayList<>();
            // Movies are gathered before series; a platform without titles gets no row.
            platformTitles(name,movies,"movie",items,kinds);platformTitles(name,series,"series",items,kinds);if(items.isEmpty())continue;
            LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);head.setPadding(dp(2),dp(16),0,dp(8));section.addView(head);
            final ImageView logo=new ImageView(this);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);GradientDrawable g=new GradientDrawable();g.setColor(Platforms.color(name));g.setCornerRadius(dp(6));logo.setBackground(g);logo.setClipToOutline(true);
            LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(dp(28),dp(28));ll.rightMargin=dp(10);head.addView(logo,ll);
            // The logo comes from memory at once; otherwise it is fetched on the pool and set when
            // it arrives.
            android.graphics.Bitmap known=PlatformLogos.cached(name);if(known!=null)logo.setImageBitmap(known);
            else io.execute(()->{android.graphics.Bitmap got=PlatformLogos.ensure(app,name);if(got!=null)runOnUiThread(()->logo.setImageBitmap(got));});
            TextView t=label("Disponible en "+name,19,0xffffffff);t.setTypeface(Typeface.DEFAULT_BOLD);head.addView(t);
            HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(this);hs.addView(row);section.addView(hs,new LinearLayout.LayoutParams(-1,-2));
            for(int i=0;i<items.size();i++){final JSONObject it=items.get(i);final String kind=kinds.get(i);posterCard(row,it,kind,112).setOnClickListener(v->openDetail(it,kind,false));}}}

    /** Up to 30 titles of a catalog whose entry has the platform, adult categories left out. */
    private void platformTitles(String name,JSONArray source,String kind,ArrayList<JSONObject> items,ArrayList<String> kinds){
        // items is shared by both calls, so the cap of 30 covers movies and series together: 30
        // movies leave no room for series.
        for(int i=0;i<source.length()&&items.size()<30;i++){JSONObject it=source.optJSONObject(i);if(it==null)continue;
            // The key is "movie:<stream_id>" or "series:<series_id>".
            PlatformEntry e=platformEntries.get(kind+":"+it.optInt(kind.equals("movie")?"stream_id":"series_id"));
            if(e!=null&&e.has(name)&&!itemBlocked(kind,it)){items.add(it);kinds.add(kind);}}}

    /** "Plataformas" in Cuenta: the platforms in their order, each moved up or down; saved at once, and the rows follow. */
    void openPlatformOrder(){final ArrayList<String> order=Platforms.order(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(16),dp(8),dp(16),dp(8));
        // The list scrolls inside the dialog.
        ScrollView sc=new ScrollView(this);sc.addView(list);fillPlatformOrder(list,order);
        RpFont.showBuilder(new android.app.AlertDialog.Builder(this).setTitle("Plataformas").setMessage("Orden de las filas «Disponible en» de Inicio").setView(sc).setPositiveButton("Listo",null));}

    private void fillPlatformOrder(LinearLayout list,ArrayList<String> order){list.removeAllViews();
        // One row per platform, redrawn whole after each move.
        for(int i=0;i<order.size();i++){final int at=i;LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(4),dp(4),dp(4));
            GradientDrawable g=new GradientDrawable();g.setColor(0xff202533);g.setCornerRadius(dp(12));row.setBackground(g);
            View dot=new View(this);GradientDrawable d=new GradientDrawable();d.setShape(GradientDrawable.OVAL);d.setColor(Platforms.color(order.get(i)));dot.setBackground(d);row.addView(dot,new LinearLayout.LayoutParams(dp(12),dp(12)));
            TextView name=label(order.get(i),15,0xffffffff);name.setPadding(dp(10),0,0,0);row.addView(name,new LinearLayout.LayoutParams(0,-2,1));
            for(final int step:new int[]{-1,1}){TextView move=label(step<0?"▲":"▼",16,RpTheme.c(CYAN));move.setGravity(Gravity.CENTER);move.setContentDescription((step<0?"Subir ":"Bajar ")+order.get(i));
                // The top row's up arrow and the bottom row's down arrow are disabled and faded.
                boolean can=at+step>=0&&at+step<order.size();move.setEnabled(can);move.setAlpha(can?1f:0.3f);
                // Swaps with the neighbour, saves, then redraws this list and Inicio's rows.
                move.setOnClickListener(v->{java.util.Collections.swap(order,at,at+step);Platforms.saveOrder(this,order);fillPlatformOrder(list,order);refreshPlatformRows();});
                row.addView(move,new LinearLayout.LayoutParams(dp(44),dp(40)));}
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(6);list.addView(row,lp);}}

    // ---- end catalog loaded ----
}
