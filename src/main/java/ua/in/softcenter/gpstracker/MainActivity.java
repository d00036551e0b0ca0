/*
 * Runs the main screen of a GPS route recorder: it starts, pauses, resumes and stops GPSService,
 * shows its live position readout, and launches the data upload. onCreate seeds the database
 * through initDB, loads settings from the VARCST key-value table through getValpar, wires the
 * buttons, sets their state from whether GPSService is running, and registers a receiver for
 * "GPSTracker" broadcasts. The screen and the service share state through GPSService's static
 * fields (curMrt, lsStat, flPause, flCurPause, cntPoint, flSound). Each start, pause, resume and
 * stop appends a row to the stat table. The upload runs on a trSendDB thread, which reports back
 * through the hnd handler to a progress dialog.
 */
package ua.in.softcenter.gpstracker;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class MainActivity extends Activity {

	/**
	 * Senders must use this action, and the PARAM_ keys below, for onReceive to read their
	 * intents.
	 */
	public final static String BROADCAST_ACTION = "GPSTracker";
	/**
	 * This extra chooses the receiver's branch: 1 is a position update and 2 resets the buttons to
	 * the idle layout; other values do nothing.
	 */
	public final static String PARAM_ACTION = "action";

	public final static String PARAM_LAT = "lat";
	public final static String PARAM_LONG = "long";
	public final static String PARAM_CNT = "cnt";
	public final static String PARAM_SPEED = "speed";
	public final static String PARAM_CNTSAT = "cntSat";
	public final static String PARAM_FIXSAT = "fixSat";

	BroadcastReceiver br;
	TextView tvInfo;
	/**
	 * Static helper that initDB, getValpar and each event insert replace with a new instance and
	 * then close, so it holds no open connection between calls.
	 */
	static DbHelper dbHelper;
	/**
	 * Created by SendDB before the upload thread starts; hnd uses it without a null check, so
	 * upload messages must only follow SendDB.
	 */
	ProgressDialog progress = null;

	Button btnStart; // Старт записи маршрута
	Button btnStop; // Стоп записи маршрута
	Button btnPause; // Пауза записи маршрута
	Button btnSend; // Отправка данных
	Switch swAuto; // Признак автоматического запуска записи маршрута
	Switch swMute; // Режим бесшумного оповещения

	/**
	 * When empty, StartSet opens the settings without asking. It is assigned only in onCreate, so
	 * a new password takes effect after the activity is created again.
	 */
	static String pswAdmin = ""; // Пароль доступа к нортройкам
									// программы
	// Данные сервера
	static String srvAdres;
	static String srvDB;
	static String srvUser;
	static String srvPsw;
	/**
	 * The initial 1 is replaced on every onCreate by the stored value, which initDB seeds as '0'.
	 */
	static int kodObj=1;  // Код объекта
	
//	===================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initDB must run before any getValpar call, because getValpar expects the requested row
		// to exist.
		initDB();

		pswAdmin = getValpar("passAdmin", this);

		srvAdres = getValpar("srv", this);
		srvDB = getValpar("db", this);
		srvUser = getValpar("login", this);
		srvPsw = getValpar("pass", this);
		// Integer.parseInt throws NumberFormatException if the stored text is not a whole number,
		// and onCreate does not catch it.
		kodObj = Integer.parseInt(getValpar("kodObj", this));
		
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvInfo.setBackgroundColor(getResources().getColor(R.color.clBlack));
		tvInfo.setTextColor(getResources().getColor(R.color.clGreen));
		// Six blank lines give the panel the height of the six-line readout that the receiver
		// writes later.
		tvInfo.setText("\n\n\n\n\n\n");

		// ----- Свитч для автоматического запуска записи маршрута
		swAuto = (Switch) findViewById(R.id.swAuto);
		// Получаем состояние из БД и выставляем значение в свитче
		if (getValpar("autostart", this).equals("1")) 
			swAuto.setChecked(true);
		else
			swAuto.setChecked(false);
		// The listener stores "1" or "0", matching the string test onCreate uses to decide on
		// auto-start.
		swAuto.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Запоминаем в БД состояние
				if (isChecked)
					setValpar("autostart", "1", MainActivity.this);
				else
					setValpar("autostart", "0", MainActivity.this);
			}
		});

		// ----- Свитч бесшумного режима
		swMute = (Switch) findViewById(R.id.sw_mute);
		// This switch is kept only in the static GPSService.flSound, not in VARCST; when checked
		// it sets the flag to true.
		swMute.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					GPSService.flSound = true;
				else
					GPSService.flSound = false;
			}
		});

		// ----- Кнока, для включения записи маршрута
		btnStart = (Button) findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// requestPermissions is asynchronous, so the confirmation dialog appears at once
				// without waiting for the user's answer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					ActivityCompat.requestPermissions(MainActivity.this,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);

				AlertDialog.Builder md = new AlertDialog.Builder(MainActivity.this);
				md.setTitle(getString(R.string.zapros));
				md.setIcon(R.drawable.help);
				md.setMessage(getString(R.string.start_record));
				md.setCancelable(false);
				md.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// --------- Запускается запись маршрута
						startMrt();
					}
				});
				md.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				md.show();

			}
		});

		// ----- Кнока, для выключения записи маршрута
		btnStop = (Button) findViewById(R.id.btnStop);
		// stopGpsService shows its own confirmation before anything is stopped.
		btnStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopGpsService();
			}
		});

		// ----- Кнока, для включения паузы записи маршрута
		btnPause = (Button) findViewById(R.id.btnPause);
		btnPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onOffPause();
			}
		});

		// ----- Кнока, для отправки данных на сервер
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder md = new AlertDialog.Builder(MainActivity.this);
				md.setTitle(getString(R.string.zapros));
				md.setIcon(R.drawable.help);
				md.setMessage(getString(R.string.send));
				md.setCancelable(false);
				md.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SendDB();
					}
				});
				md.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				md.show();
			}
		});

		// ----- Кнока, для выхода из программы
		Button btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Button state depends on whether GPSService is actually running, not on a stored flag, so
		// reopening the screen during a recording enables Pause and Stop. GPSService.flPause then
		// chooses the Pause or Continue label and icon.
		if (isMyServiceRunning() == true) {
			btnStart.setEnabled(false);
			btnPause.setEnabled(true);
			btnStop.setEnabled(true);
			if (GPSService.flPause == true) {
				btnPause.setText(getString(R.string.next));
				setDrawPause(2);
			} else {
				btnPause.setText(getString(R.string.pause));
				setDrawPause(1);
			}
		} else {
			btnStart.setEnabled(true);
			btnPause.setText(getString(R.string.pause));
			setDrawPause(1);			
			btnPause.setEnabled(false);
			btnStop.setEnabled(false);
		}

		br = new BroadcastReceiver() {
		    // действия при получении сообщений
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	
		      // Seven fixed decimal places, so a longitude of 30.52 prints as 30.5200000.
		      DecimalFormat df = new DecimalFormat("#######0.0000000");
		      int act = intent.getIntExtra(PARAM_ACTION, 0);
		      // In a position update, any missing extra defaults to 0.
		      if (act==1) {
		    	  int cnt      = intent.getIntExtra(PARAM_CNT, 0);
		    	  int sat      = intent.getIntExtra(PARAM_CNTSAT, 0);
		    	  int fixSat   = intent.getIntExtra(PARAM_FIXSAT, 0);
			      // Longitude comes from PARAM_LONG into coord_x, and latitude from PARAM_LAT into
			      // coord_y.
			      double coord_x = intent.getDoubleExtra(PARAM_LONG, 0.0);
			      double coord_y = intent.getDoubleExtra(PARAM_LAT, 0.0);
			      String s = "Долгота: " + df.format(coord_x) + "\n";
			      s += "Широта: " + df.format(coord_y) + "\n";
			      DecimalFormat df1 = new DecimalFormat("#######0.0");
			      s +=  "Скорость: " + df1.format(intent.getDoubleExtra(PARAM_SPEED, 0.0)) + "\n";
			      s +=  "Спутников всего: " + String.valueOf(sat) + "\n";
			      s +=  "Спутников активных: " + String.valueOf(fixSat) + "\n";
			      s +=  "Число точек: " + String.valueOf(cnt) + "\n";
					// The colour follows the number of fixed satellites: 6 or more is green, 4 or
					// 5 is yellow, 3 or fewer is red. For example, fixSat 5 gives yellow.
					if (fixSat > 5)
						tvInfo.setTextColor(Color.parseColor("#00FF00"));
					else if (fixSat > 3)
						tvInfo.setTextColor(Color.parseColor("#FFFF00"));
					else
						tvInfo.setTextColor(Color.parseColor("#FF0000"));
			      tvInfo.setText(s);
		      }
		      // Action 2 restores the same idle layout as onCreate's not-running branch. In this
		      // class it is the only path, apart from onCreate, that re-enables Start after a
		      // recording.
		      if (act==2) {
					btnStart.setEnabled(true);
					btnPause.setText(getString(R.string.pause));
					setDrawPause(1);
					btnPause.setEnabled(false);
					btnStop.setEnabled(false);
		      }
		    }

		  };
			    
	    // The receiver stays registered from onCreate until onDestroy, so updates arrive only
	    // while this activity instance exists.
	    IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
	    registerReceiver(br, intFilt);
	    
	    // Если установлено в настройках, пуск записи маршрута после запуска программы
	    // Пересозданный экран (например, при повороте) не начинает второй маршрут поверх идущей записи.
	    if(getValpar("autostart", this).equals("1") && !isMyServiceRunning()) startMrt();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(br);
	}
	
	
	// -----------------------------------------------------------------------------------------
	private void stopGpsService() {
		// Stops the recording only after the user confirms. The buttons are not changed here.
		AlertDialog.Builder md = new AlertDialog.Builder(this);
		md.setTitle("Запрос");
		md.setIcon(R.drawable.help);
		md.setMessage("Закончить запись маршрута?");
		md.setCancelable(false);
		md.setPositiveButton("Да", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The service stops before the event row is written. The row still reads curMrt
				// and lsStat, which are static and keep their values after the service ends.
				stopService(new Intent(MainActivity.this, GPSService.class));
				ContentValues cv = new ContentValues();
				cv.put("ntrc", GPSService.curMrt);
				// Every stat row written in this class uses this same yyyy-MM-dd kk:mm:ss
				// timestamp pattern.
				cv.put("dttm", String.valueOf(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())));
				// Each event row is inserted with sync set to "F", like every other stat insert
				// here.
				cv.put("oper", 4); //     4 - Стоп записи маршрута 
				cv.put("stat", GPSService.lsStat);
				cv.put("sync", "F");
				dbHelper = new DbHelper(MainActivity.this);
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				database.insert("stat", null, cv);
				dbHelper.close();
			}
		});
		md.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		md.show();
	}

	// ------------------------------------------------------------------------------------------
	private boolean isMyServiceRunning() {
		// Compares each running service's class name with GPSService's. The first match returns
		// true, and no match returns false.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (GPSService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Created on the main thread, so messages posted by the trSendDB thread update the dialog
	 * here. Only what == 1 is handled.
	 */
	Handler hnd = new Handler() {

		public void handleMessage(Message msg) {

			int total, sync, error, flag;
			String s;
			switch (msg.what) {
			case 1:
				total = msg.getData().getInt("Total", 0);
				sync = msg.getData().getInt("sync", 0);
				error = msg.getData().getInt("error", 0);
				s = msg.getData().getString("Comment");
				flag = msg.getData().getInt("flag");

				// A flag 0 message sets the bar's maximum; any other flag sets the current value
				// and turns off indeterminate mode. For example, flag 0 with total 120 and then
				// flag 1 with total 30 shows 30 of 120.
				if (flag == 0)
					progress.setMax(total);
				else {
					progress.setIndeterminate(false);
					progress.setProgress(total);
				}

				progress.setMessage(s);
				// sync 0 marks the end of the upload: the progress dialog closes and a result
				// dialog opens. Error 0 shows success with the ok icon, 1 reports a transfer
				// error, and 2 a failed connection to the main database. Any other value keeps the
				// err icon and shows no message.
				if (sync == 0) {
					setProgressBarIndeterminateVisibility(false);
					progress.dismiss();

					AlertDialog.Builder ErrSyncDia = new AlertDialog.Builder(MainActivity.this);
					ErrSyncDia.setTitle("Отправка данных");
					ErrSyncDia.setIcon(R.drawable.err);

					if (error == 0) {
						ErrSyncDia.setMessage("Отправка успешно завершена");
						ErrSyncDia.setIcon(R.drawable.ok);
					}
					if (error == 1) {
						ErrSyncDia.setMessage("Ошибка при передачи данных");
					}
					if (error == 2) {
						ErrSyncDia.setMessage("Ошибка подключения к основной БД");
					}

					ErrSyncDia.setPositiveButton("OK", null);
					ErrSyncDia.show();
				}
				break;
			}
		}
	};
//  ----------------------------------------------------------------------------------------------------------
	private void SendDB() {
		
		// The dialog cannot be cancelled, so it stays until the handler receives a message with
		// sync 0.
		progress = new ProgressDialog(this);

		progress.setTitle("Отправка данных");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage("Ожидание соедения");
		// The maximum stays 0 until the first flag 0 message arrives from the thread.
		progress.setMax(0);
		progress.setCancelable(false);
		progress.setMessage("Ожидание соедения");
		progress.setProgress(0);
		progress.show();
		// The thread gets hnd, its only route back to the UI thread in this class.
		trSendDB tsZak = new trSendDB(hnd);
		tsZak.start();
	}
//  ----------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opening the settings always goes through StartSet's password check.
		if (id == R.id.action_settings) {
			StartSet();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * State 1 shows the pause icon; any other value shows the run icon.
	 */
	private void setDrawPause(int state) {
		Drawable image;
		if (state == 1)
			image = getResources().getDrawable(R.drawable.pause);
		else
			image = getResources().getDrawable(R.drawable.run);
        int h = image.getIntrinsicHeight();
        int w = image.getIntrinsicWidth();
        // setCompoundDrawables draws using the drawable's own bounds, so they are first set to its
        // intrinsic size; otherwise the icon would have no size.
        image.setBounds( 0, 0, w, h );
        btnPause.setCompoundDrawables( image, null, null, null );
	}

	
	private void onOffPause() {
		
		// Does nothing when the service is not running, which is also when the Pause button is
		// disabled.
		if (isMyServiceRunning() == true) {
			if (GPSService.flPause == true) {
				// Запись мчршрута изменяется с паузы на продолжение записи
				AlertDialog.Builder md = new AlertDialog.Builder(MainActivity.this);
				md.setTitle(getString(R.string.zapros));
				md.setIcon(R.drawable.help);
				md.setMessage("Продолжить запись маршрута?");
				md.setCancelable(false);
				md.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// flPause is the static flag shared with GPSService. It is cleared before
						// the resume event is logged.
						GPSService.flPause = false;

						ContentValues cv = new ContentValues();
						cv.put("ntrc", GPSService.curMrt);
						cv.put("dttm", String.valueOf(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())));
						// A resume is logged with oper 1, the same code as a route start. A pause
						// uses 3 and a stop uses 4.
						cv.put("oper", 1); //     Возобновление записи маршрута 
						cv.put("stat", GPSService.lsStat);
						cv.put("sync", "F");
						dbHelper = new DbHelper(MainActivity.this);
						SQLiteDatabase database = dbHelper.getWritableDatabase();
						database.insert("stat", null, cv);
						dbHelper.close();

						btnPause.setText(getString(R.string.pause));
						setDrawPause(1);
					}
				});
				md.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				md.show();
			} else {

				// Запись мчршрута изменяется с продолжения на записи на паузу
				AlertDialog.Builder md = new AlertDialog.Builder(MainActivity.this);
				md.setTitle(getString(R.string.zapros));
				md.setIcon(R.drawable.help);
				md.setMessage("Приостановить запись маршрута?");
				md.setCancelable(false);
				md.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Setting the shared flag is what pauses the recording. The row below only
						// logs the event with oper 3.
						GPSService.flPause = true;

						ContentValues cv = new ContentValues();
						cv.put("ntrc", GPSService.curMrt);
						cv.put("dttm", String.valueOf(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())));
						cv.put("oper", 3); //     3 - Пауза записи маршрута 
						cv.put("stat", GPSService.lsStat);
						cv.put("sync", "F");
						dbHelper = new DbHelper(MainActivity.this);
						SQLiteDatabase database = dbHelper.getWritableDatabase();
						database.insert("stat", null, cv);
						dbHelper.close();

						btnPause.setText(getString(R.string.next));
						setDrawPause(2);
					}
				});
				md.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				md.show();
			}
		}
	}
