/*
 * Shows the detail page for one movie or series passed as JSON in the launching intent, with a
 * header, play and restart buttons, and either a download button and suggestion grid (movies) or a
 * season bar and episode list (series). onCreate builds every view at once, then loadDetails and
 * loadAvailability fetch data on a single background thread and apply it through runOnUiThread.
 * The fields episodes, seasons, activeSeason and savedEpisodeObject carry loaded data from
 * loadDetails into renderSeasons, renderEpisodes and the play methods, so seasons must be filled
 * by renderSeasons before playEpisode or restartSeries can find anything. Download indicators are
 * redrawn from DownloadManager state by a listener registered in onStart and removed in onStop.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every branch in the activity keys off kind, and "movie" and "series" are the two values it tests
 * for.
 */
public class DetailActivity extends Activity {
    /**
     * Converts density-independent units to whole pixels, so at density 2.75 dp(16) gives
     * round(44.0) = 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * item is the parsed intent payload; episodes maps season keys to episode arrays and stays
     * null until a series load succeeds.
     */
    private JSONObject item, episodes;
    private String base, kind; private Api api;
    /**
     * downloadButton exists only for movies and seasonDownload is recreated on every
     * renderEpisodes, so both are null-checked before use.
     */
    private LinearLayout seasonBar, episodeList, seasonSection; private Button action, restart, downloadButton, seasonDownload; private TextView synopsis, metadata;
    /**
     * Kept so showAvailability can append platform badges under the title after the background
     * lookup returns.
     */
    private LinearLayout headlineBox;
    private TextView label(String s, int sp, int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);return t;}
    /**
     * Primary buttons get a diagonal gradient and a 52dp minimum height, and secondary ones a
     * translucent fill with an outline and 46dp. The stroke is held to at least one pixel so it
     * stays visible on low-density screens. The ripple wraps the shape, and removing the state
     * animator and elevation keeps the flat buttons from casting a shadow.
     */
    private void styleButton(Button b, boolean primary){b.setAllCaps(false);b.setTextSize(15);b.setTextColor(0xffffffff);b.setStateListAnimator(null);b.setElevation(0);b.setMinHeight(dp(primary?52:46));b.setPadding(dp(16),dp(8),dp(16),dp(8));GradientDrawable g=primary?new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{RpTheme.c(0xff35dcee),RpTheme.c(0xff0e86a6)}):new GradientDrawable();if(!primary){g.setColor(0x1affffff);g.setStroke(Math.max(1,dp(1)),0x40ffffff);}g.setCornerRadius(dp(26));b.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x44ffffff),g,null));}
    /**
     * True only on a fresh launch, when the saved state is null, so recreating the activity after
     * rotation does not start playback a second time.
     */
    private boolean resumeRequested;
    private ScrollView scroll;
    /**
     * Maps episode id to the download indicator drawn for the current season; updateDownloadViews
     * walks it to refresh each indicator.
     */
    private final HashMap<Integer,TextView> episodeDownload=new HashMap<>();private final HashMap<Integer,JSONObject> episodeObjects=new HashMap<>();
    /**
     * Season keys in display order, filled by renderSeasons and reused by playEpisode and
     * restartSeries to build the play order.
     */
    private final ArrayList<String> seasons=new ArrayList<>();
    /**
     * Ignores which download changed and redraws every download label.
     */
    private final DownloadManager.Listener downloadListener=t->updateDownloadViews();
    /**
     * An unparsable item finishes the activity immediately, because every later step reads fields
     * from it.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);api=new Api(this);base=getIntent().getStringExtra("base");kind=getIntent().getStringExtra("kind");resumeRequested=b==null&&getIntent().getBooleanExtra("resume",false);try{item=new JSONObject(getIntent().getStringExtra("item"));}catch(Exception e){finish();return;}
    // Suggestions are optional, and a bad payload leaves the empty array from the field
    // initializer, which runs at construction, before onCreate.
    try{String raw=getIntent().getStringExtra("suggestions");if(raw!=null)suggestions=new JSONArray(raw);}catch(Exception ignored){}
    // The inset listener pads the root by the system bar heights so content clears the status and
    // navigation bars. requestApplyInsets makes it run for the first layout.
    LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xff191a23);getWindow().setStatusBarColor(0xff191a23);getWindow().setNavigationBarColor(0xff191a23);root.setOnApplyWindowInsetsListener((v,insets)->{root.setPadding(0,insets.getSystemWindowInsetTop(),0,insets.getSystemWindowInsetBottom());return insets;});setContentView(root);root.requestApplyInsets();
    LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(16),dp(8),dp(16),0);
    LinearLayout content;
    // For series the header container goes into root first, and the scroll view gets height 0 with
    // weight 1 so it fills whatever height remains below the header.
    if(kind.equals("series")){root.addView(page);scroll=new ScrollView(this);scroll.setFillViewport(true);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(16),dp(12),dp(16),dp(24));scroll.addView(content);}
    else{scroll=new ScrollView(this);scroll.setFillViewport(true);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(16),dp(8),dp(16),dp(24));scroll.addView(content);}
    // Series keep the header fixed above the scroll; movies scroll it with the content.
    if(!kind.equals("series"))page=content;
    LinearLayout backRow=new LinearLayout(this);backRow.setGravity(Gravity.CENTER_VERTICAL);page.addView(backRow,new LinearLayout.LayoutParams(-1,dp(46)));
    // Tapping the back text just finishes this activity, returning to whatever launched it.
    TextView back=label("‹  Volver",16,RpTheme.c(0xff19bfd2));back.setPadding(0,0,0,0);backRow.addView(back,new LinearLayout.LayoutParams(0,-2,1));back.setOnClickListener(v->finish());
    ImageView brand=new ImageView(this);brand.setImageResource(R.drawable.brand_logo);RpBrand.apply(brand);brand.setScaleType(ImageView.ScaleType.FIT_CENTER);backRow.addView(brand,new LinearLayout.LayoutParams(dp(86),dp(38)));
    LinearLayout hero=new LinearLayout(this);page.addView(hero);
    // Series use the smaller poster and read the cover key, while movies read stream_icon; a
    // missing key loads an empty path.
    ImageView poster=new ImageView(this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.setBackgroundColor(0xff343c4c);RpFrame.poster(poster);hero.addView(poster,new LinearLayout.LayoutParams(dp(kind.equals("series")?104:130),dp(kind.equals("series")?148:190)));Artwork.load(this,poster,kind.equals("series")?item.optString("cover",""):item.optString("stream_icon",""),220);
    // Weight 1 with zero width lets the title column take all width left beside the poster.
    LinearLayout headline=new LinearLayout(this);headline.setOrientation(LinearLayout.VERTICAL);headlineBox=headline;LinearLayout.LayoutParams headlineLayout=new LinearLayout.LayoutParams(0,-2,1);headlineLayout.setMargins(dp(15),dp(6),0,0);hero.addView(headline,headlineLayout);
    TextView name=label(item.optString("name","Sin título"),23,0xffffffff);name.setMaxLines(4);headline.addView(name);
    TextView chip=label(kind.equals("movie")?"PELÍCULA":"SERIE",12,RpTheme.c(0xff19bfd2));chip.setPadding(0,dp(10),0,0);headline.addView(chip);
    // The initial star label is read from stored viewing state for this item and kind.
    TextView favoriteAction=label(new ViewingState(this,base).isFavorite(item,kind)?"★  En favoritos":"☆  Añadir a favoritos",14,RpTheme.c(0xff19bfd2));favoriteAction.setPadding(0,dp(12),0,dp(4));headline.addView(favoriteAction);
    // After toggling, the label is recomputed from a fresh state read rather than flipped locally,
    // so it matches what was stored.
    favoriteAction.setOnClickListener(v->{ViewingState state=new ViewingState(this,base);state.toggle(item,kind);favoriteAction.setText(state.isFavorite(item,kind)?"★  En favoritos":"☆  Añadir a favoritos");});
    // Empty until loadDetails fills it with genre and release date.
    metadata=label("",13,0xffb3bdcc);metadata.setPadding(0,dp(10),0,0);headline.addView(metadata);
    action=new Button(this);action.setText(kind.equals("movie")?"▶  Reproducir":"Cargando episodios…");styleButton(action,true);LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(-1,-2);al.setMargins(0,dp(12),0,dp(8));page.addView(action,al);
    // Hidden until a resume point exists, either from movie history below or from
    // updateSeriesButtons for series.
    restart=new Button(this);restart.setText("↺  Ver desde el inicio");styleButton(restart,false);restart.setVisibility(View.GONE);LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(-1,-2);rl.setMargins(0,0,0,dp(12));page.addView(restart,rl);
    // Download ids follow "movie:" plus stream_id, and the same format is used by the lookup, the
    // label and onMovieDownload. A long press only offers deletion when a download exists, and
    // returns false otherwise so the press is not consumed.
    if(kind.equals("movie")){downloadButton=new Button(this);styleButton(downloadButton,false);LinearLayout.LayoutParams dl=new LinearLayout.LayoutParams(-1,-2);dl.setMargins(0,0,0,dp(12));page.addView(downloadButton,dl);downloadButton.setOnClickListener(v->onMovieDownload());downloadButton.setOnLongClickListener(v->{DownloadItem d=DownloadManager.get(this).find("movie:"+item.optInt("stream_id"));if(d!=null)confirmDelete(d);return d!=null;});updateDownloadViews();}
    // A resume label needs at least 15000 ms of usable position: a movie stopped at 14000 ms keeps
    // the plain play text, and one within 30 s of its end is reset to 0 by resumePoint.
    JSONObject progress=kind.equals("movie")?new ViewingState(this,base).findHistory(item,kind):null;boolean hasResume=progress!=null&&resumePoint(progress)>=15000;if(hasResume){action.setText("▶  Continuar  ·  "+clock(resumePoint(progress)));restart.setVisibility(View.VISIBLE);}
    // Both handlers check kind at click time and route to movie playback or to series-specific
    // handling.
    action.setOnClickListener(v->{if(kind.equals("movie"))playMovie(false);else onSeriesAction();});restart.setOnClickListener(v->{if(kind.equals("movie"))playMovie(true);else restartSeries();});
    // Series stay disabled until loadDetails knows whether any episodes exist.
    if(kind.equals("series"))action.setEnabled(false);
    // The loading placeholder text matters, because the error path in loadDetails replaces the
    // synopsis only while it still shows exactly that string.
    content.addView(label("Sinopsis",21,0xffffffff));synopsis=label(item.optString("plot","Cargando información…"),15,0xffd8dce5);synopsis.setLineSpacing(dp(4),1f);synopsis.setPadding(0,dp(10),0,dp(14));content.addView(synopsis);
    if(kind.equals("movie"))renderSuggestions(content);
    // The section starts with a loading line that renderSeasons clears once episode data arrives.
    if(kind.equals("series")){seasonSection=new LinearLayout(this);seasonSection.setOrientation(LinearLayout.VERTICAL);content.addView(seasonSection);TextView st=label("Temporadas y episodios",21,0xffffffff);st.setPadding(0,dp(13),0,dp(12));seasonSection.addView(st);HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);seasonBar=new LinearLayout(this);hs.addView(seasonBar);seasonSection.addView(hs);episodeList=new LinearLayout(this);episodeList.setOrientation(LinearLayout.VERTICAL);seasonSection.addView(episodeList);episodeList.addView(label("Cargando episodios…",14,0xffb3bdcc));}
    // For a movie resume, playback is posted to the message queue so it runs after onCreate
    // returns. It uses fromStart false, so a saved position is passed on.
    loadDetails();loadAvailability();if(resumeRequested&&kind.equals("movie"))action.post(this::playMovie);}
    private JSONArray suggestions=new JSONArray();
    /**
     * Shows at most 12 suggestions, skipping entries without a positive stream_id and the movie on
     * screen, in rows of three. Card width is screen width minus 52dp, divided by three, with
     * height 1.5 times that: 1080 px at density 3 gives (1080-156)/3 = 308 wide and 462 tall.
     * Empty weighted views pad a short last row, so 7 cards add 2 fillers and the lone card keeps
     * one third of the width. Each card reopens this activity with the same suggestion list.
     */
    private void renderSuggestions(LinearLayout content){if(suggestions.length()==0)return;TextView title=label("Más películas para ti",21,0xffffffff);title.setPadding(0,dp(20),0,dp(12));content.addView(title);LinearLayout row=null;int shown=0;for(int i=0;i<suggestions.length()&&shown<12;i++){JSONObject it=suggestions.optJSONObject(i);if(it==null||it.optInt("stream_id")<=0||it.optInt("stream_id")==item.optInt("stream_id"))continue;if(shown%3==0){row=new LinearLayout(this);content.addView(row,new LinearLayout.LayoutParams(-1,-2));}final JSONObject s=it;LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,-2,1);cp.setMargins(dp(3),0,dp(3),dp(15));row.addView(card,cp);ImageView p=new ImageView(this);p.setScaleType(ImageView.ScaleType.CENTER_CROP);p.setBackgroundColor(0xff303746);RpFrame.poster(p);int w=(getResources().getDisplayMetrics().widthPixels-dp(52))/3;card.addView(p,new LinearLayout.LayoutParams(-1,w*3/2));Artwork.load(this,p,s.optString("stream_icon",s.optString("cover","")),w/dp(1));TextView t=label(s.optString("name","Película"),13,0xffffffff);t.setMaxLines(2);t.setEllipsize(TextUtils.TruncateAt.END);t.setPadding(dp(2),dp(6),dp(2),0);card.addView(t);card.setOnClickListener(v->{Intent i2=new Intent(this,DetailActivity.class);i2.putExtra("item",s.toString());i2.putExtra("kind","movie");i2.putExtra("base",base);i2.putExtra("suggestions",suggestions.toString());startActivity(i2);});shown++;}if(shown%3!=0&&row!=null)for(int i=shown%3;i<3;i++)row.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));}
    /**
     * The plot falls back through info plot, info description, the item's own plot, then a fixed
     * message. Genre and date are joined with a dot, or either one alone is shown. For series, the
     * season holding the saved episode becomes active before rendering (the last match wins). A
     * requested resume plays that episode once, then clears the flag. On failure the synopsis is
     * only replaced if still loading.
     */
    private void loadDetails(){io.execute(()->{try{int id=item.optInt(kind.equals("movie")?"stream_id":"series_id");JSONObject root=kind.equals("movie")?api.movieInfo(base,id):api.seriesInfo(base,id);JSONObject info=root.optJSONObject("info");if(info==null)info=new JSONObject();String plot=info.optString("plot",info.optString("description",item.optString("plot","")));if(plot.trim().isEmpty())plot="No hay sinopsis disponible para este contenido.";String genre=info.optString("genre","");String date=info.optString("releaseDate",info.optString("releasedate",""));String details=date.isEmpty()?genre:((genre.isEmpty()?"":genre+"  ·  ")+date);JSONObject eps=root.optJSONObject("episodes");String finalPlot=plot;runOnUiThread(()->{synopsis.setText(finalPlot);metadata.setText(details);if(kind.equals("series")){episodes=eps;action.setEnabled(episodes!=null&&episodes.length()>0);action.setText(action.isEnabled()?"Ver episodios ↓":"Sin episodios disponibles");JSONObject progressNow=new ViewingState(this,base).findHistory(item,kind);if(progressNow!=null&&episodes!=null){Iterator<String> it=episodes.keys();while(it.hasNext()){String s=it.next();JSONArray arr=episodes.optJSONArray(s);if(arr==null)continue;for(int i=0;i<arr.length();i++){JSONObject ep=arr.optJSONObject(i);if(ep!=null&&ep.optInt("id")==progressNow.optInt("episode_id"))activeSeason=s;}}}renderSeasons();updateSeriesButtons(progressNow);if(resumeRequested&&progressNow!=null&&episodes!=null){resumeRequested=false;JSONObject ep=findEpisode(progressNow.optInt("episode_id"));if(ep!=null)playEpisode(ep);}}});}catch(Exception e){runOnUiThread(()->{if(synopsis.getText().toString().equals("Cargando información…"))synopsis.setText("Sinopsis no disponible.");if(kind.equals("series")){action.setText("No se pudieron cargar los episodios");episodeList.removeAllViews();episodeList.addView(label("Intenta abrir la ficha nuevamente.",14,0xffb3bdcc));}});}});}
    /**
     * Requires a positive stream_id. An extension not made of 2 to 5 letters or digits becomes
     * mp4, so "mkv" is kept while an empty value or "m/4v" falls back. Failures are swallowed,
     * leaving the screen unchanged.
     */
    private void playMovie(){playMovie(false);}private void playMovie(boolean fromStart){try{int id=item.optInt("stream_id");if(id>0){String ext=item.optString("container_extension","mp4");if(!ext.matches("[A-Za-z0-9]{2,5}"))ext="mp4";play(api.stream(base,"movie",id,ext),item.optString("name"),null,-1,fromStart);}}catch(Exception ignored){}}
    /**
     * Season keys sort numerically when both parse, so "2" comes before "10", and compare as text
     * otherwise. The first sorted season is active by default. Tapping a chip sets activeSeason
     * and rebuilds both the chip bar and the episode list.
     */
    private void renderSeasons(){seasonBar.removeAllViews();episodeList.removeAllViews();seasons.clear();if(episodes==null||episodes.length()==0){episodeList.addView(label("No hay episodios disponibles.",14,0xffb3bdcc));return;}Iterator<String> it=episodes.keys();while(it.hasNext())seasons.add(it.next());Collections.sort(seasons,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception e){return a.compareTo(b);}});if(activeSeason.isEmpty())activeSeason=seasons.get(0);for(String s:seasons){TextView b=label("Temporada "+s,14,s.equals(activeSeason)?0xff171923:0xffffffff);b.setGravity(Gravity.CENTER);b.setPadding(dp(14),dp(10),dp(14),dp(10));GradientDrawable g=new GradientDrawable();g.setCornerRadius(dp(18));g.setColor(s.equals(activeSeason)?RpTheme.c(0xff19bfd2):0xff303544);b.setBackground(g);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.setMargins(0,0,dp(8),dp(12));seasonBar.addView(b,lp);b.setOnClickListener(v->{activeSeason=s;renderSeasons();});}renderEpisodes(activeSeason);}
    /**
     * Empty until a season is chosen. updateDownloadViews also reads it to summarize the visible
     * season.
     */
    private String activeSeason="";
    /**
     * Rebuilds the season download button and one row per episode with a positive id. The fallback
     * title uses the array position, not the count of shown rows. The saved episode row is tinted
     * and labelled "Continuar" with its time when at least 15000 ms in, else "Último visto". The
     * arrow starts or controls a download while the rest of the row plays. The final
     * updateDownloadViews fills the new indicators.
     */
    private void renderEpisodes(String season){episodeList.removeAllViews();episodeDownload.clear();episodeObjects.clear();seasonDownload=new Button(this);styleButton(seasonDownload,false);LinearLayout.LayoutParams sdl=new LinearLayout.LayoutParams(-1,-2);sdl.setMargins(0,0,0,dp(10));episodeList.addView(seasonDownload,sdl);seasonDownload.setOnClickListener(v->downloadSeason(season));JSONObject progress=new ViewingState(this,base).findHistory(item,kind);int savedEpisode=progress==null?-1:progress.optInt("episode_id");JSONArray arr=episodes.optJSONArray(season);if(arr==null)return;int index=0;for(int i=0;i<arr.length();i++){JSONObject e=arr.optJSONObject(i);if(e==null||e.optInt("id")<=0)continue;index++;JSONObject info=e.optJSONObject("info");LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(8),dp(8),dp(8),dp(8));GradientDrawable rowBg=new GradientDrawable();rowBg.setColor(0xff252734);rowBg.setCornerRadius(dp(12));row.setBackground(rowBg);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.setMargins(0,0,0,dp(9));episodeList.addView(row,rp);ImageView thumb=new ImageView(this);thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);thumb.setBackgroundColor(0xff323b49);row.addView(thumb,new LinearLayout.LayoutParams(dp(95),dp(68)));if(info!=null)Artwork.load(this,thumb,info.optString("movie_image",""),110);LinearLayout texts=new LinearLayout(this);texts.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1);tp.setMargins(dp(10),0,dp(6),0);row.addView(texts,tp);TextView n=label(e.optString("title","Episodio "+(i+1)),15,0xffffffff);n.setMaxLines(2);texts.addView(n);String plot=info==null?"":info.optString("plot","");if(!plot.isEmpty()){TextView pv=label(plot,12,0xffadb8c6);pv.setMaxLines(2);pv.setPadding(0,dp(5),0,0);texts.addView(pv);}int episodeId=e.optInt("id");int brand=RpTheme.c(0xff19bfd2);if(episodeId==savedEpisode&&progress!=null){long position=resumePoint(progress);TextView ep=label(position>=15000?"Continuar · "+clock(position):"Último visto",12,brand);ep.setPadding(0,dp(5),0,0);texts.addView(ep);rowBg.setColor(RpTheme.c(0xff1f3440));}TextView download=label("↓",17,brand);download.setGravity(Gravity.CENTER);download.setMinWidth(dp(44));download.setPadding(dp(6),dp(10),dp(8),dp(10));download.setTypeface(Typeface.DEFAULT_BOLD);row.addView(download);episodeDownload.put(e.optInt("id"),download);download.setOnClickListener(v->onEpisodeDownload(e));TextView play=label("▶",22,brand);row.addView(play);row.setOnClickListener(v->playEpisode(e));}if(index==0)episodeList.addView(label("No hay episodios en esta temporada.",14,0xffb3bdcc));updateDownloadViews();}

    /**
     * Skipped when the id is not positive or no user is signed in. The store lookup runs on the
     * background thread, and the UI is touched only when at least one platform is found.
     */
    private void loadAvailability(){int id=item.optInt(kind.equals("movie")?"stream_id":"series_id");if(id<=0||api.user().isEmpty())return;io.execute(()->{PlatformEntry e=PlatformStore.peek(this,api.user(),kind,id);if(e==null||e.platforms.length==0)return;runOnUiThread(()->showAvailability(e));});}

    /**
     * Badges follow the order from Platforms.order, stop after four, and say "Original de" or
     * "Disponible en" per platform. The row is attached only if at least one badge was made, and
     * nothing is added once the activity is finishing.
     */
    private void showAvailability(PlatformEntry entry){if(headlineBox==null||isFinishing())return;ArrayList<String> order=Platforms.order(this);HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(this);scroll.addView(row);int shown=0;for(String key:order){if(!entry.has(key))continue;if(shown>=4)break;TextView badge=label(entry.original(key)?"Original de "+key:"Disponible en "+key,11,0xffffffff);badge.setTypeface(Typeface.DEFAULT_BOLD);badge.setPadding(dp(10),dp(5),dp(10),dp(5));GradientDrawable g=new GradientDrawable();g.setColor(Platforms.color(key));g.setCornerRadius(dp(14));badge.setBackground(g);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.setMargins(0,0,dp(6),0);row.addView(badge,lp);shown++;}if(shown!=0){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(10),0,0);headlineBox.addView(scroll,lp);}}
    /**
     * A position within 30 s of a known duration counts as finished and yields 0: with duration
     * 3600000, position 3580000 gives 0 while 1200000 is kept. clock formats milliseconds, so
     * 3725000 gives "1:02:05" and 65000 gives "01:05".
     */
    private long resumePoint(JSONObject p){long pos=p.optLong("position",0),duration=p.optLong("duration",0);return duration>0&&pos>=duration-30000?0:pos;}private String clock(long ms){long s=Math.max(0,ms/1000);return s>=3600?String.format(Locale.US,"%d:%02d:%02d",s/3600,s/60%60,s%60):String.format(Locale.US,"%02d:%02d",s/60,s%60);}
    /**
     * Season "2" with episode "5" gives "T2 · E5", a number alone gives "E5", and neither gives an
     * empty tag. savedEpisodeObject is what the main series button plays.
     */
    private String episodeTag(JSONObject e){String season=e.optString("season",""),number=e.optString("episode_num","");if(season.isEmpty()&&number.isEmpty())return "";return(season.isEmpty()?"":"T"+season)+(season.isEmpty()||number.isEmpty()?"":" · ")+(number.isEmpty()?"":"E"+number);}private JSONObject savedEpisodeObject;
    /**
     * Clears the saved episode first, so a missing history or an unknown episode id leaves the
     * button as loadDetails set it. Otherwise it builds a label such as "▶  Continuar  T1 · E3  ·
     * 12:04", with the episode name on a second line, and shows the restart button.
     */
    private void updateSeriesButtons(JSONObject progress){savedEpisodeObject=null;if(progress==null||episodes==null)return;JSONObject e=findEpisode(progress.optInt("episode_id"));if(e==null)return;savedEpisodeObject=e;long position=resumePoint(progress);String tag=episodeTag(e),name=e.optString("title",progress.optString("episode_name",""));String label="▶  Continuar"+(tag.isEmpty()?"":"  "+tag)+(position>=15000?"  ·  "+clock(position):"");action.setText(name.isEmpty()?label:label+"\n"+name);action.setEnabled(true);restart.setText("↺  Empezar la serie desde el inicio");restart.setVisibility(View.VISIBLE);}
    /**
     * Without a saved episode the button scrolls the page down to the season section instead of
     * playing.
     */
    private void onSeriesAction(){if(savedEpisodeObject!=null){playEpisode(savedEpisodeObject,false);return;}if(seasonSection!=null)scroll.smoothScrollTo(0,seasonSection.getTop());}
    /**
     * Plays the first episode with a positive id in the first sorted season that has one, forcing
     * a start from zero.
     */
    private void restartSeries(){if(episodes==null)return;for(String s:seasons){JSONArray arr=episodes.optJSONArray(s);if(arr==null)continue;for(int i=0;i<arr.length();i++){JSONObject e=arr.optJSONObject(i);if(e!=null&&e.optInt("id")>0){playEpisode(e,true);return;}}}}
    /**
     * Searches every season for the id and returns the first match in the JSON key order, or null
     * before episodes load.
     */
    private JSONObject findEpisode(int id){if(episodes==null)return null;Iterator<String> it=episodes.keys();while(it.hasNext()){JSONArray arr=episodes.optJSONArray(it.next());if(arr==null)continue;for(int i=0;i<arr.length();i++){JSONObject e=arr.optJSONObject(i);if(e!=null&&e.optInt("id")==id)return e;}}return null;}
    private void playEpisode(JSONObject e){playEpisode(e,false);}
    /**
     * Flattens all seasons in sorted order into a play list of id, title, extension, season and
     * image. Selected is the requested episode's index in that list. If the episode is not in the
     * list nothing plays, which also happens when seasons has not been filled yet.
     */
    private void playEpisode(JSONObject e,boolean fromStart){JSONArray flat=new JSONArray();int selected=-1;for(String s:seasons){JSONArray arr=episodes.optJSONArray(s);if(arr==null)continue;for(int i=0;i<arr.length();i++){JSONObject x=arr.optJSONObject(i);if(x==null||x.optInt("id")<=0)continue;JSONObject info=x.optJSONObject("info");String ext=info==null?"mp4":info.optString("container_extension","mp4");if(!ext.matches("[A-Za-z0-9]{2,5}"))ext="mp4";JSONObject f=new JSONObject();try{f.put("id",x.optInt("id"));f.put("title",x.optString("title","Episodio "+(i+1)));f.put("extension",ext);f.put("season",s);f.put("image",info==null?"":info.optString("movie_image",""));}catch(Exception ignored){}if(x.optInt("id")==e.optInt("id"))selected=flat.length();flat.put(f);}}if(selected>=0)try{play(api.stream(base,"series",e.optInt("id"),flat.optJSONObject(selected).optString("extension")),e.optString("title","Episodio"),flat,selected,fromStart);}catch(Exception ignored){}}
    /**
     * The saved position is passed only when not starting over and the history matches: any movie
     * history, or a series history whose episode id equals the selected entry. The download
     * listener and the initial refresh are set up only while a user is signed in.
     */
    private void play(String u,String t,JSONArray eps,int idx){play(u,t,eps,idx,false);}private void play(String u,String t,JSONArray eps,int idx,boolean fromStart){Intent i=new Intent(this,PlayerActivity.class);i.putExtra("url",u);i.putExtra("title",t);i.putExtra("kind",kind);i.putExtra("item",item.toString());i.putExtra("base",base);if(eps!=null){i.putExtra("episodes",eps.toString());i.putExtra("episodeIndex",idx);}if(kind.equals("movie"))i.putExtra("suggestions",suggestions.toString());JSONObject progress=new ViewingState(this,base).findHistory(item,kind);if(!fromStart&&progress!=null&&(kind.equals("movie")||(eps!=null&&progress.optInt("episode_id")==eps.optJSONObject(idx).optInt("id"))))i.putExtra("resumePosition",resumePoint(progress));startActivity(i);}@Override protected void onStart(){super.onStart();if(!api.user().isEmpty()){DownloadManager.get(this).addListener(downloadListener);updateDownloadViews();}}@Override protected void onStop(){DownloadManager.get(this).removeListener(downloadListener);super.onStop();}
    /**
     * Removal runs only from the sheet's confirm action, keyed by the download's id.
     */
    private void confirmDelete(DownloadItem d){Sheet.confirm(this,"¿Eliminar descarga?","«"+d.title+"» se borrará del teléfono. Podrás descargarla de nuevo.","Eliminar","Cancelar",()->DownloadManager.get(this).remove(d.id));}
    /**
     * When no offline intent can be built the user is told to delete and download again, and
     * nothing starts.
     */
    private void playOffline(DownloadItem d){Intent i=OfflinePlayback.intent(this,d);if(i==null){Toast.makeText(this,"No se pudo abrir esta descarga. Elimínala y vuelve a descargarla.",Toast.LENGTH_LONG).show();return;}startActivity(i);}
    /**
     * No download enqueues one and warns if it is waiting for Wi-Fi, else shows a toast. A
     * finished one plays offline, an active one pauses, and any other state resumes.
     */
    private void onMovieDownload(){DownloadManager m=DownloadManager.get(this);DownloadItem d=m.find("movie:"+item.optInt("stream_id"));if(d==null){DownloadManager.askNotifications(this);m.enqueueMovie(item,base);if(DownloadManager.wifiOnly(this)&&!m.networkAllowed())DownloadManager.warnIfWaitingForWifi(this);else Toast.makeText(this,"Descarga añadida. La verás en Cuenta > Descargas.",Toast.LENGTH_SHORT).show();return;}if(d.state==DownloadItem.DONE)playOffline(d);else if(d.active())m.pause(d.id);else{m.resume(d.id);DownloadManager.warnIfWaitingForWifi(this);}}
    /**
     * Same cycle as movies, except a finished episode asks for deletion, since offline play is not
     * offered from this indicator.
     */
    private void onEpisodeDownload(JSONObject e){DownloadManager m=DownloadManager.get(this);String id="series:"+item.optInt("series_id")+":"+e.optInt("id");DownloadItem d=m.find(id);if(d==null){DownloadManager.askNotifications(this);m.enqueueEpisode(item,e,base);DownloadManager.warnIfWaitingForWifi(this);return;}if(d.state==DownloadItem.DONE)confirmDelete(d);else if(d.active())m.pause(d.id);else{m.resume(d.id);DownloadManager.warnIfWaitingForWifi(this);}}
    /**
     * Enqueues only the season's valid episodes that have no download yet, so running it twice
     * adds nothing new. The toast reports the count, singular for one.
     */
    private void downloadSeason(String season){JSONArray arr=episodes==null?null:episodes.optJSONArray(season);if(arr==null)return;DownloadManager m=DownloadManager.get(this);DownloadManager.askNotifications(this);int added=0;for(int i=0;i<arr.length();i++){JSONObject e=arr.optJSONObject(i);if(e==null||e.optInt("id")<=0)continue;String id="series:"+item.optInt("series_id")+":"+e.optInt("id");if(m.find(id)==null){m.enqueueEpisode(item,e,base);added++;}}Toast.makeText(this,added>0?added+(added==1?" capítulo añadido":" capítulos añadidos")+" a las descargas":"La temporada ya está en tus descargas",Toast.LENGTH_SHORT).show();if(added>0)DownloadManager.warnIfWaitingForWifi(this);}
    /**
     * The default branch covers the error state and any state not listed, offering a retry.
     */
    private String movieDownloadLabel(DownloadItem d){if(d==null)return "↓  Descargar para ver sin internet";switch(d.state){case DownloadItem.QUEUED:return "En cola  ·  toca para pausar";case DownloadItem.DOWNLOADING:return "Descargando "+d.percent()+"%  ·  toca para pausar";case DownloadItem.PAUSED:return "En pausa "+d.percent()+"%  ·  toca para reanudar";case DownloadItem.WAITING:return "Esperando Wi-Fi  ·  toca para pausar";case DownloadItem.DONE:return "✓  Descargada · Ver sin internet";default:return "Error al descargar  ·  toca para reintentar";}}
    /**
     * Each indicator shows a percent while downloading, a play glyph when paused, an ellipsis when
     * queued or waiting, a check when done, and "!" otherwise. The season button counts finished
     * episodes against valid ones: 3 of 10 asks to download the rest, 10 of 10 shows the season as
     * downloaded, and 0 offers the whole season.
     */
    private void updateDownloadViews(){if(isFinishing()||api.user().isEmpty())return;DownloadManager m=DownloadManager.get(this);if(downloadButton!=null)downloadButton.setText(movieDownloadLabel(m.find("movie:"+item.optInt("stream_id"))));int seriesId=item.optInt("series_id");for(Map.Entry<Integer,TextView> en:episodeDownload.entrySet()){DownloadItem d=m.find("series:"+seriesId+":"+en.getKey());TextView v=en.getValue();int brand=RpTheme.c(0xff19bfd2);if(d==null){v.setText("↓");v.setTextColor(brand);continue;}switch(d.state){case DownloadItem.DOWNLOADING:v.setText(d.percent()+"%");v.setTextColor(brand);break;case DownloadItem.PAUSED:v.setText("▶");v.setTextColor(0xffc9d3dc);break;case DownloadItem.WAITING:case DownloadItem.QUEUED:v.setText("…");v.setTextColor(0xff9da7b8);break;case DownloadItem.DONE:v.setText("✓");v.setTextColor(0xff2ecc71);break;default:v.setText("!");v.setTextColor(0xffff7a8a);break;}}if(seasonDownload!=null&&episodes!=null){JSONArray arr=episodes.optJSONArray(activeSeason);int total=0,done=0;if(arr!=null)for(int i=0;i<arr.length();i++){JSONObject e=arr.optJSONObject(i);if(e==null||e.optInt("id")<=0)continue;total++;DownloadItem d=m.find("series:"+seriesId+":"+e.optInt("id"));if(d!=null&&d.state==DownloadItem.DONE)done++;}seasonDownload.setText(total>0&&done==total?"✓  Temporada descargada":(done>0?"↓  Descargar el resto de la temporada  ("+done+" de "+total+")":"↓  Descargar temporada "+activeSeason));}}
    /**
     * A single thread runs the detail and availability loads one after the other. shutdownNow on
     * destroy interrupts whichever is running and drops any still queued.
     */
    private final java.util.concurrent.ExecutorService io=java.util.concurrent.Executors.newSingleThreadExecutor();@Override protected void onDestroy(){super.onDestroy();io.shutdownNow();}
}
