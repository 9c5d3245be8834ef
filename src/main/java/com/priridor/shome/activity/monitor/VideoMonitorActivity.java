/*
 * Shows a home's door and IP cameras as radio buttons and plays the one chosen: door cameras as a
 * chain of JPEG-like frames fetched through DoorAction, IP cameras as a page in a WebView. Network
 * callbacks post result codes to mHandler, which updates the views on the thread that built the
 * activity. Door video runs as a pull loop: each decoded frame triggers the next request, a failed
 * request retries after two seconds, and a watchdog thread re-requests when no frame has arrived
 * within five seconds. interceptFlag, pullReceived and isDelay are the flags shared by these three
 * paths. Two inner dialogs add or edit a camera and reload the list when they succeed.
 */
package com.priridor.shome.activity.monitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.DoorAction;
import com.priridor.shome.api.modules.MonitorAction;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.entity.Door;
import com.priridor.shome.entity.Monitor;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.EditTextSupport;
import com.priridor.shome.widget.dialog.DialogSupport;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.shome.widget.dialog.alert.CustomAlertDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频监控
 */
@SuppressLint("HandlerLeak")
public class VideoMonitorActivity extends FrameTitleActivity implements View.OnClickListener
{

	private static final String tag = VideoMonitorActivity.class.getSimpleName();

	/**
	 * Message codes for mHandler; only their distinctness matters, and ERROR and
	 * DELETE_MONITOR_SUCCESS carry the server's message String in msg.obj.
	 */
	private static final byte LOAD_MONITOR_SUCCESS = 1;
	private static final byte GATHER_VIDEO_SUCCESS = 3;
	private static final byte GATHER_VIDEO_ERROR = 4;
	private static final byte DELETE_MONITOR_SUCCESS = 5;
	private static final byte ERROR = 118;
	private static final byte TIMEOUT = 119;

	private View rootView;

	private View mVideoLayout, mVideoLoading;
	private WebView mIpVideo;
	private RadioGroup mMyMonitor, mOtherMonitor;
	private ImageView mVideoDoorView;
	private Bitmap mVideoBitmap;

	/**
	 * Filled by the loadAllData callback and read by the LOAD_MONITOR_SUCCESS branch to rebuild
	 * the buttons; cleared before each refill, so a reload replaces rather than appends.
	 */
	private ArrayList<Door> doors;
	private ArrayList<Monitor> ipMonitors;
	private int homeId;
	private LoadingDialog mLoading;
	/**
	 * When true, gatherVideo sends nothing, which stops the door frame loop, the delayed retry and
	 * the watchdog's requests all at once; set when an IP camera is chosen or the activity is
	 * destroyed.
	 */
	private boolean interceptFlag = false;
	/**
	 * Key of the door camera last clicked; every gatherVideo call passes it to
	 * DoorAction.gatherVideo.
	 */
	private String catchKey;
	/**
	 * Set by playVideo when a non-empty frame arrives and cleared by the watchdog after each
	 * five-second check.
	 */
	private boolean pullReceived = false;// 是否收到请求
	/**
	 * True while a two-second retry is pending, so the watchdog does not send a second request
	 * during that wait.
	 */
	private boolean isDelay = false;// 是否延迟
	/**
	 * IP camera whose page is loaded; its domain limits which hosts get credentials and its
	 * password answers the auth challenge.
	 */
	private Monitor selectedMonitor;
	
	/**
	 * Matched with indexOf, so a domain that already contains this text anywhere is used unchanged
	 * and any other gets it prepended.
	 */
	private static final String HTTP_PREFIX = "http://";
	
	private AppContext appContext;
	/**
	 * 加载视屏数据回调
	 */
	private AcceptorCallback<SimpleData> loadVideoCallback = new AcceptorCallback<SimpleData>()
	{
		@Override
		public void onResult(SimpleData model) throws Exception
		{
			// Turns one door frame reply into a message: on success the "pic" field is
			// Base64-decoded into raw image bytes for playVideo, otherwise GATHER_VIDEO_ERROR
			// starts the delayed retry.
			Message msg = mHandler.obtainMessage();
			if (model.isSuccess())
			{
				msg.what = GATHER_VIDEO_SUCCESS;
				JSONObject jsonObj = new JSONObject(model.getJSON());
				String pic = jsonObj.optString("pic");
				byte[] data = Base64.decode(pic, Base64.DEFAULT);
				msg.obj = data;
			} else
			{
				msg.what = GATHER_VIDEO_ERROR;
			}
			msg.sendToTarget();
		}

		// Idle events are ignored here; a stalled frame request is caught by the watchdog thread
		// instead.
		@Override
		public void readerOrWriterIdleHandler() throws Exception
		{ 
		}
	};
	