//  ----------------------------------------------------------------------------------------------------------
	// Функция запуска записи маршрута
	private void startMrt() {

		// If GPS is off, lsStat becomes 0 and the location settings screen opens, but the
		// recording still starts. The stat row records the 0.
		LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			GPSService.lsStat = 0;
			Intent myIn = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			startActivity(myIn);
		}
		else GPSService.lsStat = 1;
	
		// --------- Номер нового маршрута из БД
		GPSService.curMrt = Integer.parseInt(getValpar("curMrt", this));
		// --------- Номер следующего маршрута в БД
		setValpar("curMrt", String.valueOf(GPSService.curMrt + 1), this);

		// The shared counters and pause flags are reset before startService, so the service begins
		// a fresh route that is not paused.
		GPSService.cntPoint = 0;
		GPSService.flPause = false;
		GPSService.flCurPause = false;
		startService(new Intent(MainActivity.this, GPSService.class));
		ContentValues cv = new ContentValues();
		cv.put("ntrc", GPSService.curMrt);
		cv.put("dttm", String.valueOf(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date())));
		cv.put("oper", 1); //     1 - Начало записи маршрута (дата - время , статус спутниковой навигации)
		cv.put("stat", GPSService.lsStat);
		cv.put("sync", "F");
		dbHelper = new DbHelper(this);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.insert("stat", null, cv);
		dbHelper.close();

		// Same layout as onCreate's running branch with the Pause label: Start is disabled, and
		// Pause and Stop are enabled.
		btnStart.setEnabled(false);
		setDrawPause(1);
		btnPause.setEnabled(true);
		setDrawPause(1);
		btnStop.setEnabled(true);

	}
