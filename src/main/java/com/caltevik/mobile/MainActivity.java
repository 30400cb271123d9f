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
public class MainActivity extends Activity {
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView label(String s, int sp, int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;}

    /** Shown by RpHero on the home tab: a catalog item and its kind ("movie", "series" or "live"). */
    static final class Recommendation {
        final JSONObject item; final String kind;
        Recommendation(JSONObject item, String kind){this.item=item;this.kind=kind;}
    }

    Api api;
    /** The authenticated server base of this session, e.g. http://tv.example:8080 (null until known). */
    String base;
    /** The panel config of the last sync, null until it arrives. */
    JSONObject config;
    /** The catalog of the signed-in account; empty arrays until it loads. */
    JSONArray liveCategories=new JSONArray(), movieCategories=new JSONArray(), seriesCategories=new JSONArray();
    JSONArray live=new JSONArray(), movies=new JSONArray(), series=new JSONArray();
    /** True once a catalog copy is shown; the version grows on every catalog change. */
    boolean catalogReady; int catalogVersion;
    /** The content area of the main screen (null on the login) and the selected tab, 0 to 4. */
    FrameLayout content; int tab;
    final ExecutorService io=Executors.newCachedThreadPool();

    static final String[] TABS={"Inicio","Vivo","Películas","Series","Cuenta"};
    /** The catalog lists, in the order they are fetched and kept on disk. */
    static final String[] ACTIONS={"get_live_categories","get_live_streams","get_vod_categories","get_vod_streams","get_series_categories","get_series"};
    /** The stream fields the screens read; listTrimmed keeps only these. */
    static final HashSet<String> KEEP=new HashSet<>(Arrays.asList("num","name","title","stream_id","series_id","stream_type","stream_icon","cover","category_id","container_extension","added","last_modified","rating","rating_5based","year","releaseDate","release_date","releasedate","plot","genre","cast","director","tmdb","tmdb_id","epg_channel_id","tv_archive","is_adult","backdrop_path"));

    private LinearLayout root, tabBar; private LoadingRing ring; private TextView notice;
    private EditText loginUser, loginPass; private Button loginEnter; private TextView loginMessage;
    /** Grows on every sign-in and logout, so late results of an older session are dropped. */
    private int session;

    @Override public void onCreate(Bundle b){super.onCreate(b);
        CrashReport.install(this);RpApp.create(this);api=new Api(this);
        getWindow().setStatusBarColor(0xff191a23);getWindow().setNavigationBarColor(0xff191a23);
        // The panel config is synced on every start, signed in or not: the demo button and the
        // MAC block's Enter wait for it.
        syncPanel();
        if(api.user().length()>0){showMain();io.execute(()->RpMac.startup(this));}else showLogin();
        RpIntro.start(this);CrashReport.showIfPresent(this);}

    @Override protected void onResume(){super.onResume();DeviceHeartbeat.send(this);resumeUpdate();}
    @Override protected void onStop(){super.onStop();stopPlayback();}
    @Override protected void onDestroy(){super.onDestroy();io.shutdownNow();}
    @Override public void onBackPressed(){if(content!=null&&tab!=0){selectTab(0);return;}super.onBackPressed();}