	/**
	 * 门禁摄像头采集线程
	 */
	private Thread daemonGatherVideo = new Thread()
	{
		@Override
		public void run()
		{
			try
			{
				// Example: a frame at 3 s sets pullReceived, so at the 5 s check nothing is sent
				// and the flag is cleared; if no frame comes before 10 s, that check sends a new
				// request.
				do
				{
					Thread.sleep(5000);
					// 仅当上一个5秒内未收到画面时重新请求，检查后清除标志
					if (!pullReceived && !isDelay)
					{
						Log.e(tag, "获取猫眼数据失败, 正在重新连接中..");
						gatherVideo();
					}
					pullReceived = false;
				} while (true);
			} catch (InterruptedException e)
			{
				// onDestroy interrupts the thread, which wakes the sleep and ends the loop here.
				return;
			}
		}
	};
	
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity, and every view change below runs there.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ERROR://发送错误
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String)msg.obj);
				break;
			case LOAD_MONITOR_SUCCESS:// 加载所有数据成功
				mLoading.dismiss();
				addMyMonitorView(mMyMonitor, doors, ipMonitors);
				break;
			case GATHER_VIDEO_SUCCESS:// 采集猫眼视频成功
				byte[] videoData = (byte[]) msg.obj;
				playVideo(videoData);
				break;
			case GATHER_VIDEO_ERROR://采集视频失败, 两秒钟重新执行接口调用
				
				//显示加载屏帧
				mVideoLoading.setVisibility(View.VISIBLE);
				
				// The delayed request also runs through gatherVideo, so if interceptFlag was set
				// in the meantime nothing is sent.
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						gatherVideo();
						isDelay = false;
					}
				}, 2000);
				// Set right after posting; the runnable clears it only after two seconds, so the
				// watchdog skips its re-request for that window.
				isDelay = true;
				break;
			case TIMEOUT:// 获取信息超时
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, R.string.loading_time_out);
				break;
			case DELETE_MONITOR_SUCCESS:
				mLoading.dismiss();
				UIHelper.ToastMessage(mContext, (String)msg.obj);
				// A successful delete reloads the whole list so the removed camera's button
				// disappears.
				loadAllData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appContext = (AppContext)getApplication();
		rootView = mInflater.inflate(R.layout.video_monitor_layout, null);
		setMyContentView(rootView);

		// 0 is the default when the extra is missing, in which case the activity closes without
		// building any views or loading data.
		homeId = getIntent().getIntExtra("homeId", 0);
		if (homeId == 0)
		{
			finish();
		} else
		{
			initView();

			doors = new ArrayList<Door>();
			ipMonitors = new ArrayList<Monitor>();

			loadAllData();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView()
	{
		titleView.setTitleString(R.string.video_monitor);
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.add);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);

		mMyMonitor = (RadioGroup) rootView.findViewById(R.id.video_monitor_private_radiogroup);
		mOtherMonitor = (RadioGroup) rootView.findViewById(R.id.video_monitor_public_radiogroup);
		mVideoLayout = rootView.findViewById(R.id.video_monitor_layout);
		mVideoLoading = rootView.findViewById(R.id.video_monitor_loading);
		mVideoDoorView = (ImageView) rootView.findViewById(R.id.video_door_videoview);
		mIpVideo = (WebView) rootView.findViewById(R.id.video_ip_videoview);
		// JavaScript, plugins and image loading are switched on so the camera's own web page can
		// render its video in this view.
		WebSettings mWebSettings = mIpVideo.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setPluginsEnabled(true);
		mWebSettings.setLoadsImagesAutomatically(true);
		mWebSettings.setPluginState(WebSettings.PluginState.ON);
		mWebSettings.setSavePassword(true);
		
		// 设置WebView客户端接口
		mIpVideo.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onPageFinished(WebView view, String url)
			{
				mVideoLoading.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm)
			{
				// Credentials go only to the host of the selected camera's domain; a challenge
				// from any other host is cancelled.
				if (isMonitorHost(host))
				{
					Log.i(tag, "Http Basic Authorization Success!");
					handler.proceed("admin", selectedMonitor.getPassword());
				} else
				{
					handler.cancel();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Keeps link navigation inside this WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		
		// Created last in initView, which must run before loadAllData because that method shows
		// this dialog.
		mLoading = new LoadingDialog(mContext);
	}

	private boolean isMonitorHost(String host)
	{
		if (selectedMonitor == null || host == null)
			return false;
		String domain = selectedMonitor.getDomain();
		if (!ValidatorUtils.notEmpty(domain))
			return false;
		String url = domain.indexOf(HTTP_PREFIX) < 0 ? HTTP_PREFIX + domain : domain;
		String monitorHost = Uri.parse(url).getHost();
		return monitorHost != null && monitorHost.equalsIgnoreCase(host);
	}

	private void addMyMonitorView(RadioGroup group, ArrayList<Door> doors, ArrayList<Monitor> ipMonitors)
	{
		// Cleared first so each reload rebuilds the list from scratch; with both lists empty the
		// group is simply left empty.
		group.removeAllViews();

		if (ValidatorUtils.isEmpty(doors) && ValidatorUtils.isEmpty(ipMonitors))
		{
			// nothing
		} else
		{
			// Door buttons come first, then IP cameras, all in the same group; each button's tag
			// holds its entity so the click handlers know which kind was picked.
			for (int i = 0; i < doors.size(); i++)
			{
				Door item = doors.get(i);
				// 动态加载布局
				RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.left_navigation_radiobutton, null);
				radioButton.setText(item.getDoorName());
				radioButton.setTag(item);
				radioButton.setMaxEms(7);

				addChildViewToGroup(group, radioButton);
			}
			for (int i = 0; i < ipMonitors.size(); i++)
			{
				Monitor monitor = ipMonitors.get(i);

				// 动态加载布局
				RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.left_navigation_radiobutton, null);
				radioButton.setText(monitor.getName());
				radioButton.setTag(monitor);
				radioButton.setMaxEms(7);

				addChildViewToGroup(group, radioButton);
			}
		}
	}

	/**
	 * 添加子组件到父组件
	 * 
	 * @param group
	 * @param radioButton
	 */
	private void addChildViewToGroup(RadioGroup group, final RadioButton radioButton)
	{
		View.OnLongClickListener mLongClick = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// The cast holds because this listener is attached only to buttons tagged with a
				// Monitor.
				final Monitor monitor = (Monitor) v.getTag();
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
				builder.setTitle(monitor.getName());
				builder.setItems(R.array.video_monitor_control_menu, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Item positions follow the order of the video_monitor_control_menu array:
						// 0 edits, 1 deletes.
						if (which == 0)// 修改
						{
							ModifyMonitorDialog modifyMonitor = new ModifyMonitorDialog(mContext, 
									monitor.getId(), monitor.getName(), 
									monitor.getDomain(), monitor.getPassword());
							modifyMonitor.show();
						} else if (which == 1)// 删除
						{
							// The button's label, which is the camera name, fills the confirmation
							// text.
							delete(monitor.getId(), radioButton.getText().toString());
						}
					}
				});
				builder.create().show();
				return false;
			}
		};

		View.OnClickListener mClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Object item = v.getTag();
				if (item instanceof Door)
				{
					Door door = (Door) item;
					// Clearing interceptFlag before gatherVideo reopens the frame loop that
					// choosing an IP camera or an earlier stop had closed; the getState check
					// below is needed because a Thread may be started only once.
					catchKey = door.getCatchKey();
					interceptFlag = false;
					gatherVideo();
					// 首次查看门口视频时启动采集守护线程
					if (daemonGatherVideo.getState() == Thread.State.NEW)
						daemonGatherVideo.start();
					mVideoLayout.setVisibility(View.VISIBLE);
					mVideoDoorView.setVisibility(View.VISIBLE);
					mIpVideo.setVisibility(View.GONE);
				} else if (item instanceof Monitor)
				{
					selectedMonitor = (Monitor) item;
					// Blocks further door frame requests, and the in-flight reply's chained
					// request, while the WebView shows this camera.
					interceptFlag = true;
					
					String url = new String();
					String domain = selectedMonitor.getDomain();
					// Same prefixing rule as isMonitorHost, so the URL loaded and the host being
					// checked agree.
					if (ValidatorUtils.notEmpty(domain) && domain.indexOf(HTTP_PREFIX) < 0)
					{
						url = HTTP_PREFIX + domain;
					}else{
						url = domain;
					}
					
					// Stores the credentials for this URL with an empty realm in advance;
					// challenges are also answered in onReceivedHttpAuthRequest.
					mIpVideo.setHttpAuthUsernamePassword(url, "", "admin", selectedMonitor.getPassword());
					mIpVideo.loadUrl(url);
					mVideoLayout.setVisibility(View.VISIBLE);
					mVideoDoorView.setVisibility(View.GONE);
					mIpVideo.setVisibility(View.VISIBLE);
				}
			}
		};

		radioButton.setOnClickListener(mClick);
		// Only IP cameras get the edit/delete menu; door buttons respond to plain clicks only.
		if (radioButton.getTag() instanceof Monitor)
			radioButton.setOnLongClickListener(mLongClick);
		group.addView(radioButton);
	}

	/**
	 * 加载所有数据
	 */
	private void loadAllData()
	{
		// 加载所有摄像头信息
		AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>()
		{
			@Override
			public void onResult(SimpleData model) throws Exception
			{
				// Parses the "doors" and "cameras" arrays into the shared lists, then signals the
				// handler to rebuild the buttons; a failure passes the server message on for a
				// toast.
				Message msg = mHandler.obtainMessage();
				if (model.isSuccess())
				{
					JSONObject jsonObj = new JSONObject(model.getJSON());
					JSONArray jsonAtDoors = jsonObj.optJSONArray("doors");
					JSONArray jsonAtMonitor = jsonObj.optJSONArray("cameras");
					
					doors.clear();
					for (int i = 0, length = jsonAtDoors.length(); i < length; i++)
						doors.add(Door.jsonTransformBean(jsonAtDoors.getJSONObject(i)));
					ipMonitors.clear();
					for (int i = 0, length = jsonAtMonitor.length(); i < length; i++)
						ipMonitors.add(Monitor.jsonTransformBean(jsonAtMonitor.getJSONObject(i)));
					
					msg.what = LOAD_MONITOR_SUCCESS;
				} else
				{
					msg.what = ERROR;
					msg.obj = model.getMessage();
				}
				msg.sendToTarget();
			}

			@Override
			public void readerOrWriterIdleHandler() throws Exception
			{
				Message msg = mHandler.obtainMessage();
				msg.what = TIMEOUT;
				msg.sendToTarget();
			}
		};
		mLoading.show();
		// Lists cameras for the home held by AppContext, while adding a camera uses the homeId
		// read from the intent.
		MonitorAction.loadAll(appContext.getUserHome().getHomeId(), callback);
	}

	/**
	 * 采集摄像头
	 */
	private void gatherVideo()
	{
		// Single gate for all door frame requests.
		if (!interceptFlag)
		{
			DoorAction.gatherVideo(catchKey, loadVideoCallback);
		}
	}

	/**
	 * 播放视频
	 * 
	 * @param videoStream
	 */
	private synchronized void playVideo(final byte[] videoStream)
	{
		if (!ValidatorUtils.isEmpty(videoStream))
		{
			// Any non-empty payload counts as received for the watchdog, even if it later fails to
			// decode.
			pullReceived = true;
			// 新画面显示后才回收旧画面
			Bitmap shown = mVideoBitmap;
		
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false; 
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// 解码图片
			mVideoBitmap = BitmapFactory.decodeByteArray(videoStream, 0, videoStream.length, options);
			
			// The next frame is requested before this one is shown, which keeps the loop going as
			// long as replies succeed.
			gatherVideo();
			// 显示图片
			if (mVideoBitmap != null)
			{
				mVideoDoorView.setImageBitmap(mVideoBitmap);
				if (shown != null)
					shown.recycle();

				mVideoLoading.setVisibility(View.GONE);
			}else{
				// Decode failed: the old bitmap stays current and unrecycled, and the loading
				// overlay is shown over it.
				mVideoBitmap = shown;
				mVideoLoading.setVisibility(View.VISIBLE);
			}
		}
 
	}

	/**
	 * 删除摄像头
	 */
	private void delete(final int id, String name)
	{
		String message = getString(R.string.video_monitor_delete_msg, name);
		AlertDialog.Builder builder = UIHelper.buildSimpleAlertDialog(mContext, message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Runs only after the user confirms; the loading dialog is closed by the handler
				// whether the result is success, error or timeout.
				mLoading.show();
				AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>()
				{

					@Override
					public void onResult(SimpleData model) throws Exception
					{
						Message msg = mHandler.obtainMessage();
						// The server message is toasted either way, and only a success reloads the
						// list.
						msg.what = model.isSuccess()? DELETE_MONITOR_SUCCESS : ERROR;
						msg.obj = model.getMessage();
						msg.sendToTarget();
					}

					@Override
					public void readerOrWriterIdleHandler() throws Exception
					{
						Message msg = mHandler.obtainMessage();
						msg.what = TIMEOUT;
						msg.sendToTarget();
					}
					
				};
				MonitorAction.deleteMonitor(id, callback);
			}
		});
		builder.show();
	}
	@Override
	public void onClick(View v)
	{
		// Title bar buttons: left closes the activity, right opens the add dialog.
		switch (v.getId())
		{
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			AddMonitorDialog dialog = new AddMonitorDialog(mContext);
			dialog.show();
			break;
		}
	}

	/**
	 * 添加摄像头对话框
	 *
	 */
	class AddMonitorDialog extends DialogSupport
	{
		private View contentView;
		private EditTextSupport mName, mDomain, mPassword;
		
		public AddMonitorDialog(Context context)
		{
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			contentView = getLayoutInflater().inflate(R.layout.video_monitor_add_dialog, null);
			initView();
		}

		private void initView()
		{
			addLayoutContent(contentView);
			setTitleText(R.string.video_monitor_add_title);
			setDialogHeight(250);

			mName = (EditTextSupport) contentView.findViewById(R.id.video_monitor_add_name);
			mDomain = (EditTextSupport) contentView.findViewById(R.id.video_monitor_add_domain);
			mPassword = (EditTextSupport) contentView.findViewById(R.id.video_monitor_add_password);

			mOkButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Fields are validated in order and the first invalid one stops the check, so
					// nothing is sent until all three pass.
					if (mName.validate() && mDomain.validate() && mPassword.validate())
						submit(mName.getText().toString(), mDomain.getText().toString(), mPassword.getText().toString());
				}
			});
		}
		
		private void submit(String name, String domain, String password)
		{
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>()
			{
				@Override
				public void onResult(final SimpleData model) throws Exception
				{
					// Handled through runOnUiThread instead of mHandler because the dialog itself
					// must be dismissed on success; the server message is shown in both cases.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mLoading.dismiss();
							if (model.isSuccess())
							{
								loadAllData();
								dismiss();
							}
							UIHelper.ToastMessage(mContext, model.getMessage());
						}
					});
				}

				@Override
				public void readerOrWriterIdleHandler() throws Exception
				{
					// A timeout goes through the shared handler, which closes the loading dialog
					// and toasts the timeout text while this dialog stays open.
					Message msg = mHandler.obtainMessage();
					msg.what = TIMEOUT;
					msg.sendToTarget();
				}
			};
			mLoading.show();
			MonitorAction.addMonitor(homeId, name, domain, password, callback);
		}
	}

	/**
	 * 修改摄像头对话框
	 *
	 */
	class ModifyMonitorDialog extends DialogSupport
	{
		private View contentView;
		private EditTextSupport mName, mDomain, mPassword;
		private int id;
		private String name;
		private String domain;
		private String password;
		
		public ModifyMonitorDialog(Context context, int id, String name, String domain, String password)
		{
			super(context);
			
			// Current values are kept so initView can prefill the fields; id chooses the record
			// that updateMonitor changes.
			this.id = id;
			this.name = name;
			this.domain = domain;
			this.password = password;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			contentView = getLayoutInflater().inflate(R.layout.video_monitor_add_dialog, null);
			initView();
		}

		private void initView()
		{
			addLayoutContent(contentView);
			setTitleText(R.string.video_monitor_modify_title);
			setDialogHeight(250);

			mName = (EditTextSupport) contentView.findViewById(R.id.video_monitor_add_name);
			mDomain = (EditTextSupport) contentView.findViewById(R.id.video_monitor_add_domain);
			mPassword = (EditTextSupport) contentView.findViewById(R.id.video_monitor_add_password);

			// Prefilled from the long-pressed camera, so an unchanged submit sends the same values
			// back.
			mName.setText(name);
			mDomain.setText(domain);
			mPassword.setText(password);
			
			mOkButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mName.validate() && mDomain.validate() && mPassword.validate())
						submit(id, mName.getText().toString(), mDomain.getText().toString(), mPassword.getText().toString());
				}
			});
		}
		
		private void submit(int id, String name, String domain, String password)
		{
			AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>()
			{
				@Override
				public void onResult(final SimpleData model) throws Exception
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mLoading.dismiss();
							if (model.isSuccess())
							{
								loadAllData();
								dismiss();
							}
							UIHelper.ToastMessage(mContext, model.getMessage());
						}
					});
				}

				@Override
				public void readerOrWriterIdleHandler() throws Exception
				{
					Message msg = mHandler.obtainMessage();
					msg.what = TIMEOUT;
					msg.sendToTarget();
				}
			};
			mLoading.show();
			MonitorAction.updateMonitor(id, name, domain, password, callback);
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Set before the interrupt so callbacks or delayed retries still pending find the gate
		// closed and send no more requests.
		interceptFlag = true;
		daemonGatherVideo.interrupt();
	}
}