//  ----------------------------------------------------------------------------------------------------------
//  Настройка программы с предварительным запросом пароля администратора
	private void StartSet() {

		// An empty admin password opens the settings with no prompt.
		if (pswAdmin.equals("")) {
			Intent intent = new Intent(this, setting.class);
			startActivity(intent);
		} else {
			final EditText pswed;
			pswed = new EditText(this);
			AlertDialog.Builder mdp = new AlertDialog.Builder(this);
			mdp.setView(pswed);
			pswed.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mdp.setTitle(getString(R.string.zapros));
			mdp.setMessage("Пароль администратора");
			mdp.setIcon(R.drawable.help);
			mdp.setCancelable(false);
			pswed.requestFocus();
			mdp.setPositiveButton("Вход", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String sp = pswed.getText().toString();
					// Exact, case-sensitive comparison. A wrong entry shows a toast and closes the
					// dialog, so the user must choose the menu item again.
					if (pswAdmin.equals(sp)) {
						Intent intent = new Intent(MainActivity.this, setting.class);
						startActivity(intent);
						dialog.dismiss();
					} else {
						Toast toast = Toast.makeText(MainActivity.this, "Не верный пароль!", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						dialog.dismiss();
					}
				}
			});
			mdp.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog d = mdp.create();
			// Building with create() gives access to the window before show(), so the soft
			// keyboard is requested as soon as the dialog appears.
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			d.show();
		}
	}