    /** The root every screen is built on: a LinearLayout whose first child is the panel column, as RpBackground expects. */
    private LinearLayout screen(){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xff191a23);root.setOnApplyWindowInsetsListener((v,insets)->{v.setPadding(0,insets.getSystemWindowInsetTop(),0,insets.getSystemWindowInsetBottom());return insets;});
        LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);panel.setBackgroundColor(0xff191a23);root.addView(panel,new LinearLayout.LayoutParams(-1,-1));
        setContentView(root);root.requestApplyInsets();RpBackground.apply(root);return panel;}

    private void syncPanel(){final int s=session;io.execute(()->{try{JSONObject c=api.config();runOnUiThread(()->{config=c;panelSynced(s);});}catch(Throwable ignored){}});}
    /** Repaints what the panel settings drive: theme, nav icons, player icons, background, demo button, apps and the account tab. */
    private void panelSynced(int s){if(isDestroyed())return;try{RpTheme.load(this);}catch(Throwable ignored){}RpControls.reload();RpNav.refreshAll();RpBackground.refresh();RpMacUi.refresh();RpApps.refresh();
        if(content!=null&&s==session){if(tab==4&&RpAccount.hidden(this))selectTab(0);else buildTabs();}}

    // ---- Login -------------------------------------------------------------------------------

    private EditText field(String hint){EditText e=new EditText(this);e.setHint(hint);e.setSingleLine(true);e.setTextSize(16);e.setTextColor(0xffffffff);e.setHintTextColor(0xff8d97a8);e.setPadding(dp(16),0,dp(16),0);GradientDrawable g=new GradientDrawable();g.setColor(0x1affffff);g.setStroke(Math.max(1,dp(1)),0x30ffffff);g.setCornerRadius(dp(12));e.setBackground(g);return e;}

    void showLogin(){content=null;tabBar=null;ring=null;notice=null;
        LinearLayout panel=screen();ScrollView sc=new ScrollView(this);sc.setFillViewport(true);panel.addView(sc,new LinearLayout.LayoutParams(-1,-1));
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setGravity(Gravity.CENTER_HORIZONTAL);col.setPadding(dp(28),dp(36),dp(28),dp(28));sc.addView(col,new FrameLayout.LayoutParams(-1,-2));
        ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.brand_logo);RpBrand.apply(logo);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);col.addView(logo,new LinearLayout.LayoutParams(-1,dp(110)));
        TextView title=label("Inicia sesión",22,0xffffffff);title.setTypeface(Typeface.DEFAULT_BOLD);title.setGravity(Gravity.CENTER);title.setPadding(0,dp(12),0,dp(18));col.addView(title,new LinearLayout.LayoutParams(-1,-2));
        loginUser=field("Usuario");col.addView(loginUser,new LinearLayout.LayoutParams(-1,dp(52)));
        loginPass=field("Contraseña");loginPass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(-1,dp(52));pl.topMargin=dp(12);col.addView(loginPass,pl);
        loginMessage=label("",13,0xffff8f9c);loginMessage.setGravity(Gravity.CENTER);loginMessage.setPadding(0,dp(10),0,0);col.addView(loginMessage,new LinearLayout.LayoutParams(-1,-2));
        loginEnter=new Button(this);loginEnter.setText("Entrar");loginEnter.setAllCaps(false);loginEnter.setTextSize(16);loginEnter.setTextColor(RpTheme.on(0xff06171b));loginEnter.setStateListAnimator(null);GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{RpTheme.c(0xff35dcee),RpTheme.c(0xff0e86a6)});g.setCornerRadius(dp(26));loginEnter.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x44ffffff),g,null));
        LinearLayout.LayoutParams el=new LinearLayout.LayoutParams(-1,dp(52));el.topMargin=dp(12);col.addView(loginEnter,el);
        loginEnter.setOnClickListener(v->signIn());
        RpMacUi.attach(this,loginUser,loginPass,loginEnter);}

    /**
     * Reads the fields at once (RpMacUi empties them right after the click), then checks the
     * account off the main thread. The button stays disabled until it fails; RpMacUi watches it.
     */
    private void signIn(){final String u=loginUser.getText().toString().trim(),p=loginPass.getText().toString().trim();
        if(u.isEmpty()||p.isEmpty()){loginMessage.setText("Escribe tu usuario y tu contraseña.");return;}
        final Button enter=loginEnter;final TextView message=loginMessage;enter.setEnabled(false);message.setTextColor(0xffaeb7c7);message.setText("Conectando…");final int s=++session;
        io.execute(()->{String error=null;String renew="";
            try{api.credentials(u,p);JSONObject cfg=api.config();renew=cfg.optString("renewUrl","");String b=api.authenticate(api.bases(cfg));long now=System.currentTimeMillis();AccountStatus st=AccountStatus.from(api.accountInfo(),now);
                if(!st.expired&&!st.disabled){keepBase(u,b);runOnUiThread(()->{if(s!=session||isDestroyed())return;config=cfg;RpMac.entered(this,u,p,true);base=b;showMain();AccountDialog.showWelcome(this,u,st,now,null);});return;}}
            catch(Throwable e){error=e.getMessage()==null||e.getMessage().trim().isEmpty()?"No se pudo iniciar sesión. Revisa tu conexión e inténtalo de nuevo.":e.getMessage();}
            // Expired, disabled or failed: no session is kept.
            AccountStatus st=AccountStatus.from(api.accountInfo(),System.currentTimeMillis());api.logout();
            final String shown=error,link=renew;
            runOnUiThread(()->{if(s!=session||isDestroyed())return;enter.setEnabled(true);
                if(shown==null||st.expired||st.disabled){message.setText("");AccountDialog.showExpired(this,st,link,null);}
                else{message.setTextColor(0xffff8f9c);message.setText(shown);}});});}

    private void keepBase(String user,String b){getSharedPreferences("sesion",MODE_PRIVATE).edit().putString("base_"+user,b).apply();}

    /** Logs out, stops any playing stream and shows the login again, where RpMacUi shows a stored notice. */
    void rpLogout(){session++;stopPlayback();api.logout();base=null;catalogReady=false;catalogVersion++;
        liveCategories=new JSONArray();movieCategories=new JSONArray();seriesCategories=new JSONArray();live=new JSONArray();movies=new JSONArray();series=new JSONArray();
        showLogin();}

    // ---- Main screen -------------------------------------------------------------------------

    void showMain(){LinearLayout panel=screen();tab=0;
        LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(14),dp(6),dp(8),dp(6));panel.addView(header,new LinearLayout.LayoutParams(-1,dp(56)));
        ImageView brand=new ImageView(this);brand.setImageResource(R.drawable.brand_logo);RpBrand.apply(brand);brand.setScaleType(ImageView.ScaleType.FIT_START);header.addView(brand,new LinearLayout.LayoutParams(0,dp(38),1));
        String[] hints={"Buscar","Categorías","Descargas"};Runnable[] acts={this::openSearch,this::openCategories,this::openDownloads};
        for(int i=0;i<3;i++){NavIcon icon=new NavIcon(this,5+i,0xffffffff);icon.setPadding(dp(9),dp(9),dp(9),dp(9));icon.setContentDescription(hints[i]);icon.setClickable(true);final Runnable a=acts[i];icon.setOnClickListener(v->a.run());header.addView(icon,new LinearLayout.LayoutParams(dp(44),dp(44)));}
        FrameLayout body=new FrameLayout(this);panel.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        content=new FrameLayout(this);body.addView(content,new FrameLayout.LayoutParams(-1,-1));
        ring=new LoadingRing(this);body.addView(ring,new FrameLayout.LayoutParams(dp(64),dp(64),Gravity.CENTER));
        notice=label("",15,0xffd8dce5);notice.setGravity(Gravity.CENTER);notice.setPadding(dp(24),dp(12),dp(24),dp(12));notice.setVisibility(View.GONE);notice.setOnClickListener(v->loadCatalog());body.addView(notice,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
        tabBar=new LinearLayout(this);tabBar.setBackgroundColor(0xff12131a);tabBar.setPadding(0,dp(4),0,dp(4));panel.addView(tabBar,new LinearLayout.LayoutParams(-1,dp(62)));
        if(base==null)base=getSharedPreferences("sesion",MODE_PRIVATE).getString("base_"+api.user(),"");if(base.isEmpty())base=null;
        selectTab(0);loadCatalog();}

    /** Rebuilds the bottom bar; each icon goes through RpNav.wrap so panel icons cover it. Cuenta is left out when the panel hides it. */
    private void buildTabs(){if(tabBar==null)return;tabBar.removeAllViews();int accent=RpTheme.accent;
        for(int i=0;i<TABS.length;i++){if(i==4&&RpAccount.hidden(this))continue;final int index=i;boolean active=i==tab;
            LinearLayout item=new LinearLayout(this);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);item.setClickable(true);item.setContentDescription(RpNav.label(TABS[i]));
            View icon=RpNav.wrap(new NavIcon(this,i,active?accent:RpNav.IDLE),i,active);item.addView(icon,new LinearLayout.LayoutParams(dp(26),dp(26)));
            TextView t=label(RpNav.label(TABS[i]),11,active?accent:RpNav.IDLE);t.setGravity(Gravity.CENTER);t.setSingleLine(true);t.setPadding(0,dp(3),0,0);item.addView(t);
            item.setOnClickListener(v->selectTab(index));tabBar.addView(item,new LinearLayout.LayoutParams(0,-1,1));}}

    /** Shows a tab: any playing stream stops when the tab changes, then the tab fills the emptied content area. */
    void selectTab(int i){if(content==null)return;if(i==4&&RpAccount.hidden(this))i=0;if(i!=tab)stopPlayback();tab=i;buildTabs();render();}
    private void render(){content.removeAllViews();
        if(tab==0)showHome(content);else if(tab==1)showLive(content);else if(tab==2)showMovies(content);else if(tab==3)showSeries(content);else showAccount(content);}

    // ---- Catalog -----------------------------------------------------------------------------

    File catalogFolder(String user){return new File(getFilesDir(),RpCache.catalogDir(user));}

    /**
     * Shows the account's saved copy at once, then refreshes it from the server: the saved base
     * first, a new sign-in through the panel's bases when that fails.
     */
    void loadCatalog(){final String user=api.user();if(user.isEmpty()||content==null)return;final int s=session;final String known=base;
        showLoading(!catalogReady,null);
        io.execute(()->{File dir=catalogFolder(user);
            if(!catalogReady){JSONArray[] saved=readCatalog(dir);if(saved!=null)runOnUiThread(()->{if(s==session)setCatalog(saved,true);});}
            JSONArray[] fresh=null;String b=known;
            try{if(b==null)throw new Exception("sin servidor");fresh=fetchCatalog(b);}catch(Throwable first){
                try{b=api.authenticate(api.bases(api.config()));keepBase(user,b);fresh=fetchCatalog(b);}catch(Throwable ignored){}}
            final JSONArray[] got=fresh;final String nb=b;final boolean changed=got!=null&&writeCatalog(dir,got);
            runOnUiThread(()->{if(s!=session||isDestroyed())return;
                if(got==null){if(!catalogReady)showLoading(false,"No se pudo cargar el contenido.\nToca para reintentar.");return;}
                base=nb;if(changed||!catalogReady)setCatalog(got,tab!=1&&tab!=4);else showLoading(false,null);});});}

    private void showLoading(boolean loading,String error){if(ring==null)return;ring.setVisibility(loading?View.VISIBLE:View.GONE);notice.setText(error==null?"":error);notice.setVisibility(error==null?View.GONE:View.VISIBLE);}

    /** Takes a new catalog on the main thread; the current tab is drawn again the first time, or when asked. */
    private void setCatalog(JSONArray[] c,boolean redraw){boolean first=!catalogReady;
        liveCategories=c[0];live=c[1];movieCategories=c[2];movies=c[3];seriesCategories=c[4];series=c[5];catalogReady=true;catalogVersion++;showLoading(false,null);
        if(content!=null&&(first||redraw))render();onCatalogLoaded();}

    private JSONArray[] fetchCatalog(String b)throws Exception{JSONArray[] out=new JSONArray[ACTIONS.length];
        for(int i=0;i<ACTIONS.length;i++)out[i]=i%2==0?api.list(b,ACTIONS[i]):api.listTrimmed(b,ACTIONS[i],KEEP);return out;}

    private static JSONArray[] readCatalog(File dir){try{JSONArray[] out=new JSONArray[ACTIONS.length];
        for(int i=0;i<ACTIONS.length;i++){File f=new File(dir,ACTIONS[i]+".json");if(!f.isFile())return null;out[i]=new JSONArray(read(f));}return out;}catch(Throwable e){return null;}}

    /** Writes each list through a .tmp file; returns true when any list differs from the saved copy. */
    private static boolean writeCatalog(File dir,JSONArray[] c){boolean changed=false;try{dir.mkdirs();
        for(int i=0;i<ACTIONS.length;i++){File f=new File(dir,ACTIONS[i]+".json");String text=c[i].toString();if(f.isFile()&&text.equals(read(f))){continue;}changed=true;
            File tmp=new File(dir,ACTIONS[i]+".json.tmp");try(OutputStream o=new FileOutputStream(tmp)){o.write(text.getBytes(StandardCharsets.UTF_8));}if(!tmp.renameTo(f)){f.delete();tmp.renameTo(f);}}
        dir.setLastModified(System.currentTimeMillis());}catch(Throwable ignored){changed=true;}return changed;}

    private static String read(File f)throws Exception{try(InputStream in=new FileInputStream(f)){java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();byte[] buf=new byte[65536];for(int n;(n=in.read(buf))!=-1;)out.write(buf,0,n);return out.toString("UTF-8");}}

    // =========================================================================================
    // The tabs and features below are filled on their own branches. Keep each owner's fields,
    // helpers and code inside its own section; refer to classes not imported above by their full
    // name instead of adding import lines, so the branches merge cleanly.
    // =========================================================================================

    // ---- Inicio (owner: main-browse) ----

    void showHome(FrameLayout content){
    }

    // ---- end Inicio ----


    // ---- Vivo (owner: main-live) ----

    void showLive(FrameLayout content){
    }

    // ---- end Vivo ----


    // ---- Mini player callbacks from RpExo (owner: main-live) ----

    void rpExoShown(int id){
    }

    boolean rpExoMuted(){
        return false;
    }

    void rpExoFallback(int id){
    }

    // ---- end mini player callbacks ----


    // ---- Stop playback: called on logout, onStop and on tab change (owner: main-live) ----

    void stopPlayback(){
    }

    // ---- end stop playback ----


    // ---- Películas (owner: main-browse) ----

    void showMovies(FrameLayout content){
    }

    // ---- end Películas ----


    // ---- Series (owner: main-browse) ----

    void showSeries(FrameLayout content){
    }

    // ---- end Series ----


    // ---- Search, header NavIcon 5 (owner: main-browse) ----

    void openSearch(){
    }

    // ---- end search ----


    // ---- Categories, header NavIcon 6 (owner: main-browse) ----

    void openCategories(){
    }

    // ---- end categories ----


    // ---- Cuenta (owner: main-account) ----

    /** Glyphs of the account tiles, in RpControls.ACCOUNT_TITLES order; a panel icon covers each through RpControls.tile. */
    private static final String[] ACCOUNT_GLYPHS={"↻","↓","▣","⧉","≋","⚿","⏻"};
    /** Set while the system settings ask for the install permission; the downloaded update opens on return. */
    private boolean updatePending;

    /** Account rows, then the tiles named as RpControls.ACCOUNT_TITLES with the mini-player switch beside PiP. */
    void showAccount(FrameLayout content){String[] titles=RpControls.ACCOUNT_TITLES;
        ScrollView sc=new ScrollView(this);sc.setFillViewport(true);content.addView(sc,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(dp(16),dp(8),dp(16),dp(24));sc.addView(col,new FrameLayout.LayoutParams(-1,-2));
        TextView head=label("Mi cuenta",22,0xffffffff);head.setTypeface(Typeface.DEFAULT_BOLD);head.setPadding(0,0,0,dp(10));col.addView(head);
        long now=System.currentTimeMillis();AccountStatus st=AccountStatus.from(api.accountInfo(),now);
        accountRow(col,"Usuario",api.user(),0xffffffff);accountRow(col,"Tipo de cuenta",st.kind(),0xffffffff);
        accountRow(col,"Vencimiento",st.expiryText(now),st.expired||st.disabled?0xffff6b7a:st.endingSoon(now)?0xfff5b942:0xffffffff);accountRow(col,"Conexiones",st.connectionsText(),0xffffffff);
        TextView sub=label("Ajustes",17,0xffffffff);sub.setTypeface(Typeface.DEFAULT_BOLD);sub.setPadding(0,dp(14),0,dp(8));col.addView(sub);
        accountTile(col,0,"Versión 0.84.0 · toca para buscar una nueva",null,s->checkUpdate());
        accountTile(col,1,downloadsSummary(),null,s->openDownloads());
        accountTile(col,2,DecodeCompat.modeSummary(DecodeCompat.mode(this)),null,this::chooseDecode);
        if(AppPrefs.pipSupported(this))accountSwitch(col,titles[3],3,AppPrefs.pip(this),"Sigue viendo en una ventana pequeña al salir del reproductor","Al salir del reproductor se detiene el video",on->AppPrefs.setPip(this,on));
        accountSwitch(col,"Mini reproductor en Vivo",-1,PlaybackSettings.miniEnabled(this),"Los canales se ven arriba de la lista de Vivo","Los canales se abren en pantalla completa",on->PlaybackSettings.setMiniEnabled(this,on));
        accountSwitch(col,titles[4],4,DownloadManager.wifiOnly(this),"Las descargas esperan una red Wi-Fi","También se descarga con datos móviles",on->{DownloadManager.setWifiOnly(this,on);DownloadManager.get(this).pump();});
        accountTile(col,5,parentalSummary(),null,this::parentalControl);
        accountTile(col,6,"Sesión de "+api.user()+" en este teléfono",null,s->Sheet.confirm(this,"Cerrar sesión","Se cerrará la sesión de «"+api.user()+"» en este teléfono. Las descargas en curso se detienen; las terminadas te esperan al volver a entrar.","Cerrar sesión","Cancelar",()->{rpLogout();DownloadManager.get(this);}));
        RpAccount.clean(col);}

    private void accountRow(LinearLayout col,String name,String value,int color){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.setPadding(dp(14),dp(10),dp(14),dp(11));
        GradientDrawable g=new GradientDrawable();g.setColor(0xff202533);g.setCornerRadius(dp(16));row.setBackground(g);row.addView(label(name,12,0xff9da7b8));
        TextView v=label(value,16,color);v.setTypeface(Typeface.DEFAULT_BOLD);v.setPadding(0,dp(3),0,0);row.addView(v);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(8);col.addView(row,lp);}

    /** A tile: its glyph (or the panel's icon), title and summary, and a switch when given; a tap hands the summary to the action. */
    private TextView accountTile(LinearLayout col,int index,String summary,View end,java.util.function.Consumer<TextView> tap){return accountTile(col,RpControls.ACCOUNT_TITLES[index],index,summary,end,tap);}
    private TextView accountTile(LinearLayout col,String title,int index,String summary,View end,java.util.function.Consumer<TextView> tap){
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(10),dp(12),dp(10));row.setClickable(true);row.setContentDescription(title);
        GradientDrawable g=new GradientDrawable();g.setColor(0xff202533);g.setCornerRadius(dp(16));row.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x33ffffff),g,null));
        TextView icon=label(index<0?"▭":ACCOUNT_GLYPHS[index],20,RpTheme.c(0xff19bfd2));icon.setGravity(Gravity.CENTER);RpControls.tile(icon,title);row.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(40)));
        LinearLayout texts=new LinearLayout(this);texts.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(0,-2,1);tl.setMargins(dp(12),0,dp(8),0);row.addView(texts,tl);
        TextView t=label(title,15,0xffffffff);t.setTypeface(Typeface.DEFAULT_BOLD);texts.addView(t);TextView s=label(summary,12,0xff9da7b8);s.setPadding(0,dp(2),0,0);texts.addView(s);
        if(end!=null)row.addView(end);row.setOnClickListener(v->tap.accept(s));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(8);col.addView(row,lp);return s;}

    /** A tile with a ToggleSwitch; a tap anywhere on it flips the switch, stores the value and rewrites the summary. */
    private void accountSwitch(LinearLayout col,String title,int index,boolean on,String onText,String offText,java.util.function.Consumer<Boolean> changed){
        ToggleSwitch sw=new ToggleSwitch(this);sw.setChecked(on,false);
        accountTile(col,title,index,on?onText:offText,sw,s->{boolean value=!sw.isChecked();sw.setChecked(value,true);changed.accept(value);s.setText(value?onText:offText);});}

    private String downloadsSummary(){DownloadManager m=DownloadManager.get(this);int n=m.list().size();
        return n==0?"Películas y episodios para ver sin internet":n+(n==1?" descarga":" descargas")+" · "+fileSize(m.usedBytes());}

    /** The three decoding modes; a new mode also forgets the titles remembered as software-only. */
    private void chooseDecode(TextView summary){int mode=DecodeCompat.mode(this);String[] names=new String[3],details=new String[3];
        for(int i=0;i<3;i++){names[i]=DecodeCompat.modeName(i);details[i]=DecodeCompat.modeSummary(i);}
        Sheet.choose(this,RpControls.ACCOUNT_TITLES[2],"Cómo decodifica el video el reproductor",names,details,mode,i->{if(i!=DecodeCompat.mode(this)){DecodeCompat.setMode(this,i);DecodeCompat.clearMemory(this);}summary.setText(DecodeCompat.modeSummary(i));},null,null);}

    // -- Control parental: the PIN that locks the adult categories --

    private String parentalSummary(){return new ViewingState(this,"").hasPin()?"PIN activo · las categorías para adultos piden el PIN":"Sin PIN · toca para crear uno";}

    private void parentalControl(TextView summary){if(!new ViewingState(this,"").hasPin()){pinDialog("Crear PIN parental",false,true,summary);return;}
        Sheet.choose(this,RpControls.ACCOUNT_TITLES[5],"Las categorías para adultos piden este PIN",new String[]{"Cambiar PIN","Quitar PIN"},null,-1,i->pinDialog(i==0?"Cambiar PIN":"Quitar PIN",true,i==0,summary),null,null);}

    /** Asks the current PIN first when one is set, then the new one twice; without a new one, the PIN is cleared. */
    private void pinDialog(String title,boolean askOld,boolean askNew,TextView summary){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),dp(8),dp(20),0);
        EditText old=askOld?pinField(box,"PIN actual"):null,pin=askNew?pinField(box,"PIN nuevo (4 dígitos)"):null,again=askNew?pinField(box,"Repite el PIN nuevo"):null;
        RpFont.showBuilder(new android.app.AlertDialog.Builder(this).setTitle(title).setView(box).setNegativeButton("Cancelar",null).setPositiveButton(askNew?"Guardar":"Quitar",(d,w)->{ViewingState vs=new ViewingState(this,"");
            if(old!=null&&!vs.verifyPin(old.getText().toString().trim())){Toast.makeText(this,"El PIN actual no es correcto.",Toast.LENGTH_LONG).show();return;}
            if(pin==null){vs.clearPin();Toast.makeText(this,"PIN quitado: las categorías para adultos quedan abiertas.",Toast.LENGTH_LONG).show();}
            else{String p=pin.getText().toString().trim();if(!p.matches("[0-9]{4}")){Toast.makeText(this,"El PIN debe tener 4 dígitos.",Toast.LENGTH_LONG).show();return;}
                if(!p.equals(again.getText().toString().trim())){Toast.makeText(this,"Los PIN no coinciden.",Toast.LENGTH_LONG).show();return;}
                vs.setPin(p);Toast.makeText(this,"PIN guardado: las categorías para adultos piden el PIN.",Toast.LENGTH_LONG).show();}
            summary.setText(parentalSummary());}));}

    private EditText pinField(LinearLayout box,String hint){EditText e=field(hint);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setContentDescription(hint);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(50));lp.topMargin=dp(10);box.addView(e,lp);return e;}

    // -- Actualizaciones: the panel's androidUpdate, downloaded and checked by AppUpdater --

    /** Reads the panel's offer off the main thread (the last synced config when the panel can't be reached). */
    private void checkUpdate(){Toast.makeText(this,"Buscando actualizaciones…",Toast.LENGTH_SHORT).show();final JSONObject last=config;
        io.execute(()->{JSONObject c=last;try{c=api.config();}catch(Throwable ignored){}final JSONObject cfg=c;if(cfg!=null)RpUpdate.apply(this,cfg);runOnUiThread(()->offerUpdate(cfg));});}

    private void offerUpdate(JSONObject cfg){if(isFinishing())return;
        if(cfg==null){Toast.makeText(this,"No se pudo consultar si hay actualizaciones. Revisa tu conexión.",Toast.LENGTH_LONG).show();return;}
        JSONObject au=cfg.optJSONObject("androidUpdate");int code=au==null?0:au.optInt("versionCode",0);String apk=au==null?"":au.optString("apk","").trim();
        if(code<=84||!RpAssets.isUrl(apk)){Toast.makeText(this,"La app está al día (versión 0.84.0).",Toast.LENGTH_LONG).show();return;}
        String name=au.optString("versionName","").trim(),notes=au.optString("notes","").trim();
        Sheet.confirm(this,"Actualización disponible","Hay una versión nueva"+(name.isEmpty()?"":" ("+name+")")+"."+(notes.isEmpty()?"":"\n"+notes)+"\n¿Quieres descargarla e instalarla ahora?","Actualizar","Más tarde",()->downloadUpdate(apk));}

    /** Downloads with a cancellable progress dialog; AppUpdater's messages reach the user as they are. */
    private void downloadUpdate(String apk){android.app.ProgressDialog progress=new android.app.ProgressDialog(this);progress.setTitle("Actualización");progress.setMessage("Descargando…");
        progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);progress.setIndeterminate(true);progress.setMax(100);progress.setCanceledOnTouchOutside(false);
        AppUpdater.Handle handle=AppUpdater.download(this,apk,new AppUpdater.Listener(){
            public void onProgress(long done,long total){if(total>0)runOnUiThread(()->{progress.setIndeterminate(false);progress.setProgress((int)(done*100/total));});}
            public void onDone(){runOnUiThread(()->{progress.dismiss();if(!isFinishing())installUpdate();});}
            public void onError(String message){runOnUiThread(()->{progress.dismiss();if(!isFinishing())RpFont.showBuilder(new android.app.AlertDialog.Builder(MainActivity.this).setTitle("No se pudo actualizar").setMessage(message).setPositiveButton("Entendido",null));});}});
        progress.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,"Cancelar",(d,w)->handle.cancel());progress.setOnCancelListener(d->handle.cancel());progress.show();}

    /** Android must allow installs from this app first: the settings open and the install follows on return. */
    private void installUpdate(){if(AppUpdater.canInstall(this)){startActivity(AppUpdater.installIntent(this));return;}updatePending=true;
        Toast.makeText(this,"Activa «Permitir desde esta fuente» y vuelve: la instalación sigue sola.",Toast.LENGTH_LONG).show();startActivity(AppUpdater.permissionSettings(this));}

    /** Called from onResume. */
    private void resumeUpdate(){if(updatePending&&AppUpdater.canInstall(this)&&AppUpdater.apkFile(this).isFile()){updatePending=false;startActivity(AppUpdater.installIntent(this));}}

    /** "1,4 GB", "350 MB", "12 KB". */
    static String fileSize(long bytes){if(bytes>=1L<<30)return String.format(new Locale("es"),"%.1f GB",bytes/1073741824.0);if(bytes>=1L<<20)return (bytes>>20)+" MB";return Math.max(0,bytes>>10)+" KB";}

    // ---- end Cuenta ----


    // ---- Downloads, header NavIcon 7 (owner: main-account) ----

    private android.app.Dialog downloadsDialog;

    /**
     * The downloads over the whole screen, kept current by a DownloadManager.Listener: a finished
     * one plays offline, an active one pauses, a paused or failed one resumes, a long press deletes.
     */
    void openDownloads(){if(api.user().isEmpty()||isFinishing()||(downloadsDialog!=null&&downloadsDialog.isShowing()))return;
        DownloadManager m=DownloadManager.get(this);android.app.Dialog d=new android.app.Dialog(this,android.R.style.Theme_Material_NoActionBar);
        LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setBackgroundColor(0xff191a23);page.setPadding(dp(16),dp(8),dp(16),0);
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);page.addView(top,new LinearLayout.LayoutParams(-1,dp(46)));
        TextView back=label("‹  Volver",16,RpTheme.c(0xff19bfd2));back.setOnClickListener(v->d.dismiss());top.addView(back,new LinearLayout.LayoutParams(0,-2,1));
        TextView title=label("Descargas",22,0xffffffff);title.setTypeface(Typeface.DEFAULT_BOLD);page.addView(title);
        TextView space=label("",13,0xff9da7b8);space.setPadding(0,dp(4),0,dp(10));page.addView(space);
        ScrollView sc=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(0,0,0,dp(24));sc.addView(list);page.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        HashMap<String,View[]> rows=new HashMap<>();
        Runnable fill=()->{list.removeAllViews();rows.clear();java.util.List<DownloadItem> items=m.list();long free=m.freeBytes();
            space.setText("Ocupan "+fileSize(m.usedBytes())+(free==Long.MAX_VALUE?"":" · Libres "+fileSize(free)));
            if(items.isEmpty()){TextView empty=label("Aún no tienes descargas. Abre una película o una serie y toca «Descargar» para verla sin internet.",15,0xffb3bdcc);empty.setPadding(0,dp(24),0,0);list.addView(empty);}
            for(DownloadItem item:items)rows.put(item.id,downloadRow(list,m,item));};
        DownloadManager.Listener listener=structural->{if(!d.isShowing())return;if(structural){fill.run();return;}
            for(java.util.Map.Entry<String,View[]> e:rows.entrySet()){DownloadItem item=m.findById(e.getKey());if(item!=null)showDownloadState(item,e.getValue());}};
        fill.run();m.addListener(listener);d.setOnDismissListener(x->{m.removeListener(listener);downloadsDialog=null;});d.setContentView(page);downloadsDialog=d;RpFont.showDialog(d);}

    /** One download: poster, title, subtitle, state and a bar; returns the views its progress rewrites. */
    private View[] downloadRow(LinearLayout list,DownloadManager m,DownloadItem item){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(8),dp(8),dp(12),dp(8));row.setContentDescription(item.title);
        GradientDrawable g=new GradientDrawable();g.setColor(0xff252734);g.setCornerRadius(dp(12));row.setBackground(g);
        ImageView poster=new ImageView(this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.setBackgroundColor(0xff323b49);File pf=m.posterFile(item.id);
        if(pf.isFile())poster.setImageBitmap(android.graphics.BitmapFactory.decodeFile(pf.getPath()));row.addView(poster,new LinearLayout.LayoutParams(dp(54),dp(78)));
        LinearLayout texts=new LinearLayout(this);texts.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(0,-2,1);tl.setMargins(dp(12),0,0,0);row.addView(texts,tl);
        TextView name=label(item.title,15,0xffffffff);name.setTypeface(Typeface.DEFAULT_BOLD);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);texts.addView(name);
        texts.addView(label(item.kind.equals("series")&&!item.seriesName.isEmpty()?item.seriesName+" · "+item.subtitle:item.subtitle,12,0xff9da7b8));
        TextView state=label("",12,0xff9da7b8);state.setPadding(0,dp(4),0,dp(4));texts.addView(state);
        android.widget.ProgressBar bar=new android.widget.ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(100);texts.addView(bar,new LinearLayout.LayoutParams(-1,dp(4)));
        View[] views={state,bar};showDownloadState(item,views);
        row.setOnClickListener(v->onDownloadTap(item.id));
        row.setOnLongClickListener(v->{Sheet.confirm(this,"¿Eliminar descarga?","«"+item.title+"» se borrará del teléfono. Podrás descargarla de nuevo.","Eliminar","Cancelar",()->m.remove(item.id));return true;});
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(9);list.addView(row,lp);return views;}

    private void showDownloadState(DownloadItem item,View[] views){TextView state=(TextView)views[0];android.widget.ProgressBar bar=(android.widget.ProgressBar)views[1];int brand=RpTheme.c(0xff19bfd2);String text;int color=0xff9da7b8;
        switch(item.state){case DownloadItem.QUEUED:text="En cola · toca para pausar";break;case DownloadItem.DOWNLOADING:text="Descargando "+item.percent()+"% · toca para pausar";color=brand;break;
            case DownloadItem.PAUSED:text="En pausa "+item.percent()+"% · toca para reanudar";color=0xffc9d3dc;break;case DownloadItem.WAITING:text="Esperando Wi-Fi · toca para pausar";break;
            case DownloadItem.DONE:text="✓ Descargada"+(item.total>0?" · "+fileSize(item.total):"")+" · toca para ver";color=0xff2ecc71;break;
            default:text="Error"+(item.error.isEmpty()?"":": "+item.error)+" · toca para reintentar";color=0xffff7a8a;}
        state.setText(text);state.setTextColor(color);bar.setProgress(item.percent());bar.setVisibility(item.state==DownloadItem.DONE?View.GONE:View.VISIBLE);}

    /** The same rules as DetailActivity's download button: play when finished, pause when active, else resume. */
    private void onDownloadTap(String id){DownloadManager m=DownloadManager.get(this);DownloadItem item=m.findById(id);if(item==null)return;
        if(item.state==DownloadItem.DONE){Intent i=OfflinePlayback.intent(this,item);if(i==null){Toast.makeText(this,"No se pudo abrir esta descarga. Elimínala y vuelve a descargarla.",Toast.LENGTH_LONG).show();return;}startActivity(i);}
        else if(item.active())m.pause(id);else{m.resume(id);DownloadManager.warnIfWaitingForWifi(this);}}

    // ---- end downloads ----


    // ---- After each catalog load, on the main thread (owner: platforms) ----

    void onCatalogLoaded(){
    }

    // ---- end catalog loaded ----
}
