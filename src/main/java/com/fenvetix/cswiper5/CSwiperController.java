/*
 * Drives an audio-jack card reader: the controller checks that a wired headset device is present,
 * raises the music stream volume and hands a swipe command to a worker thread, which plays command
 * audio through a play thread and reads replies from a decode thread. The worker reports progress
 * by posting numbered messages through SendMessage, and TaskHandler turns each one into a
 * controller state change and a listener callback on the handler's thread. A headset broadcast
 * receiver clears the cached KSN, restores volume and stops work when the device is pulled out. A
 * swipe or KSN read starts only from STATE_IDLE, and deleteCSwiper ends the worker, unregisters
 * the receiver and restores the saved volume.
 */
package com.fenvetix.cswiper5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenvetix.cswiper5.setting.CSetting;
import com.fenvetix.cswiper5.setting.CSettingFactory;
import com.fenvetix.cswiper5.thread.DecodeThread;
import com.fenvetix.cswiper5.thread.PlayThread;
import com.fenvetix.cswiper5.util.LogFile;

import java.util.Date;

/**
 * Fenvetix CSwiper 主控制器，已完成功能为：刷卡、获取Ksn
 * 限制为：任何时候只能单一功能执行
 */
public class CSwiperController {
	
			/**
			 * Error codes handed to onError as errorCode: -1 comes with MSG_ONERROR (which also
			 * returns the state to idle), -2 with MSG_ONERRORFAILTOSTART and -3 with
			 * MSG_ONERRORFAILTOGETKSN; the last two leave the state unchanged.
			 */
			private static final int ERROR = -1;
			private static final int ERROR_FAIL_TO_START = -2;
			private static final int ERROR_FAIL_TO_GET_KSN = -3;
			/**
			 * Values of Message.what posted through SendMessage; TaskHandler switches on them, so
			 * a new code needs a matching case there or it falls into the default and is dropped.
			 */
			public static final int MSG_ONWAITINGFORDEVICE = 0;
			public static final int MSG_ONNODEVICEDETECTED = 1;
			public static final int MSG_ONWAITINGFORCARDSWIPE = 2;
			public static final int MSG_ONCARDSWIPDETECTED = 3;
			public static final int MSG_ONDECODINGSTART = 4;
			public static final int MSG_ONERROR = 5;
			public static final int MSG_ONINTERRUPTED = 6;
			public static final int MSG_ONTIMEOUT = 7;
			public static final int MSG_ONDECODECOMPLETED = 8;
			public static final int MSG_ONDECODEERROR = 9;
			public static final int MSG_ONSWIPERCONTROLLERSTATECHANGE = 10;
			public static final int MSG_ONRECVKSN = 11;
			public static final int MSG_ONERRORFAILTOSTART = 12;
			public static final int MSG_ONERRORFAILTOGETKSN = 13;
			/**
			 * Texts carried in Message.obj for the error messages and passed unchanged to onError
			 * as its msg argument.
			 */
			public final static String ERRORMSG_COMMTIMEOUT = "Communication is timeout!";
			public final static String ERRORMSG_COMMFAIL = "Communication is wrong!";
			public final static String ERRORMSG_STATEBUSY = "Communication is busy,the controller's state is not STATE_IDLE!";
			public final static String ERRORMSG_DEVICEPLUGOUT = "Device is plugged out!";
			public final static String ERRORMSG_REQUESTAUDIOFOCUSFAIL = "Request audio' focus fail.";
			
			/*
			 * 通用变量
			 */
			public enum CSwiperControllerState {
				/**
				 * The state leaves STATE_IDLE when a swipe or KSN read begins and goes back to it
				 * on an error, timeout, interruption or decode result; readyToStartCSwiper refuses
				 * any new work in every other state.
				 */
				STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING, STATE_MAX
			}

			/**
			 * Passed to onDecodeError; the worker picks the value from the reader's error kind, or
			 * DECODE_SWIPE_FAIL when data arrived without a masked PAN.
			 */
			public enum DecodeResult {
				DECODE_SWIPE_FAIL, 
				DECODE_CRC_ERROR, 
				DECODE_COMM_ERROR, 
				DECODE_UNKNOWN_ERROR, 
				DECODE_RESULT_MAX
				}