//  ----------------------------------------------------------------------------------------------------------
//	Инициализация БД - при первом запуске
//
	public void initDB() {

		dbHelper = new DbHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// VARCST is a name/value table. Each key is seeded only if it is absent, so later runs
		// keep the user's values. Defaults are curMrt '1', kodObj '0', autostart '0', and empty
		// for the server fields and passwords.
		String SQL_CREATE_VARCST_TABLE = "CREATE TABLE IF NOT EXISTS 'VARCST' (name TEXT, valpar TEXT ); ";
		db.execSQL(SQL_CREATE_VARCST_TABLE);

		Cursor cursor = db.rawQuery("select * from VARCST where name = 'curMrt'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('curMrt', '1');");
		cursor.close();

		cursor = db.rawQuery("select * from VARCST where name = 'srv'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('srv', '');");
		cursor.close();

		cursor = db.rawQuery("select * from VARCST where name = 'db'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('db', '');");
		cursor.close();

		cursor = db.rawQuery("select * from VARCST where name = 'login'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('login', '');");
		cursor.close();

		cursor = db.rawQuery("select * from VARCST where name = 'pass'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('pass', '');");
		cursor.close();

		cursor = db.rawQuery("select * from VARCST where name = 'passAdmin'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('passAdmin', '');");
		cursor.close();

		cursor = db.rawQuery("select * from VARCST where name = 'kodObj'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('kodObj', '0');");
		cursor.close();

		// trac holds point rows keyed by route number ntrc; this class creates the table but never
		// writes to it.
		String SQL_CREATE_trac_TABLE = "create table IF NOT EXISTS  trac (_id integer primary key autoincrement, ntrc integer, dttm text, coord_x real, coord_y real, speed real, sat integer, sync text)";
		db.execSQL(SQL_CREATE_trac_TABLE);

		
		// stat holds the route events this class writes: oper 1 for start or resume, 3 for pause,
		// 4 for stop, and stat as the GPS-enabled flag.
		String SQL_CREATE_stat_TABLE = "create table IF NOT EXISTS  stat (_id integer primary key autoincrement, ntrc integer, dttm text, oper integer,  stat integer, sync text)";
		db.execSQL(SQL_CREATE_stat_TABLE);
		
		cursor = db.rawQuery("select * from VARCST where name = 'autostart'", null);
		if (cursor.getCount() == 0) db.execSQL("insert into VARCST (name, valpar) values ('autostart', '0');");
		cursor.close();
		dbHelper.close();
	}

//  ----------------------------------------------------------------------------------------------------------
//	Получения параметра из БД
//
	public static String getValpar(String name, Context context) {
		
		// Replaces the static dbHelper. moveToFirst is not checked, so the name must already
		// exist; initDB seeds every key read in this class.
		dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// The name is passed as a bound argument rather than joined into the SQL text.
		Cursor cursor = db.rawQuery("select * from VARCST where name = ?", new String[] { name });
		cursor.moveToFirst();
		String value = cursor.getString(cursor.getColumnIndex("valpar"));
		cursor.close();
		dbHelper.close();
		return value;

	}

//  ----------------------------------------------------------------------------------------------------------
//	Запись параметра в БД
//
	public static void setValpar(String name, String valpar, Context context) {
		// Uses a local helper, unlike getValpar, so the static field is left as it was.
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// An update only: a name with no row changes nothing and adds no row, so only keys seeded
		// by initDB can be stored.
		db.execSQL("update VARCST set valpar = ? where name = ?", new Object[] { valpar, name });
		dbHelper.close();
	}

//  ----------------------------------------------------------------------------------------------------------
	
}
