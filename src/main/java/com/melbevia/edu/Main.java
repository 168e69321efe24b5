/*
 * A single-activity Android app whose whole layout is built in code: a header, a three-button tab
 * bar, and a scrolling body that show() rebuilds as a book search, a saved reading list or a focus
 * timer. Saved books are stored as a JSON array string and the timer's end time as a millisecond
 * timestamp in the "study" preferences, so both outlast restarts. A search sends an HTTP request
 * on a background thread and posts the results back to the UI thread, where the generation counter
 * drops answers that belong to an earlier screen or query.
 */
package com.melbevia.edu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {
    /**
     * Base URL that open() and the search API request both put in front of their paths; the "site"
     * system property points it elsewhere, such as a stand-in on this machine.
     */
    final String site=System.getProperty("site","https://library.example");
    final int ink=0xff17243f,blue=0xff394ccc,gray=0xff52637d;
    // gen is bumped on every screen change or new search so that late network results are dropped
    LinearLayout root,body,results;EditText query;SharedPreferences prefs;JSONArray saved;boolean ar;int gen=0,tab=0;long finish;TextView timer;String last="";
    /**
     * Main-looper handler, so the tick loop's postDelayed calls run on the UI thread and may
     * update the timer view. The tick runnable rounds the remaining milliseconds up to whole
     * seconds: 1500 ms left gives (1500+999)/1000 = 2, shown as 00:02. When finish is 0 it shows
     * 1500 s (25:00) and does not repost.
     */
    Handler handler=new Handler(Looper.getMainLooper());
    // Shows the remaining focus time and re-posts itself every half second while a session is running
    Runnable tick=new Runnable(){public void run(){if(timer==null)return;long left=finish==0?1500:Math.max(0,(finish-System.currentTimeMillis()+999)/1000);timer.setText(left==0?t("أحسنت!","Well done!"):String.format(Locale.US,"%02d:%02d",left/60,left%60));if(left>0&&finish!=0)handler.postDelayed(this,500);}};

    /**
     * Returns the Arabic string when onCreate found the device language to be "ar", and the
     * English one otherwise.
     */
    String t(String a,String e){return ar?a:e;}
    /**
     * Converts dp to pixels; at density 2.0, d(12) returns 24.
     */
    int d(int p){return Math.round(getResources().getDisplayMetrics().density*p);}
    void bg(View v,int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(d(r));v.setBackground(g);}
    /**
     * A null parent leaves the caller to attach the layout, as happens for root and body.
     */
    LinearLayout box(LinearLayout parent,boolean h){LinearLayout l=new LinearLayout(this);l.setOrientation(h?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);l.setGravity(Gravity.CENTER_VERTICAL);if(parent!=null)parent.addView(l,MATCH_PARENT,WRAP_CONTENT);return l;}
    TextView text(LinearLayout p,String s,int sp,int c,boolean b){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(c);v.setPadding(d(6),d(7),d(6),d(7));if(b)v.setTypeface(Typeface.DEFAULT_BOLD);p.addView(v,MATCH_PARENT,WRAP_CONTENT);return v;}
    /**
     * In a horizontal row each button gets width 0 and weight 1, so the buttons split the row
     * evenly. In a vertical parent a button spans the full width.
     */
    Button button(LinearLayout p,String s,boolean primary,View.OnClickListener c){Button b=new Button(this);b.setAllCaps(false);b.setText(s);b.setTextSize(14);b.setTextColor(primary?Color.WHITE:blue);b.setPadding(d(5),d(9),d(5),d(9));b.setMinWidth(0);b.setMinimumHeight(d(48));bg(b,primary?blue:0xffe7ebff,14);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(p.getOrientation()==LinearLayout.HORIZONTAL?0:MATCH_PARENT,WRAP_CONTENT,p.getOrientation()==LinearLayout.HORIZONTAL?1:0);lp.setMargins(d(3),d(5),d(3),d(5));p.addView(b,lp);b.setOnClickListener(c);return b;}

    /**
     * If the stored list is malformed, the saved list falls back to empty. A stored "until"
     * restores a focus session that was running, and a saved instance state restores the tab and
     * the typed query.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);ar=Locale.getDefault().getLanguage().equals("ar");prefs=getSharedPreferences("study",MODE_PRIVATE);try{saved=new JSONArray(prefs.getString("books","[]"));}catch(Exception e){saved=new JSONArray();}finish=prefs.getLong("until",0);if(state!=null){tab=state.getInt("tab");last=state.getString("q","");}
        root=box(null,false);root.setGravity(Gravity.TOP);root.setBackgroundColor(0xfff5f7fc);setContentView(root);
        // Pads the root by the system bar insets, which keeps content clear of the status and
        // navigation bars.
        root.setOnApplyWindowInsetsListener((v,w)->{v.setPadding(d(12),w.getSystemWindowInsetTop()+d(8),d(12),w.getSystemWindowInsetBottom());return w;});
        LinearLayout head=box(root,true);ImageView logo=new ImageView(this);logo.setImageResource(getApplicationInfo().icon);head.addView(logo,d(40),d(40));text(head,"Open Shelf",24,ink,true);
        // The tab row must stay root's second child, because show() finds these buttons through
        // root.getChildAt(1).
        LinearLayout nav=box(root,true);String[] items={t("المكتبة","Library"),t("محفوظاتي","Saved"),t("تركيز","Focus")};for(int i=0;i<3;i++){int index=i;button(nav,items[i],false,v->show(index));}
        // A height of 0 with weight 1 lets the scroll view fill the space left under the header
        // and tabs.
        ScrollView scroll=new ScrollView(this);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));body=box(null,false);scroll.addView(body,MATCH_PARENT,WRAP_CONTENT);show(tab);
    }
    /**
     * Saves the live field text on the Library tab, and the last remembered query on the other
     * tabs.
     */
    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putInt("tab",tab);state.putString("q",query!=null?query.getText().toString():last);}

    /**
     * Saves the typed query before the field is dropped. Increasing gen makes any pending search
     * ignore its result. Clearing timer and removing callbacks stops the tick loop from updating a
     * detached view. Next the tab buttons are restyled to highlight the chosen index. For index 1,
     * the saved list is drawn from the end of the array, so the most recently saved book shows
     * first. The Library branch puts back the last query and searches at once.
     */
    void show(int index){if(query!=null)last=query.getText().toString();query=null;tab=index;gen++;body.removeAllViews();timer=null;handler.removeCallbacks(tick);((ScrollView)body.getParent()).scrollTo(0,0);for(int i=0;i<3;i++){Button b=(Button)((LinearLayout)root.getChildAt(1)).getChildAt(i);bg(b,index==i?blue:0xffe7ebff,14);b.setTextColor(index==i?Color.WHITE:blue);b.setSelected(index==i);}
        // Start sets finish to 25 minutes from now, and Reset sets it to 0. Either way clock()
        // stores the value and redraws. The direct tick.run() shows the time at once and resumes a
        // countdown that was already running.
        if(index==2){text(body,t("جلسة مذاكرة","Study session"),23,ink,true);timer=text(body,"25:00",52,blue,true);timer.setGravity(Gravity.CENTER);button(body,t("ابدأ ٢٥ دقيقة","Start 25 minutes"),true,v->{finish=System.currentTimeMillis()+25*60*1000;clock();});button(body,t("إعادة الضبط","Reset"),false,v->{finish=0;clock();});tick.run();
            text(body,t("اختبر نفسك بعد المذاكرة","Test yourself after studying"),17,ink,true);button(body,t("امتحانات تدريبية","Practice tests"),false,v->open("/exams/"+t("ar","en")));
        } else if(index==1){text(body,t("قائمة القراءة","Reading list"),22,ink,true);results=box(body,false);if(saved.length()==0)text(results,t("احفظ كتابًا من المكتبة لتجده هنا.","Save a book in Library to see it here."),16,gray,false);for(int j=saved.length()-1;j>=0;j--)card(saved.optJSONObject(j));
        } else {text(body,t("ابحث عن كتاب","Find a book"),22,ink,true);query=new EditText(this);query.setSingleLine();query.setText(last);query.setHint(t("عنوان أو مؤلف أو معرّف","Title, author or ID"));query.setTextColor(ink);query.setHintTextColor(gray);query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);body.addView(query,MATCH_PARENT,WRAP_CONTENT);query.setOnEditorActionListener((v,id,e)->{search();return true;});LinearLayout row=box(body,true);button(row,t("بحث","Search"),true,v->search());button(row,t("كل الأقسام","All collections"),false,v->open("/collections"));results=box(body,false);search();}}

    /**
     * Removing pending ticks before running again keeps only one half-second loop posting at a
     * time.
     */
    void clock(){prefs.edit().putLong("until",finish).apply();handler.removeCallbacks(tick);tick.run();}
    /**
     * Increasing gen here makes a search that finishes later return early instead of touching this
     * activity's views.
     */
    @Override protected void onDestroy(){gen++;handler.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Shows a toast instead of crashing when no app can handle the web link.
     */
    void open(String path){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(site+path)));}catch(ActivityNotFoundException e){Toast.makeText(this,t("يتطلب متصفحًا","Browser required"),Toast.LENGTH_SHORT).show();}}
    /**
     * Linear scan that returns the position of the first saved book with this id, or -1 if there
     * is none.
     */
    int index(String id){for(int i=0;i<saved.length();i++)if(saved.optJSONObject(i).optString("id").equals(id))return i;return -1;}
    String label(String id){return index(id)<0?t("حفظ","Save"):t("إزالة","Remove");}
    /**
     * Cards are skipped for null books or books without an id, so every saved entry has an id.
     * Readable books open /read/<id> and others open /books/<id>, with the id URL-encoded. The
     * toggle either removes the entry or appends the whole book object, then writes the array
     * back. On the Saved tab show(1) rebuilds the list so a removed card disappears; elsewhere
     * only the button label changes.
     */
    void card(JSONObject book){if(book==null)return;String id=book.optString("id");if(id.isEmpty())return;LinearLayout card=box(results,false);bg(card,Color.WHITE,18);card.setPadding(d(10),d(9),d(10),d(9));((LinearLayout.LayoutParams)card.getLayoutParams()).topMargin=d(10);text(card,book.optString("title"),17,ink,true).setMaxLines(4);text(card,book.optString("author")+" · "+book.optString("language"),14,gray,false).setMaxLines(2);LinearLayout action=box(card,true);boolean readable=book.optBoolean("readable");button(action,t(readable?"قراءة":"التفاصيل",readable?"Read":"Details"),true,v->open((readable?"/read/":"/books/")+Uri.encode(id)));button(action,label(id),false,v->{int index=index(id);if(index>=0)saved.remove(index);else saved.put(book);prefs.edit().putString("books",saved.toString()).apply();if(tab==1)show(1);else ((Button)v).setText(label(id));});}

    /**
     * The token records this search's gen value. If another search or a tab change raises gen from
     * 5 to 6, the result tagged 5 is dropped. An empty query asks for the "open" category, and any
     * other query asks for "all". If the total is larger than the items returned (at most 16
     * requested), a browser link to the full results is added. Any failure, such as a network
     * error, an HTTP error status or JSON without "items", shows the offline message with a retry
     * button.
     */
    void search(){int token=++gen;String q=query.getText().toString().trim();results.removeAllViews();text(results,t("جارٍ البحث…","Searching…"),16,gray,false);new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(site+"/api/collections?category="+(q.isEmpty()?"open":"all")+"&limit=16&q="+Uri.encode(q)).openConnection();c.setConnectTimeout(12000);c.setReadTimeout(18000);c.setInstanceFollowRedirects(false);StringBuilder data=new StringBuilder();try(BufferedReader reader=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"))){String line;while((line=reader.readLine())!=null)data.append(line);}JSONObject json=new JSONObject(data.toString());JSONArray items=json.getJSONArray("items");runOnUiThread(()->{if(gen!=token)return;results.removeAllViews();text(results,q.isEmpty()?t("للقراءة الآن","Read now"):t("عدد النتائج ","Matches · ")+json.optInt("total"),16,gray,true);for(int i=0;i<items.length();i++)card(items.optJSONObject(i));if(json.optInt("total")>items.length())button(results,t("كل النتائج في المتصفح","All results in browser"),false,v->open("/collections?category="+(q.isEmpty()?"open":"all")+"&q="+Uri.encode(q)));});}catch(Exception e){runOnUiThread(()->{if(gen!=token)return;results.removeAllViews();text(results,t("تعذّر الاتصال. المحفوظات والمؤقّت متاحان.","Unable to connect. Saved titles and Focus are available."),16,gray,false);button(results,t("حاول مجددًا","Try again"),false,v->search());});}finally{if(c!=null)c.disconnect();}}).start();}
}
