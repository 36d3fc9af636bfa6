/*
 * Builds a login panel that stacks three inflated layouts (login, registration and password
 * recovery) in one RelativeLayout and switches between them by visibility. Each form checks its
 * input locally, then a request method builds a signed GET URL and passes the server reply to one
 * shared Handler, which parses the JSON and branches on its "type" field. A successful login or
 * registration saves the credentials to SharedPreferences, fills the static User fields and calls
 * the registered onBackUser listener. A recovery reply opens a dialog that sends a new password,
 * and saved credentials start a login from the constructor.
 */
package com.Renvomex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.joda.time.Instant;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserLogin extends RelativeLayout {
	private Context context;
	private EditText et_name;
	private EditText et_pswd;
	private Button bt_login;
	private TextView tz_zhmm;
	private TextView tz_mfzz;
	//注册
	private EditText register_name;
	private EditText register_pswd;
	private EditText register_pswd1;
	private Button register_register;
	private View user_register;
	//找回密码
	private EditText find_name;
	private Button bt_find;
	private TextView find_tzdl;
	private View findpswd;
	
	private TextView tz_dl;
	/**
	 * Holds the new-password dialog; a fresh one is built for each recovery reply.
	 */
	private AlertDialog alertDialog;
	
	public UserLogin(Context cont) {
		super(cont);
		context = cont;
		// All three panels share these params and overlap as children of the same RelativeLayout,
		// which is why only one is kept visible.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = LayoutInflater.from(context);
		user_login = inflater.inflate(R.layout.login, null);
		user_register = inflater.inflate(R.layout.register, null);
		findpswd = inflater.inflate(R.layout.findpswd, null);
		
		// Only the login panel starts visible; each listener in initView pairs one show with one
		// hide, so at most one panel is shown.
		user_register.setVisibility(View.GONE);
		findpswd.setVisibility(GONE);
		
		addView(user_login, lp);
		addView(user_register, lp);
		addView(findpswd, lp);
		// initView must run before getuserinfo, because getuserinfo writes into et_name and
		// et_pswd, which stay null until they are looked up there.
		initView();
		getuserinfo();
	}

	private View user_login;
	
	/**
	 * Reads the credentials saved after the last successful login or registration; missing keys
	 * come back as empty strings, and login starts only when both are non-empty, without the
	 * progress indicator the button shows.
	 */
	public void getuserinfo(){
		SharedPreferences sp= context.getSharedPreferences("com.e4a.runtime.android.mainActivity", Context.MODE_PRIVATE);  
		String name=sp.getString("用户账号", "");
		String pswd=sp.getString("用户密码", ""); 
		et_name.setText(name);
		et_pswd.setText(pswd);
		if(et_name.getText().toString().length()>0&&et_pswd.getText().toString().length()>0){
			login();
		}
	}
	
	public void initView() {
		// The lookups can reach views in all three layouts because the layouts were added as
		// children before initView runs.
		et_name = this.findViewById(R.id.user_name);
		et_pswd = this.findViewById(R.id.user_pswd);
		bt_login = this.findViewById(R.id.user_login);
		
		tz_zhmm = this.findViewById(R.id.tz_zhmm);
		tz_mfzz = this.findViewById(R.id.tz_mfzz);
		
		register_name = this.findViewById(R.id.register_name);
		register_pswd = this.findViewById(R.id.register_pswd);
		register_pswd1 = this.findViewById(R.id.register_pswd1);
		register_register = this.findViewById(R.id.register_register);
		tz_dl = this.findViewById(R.id.tz_dl);
		
		find_name = this.findViewById(R.id.find_name);
		bt_find = this.findViewById(R.id.bt_find);
		find_tzdl = this.findViewById(R.id.find_tzdl);
		bt_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// These are emptiness checks only, so a one-character account or password is still
				// sent.
				if(et_name.getText().toString().length()==0){
					Show.showToast(context, "账号不能为空");
				}else if(et_pswd.getText().toString().length()==0){
					Show.showToast(context, "密码不能为空");
				}else{
					Show.showProgress(context, "正在登录");
					login();
				}
			}
		});
		
		register_register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both fields need at least six characters: "abc12" has length 5 and is rejected
				// before the match check runs.
				if(register_name.getText().toString().length()<6){
					Show.showToast(context, "账号过于简单，请输入至少6位账号");
				}else if(register_pswd.getText().toString().length()<6){
					Show.showToast(context, "密码过于简单，请输入至少6位密码");
				}else if(!register_pswd.getText().toString().equals(register_pswd1.getText().toString())){
					Show.showToast(context, "两次输入的密码不相同，请重新输入");
				}else{
					Show.showProgress(context, "正在注册");
					register();
				}
			}
		});
		
		bt_find.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(find_name.getText().toString().length()==0){
					Show.showToast(context, "请输入账号");
				}else {
					Show.showProgress(context, "请稍后");
					findpswd();
				}
			}
		});
		
		tz_zhmm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				user_login.setVisibility(View.GONE);
				findpswd.setVisibility(View.VISIBLE);
			}
		});

		tz_mfzz.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				user_login.setVisibility(View.GONE);
				user_register.setVisibility(View.VISIBLE);
			}
		});
		
		tz_dl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the registration panel is hidden, because the recovery panel cannot be
				// visible while registration is shown.
				user_login.setVisibility(View.VISIBLE);
				user_register.setVisibility(View.GONE);
			}
		});
		find_tzdl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				user_login.setVisibility(View.VISIBLE);
				findpswd.setVisibility(View.GONE);
			}
		});
	}
	
	//URL参数编码，避免特殊字符破坏请求
	private static String encode(String value){
		// Percent-encodes with UTF-8, so "a b&c" becomes "a+b%26c" and cannot split into extra
		// query parameters; if the charset were unsupported, the raw value would be sent.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Sends type=1 with the entered name and password, plus the device ID, a timestamp in whole
	 * seconds and a signature over that timestamp; the reply is not parsed here but forwarded to
	 * handler.
	 */
	public void login(){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) ;	    	  
		mHttp http = new mHttp();
		// Integer division truncates to seconds: 12,345,678 ms gives t = 12345, and the same
		// string is both sent as t and signed.
		long t = new Instant().getMillis()/1000;
		String url = "https://203.0.113.10/user/user.php?type=1&username="+encode(et_name.getText().toString())+"&password="+encode(et_pswd.getText().toString())+"&imei="+tm.getDeviceId()+"&t="+t+"&sign="+Sign.getsign(context, String.valueOf(t));
		http.url(url);
		http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
			
			@Override
			public void onError() {
				// On failure the progress dialog is dismissed here, because handler never receives
				// a message.
				Show.dismiss();
				Show.showToast(context, "加载失败，请稍后重试");
			}
			
			@Override
			public void on200(String result) throws JSONException {
				// Routing the body through handler moves parsing and all view updates onto the
				// thread whose looper the handler was created with while this view was
				// constructed.
				Message ms = handler.obtainMessage();
				ms.obj = result;
				handler.sendMessage(ms);
			}
		});
	}
	
	/**
	 * Same request shape as login, with type=2 and the registration fields; the confirmation field
	 * is not sent.
	 */
	public void register(){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) ;	    	  
		mHttp http = new mHttp();
		long t = new Instant().getMillis()/1000;
		String url = "https://203.0.113.10/user/user.php?type=2&username="+encode(register_name.getText().toString())+"&password="+encode(register_pswd.getText().toString())+"&imei="+tm.getDeviceId()+"&t="+t+"&sign="+Sign.getsign(context, String.valueOf(t));
		http.url(url);
		http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
			
			@Override
			public void onError() {
				Show.dismiss();
				Show.showToast(context, "加载失败，请稍后重试");
			}
			
			@Override
			public void on200(String result) throws JSONException {
				Message ms = handler.obtainMessage();
				ms.obj = result;
				handler.sendMessage(ms);
			}
		});
	}
	
	/**
	 * type=3 sends only the account name; a successful reply must carry a userid, which the
	 * handler later passes to uppswd.
	 */
	public void findpswd(){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) ;	    	  
		mHttp http = new mHttp();
		long t = new Instant().getMillis()/1000;
		String url = "https://203.0.113.10/user/user.php?type=3&username="+encode(find_name.getText().toString())+"&imei="+tm.getDeviceId()+"&t="+t+"&sign="+Sign.getsign(context, String.valueOf(t));
		http.url(url);
		http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
			
			@Override
			public void onError() {
				Show.dismiss();
				Show.showToast(context, "加载失败，请稍后重试");
			}
			
			@Override
			public void on200(String result) throws JSONException {
				Message ms = handler.obtainMessage();
				ms.obj = result;
				handler.sendMessage(ms);
			}
		});
	}
	
	/**
	 * type=4 identifies the account by the userid from the recovery reply rather than by name, and
	 * sends the new password.
	 */
	public void uppswd(String uid,String password){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) ;	    	  
		mHttp http = new mHttp();
		long t = new Instant().getMillis()/1000;
		String url = "https://203.0.113.10/user/user.php?type=4&password="+encode(password)+"&userid="+encode(uid)+"&imei="+tm.getDeviceId()+"&t="+t+"&sign="+Sign.getsign(context, String.valueOf(t));
		http.url(url);
		http.setOnHttpCallBack(new mHttp.onHttpCallBack() {
			
			@Override
			public void onError() {
				Show.dismiss();
				Show.showToast(context, "加载失败，请稍后重试");
			}
			
			@Override
			public void on200(String result) throws JSONException {
				Message ms = handler.obtainMessage();
				ms.obj = result;
				handler.sendMessage(ms);
			}
		});
	}
	
	/**
	 * Handles the replies to all four requests, telling them apart only by the JSON "type" field
	 * rather than by which method sent them.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Dismissal comes first so the progress dialog closes even when parsing fails below.
			Show.dismiss();
			try {
				JSONObject ob = new JSONObject(msg.obj.toString());
				// A missing "cod", "type" or "msg" makes get throw JSONException, which lands in
				// the catch without any message to the user.
				String cod = ob.get("cod").toString();
				String type = ob.get("type").toString();
				String err = ob.get("msg").toString();
				//请求成功
				if("0".equals(cod)){
					if("1".equals(type)){
						SharedPreferences sp= context.getSharedPreferences("com.e4a.runtime.android.mainActivity", Context.MODE_PRIVATE);  
						SharedPreferences.Editor editor = sp.edit();
						// The login form's values are saved, and getuserinfo reads them back on
						// the next construction.
						editor.putString("用户账号", et_name.getText().toString());
						editor.putString("用户密码", et_pswd.getText().toString());
						editor.commit();
						
						User.setUsername(ob.get("username").toString());
						User.setVip(ob.get("vip").toString());
						User.setJifen(ob.get("jifen").toString());
						User.setUsertime(ob.get("time").toString());
						User.setLogin(ob.get("login").toString());
						User.setUserid(ob.get("userid").toString());
						User.setToken(ob.get("token").toString());
						// onBackUser must be set through setOnbackUser before a success reply
						// arrives, because it is called without a null check.
						onBackUser.back();//反馈登陆成功
					}else if("2".equals(type)){
						
						SharedPreferences sp= context.getSharedPreferences("com.e4a.runtime.android.mainActivity", Context.MODE_PRIVATE);  
						SharedPreferences.Editor editor = sp.edit();
						// After registration the registration form's values are saved, so the next
						// construction logs in with the new account.
						editor.putString("用户账号", register_name.getText().toString());
						editor.putString("用户密码", register_pswd.getText().toString());
						editor.commit();
						
						User.setUsername(ob.get("username").toString());
						User.setVip(ob.get("vip").toString());
						User.setJifen(ob.get("jifen").toString());
						User.setUsertime(ob.get("time").toString());
						User.setLogin(ob.get("login").toString());
						User.setUserid(ob.get("userid").toString());
						User.setToken(ob.get("token").toString());
						onBackUser.back();//反馈登陆成功
					}else if("3".equals(type)){
						// userid is final so the click listener below can pass it to uppswd.
						final String userid = ob.get("userid").toString();
						//找回密码
						alertDialog = new AlertDialog.Builder(context)
								.setTitle("提示").setMessage(err).setView(R.layout.uppswd).create();
						// The lookups follow show() because the dialog installs the uppswd layout
						// only when shown; before that they return null.
						alertDialog.show();
						final EditText new_pswd = alertDialog.findViewById(R.id.new_pswd);
						Button bt_new = alertDialog.findViewById(R.id.bt_new);
						bt_new.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Same six-character minimum as registration; the dialog is not
								// dismissed here, and the reply to uppswd comes back through this
								// handler.
								if(new_pswd.getText().toString().length()<6){
									Show.showToast(context, "密码过于简单，请输入至少6位密码");
								}else{
									uppswd(userid, new_pswd.getText().toString());
								}
							}
						});
					}else{
						// Any successful type other than 1, 2 or 3 only shows msg in a dialog.
						Show.showDialog(context, "提示", err);
					}
				}else{
					//请求失败
					Show.showDialog(context, "提示", err);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Callback fired after a successful login or registration, once User has been filled.
	 */
	interface onBackUser{///声明一个接口
		public void back();
	}
	private onBackUser onBackUser;
	public void setOnbackUser(onBackUser onlogin){
		this.onBackUser = onlogin;
	}
}
