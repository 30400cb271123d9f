/*
 * Ties the app's login to a server-side device activation. A stable device identifier is built and
 * stored, then posted to an activation endpoint, and the reply decides whether the session stays,
 * is logged out with a notice, or is switched to credentials the server supplies. The prefs key
 * "user" records which login came from the activation, and only that owner login or a demo user is
 * rechecked. Static volatile fields carry state between hooks: begin sets verifyDue, startup runs
 * the one claiming verify and clears it, and later checks run on a background thread spaced by
 * lastVerify and lastTry.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

final class RpMac {
    private RpMac() {}
    /**
     * Results of verify: SAME keeps the session, OUT means it was logged out, and SWITCHED means
     * new credentials were stored.
     */
    static final int SAME = 0, OUT = 1, SWITCHED = 2;
    static final String PREFS = "rp_mac";
    /**
     * The owner is reverified every 30 minutes, with attempts at least 2 minutes apart; demo users
     * use 5 minutes and 20 seconds instead.
     */
    static final long FOREGROUND_MS = 30 * 60 * 1000L;
    static final long RETRY_MS = 2 * 60 * 1000L;
    static final long DEMO_MS = 5 * 60 * 1000L;
    static final long DEMO_RETRY_MS = 20 * 1000L;
    /**
     * checking blocks overlapping background checks, and verifyDue holds back unforced checks
     * until startup has run its claiming verify.
     */
    static volatile boolean checking, verifyDue, sessionSeen;
    /**
     * Pending login as user, newline, password, which entered compares against and then clears.
     */
    static volatile String macLogin;
    static volatile String shown, shownWa;
    static volatile long shownAt, lastVerify, lastTry;
    static volatile String url = "https://api.example/api/movil/activar.php";

    static SharedPreferences prefs(Context c){return c.getApplicationContext().getSharedPreferences(PREFS,0);}

    // Stable pseudo-MAC derived from ANDROID_ID, random bytes when no usable id exists.
    static String mac(Context c){
        SharedPreferences p=prefs(c); String saved=p.getString("mac","");
        // Any stored value not in upper-case XX:XX:XX:XX:XX:XX form is rebuilt, including the
        // empty default, so once saved the value stays fixed.
        if(!saved.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")){
            byte[]b=new byte[6]; try{String id=Settings.Secure.getString(c.getContentResolver(),"android_id");
                if(id==null||id.length()<8||"9774d56d682e549c".equals(id))throw new Exception("sin id");
                // The first 6 bytes of SHA-256 over a fixed prefix plus the id become the octets,
                // so the same id always gives the same value.
                byte[]d=MessageDigest.getInstance("SHA-256").digest(("rplay-movil|"+id).getBytes("UTF-8"));
                System.arraycopy(d,0,b,0,6);}
            catch(Throwable t){new SecureRandom().nextBytes(b);}
            // Each byte is masked to 0..255 and written as two hex digits; for example, signed
            // byte -93 gives x=163, where x>>4=10 writes 'A' and x&15=3 writes '3'.
            StringBuilder s=new StringBuilder(); for(int i=0;i<6;i++){int x=b[i]&255; if(i>0)s.append(':');
                s.append("0123456789ABCDEF".charAt(x>>4)).append("0123456789ABCDEF".charAt(x&15));} saved=s.toString();
            p.edit().putString("mac",saved).apply();
        } return saved;
    }

    static JSONObject ask(Context c){return ask(c,8000,20000);}

    static JSONObject ask(Context c,int connectMs,int readMs){
        HttpURLConnection con=null;
        try{
            JSONObject in=new JSONObject(); in.put("mac_address",mac(c));
            // The body is {"data": base64 of {"mac_address": ...}}, encoded without line breaks.
            JSONObject wrap=new JSONObject(); wrap.put("data",Base64.encodeToString(in.toString().getBytes("UTF-8"),Base64.NO_WRAP));
            byte[]body=wrap.toString().getBytes("UTF-8");
            con=(HttpURLConnection)new URL(url).openConnection();
            con.setConnectTimeout(connectMs); con.setReadTimeout(readMs); con.setRequestMethod("POST");
            con.setDoOutput(true); con.setUseCaches(false);
            con.setRequestProperty("Content-Type","application/json"); con.setRequestProperty("Accept","application/json");
            con.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 13; Mobile) RPlay/0.84.0");
            // The body is sent with a known Content-Length instead of being buffered or chunked.
            con.setFixedLengthStreamingMode(body.length);
            OutputStream os=con.getOutputStream(); try{os.write(body);}finally{os.close();}
            if(con.getResponseCode()!=200)return null;
            InputStream is=con.getInputStream(); try{ByteArrayOutputStream bo=new ByteArrayOutputStream();byte[]buf=new byte[4096];
                // Returns null once the reply would pass 200000 bytes; a reply with a missing or
                // empty estado also counts as no answer.
                for(int n;(n=is.read(buf))!=-1;){if(bo.size()+n>200000)return null;bo.write(buf,0,n);} JSONObject o=new JSONObject(bo.toString("UTF-8")); return o.optString("estado","").length()==0?null:o;}
            finally{try{is.close();}catch(Throwable ig){}}
        }catch(Throwable t){return null;}
        finally{if(con!=null)try{con.disconnect();}catch(Throwable ig){}}
    }

    static JSONObject account(JSONObject o){
        try{ if(o==null||!"activo".equals(o.optString("estado")))return null;
            JSONArray a=o.optJSONArray("cuentas");
            for(int i=0;a!=null&&i<a.length();i++){JSONObject c=a.optJSONObject(i); if(c==null)continue;
                String b=c.optString("base","").trim().replaceAll("/+$",""); if(c.optString("usuario","").length()>0&&c.optString("clave","").length()>0&&b.matches("https?://[A-Za-z0-9.-]+(:[0-9]{2,5})?")){c.put("base",b);return c;}
            } }catch(Throwable t){} return null;
    }

    static void remember(Context c,JSONObject a){try{c.getApplicationContext().getSharedPreferences("sesion",0).edit().putString("base_"+a.optString("usuario"),a.optString("base")).apply();}catch(Throwable t){}}
    /**
     * Marks the user as the activation owner and clears any stored logout notice.
     */
    static void mark(Context c,String user){try{prefs(c).edit().putString("user",user).remove("notice").apply();}catch(Throwable t){}}

    static void begin(Context c){
        try{ verifyDue=true; sessionSeen=new Api(c.getApplicationContext()).user().length()>0; }catch(Throwable t){}
    }

    static void entered(Context c,String user,String password,boolean verified){
        try{
            if(verified){sessionSeen=true;shown=null;shownWa=null;}
            String pending=macLogin; macLogin=null;
            // Only a login that matches the pending pair becomes the owner; a verified demo user
            // starts watching instead.
            if(verified&&pending!=null&&pending.equals(user+"\n"+password))mark(c,user);
            else if(verified&&RpDemo.isDemoUser(c,user))RpApp.watch();
        }catch(Throwable t){}
    }

    static void startup(Context c){
        try{ if(!verifyDue)return; verifyDue=false;
            if(verify(c,true)==OUT)RpApp.kick(); else RpApp.watch(); }catch(Throwable t){}
    }

    static void foreground(Context c){check(c,false);}

    static void check(Context c,boolean force){
        try{
            // Skips while a check is running, or while the startup verify is pending unless
            // forced.
            if(checking||(verifyDue&&!force))return;
            final Context app=c.getApplicationContext();
            Api api=new Api(app);
            String user=api.user(); if(user.length()==0)return;
            boolean owner=user.equals(prefs(app).getString("user","")), demo=!owner&&RpDemo.isDemoUser(app,user);
            if(!owner&&!demo)return;
            long now=System.currentTimeMillis();
            boolean due=force||now-lastVerify>=(demo?DEMO_MS:FOREGROUND_MS);
            // RpDemo.passed can make a demo check due before its interval ends.
            if(!due&&demo&&RpDemo.passed(app,now))due=true;
            // A forced check skips the retry spacing.
            if(!force&&(!due||now-lastTry<(demo?DEMO_RETRY_MS:RETRY_MS)))return;
            lastTry=now;
            // checking is set before the thread starts and cleared in its finally, so a failed
            // verify cannot block later checks.
            checking=true; Thread t=new Thread(new Runnable(){public void run(){boolean stop=false;
                try{ if(verify(app,false)==OUT)stop=true; }catch(Throwable th){}
                finally{checking=false; if(stop)RpApp.kick(); else RpApp.watch();} }},"rp-mac");
            t.setDaemon(true); t.start();
        }catch(Throwable t){checking=false;}
    }

    /**
     * When claim is true, a different active account replaces the stored credentials; startup is
     * the only caller here that passes true.
     */
    static int verify(Context c,boolean claim){
        try{
        Context app=c.getApplicationContext(); SharedPreferences p=prefs(app);
        String owner=p.getString("user",""); Api api=new Api(app); String current=api.user();
        // A stored owner that no longer matches the logged-in user is forgotten, so a separate
        // manual login is not checked against the device.
        if(owner.length()>0&&!owner.equals(current)){p.edit().remove("user").apply();owner="";}
        if(owner.length()==0){
            return RpDemo.isDemoUser(app,current)?RpDemo.verify(app):SAME;
        }
        // No answer returns SAME, so a network failure never logs out, and lastVerify advances
        // only when an answer arrives.
        JSONObject o=ask(app,5000,8000); if(o==null)return SAME; lastVerify=System.currentTimeMillis(); String s=o.optString("estado","");
        if("activo".equals(s)){
            JSONObject a=account(o);
            if(a!=null){ String u=a.optString("usuario"), k=a.optString("clave");
                // When the credentials already match, only the saved base is refreshed.
                if(u.equals(api.user())&&k.equals(api.password()))remember(app,a);
                else if(claim){ api.credentials(u,k); remember(app,a); mark(app,u); return SWITCHED; }
            }
        } else if("vencido".equals(s)||"sin_registrar".equals(s)){
            // Logs out, drops the owner and keeps the server's mensaje as the notice.
            api.logout(); p.edit().remove("user").putString("notice",o.optString("mensaje","")).apply();
            return OUT;
        }
        return SAME;
        }catch(Throwable t){return SAME;}
    }
}