			/**
			 * All callbacks except onDevicePlugged and onDeviceUnplugged are called from
			 * TaskHandler; those two are called from the receiver's onReceive, and only while
			 * m_isDetectDeviceChange is true.
			 */
			public interface CSwiperStateChangedListener {
				void onDevicePlugged();
				void onDeviceUnplugged();
				void onWaitingForDevice();
				void onNoDeviceDetected();
				void onWaitingForCardSwipe();
				void onCardSwipeDetected();
				void onDecodingStart();
				void onError(int errorCode, String msg);
				void onInterrupted();
				void onTimeout();
				void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
						int track3Length, String randomNumber, String maskedPAN, String expiryDate,
						String cardHolderName);
				void onDecodeError(DecodeResult decodeError);
			}
			
			

			/**
			 * Built with the no-argument Handler constructor in the controller's constructor, so
			 * it is tied to that thread's Looper; worker-thread messages therefore change state
			 * and call the listener on the controller's thread, some time after they are posted.
			 */
			public class TaskHandler extends Handler {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case MSG_ONWAITINGFORDEVICE:
						m_cswiperControllerState = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
						m_listener.onWaitingForDevice();
						break;
					case MSG_ONNODEVICEDETECTED:
						m_listener.onNoDeviceDetected();
						break;
					case MSG_ONWAITINGFORCARDSWIPE:
						m_cswiperControllerState = CSwiperControllerState.STATE_RECORDING;
						m_listener.onWaitingForCardSwipe();
						break;
					case MSG_ONCARDSWIPDETECTED:
						m_listener.onCardSwipeDetected();
						break;
					case MSG_ONDECODINGSTART:
						m_cswiperControllerState = CSwiperControllerState.STATE_DECODING;
						m_listener.onDecodingStart();
						break;
					case MSG_ONERROR:
						m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
						m_listener.onError(ERROR, (String)msg.obj);
						break;
					case MSG_ONERRORFAILTOSTART:
						m_listener.onError(ERROR_FAIL_TO_START, (String)msg.obj);
						break;
					case MSG_ONERRORFAILTOGETKSN:
						m_listener.onError(ERROR_FAIL_TO_GET_KSN, (String)msg.obj);
						break;
					case MSG_ONINTERRUPTED:
						// Clears the worker's swipe flag and interrupts it first, while the state
						// is still non-idle, because StopRunOfCard does nothing once the state
						// reads STATE_IDLE.
						StopSwipCard();
						m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
						m_listener.onInterrupted();
						break;
					case MSG_ONTIMEOUT:
						m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
						m_listener.onTimeout();
						break;
					case MSG_ONDECODECOMPLETED:
						m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
						// The decoded fields are read from m_instruct here, after the worker
						// parsed the data reply; the KSN is also cached so a later getCSwiperKsn
						// returns it without another exchange.
						m_listener.onDecodeCompleted(m_instruct.GetFormatID(), m_instruct.GetKsn(),
								m_instruct.GetEncTracks(), m_instruct.GetTrack1Length(),
								m_instruct.GetTrack2Length(), m_instruct.GetTrack3Length(),
								m_instruct.GetRandomNumber(), m_instruct.GetMaskedPAN(),
								m_instruct.GetExpiryDate(), m_instruct.GetCardHolderName());
						m_ksn = m_instruct.GetKsn();
						break;
					case MSG_ONDECODEERROR:
						m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
						m_listener.onDecodeError((DecodeResult) msg.obj);
						break;
					case MSG_ONSWIPERCONTROLLERSTATECHANGE:
						m_cswiperControllerState = (CSwiperControllerState) msg.obj;
						break;
					case MSG_ONRECVKSN:
						// Posted by runForCommandOfID when the reader answered the ID command;
						// only caches the KSN that m_instruct parsed.
						m_ksn = m_instruct.GetKsn();
						break;
					default:
						break;
					}
				}
			}

			/**
			 * Handles headset plug events only when the intent carries all three extras state,
			 * name and microphone; anything else with that action is ignored.
			 */
			public class HeadsetPlugReceiver extends BroadcastReceiver {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
						if (intent.hasExtra("state")) {
							if (intent.hasExtra("name")) {
								if (intent.hasExtra("microphone")) {
									// Any plug change drops the cached KSN, so the next
									// getCSwiperKsn talks to whatever device is now inserted.
									ResetInitState();
									// A state extra of 1 means plugged in; any other value, or a
									// missing one read as 0, is handled as unplugged.
									if (intent.getIntExtra("state", 0) != 1) {
										if (m_isDetectDeviceChange) {
											m_listener.onDeviceUnplugged();
										}
										// 恢复系统媒体音量并关闭播放音量
										MinMediaVolumn();
										// Clears both run flags and interrupts the worker, so a
										// running swipe or ID loop ends on its next check.
										StopAllWork();
									} else {
										if (m_isDetectDeviceChange) {
											m_listener.onDevicePlugged();
										} else {
											// 把媒体播放器设为最大
											MaxMediaVolumn();
										}
									}
								}
							}
						}
					} else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
						// 截断媒体键的广播，防止引发播放器动作
						abortBroadcast();
					}
				}
			}
		

			/*
			 * 私有变量
			 */
			private Context m_context = null;
			private CSwiperStateChangedListener m_listener = null;
			/**
			 * Last decode failure kind chosen by the worker and posted with MSG_ONDECODEERROR.
			 */
			private DecodeResult m_decodeResult = DecodeResult.DECODE_RESULT_MAX;
			private CSwiperControllerState m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
			/**
			 * When true, plug events are reported to the listener and a plug-in does not raise the
			 * volume.
			 */
			private boolean m_isDetectDeviceChange = false;

			/**
			 * Cached KSN: null means no read since the last plug event; any other value, including
			 * "" left by a failed read, is returned by GetKsnWithBlock without a new exchange.
			 */
			private String m_ksn = null;
			private CSwiperTask m_task = null;// CSwiper 任务线程
			private HeadsetPlugReceiver m_headsetPlugReceiver = null;// 注册一个插拔事件广播接收器
			private Handler m_Handler = null;
			private IInstruct m_instruct = null;// CSwiper 接口
			private CSetting setting = null;
			private AudioManager m_audioManager = null;
			private Object m_audioFocus = null;
			/**
			 * Music volume captured once in the constructor; every restore returns to this value.
			 */
			private int m_preSysMediaVolume = 0;
			private int m_preSysEffect = 0;
			private int m_platformSdkVer = Build.VERSION.SDK_INT;//用来记录平台版本号

			/**
			 * 发送消息到上层
			 * 
			 * @param what
			 *            作为上层判断当前状态用 (见static final int MSG_*) *
			 */
			public void SendMessage(int what, Object obj) {
				// Callable from any thread; the Message is queued on m_Handler, so any state
				// change it causes happens later on the handler's thread.
				Message msg = new Message();
				msg.what = what;
				msg.obj = obj;
				m_Handler.sendMessage(msg);
			}
			
			private void ResetInitState() {
				m_ksn = null;
			}
			
			private void MaxMediaVolumn() {
					// Raises the system music stream to its maximum and switches the player to
					// full soft volume, so command audio reaches the reader at full level.
					initSysMediaVolumn();
					m_task.OpenPlaySoftVolumn();
				}
			
			private void MinMediaVolumn() {
					// Reverse of MaxMediaVolumn: system music volume back to the saved value and
					// the player muted.
					restoreSysMediaVolumn();
					m_task.ClosePlaySoftVolumn();
			}
			
			private void saveCurrentSysMediaVolumn() {
				m_preSysMediaVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}

			private void initSysMediaVolumn() {
				int iMaxVolume = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iMaxVolume, 0);
			}

			private void restoreSysMediaVolumn() {
				m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_preSysMediaVolume, 0);
			}

			private void StopSwipCard() {
				// Only a non-idle controller has a swipe loop to stop.
				if (CSwiperControllerState.STATE_IDLE != m_cswiperControllerState) {
					m_task.StopRunOfCard();// 停刷卡任务
				}
			}
			
			private void StopAllWork() {
				if (m_task != null) {
					m_task.StopAllRun();
				}
			}
			
			private HeadsetPlugReceiver registerHeadsetPlugReceiver(Context ctx) {
				HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
				// 加入最大优先级
				intentFilter.setPriority(Integer.MAX_VALUE);
				// 注册广播接收
				ctx.registerReceiver(headsetPlugReceiver, intentFilter);
				return headsetPlugReceiver;
			}
			
			private void unresisterHeadsetPlugReceiver(Context ctx, HeadsetPlugReceiver headsetPlugReceiver) {
				ctx.unregisterReceiver(headsetPlugReceiver);
			}
			
			private boolean requestAudioFocus() {
				return true;
			}
			
			private void abandonAudioFocus() {
			}
			
			
			private boolean readyToStartCSwiper(boolean bMsg) {
				// Order of checks: busy throws, a missing device returns false, then audio focus,
				// and only when all pass is the volume raised; bMsg decides whether failures reach
				// the listener.
				if (m_cswiperControllerState != CSwiperControllerState.STATE_IDLE) {
					throw new IllegalStateException("The controller is busy now,the state is:"
							+ m_cswiperControllerState.toString());
				}
				// 检测是否有设备插入
				if (!isDevicePresent()) {
					if (bMsg) {
						SendMessage(MSG_ONNODEVICEDETECTED, null);
					}
					return false;
				}
				if (!requestAudioFocus()) {
					if (bMsg) {
						SendMessage(MSG_ONERRORFAILTOSTART, CSwiperController.ERRORMSG_REQUESTAUDIOFOCUSFAIL);
					}
					return false;
				}
				// 固定手机媒体播放音量
				MaxMediaVolumn();
				return true;
			}
			
			public CSwiperController(Context cx, CSwiperStateChangedListener s) {
				// Order matters: the task thread must be started and parked before any command,
				// the handler must exist before the worker posts, and the volume is saved before
				// any start raises it.
				LogFile.writeLog("CSwiperController", "初始化CSwiperController.....");
				if (cx == null || s == null) {
					throw new NullPointerException("the paramers are wrong!");
				}
				m_context = cx;
				m_listener = s;// 刷卡监听回调
				//加载设置读取默认值进来，这里相当于也是给Task了一个默认的参数值了
				setting = CSettingFactory.create();
				
				// 构建任务
				m_task = new CSwiperTask(setting);
				// Blocks until the worker's run loop has suspended the play and decode threads and
				// is waiting for a command.
				m_task.start();
				
				// 实例化handler
				m_Handler = new TaskHandler();
				
				// 获取指令接口
				m_instruct= setting.getInstruct();
				
				m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
				
				// 注册插拔事件接收，检测是否已连接
				m_headsetPlugReceiver = registerHeadsetPlugReceiver(m_context);
				m_audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
				//保存当前的系统声音
				saveCurrentSysMediaVolumn();
				LogFile.writeLog("CSwiperController", "初始化CSwiperController成功");
			}

			/**
			 * 开始刷卡
			 */
			public void startCSwiper() {
				LogFile.writeLog("startCSwiper()", "开始刷卡.....");
				// Throws IllegalStateException when the controller is busy; a missing device is
				// reported through onNoDeviceDetected instead.
				if(!readyToStartCSwiper(true))  {
					return;
				}
				
				// 执行任务
				m_task.Start(IInstruct.CMD.CMD_TO_CARD);
				// Set here directly as well, so an immediate second start is refused before the
				// worker's own MSG_ONWAITINGFORDEVICE reaches the handler.
				m_cswiperControllerState = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
			}

			/**
			 * 停止刷卡
			 */
			public void stopCSwiper() {
				LogFile.writeLog("stopCSwiper()", "停止刷卡.....");
				// Only signals the worker; the state goes back to idle when the worker posts
				// MSG_ONINTERRUPTED.
				StopSwipCard();
			}
			
			public void deleteCSwiper() {
				LogFile.writeLog("deleteCSwiper()", "删除CSwiper.....");
				// 停止任务
				m_task.Stop();

				// 复位任务队列
				m_task.Reset();
				// 注销广播接收，出错也不影响释放
				try{
					// Unregistering a receiver that is not registered throws, so the failure is
					// only logged and the rest of the teardown still runs.
					unresisterHeadsetPlugReceiver(m_context,m_headsetPlugReceiver);
				}catch(Exception ex){
					// 为了规避特殊情况下
					LogFile.writeLog("deleteCSwiper()", "注销广播接收器异常");
				}
				m_headsetPlugReceiver = null;
				m_isDetectDeviceChange = false;
				// 恢复手机媒体播放音量
				restoreSysMediaVolumn();
				// 释放音频焦点
				abandonAudioFocus();
				System.gc();
				LogFile.writeLog("deleteCSwiper()", "提醒系统资源回收");
			}
			
			/**
			 * Blocks the calling thread for the whole exchange, up to four 3-second waits. Returns
			 * "" when no device is present or the controller is busy; only the busy case is
			 * reported to the listener. The controller is busy for the exchange, so a swipe or
			 * another read from another thread meanwhile is refused.
			 */
			public String getCSwiperKsn() {
				LogFile.writeLog("getCSwiperKsn()", "获取ksn.....");
				try {
					if (!readyToStartCSwiper(false)) {
						LogFile.writeLog("getCSwiperKsn()", "返回空.....");
						return "";
					}
				} catch (IllegalStateException ex) {
					LogFile.writeLog("getCSwiperKsn()", "返回空Illegal.....");
					SendMessage(MSG_ONERRORFAILTOGETKSN, ERRORMSG_STATEBUSY);
					return "";
				}
				// Marks the controller busy for the whole blocking exchange and idle again
				// afterwards; the exchange runs on the calling thread, not on the task thread.
				m_cswiperControllerState = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
				String ksn = m_task.GetKsnWithBlock();
				m_cswiperControllerState = CSwiperControllerState.STATE_IDLE;
				return ksn;
			}

			/**
			 * 取当前状态
			 * 
			 * @return
			 */
			public CSwiperControllerState getCSwiperState() {
				return m_cswiperControllerState;
			}

			/**
			 * 判断是否插入了有线耳机设备
			 * @return
			 */
			public boolean isDevicePresent() {
				// Presence means the system reports a wired headset; any wired headset passes this
				// check.
				return m_audioManager.isWiredHeadsetOn();
			}
			
			public boolean detectDeviceChange(){
				return m_isDetectDeviceChange;
			}
			
			public void setDetectDeviceChange(boolean detectDeviceChange){
				m_isDetectDeviceChange = detectDeviceChange;
			}

			/**
			 * Worker thread that owns the play and decode threads; its run loop parks on its own
			 * monitor, and Start and Stop wake it with notify or interrupt.
			 */
			public class CSwiperTask extends Thread implements ITask {
				/**
				 * Set by Stop; the run loop and both command loops end when they see it.
				 */
				private boolean bExit = false;

				/**
				 * Run flags: Start sets one, the Stop methods clear them, and each command loop
				 * checks its flag to know it was cancelled.
				 */
				private boolean bRunID = false;// 标示固件信息
				private boolean bRunSwipCard = false;// 标示刷卡

				private DecodeThread decodeThread = null;// 解码线程
				private PlayThread playThread = null;

				private IInstruct.CMD m_cmd = IInstruct.CMD.CMD_MAX;// 指令

				private CSetting m_setting = null;

				/**
				 * Replies of the wrong kind or missing within WAITTIMEOUT_NORMAL are retried this
				 * many times after the first attempt.
				 */
				private final int RESENDTIMES = 3;// 通信次数
				/**
				 * Number of unexpected replies allowed while waiting for card data; the second one
				 * ends the wait.
				 */
				private final int CARDDATA_RERECV_TIMES = 2;// 通信超时重接收次数
				private final long WAITTIMEOUT_NORMAL = 3000;// 通信超时（毫秒）
				/**
				 * Total time, shared across every reply, that the swipe loop waits for card data
				 * after the reader acknowledged the card command.
				 */
				private final long WAITTIMEOUT_SWIPCARD = 30000; //刷卡超时时间 这里设置的是30S

				public CSwiperTask(CSetting setting) {
					m_setting = setting;
					//构建播放线程
					playThread = m_setting.getPlayThread();
					//构建解码线程
					decodeThread = m_setting.getDecodeThread();
				}

				/**
				 * 初始化
				 */
				private void init() {
				}

				/**
				 * 释放线程
				 */
				private void release() {
					if (decodeThread != null) {
						decodeThread.Stop();
						decodeThread = null;
					}
					if (playThread != null) {
						playThread.Stop();
						playThread = null;
					}
				}

				/**
				 * 打开播放音量
				 */
				public void OpenPlaySoftVolumn() {
					if (playThread != null) {
						playThread.SetSoftPower();
					}
				}

				/**
				 * 关闭播放音量
				 */
				public void ClosePlaySoftVolumn() {
					if (playThread != null) {
						playThread.SetSoftMute();
					}
				}

				/**
				 * 运行任务的指令
				 * 
				 * @param cmd
				 *            指令
				 */
				public synchronized void Start(IInstruct.CMD cmd) {
					// Stores the command and raises its run flag; the run loop dispatches on m_cmd
					// only after notify wakes it.
					m_cmd = cmd;
					if (m_cmd == IInstruct.CMD.CMD_TO_CARD) {
						bRunSwipCard = true;
					}else if(m_cmd == IInstruct.CMD.CMD_TO_ID){
						bRunID = true;
					}
					notify();// 唤醒任务
				}

				@Override
				public void Start(IInstruct.CMD cmd, byte[] param) {
				}

				/**
				 * 停止任务
				 */
				public void Stop() {
					LogFile.writeLog("Stop()", "工作线程开始退出");
					if (decodeThread != null) {
						decodeThread.Stop();
						decodeThread = null;
						LogFile.writeLog("Stop()", "decodeThread.Stop");
					}
					if (playThread != null) {
						playThread.Stop();
						playThread = null;
						LogFile.writeLog("Stop()", "playThread.Stop");
					}
					// Setting bExit and interrupting wakes a parked or waiting run loop so it can
					// leave its loop.
					bExit = true;
					m_cmd = IInstruct.CMD.CMD_MAX;
					interrupt();

					LogFile.writeLog("Stop()", "工作线程已经退出");
				}
				
				/**
				 * 停止所有任务
				 */
				public void StopAllRun(){
					// Clears both flags before interrupting, so whichever loop wakes sees it was
					// cancelled.
					bRunID = false;
					bRunSwipCard = false;
					interrupt();
					LogFile.writeLog("StopAllRun()", "终止所有任务");
				}
				public void StopRunOfID(){
					bRunID = false;
					interrupt();
					LogFile.writeLog("StopRunOfID()", "仅终止ID操作");
				}
				
				/**
				 * 停止刷卡
				 */
				public void StopRunOfCard() {
					// Reads the controller's state; when already idle there is no running swipe
					// and the worker is left alone.
					if(CSwiperControllerState.STATE_IDLE != m_cswiperControllerState){
						bRunSwipCard = false;					
						interrupt();
					}
					LogFile.writeLog("StopRunOfCard()", "仅终止Card操作");
				}
				
				/**
				 * 恢复工作参数
				 */
				public void Reset() {
					// Resets both worker threads; called before each command is sent so replies
					// left from earlier traffic are not taken as the answer.
					if (decodeThread != null) {
						decodeThread.Reset();
						LogFile.writeLog("Reset()", "decodeThread.Reset");
					}
					if (playThread != null) {
						playThread.Reset();
						LogFile.writeLog("Reset()", "playThread.Reset");
					}
					LogFile.writeLog("LogOfSwiper.txt", "重置成功.....");
				}

				public String getKsn() {

					return m_instruct.GetKsn();

				}

				/**
				 * Runs on the caller's thread while the task thread stays parked, so it resumes
				 * the workers itself and suspends them again before returning.
				 */
				public String GetKsnWithBlock() {
					byte[] sendData = null;
					byte[] taskData = null;
					int resendTimes = RESENDTIMES;
					LogFile.writeLog("GetKsnWithBlock()", "取KSN");
					if (m_ksn != null) {
						return m_ksn;
					}
					decodeThread.ResumeDecode();
					playThread.ResumePlay();
					// 取发送指令内容
					sendData = m_instruct.GetCommand(IInstruct.CMD.CMD_TO_ID);
					
					for(int i=0;i<sendData.length;i++){
						LogFile.writeLog("sendData:",Integer.toHexString(sendData[i]));
					}

					// Clears leftovers before the first ID command goes out.
					Reset();

					for (;;) {
						// 发送音频数据
						playThread.Play(sendData);

						// 取响应指令
						taskData = decodeThread
								.GetDataFromDecodeQueue(WAITTIMEOUT_NORMAL);
						int i;
						if (taskData != null) {
							for(i=0;i<taskData.length;i++){
								LogFile.writeLog("taskData:",Integer.toHexString(taskData[i]));
							}
							// 解析响应指令
							IInstruct.CMD cmd = m_instruct.ParseCommand(taskData);
							LogFile.writeLog("cmd:", cmd.toString());
							if (IInstruct.CMD.CMD_FROM_ID == cmd) {
								m_ksn = getKsn();
								break;
							}
							// Post-decrement allows four sends: with resendTimes at 3, failures
							// leave it 2, 1, 0, and the fourth failure sees 0 <= 0 and gives up
							// with "".
							if (resendTimes-- <= 0) {
								m_ksn = "";
								SendMessage(MSG_ONERRORFAILTOGETKSN, ERRORMSG_COMMFAIL);
								break;
							}							
						} else {
							LogFile.writeLog("taskData:","taskData == null");
							if (resendTimes-- <= 0) {
								m_ksn = "";
								LogFile.writeLog("taskData:","通信超时");
								SendMessage(MSG_ONERRORFAILTOGETKSN, ERRORMSG_COMMTIMEOUT);
								break;
							}
						}
						LogFile.writeLog("m_ksn：",m_ksn);
						// 检测是否处于异常掉线状态
						if(!isDevicePresent()){
							m_ksn = "";
							SendMessage(MSG_ONERRORFAILTOGETKSN, ERRORMSG_DEVICEPLUGOUT);
							break;
						}
					}
					
					// Workers are suspended again so the parked task thread finds them in the same
					// state it left them.
					decodeThread.SuspendDecode();
					playThread.SuspendPlay();

					Reset();

					return m_ksn;
				}

				/** 启动传送和接收固件信息任务 */
				public void runForCommandOfID() {

					// Same send-and-retry rule as GetKsnWithBlock, but runs on the task thread and
					// reports through messages; a clear of bRunID stops it between rounds.
					byte[] sendData = null;
					int resendTimes = RESENDTIMES;

					// 取发送指令内容
					sendData = m_instruct
							.GetCommand(IInstruct.CMD.CMD_TO_ID);

					Reset();

					while (!bExit && bRunID) {

						// 发送音频数据
						playThread.Play(sendData);

						// 取响应指令
						byte[] taskData = decodeThread
								.GetDataFromDecodeQueue(WAITTIMEOUT_NORMAL);
						// A missing reply after a stop request means cancellation; the method ends
						// without posting.
						if (taskData == null && (bExit || !bRunID)) {
							return;
						}

						// 解析响应指令
						IInstruct.CMD cmd = m_instruct.ParseCommand(taskData);
						if (IInstruct.CMD.CMD_FROM_ID == cmd) {// 如果是来自母机的回复报文
							SendMessage(MSG_ONRECVKSN, null);
							return;
						}
							
						if (resendTimes-- <= 0) {
							if (taskData == null) {
								SendMessage(MSG_ONERRORFAILTOGETKSN, ERRORMSG_COMMTIMEOUT);
							} else {
								SendMessage(MSG_ONERRORFAILTOGETKSN, ERRORMSG_COMMFAIL);
							}
							return;
						}
					}
				}

				/** 启动传送和接收磁条卡报文任务 */
				public void runForCommandOfSwipCard() {
					// Sends the card command every WAITTIMEOUT_NORMAL until the reader either
					// acknowledges it with CMD_FROM_CARD or sends card data at once; there is no
					// retry limit, only the run flags end the loop.
					byte[] sendData = null;

					// 发送开始刷卡通知上层
					SendMessage(MSG_ONWAITINGFORDEVICE, null);

					// 取发予指令内容
					sendData = m_instruct.GetCommand(IInstruct.CMD.CMD_TO_CARD);
					Reset();// 重置

					while (!bExit && bRunSwipCard) {

						// 发送音频数据
						playThread.Play(sendData);

						// 取响应指令
						byte[] taskData = decodeThread
								.GetDataFromDecodeQueue(WAITTIMEOUT_NORMAL);
						// A null reply while the flags still allow running is treated as no answer
						// and the command is sent again.
						if (taskData == null && (bExit || !bRunSwipCard)) {
							// 通知取消
							SendMessage(MSG_ONINTERRUPTED, null);
							return;
						}

						// 解析响应指令
						IInstruct.CMD cmd = m_instruct.ParseCommand(taskData);


						if (IInstruct.CMD.CMD_FROM_CARD == cmd) {// 如果是来自母机的回复报文
							// 开始收数据
							SendMessage(MSG_ONWAITINGFORCARDSWIPE, null);
							// With 2 allowed, the first unexpected reply leaves errTimes at 1 and
							// waiting goes on; the second brings it to 0 and ends the wait with a
							// decode error.
							int errTimes = CARDDATA_RERECV_TIMES;// 允许超时重接收
							Date curDate = new Date();
							cmd = IInstruct.CMD.CMD_MAX;
							byte[] tmpTaskData = null;
							Date endDate = null;
							long waitTimeoutLong = WAITTIMEOUT_SWIPCARD;// 刷卡超时时间
							for (;;) {

								// 超过刷卡超时时间则停止等待
								tmpTaskData = decodeThread
										.GetDataFromDecodeQueue(waitTimeoutLong);
								
								// No data within the remaining time is a timeout if the swipe was
								// not cancelled, otherwise an interruption.
								if (tmpTaskData == null) {
									// 通知取消
									if (!bExit && bRunSwipCard) {
										SendMessage(MSG_ONTIMEOUT, null);
									} else {
										SendMessage(MSG_ONINTERRUPTED, null);
									}
									return;
								}else  {
									taskData = tmpTaskData;
								}

								// 解析响应指令
								cmd = m_instruct.ParseCommand(taskData);
								
								// Repeated card acknowledgements, abnormal and ID replies are
								// skipped without using a retry; a timeout reply ends at once, a
								// data reply ends the wait successfully.
								if ((IInstruct.CMD.CMD_FROM_CARD != cmd)
										&& (IInstruct.CMD.CMD_FROM_ABNORMAL != cmd)
										&& (IInstruct.CMD.CMD_FROM_ID != cmd)) {
									// 判断是否所有错误均允许
									if (IInstruct.CMD.CMD_FROM_TIMEOUT == cmd) {// 是超时报文
										SendMessage(MSG_ONTIMEOUT, null);
										return;
									} else if ((IInstruct.CMD.CMD_FROM_DATA == cmd)
											|| (--errTimes <= 0)) {// 是数据报文或已无重试次数
										break;
									}
								}
								endDate = new Date();
								
								// Example: with 30000 ms left, a skipped reply after 12000 ms
								// leaves 18000 ms for the next wait; once the time is used up the
								// wait is held at 1 ms so it stays positive.
								waitTimeoutLong -= (endDate.getTime() - curDate.getTime());// 总等待时间不超过刷卡超时时间
								curDate = endDate;
								if(waitTimeoutLong <= 0){
									waitTimeoutLong = 1;
								}
							}

							// Reached on a data reply or after the retries ran out; cmd tells
							// which, so the listener hears of a swipe in both cases.
							SendMessage(MSG_ONCARDSWIPDETECTED, null);
							SendMessage(MSG_ONDECODINGSTART, null);

							// 发回数据通知母机
							if (IInstruct.CMD.CMD_FROM_DATA == cmd) {
								// Replies to the data with CMD_TO_DATA; a parsed reply without a
								// masked PAN is reported as DECODE_SWIPE_FAIL.
								sendData = m_instruct
										.GetCommand(IInstruct.CMD.CMD_TO_DATA);
								Reset();
								playThread.Play(sendData);
								if (m_instruct.GetMaskedPAN() == null) {
									m_decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
									SendMessage(MSG_ONDECODEERROR,m_decodeResult);
								} else {
									SendMessage(MSG_ONDECODECOMPLETED, null);
								}
							} else {
								// 解释异常情况
								IInstruct.ERROR err = m_instruct.GetError();
								// ERROR_CMD and ERROR_DATA both map to DECODE_COMM_ERROR; anything
								// unknown maps to DECODE_UNKNOWN_ERROR.
								switch (err) {
								case ERROR_CHECK:
									m_decodeResult = DecodeResult.DECODE_CRC_ERROR;
									break;
								case ERROR_CMD:
									m_decodeResult = DecodeResult.DECODE_COMM_ERROR;
									break;
								case ERROR_DATA:
									m_decodeResult = DecodeResult.DECODE_COMM_ERROR;
									break;
								case ERROR_UNKNOW:
									m_decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
									break;
								default:
									m_decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
									break;
								}
								SendMessage(MSG_ONDECODEERROR,
										m_decodeResult);
							}
							return;
							
						} else if (IInstruct.CMD.CMD_FROM_DATA == cmd) {// 直接是数据，退出子回路
							// 开始收数据
							SendMessage(MSG_ONWAITINGFORCARDSWIPE, null);
							SendMessage(MSG_ONCARDSWIPDETECTED, null);
							SendMessage(MSG_ONDECODINGSTART, null);
							sendData = m_instruct
									.GetCommand(IInstruct.CMD.CMD_TO_DATA);
							Reset();
							playThread.Play(sendData);
							if (m_instruct.GetMaskedPAN() == null) {
								m_decodeResult = DecodeResult.DECODE_SWIPE_FAIL;
								SendMessage(MSG_ONDECODEERROR,m_decodeResult);
							} else {
								SendMessage(MSG_ONDECODECOMPLETED, null);
							}
							return;
						}
					}

					// Reached only when the outer loop ends because of a stop or exit.
					SendMessage(MSG_ONINTERRUPTED, null);
				}

				@Override
				public synchronized void start() {
					// start is synchronized, so run cannot enter its own synchronized block until
					// this method reaches wait and releases the monitor.
					super.start();
					bExit = false;
					m_cmd = IInstruct.CMD.CMD_MAX;

					decodeThread.start();
					playThread.start();
					// Returns once run() has suspended the workers and parked, so a command given
					// right after is neither lost nor undone by that first suspend.
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}

				@Override
				public void run() {
					// The monitor is held for the whole loop and released only inside wait, which
					// is what lets Start reach the worker only while it is parked.
					synchronized (this) {
						super.run();
						try {
							init();
							do {
								// Workers are suspended and reset each time round, so audio and
								// decoding only run while a command is being handled.
								decodeThread.SuspendDecode();
								playThread.SuspendPlay();
								Reset();

								try {
									notify();// 通知start()任务已就绪
									wait();
								} catch (InterruptedException e) {
									// 被中断唤醒，继续处理
								}

								decodeThread.ResumeDecode();
								playThread.ResumePlay();

								// Checked after waking, so an interrupt from Stop ends the loop
								// instead of running m_cmd again.
								if (bExit) {
									break;
								}

								Reset();

								//播放一段静音
								playThread.PlayMuteStream(10240);

								// A command that throws ends alone: the listener hears of it,
								// and the task waits for the next one. While exiting the loop
								// just ends.
								try {
									switch (m_cmd) {
									case CMD_TO_ID:
										if (bRunID) {
											runForCommandOfID();
										}
										break;
									case CMD_TO_CARD:
										if (bRunSwipCard) {
											runForCommandOfSwipCard();

											// After any swipe outcome, a finish command is sent
											// only while the device is still present.
											if(isDevicePresent()){
												byte[] sendData = m_instruct.GetCommand(IInstruct.CMD.CMD_TO_FINISH);
												Reset();
												playThread.Play(sendData);
											}
										}
										break;
									default:
										break;
									}
								} catch (RuntimeException e) {
									// While exiting, failures from stopped workers are expected
									// and are not reported.
									if (!bExit) {
										SendMessage(MSG_ONERROR, ERRORMSG_COMMFAIL);
									}
								}
							} while (!bExit);

						} catch (Exception e) {
							// 异常时直接结束任务线程
						} finally {

							// An exception outside a command ends the task thread; the worker
							// threads are stopped here either way.
							release();
						}
					}
				}
			}
}
