/*
 * Shows a pager with a grid of movie results and a page of tag buttons, then fetches movie lists
 * as JSON and appends them to the grid. A tag tap, the search button or Enter sets the shared tag
 * field, retitles the first tab and starts a refresh. onRefresh and onListLoad use tag to pick
 * get_Hot, search or get_tags, and build the URL from the running start offset. Each fetcher
 * parses its reply into the img, name and id arrays and posts a message to handler. The handler
 * copies those arrays into listData through initData and updates the grid. Tapping a grid item
 * opens the details activity with that row's values.
 */
package com.Renvomex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.mylhyl.crlayout.SwipeRefreshAdapterView;
import com.mylhyl.crlayout.SwipeRefreshRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class movieList extends RelativeLayout {
	private View view;
	private Context context;
	private SwipeRefreshRecyclerView recyclerview;
	private mHttp mHttp=new mHttp();
	private myadapter myadapter=new myadapter();
	/**
	 * Parse buffers: each fetcher fills these parallel arrays with one entry per movie, and index
	 * i in each describes the same movie. initData reads them after the handler gets a success
	 * message.
	 */
	private String[] img;
	private String[] name;
	private String[] id;
	private TabLayout tab;
	private EditText et_name;
	private ImageButton search;
	private ViewPager viewpager;
	/**
	 * Index 0 is rewritten to the current tag or the search marker, so the first tab names what
	 * the grid shows. Index 1 never changes.
	 */
	private String[] tabTitle=new String[] {"热门","分类"};
	private AdapterViewpager adapterViewpager;
	private InputMethodManager imm;
	/**
	 * Offset of the page last requested; onRefresh resets it to 0.
	 */
	private int start=0;
	/**
	 * Selects the data source: "热门" picks get_Hot, "搜索" picks search, and any other value is
	 * treated as a tag name for get_tags.
	 */
	private String tag="热门";
	/**
	 * Encoded search text from the last refresh, reused by load-more requests.
	 */
	private String query="";
	private RecyclerView tag1;
	private RecyclerView tag2;
	private String[] tag1list=new String[]{"热门","爱情","喜剧","动画","科幻","剧情","动作","经典","青春","悬疑","犯罪","惊悚","文艺","纪录片","励志","搞笑","恐怖","战争","短片","魔幻","黑色幽默","传记",RC4.decry_RC4("64abbe6acebe", "strkey"),"动画短片","感人","暴力","音乐","童年","家庭","女性","黑帮","同志","浪漫","史诗","童话"};
	private String[] tag2list=new String[]{"美国","日本","香港","英国","中国","法国","韩国","台湾","德国","意大利","内地","泰国","西班牙","印度","中国大陆","欧洲","加拿大","澳大利亚","俄罗斯","伊朗","巴西","瑞典","爱尔兰","波兰","丹麦","捷克","阿根廷","比利时","墨西哥","奥地利","荷兰","新西兰","土耳其","匈牙利","新加坡"};
	/**
	 * Rows shown by the grid, one map per movie with keys img, name and id. Pages are appended,
	 * and only onRefresh clears it.
	 */
	private List<Map<String, String>> listData = new ArrayList<>();
	
	
	public movieList(Context context) {
		super(context);
		this.context=context;
		imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		view=LayoutInflater.from(context).inflate(R.layout.movielist,null);
		this.addView(view);
		// initView must run before get: it builds the pager, which assigns recyclerview, and get
		// calls methods on that field.
		initView();
		get();
	}
	
	public void get(){
		recyclerview.setAdapter(myadapter);
		recyclerview.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The list is emptied and the offset reset before the request, so a refresh
				// replaces the rows instead of appending to them.
				listData.clear();
				myadapter.notifyDataSetChanged();
				start=0;
				if("热门".equals(tag)){
					get_Hot("https://movie.douban.com/j/search_subjects?type=movie&tag=%E7%83%AD%E9%97%A8&sort=recommend&page_limit=20&page_start=0");
				}else if("搜索".equals(tag)){
					// The submitted text is kept encoded, so load-more asks for the same search.
					query=Uri.encode(et_name.getText().toString());
					search("https://m.douban.com/rexxar/api/v2/search?q="+query);
				}else{
					// Any other tag value goes into the tags parameter exactly as it is.
					get_tags("https://movie.douban.com/j/new_search_subjects?sort=U&range=0,10&start=0&tags="+tag);
				}
			}
		});
		recyclerview.setOnListLoadListener(new SwipeRefreshAdapterView.OnListLoadListener() {
			@Override
			public void onListLoad() {
				// start is the running offset. It moves in steps of 20 to match page_limit=20, so the
				// second load asks for page_start=20 and the third for 40.
				start+=20;
				if("热门".equals(tag)){
					get_Hot("https://movie.douban.com/j/search_subjects?type=movie&tag=%E7%83%AD%E9%97%A8&sort=recommend&page_limit=20&page_start="+start);
				}else if("搜索".equals(tag)){
					search("https://m.douban.com/rexxar/api/v2/search?q="+query+"&start="+start);
				}else{
					get_tags("https://movie.douban.com/j/new_search_subjects?sort=U&range=0,10&tags="+tag+"&start="+start);
				}
			}
		});
	}
	
	/**
	 * Loads only when nothing is shown yet, so calling this again after data has arrived does not
	 * reload it.
	 */
	public void refresh(){
		if(listData.size()==0){
			recyclerview.autoRefresh();
		}
	}
	
	
	public void initView(){
		tab=findViewById(R.id.tab);
		et_name=findViewById(R.id.name);
		search=findViewById(R.id.search);
		viewpager=findViewById(R.id.viewpager);
		adapterViewpager=new AdapterViewpager();
		viewpager.setAdapter(adapterViewpager);
		tab.setupWithViewPager(viewpager);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search marker makes onRefresh run search with the field's text. Tab 0 is
				// retitled and selected before autoRefresh starts the load.
				tag="搜索";
				tabTitle[0]=tag;
				adapterViewpager.notifyDataSetChanged();
				viewpager.setCurrentItem(0);
				recyclerview.autoRefresh();
				// Toggles the soft keyboard so it is hidden once the search is submitted.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		et_name.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter submits, so the matching key-up does not start a
				// second search. Returning true consumes the event.
				if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
					tag="搜索";
					tabTitle[0]=tag;
					adapterViewpager.notifyDataSetChanged();
					viewpager.setCurrentItem(0);
					recyclerview.autoRefresh();
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
	}
	/**
	 * Holds two pages built once: the result grid and the tag page. Its constructor also sets the
	 * outer recyclerview, tag1 and tag2, so it must be created before those fields are used.
	 */
	private class AdapterViewpager extends PagerAdapter{
		private List<View> mViewList = new ArrayList<>();
		public AdapterViewpager(){
			LayoutInflater inflater = LayoutInflater.from(context);
			View view1 = inflater.inflate(R.layout.pager1,null);
			View view2 = inflater.inflate(R.layout.pager2,null);
			recyclerview=view1.findViewById(R.id.recyclerview);
			// Three columns for results; the two tag grids use five.
			recyclerview.setLayoutManager(new GridLayoutManager(context, 3,GridLayoutManager.VERTICAL,false));
			tag1=view2.findViewById(R.id.tag1);
			tag1.setLayoutManager(new GridLayoutManager(context, 5,GridLayoutManager.VERTICAL,false));
			tag1.setAdapter(new tagadapter(tag1list));
			tag2=view2.findViewById(R.id.tag2);
			tag2.setLayoutManager(new GridLayoutManager(context, 5,GridLayoutManager.VERTICAL,false));
			tag2.setAdapter(new tagadapter(tag2list));
			mViewList.add(view1);
			mViewList.add(view2);
		}
		@Override
		public int getCount() {
			return mViewList.size();
		}
		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			// Pages are never re-inflated. The stored view is added back and also serves as the
			// page key, which isViewFromObject checks by identity.
			viewGroup.addView(mViewList.get(position));
			return mViewList.get(position);
		}
		@Override
		public void destroyItem(ViewGroup viewGroup, int position,Object object) {
			viewGroup.removeView(mViewList.get(position));
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Read again whenever the pager's data changes, so a new tag or search shows in tab 0
			// after notifyDataSetChanged.
			return tabTitle[position];
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
	}
	/**
	 * Fetches one page of the hot list. The callback registered on the shared mHttp object reads
	 * the reply's subjects array, taking cover, title and id from each entry. It reports to
	 * handler with 0 on success or -1 when parsing or the request fails.
	 */
	public void get_Hot(String geturl){
		mHttp.url(geturl);
		mHttp.setOnHttpCallBack(new mHttp.onHttpCallBack() {
			@Override
			public void on200(String data) {
				img=null;
				name=null;
				try {
					JSONArray jsonArray=new JSONObject(data).getJSONArray("subjects");
					img=new String[jsonArray.length()];
					name=new String[jsonArray.length()];
					id=new String[jsonArray.length()];
					for(int i=0;i<jsonArray.length();i++){
						img[i]=jsonArray.getJSONObject(i).get("cover").toString();
						name[i]=jsonArray.getJSONObject(i).get("title").toString();
						id[i]=jsonArray.getJSONObject(i).get("id").toString();
					}
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
			@Override
			public void onError() {
				handler.sendEmptyMessage(-1);
			}
			
		});
	} 
	
	
	/**
	 * Same flow as get_Hot, except the movies are read from the data array.
	 */
	public void get_tags(String geturl){
		mHttp.url(geturl);
		mHttp.setOnHttpCallBack(new mHttp.onHttpCallBack() {
			@Override
			public void on200(String data) {
				try {
					JSONArray jsonArray=new JSONObject(data).getJSONArray("data");
					img=new String[jsonArray.length()];
					name=new String[jsonArray.length()];
					id=new String[jsonArray.length()];
					for(int i=0;i<jsonArray.length();i++){
						img[i]=jsonArray.getJSONObject(i).get("cover").toString();
						name[i]=jsonArray.getJSONObject(i).get("title").toString();
						id[i]=jsonArray.getJSONObject(i).get("id").toString();
					}
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
			@Override
			public void onError() {
				handler.sendEmptyMessage(-1);
			}
			
		});
	} 
	
	
	public void search(String url){
		// The search endpoint is called through OkGo with its own User-Agent header. Each entry's
		// image comes from the large field of its nested pic object.
		OkGo.get(url).headers("User-Agent", "com.douban.movie.crywolf").execute(new StringCallback() {
			@Override
			public void onSuccess(String data, Call call, Response response) {
				try {
					JSONArray jsonArray=new JSONObject(data).getJSONArray("subjects");
					img=new String[jsonArray.length()];
					name=new String[jsonArray.length()];
					id=new String[jsonArray.length()];
					for(int i=0;i<jsonArray.length();i++){
						img[i]=jsonArray.getJSONObject(i).getJSONObject("pic").getString("large");
						name[i]=jsonArray.getJSONObject(i).getString("title");
						id[i]=jsonArray.getJSONObject(i).getString("id");
					}
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				handler.sendEmptyMessage(-1);
			}
		});
	}

	
	
	/**
	 * Appends the current arrays to listData, so a load-more page follows the earlier ones; for
	 * example, two pages of 20 give 40 rows. Must run after a fetcher has filled all three arrays.
	 */
	public void initData(){
		for(int i=0;i<img.length;i++) {
			Map<String, String> map = new HashMap<>();
			map.put("img", img[i]);
			map.put("name", name[i]);
			map.put("id",id[i]);
			listData.add(map);
		}
	}
	
	// what: 0 = page loaded, -1 = load failed (page offset is stepped back)
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				initData();
				myadapter.notifyDataSetChanged();
				// Both the pull-to-refresh and the load-more indicators are cleared, since either
				// one may have started this load.
				recyclerview.setRefreshing(false);
				recyclerview.setLoading(false);
			}else if(msg.what==-1){
				// After the step back, the next load-more adds 20 again and retries the same
				// offset. For example, if the load at start=40 fails, start becomes 20 and the next load
				// asks for 40 again.
				start=start-20;
				Toast.makeText(context,"加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				myadapter.notifyDataSetChanged();
				recyclerview.setRefreshing(false);
				recyclerview.setLoading(false);
			}
		}};
		
		
		
	  private class myadapter extends RecyclerView.Adapter<myViewHolder> {

		@Override
		public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent,false);
			return new myViewHolder(view);
		}
		@Override
        @TargetApi(Build.VERSION_CODES.M)
		public void onBindViewHolder(myViewHolder holder, final int position) {
			// Rows are read from listData by position; item, textview and img come from the item
			// layout.
			holder.textview.setText(listData.get(position).get("name"));
			Glide.with(context).load(listData.get(position).get("img")).crossFade().into(holder.img);
			holder.item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click uses the position captured at bind time. It passes the row's id,
					// name and image, plus the current tag, to the details screen.
					Intent intent=new Intent(context,MovieDatailsActivity.class);
					intent.putExtra("id",listData.get(position).get("id"));
					intent.putExtra("name", listData.get(position).get("name"));
					intent.putExtra("img", listData.get(position).get("img"));
					intent.putExtra("tag",tag);
					context.startActivity(intent);
				}
			});
		}
		@Override
		public int getItemCount() {
			return listData.size();
		}
	}
	 
	
	 private class myViewHolder extends RecyclerView.ViewHolder {
		 CardView item;
		 TextView textview;
		 ImageView img;
			 public myViewHolder(View view) {
				 super(view);
				 item=view.findViewById(R.id.item);
				 textview=view.findViewById(R.id.textview);
				 img=view.findViewById(R.id.img);
			}
	    }
	 
	 
	 /**
	  * Grid of tag buttons; the same class serves both tag lists.
	  */
	 private class tagadapter extends RecyclerView.Adapter<tagViewHolder> {
		 String[] data;
		 tagadapter(String[] data){
			 this.data=data;
		 }
		@Override
		public tagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tagitem, parent,false);
			return new tagViewHolder(view);
		}

		@Override
        @TargetApi(Build.VERSION_CODES.M)
		public void onBindViewHolder(final tagViewHolder holder, int position) {
			holder.tagtitle.setText(data[position]);
			holder.tagtitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The displayed text becomes the tag, so it is the exact value sent in the
					// tags parameter. autoRefresh then runs onRefresh, which clears the old rows.
					tag=holder.tagtitle.getText().toString();
					tabTitle[0]=tag;
					adapterViewpager.notifyDataSetChanged();
					viewpager.setCurrentItem(0);
					recyclerview.autoRefresh();
				}
			});
		}
		@Override
		public int getItemCount() {
			return data.length;
		}
	}
	 
	 
	 private class tagViewHolder extends RecyclerView.ViewHolder {
		 TextView tagtitle;
		 public tagViewHolder(View view) {
			 super(view);
			 tagtitle=view.findViewById(R.id.tagtitle);
		}
	 }
}
