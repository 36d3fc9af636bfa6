/*
 * Movie details screen: it shows the name and poster passed in the starting intent, fetches
 * further details and a photo list from a web API, and spreads them over three swipeable tabs for
 * resources, synopsis and stills. The pager adapter built in initView creates the tab views,
 * including the synopsis text view and the resource list, so initView must run before setData
 * touches them. Network answers are parsed into the shared data map and photo list, then a message
 * to the handler updates the views: what 0 refreshes the text fields, what 1 refreshes the photo
 * list. Photos are requested only when the stills tab is shown while the list is empty.
 */
package com.Renvomex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDatailsActivity extends AppCompatActivity {
    private mHttp http=new mHttp();
    private TabLayout tab;
    private TextView jj;
    private ViewPager viewpager;
    private ciliList ciliList;
    private ImageView movieimg;
    private TextView moviename,movietype,moviescore,moviecountry;
    /**
     * Titles for the three pager pages, in the same order as the views the pager adapter adds.
     */
    private String[] tabTitle=new String[]{"相关资源","简介","剧照"};
    /**
     * Detail values keyed by the same labels the handler reads back; filled by the details
     * callback.
     */
    private Map<String ,String > data=new HashMap<>();
    private String id;
    /**
     * One map per still, each with the single key "img" holding its URL; both the photo adapter
     * and the page listener use its size.
     */
    List<Map<String,String>> listdata=new ArrayList<>();
    imgadapter imgadapter=new imgadapter();
    /**
     * Created on the main thread along with the activity, so its messages are handled there and
     * view updates triggered from network callbacks happen on that thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0){
                jj.setText("上映日期："+data.get("上映日期")+
                        "\n\n剧情简介：\n"+data.get("简介"));
                movietype.setText("类型："+data.get("类型"));
                moviescore.setText("评分："+data.get("评分"));
                moviecountry.setText("国家："+data.get("国家"));
            }else if (msg.what == 1){
                imgadapter.notifyDataSetChanged();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_datails);
        initView();
        Intent intent=getIntent();
        String id=intent.getStringExtra("id");
        String name=intent.getStringExtra("name");
        String img=intent.getStringExtra("img");
        String tag=intent.getStringExtra("tag");
        // Without an id nothing is loaded and the views keep their layout defaults.
        if (id!=null)
            setData(id,name,img,tag);
    }
    public void initView(){
        moviename=findViewById(R.id.moviename);
        movieimg=findViewById(R.id.movieimg);
        movietype=findViewById(R.id.movietype);
        moviescore=findViewById(R.id.moviescore);
        moviecountry=findViewById(R.id.moviecountry);
        tab=findViewById(R.id.tab);
        viewpager=findViewById(R.id.viewpager);
        viewpager.setAdapter(new AdapterViewpager());
        tab.setupWithViewPager(viewpager);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 2 is the stills tab; the empty-list check keeps a revisit from requesting
                // the photos again once they have arrived.
                if (position==2){
                    if (listdata.size()==0)
                        getImg();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    public void setData(String id,String name,String img,String type){
        // The release year is cleared first so a value from a previously shown movie is not passed
        // on to the search screen before the new details arrive.
        SetTing.pubdate="";
        this.id=id;
        getMovieData(id);
        Glide.with(this).load(img).crossFade().into(movieimg);
        movieimg.setDrawingCacheEnabled(true);
        moviename.setText(name);
        movietype.setText("类型：...");
        moviescore.setText("评分：..." );
        moviecountry.setText("国家：...");
        // These placeholders stay until handler message 0 replaces them with the fetched values.
        jj.setText("加载中...");
        if ("热门".equals(type)){
            ciliList.initData(name,0);
        }else {
            ciliList.initData(name,0);
        }
        // Clearing the photo list empties the stills tab and lets the page listener fetch the new
        // movie's photos the next time that tab is selected.
        listdata.clear();
        imgadapter.notifyDataSetChanged();
    }
    public void getMovieData(String id){
        http.url("https://api.douban.com/v2/movie/"+id+"?apikey=YOUR_API_KEY");
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String msg) throws JSONException {
                JSONObject object = new JSONObject(msg);
                JSONObject data = object.getJSONObject("attrs");
                JSONArray movie_type = data.getJSONArray("movie_type");
                JSONArray country = data.getJSONArray("country");
                JSONArray pubdate=data.getJSONArray("pubdate");
                // The first entry of the year array becomes the release year sent to the search
                // screen; getJSONArray throws when the episodes key is absent, so the year is kept
                // only for entries without episodes and cleared for those with them.
                SetTing.pubdate = data.getJSONArray("year").getString(0);
                try {
                    data.getJSONArray("episodes");
                    SetTing.pubdate = "";
                } catch (Exception e) {

                }
                // Type, country and release date are arrays joined with slashes by getMovie, and
                // the rating comes from the average field of the top-level rating object.
                MovieDatailsActivity.this.data.put("类型", getMovie(movie_type));
                MovieDatailsActivity.this.data.put("评分", object.getJSONObject("rating").getString("average"));
                MovieDatailsActivity.this.data.put("国家", getMovie(country));
                MovieDatailsActivity.this.data.put("简介", object.getString("summary"));
                MovieDatailsActivity.this.data.put("上映日期", getMovie(pubdate));
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError() {

            }
        });
    }
    //解析类型和国家
    public String getMovie(JSONArray array) throws JSONException {
        String xianshi="";
        for (int i=0;i<array.length();i++){
            if (i==array.length()-1)
                xianshi+=array.getString(i);
            else
                xianshi+=array.getString(i)+"/";
        }
        return xianshi;
    }
    public void getImg(){
        http.url("https://api.douban.com/v2/movie/subject/"+id+"/photos?apikey=YOUR_API_KEY&count=20");
        http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
            @Override
            public void on200(String s) throws JSONException {
                JSONObject object = new JSONObject(s);
                JSONArray photos = object.getJSONArray("photos");
                // Each photo URL is stored under the key "img", which the adapter and the OpenImg
                // intent both read. The answer replaces the list, so a second request sent before
                // the first returned does not show every photo twice.
                listdata.clear();
                for (int i=0;i<photos.length();i++){
                    Map<String,String> map=new HashMap<>();
                    JSONObject json = photos.getJSONObject(i);
                    map.put("img",json.getString("image"));
                    listdata.add(map);
                }
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onError() {

            }
        });
    }
    /**
     * Builds the three pages once and keeps them, so instantiateItem and destroyItem only attach
     * and detach the same view objects, and isViewFromObject can compare by identity.
     */
    private class AdapterViewpager extends PagerAdapter{
        private List<View> mViewList=new ArrayList<>();
        public AdapterViewpager() {
            // The first page stacks the play-button layout above the resource list; its button
            // opens the search screen with the shown name and the release year.
            View play_button= LayoutInflater.from(MovieDatailsActivity.this).inflate(R.layout.play_button,null,false);
            Button bt_info=play_button.findViewById(R.id.bt_info);
            bt_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(MovieDatailsActivity.this,VideoBTActivity.class);
                    intent.putExtra("q",moviename.getText());
                    intent.putExtra("pubdate",SetTing.pubdate);
                    startActivity(intent);
                }
            });
            ciliList=new ciliList(MovieDatailsActivity.this);
            LinearLayout resources=new LinearLayout(MovieDatailsActivity.this);
            resources.setOrientation(LinearLayout.VERTICAL);
            resources.addView(play_button);
            resources.addView(ciliList);
            jj=new TextView(MovieDatailsActivity.this);
            jj.setPadding(15,15,15,15);
            ListView listView=new ListView(MovieDatailsActivity.this);
            mViewList.add(resources);
            mViewList.add(jj);
            mViewList.add(listView);
            listView.setAdapter(imgadapter);
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view==o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions match tabTitle: 0 resources, 1 synopsis, 2 stills.
            return tabTitle[position];
        }
    }
    /**
     * Lists the stills from listdata, inflating a fresh item for each row and loading its URL with
     * Glide.
     */
    private class imgadapter extends BaseAdapter{

        @Override
        public int getCount() {
            return listdata.size();
        }

        @Override
        public Object getItem(int position) {
            return listdata.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View imgitem= LayoutInflater.from(MovieDatailsActivity.this).inflate(R.layout.imglistitem,viewGroup,false);
            ImageView img=imgitem.findViewById(R.id.img);
            Glide.with(MovieDatailsActivity.this).load(listdata.get(position).get("img")).crossFade().into(img);
            // position is final, so each row's click opens its own still full screen in OpenImg.
            imgitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(MovieDatailsActivity.this,OpenImg.class);
                    intent.putExtra("imgurl",listdata.get(position).get("img"));
                    startActivity(intent);
                }
            });
            return imgitem;
        }
    }
}
