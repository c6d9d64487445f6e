/*
 * Drives the song editor screen: a song is a grid of loop parts laid out over time slots, shown
 * one compas at a time, and this activity plays it slot by slot, saves it, imports or clones loops
 * into it and publishes it. Playback is a chain: startPlayer sets the slot, playNextLoop gets the
 * loop file from fileCache or downloads it, doStartPlayer plays it and schedules a look-ahead
 * prefetch, and onPlayerStop picks the next slot or repeat. Server work goes through Task requests
 * whose ids decide how onTaskFinished or the loop callback reacts. Saving before another step is
 * chained through saveListener, which fires once and is then cleared.
 */
package net.pellaro.android.Views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelBankSongPart;
import net.pellaro.android.Models.ModelQuotas;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.BankPlayerParams;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ActUnitSong extends ActUnitBase implements Task.TaskListener<Request>,App.OnCloneListener,BankPlayer.OnPlayerStopListener {
	/**
	 * Animation directions for updateCompas: FROM_DOWN for a refresh in place, FROM_LEFT when
	 * moving forward, FROM_RIGHT when moving back.
	 */
	public static final int FROM_DOWN = 0;
	public static final int FROM_LEFT = 1;
	public static final int FROM_RIGHT = 2;

	/**
	 * Milliseconds between starting a loop and running playerLookAhead, which prefetches the next
	 * slot's file while the current one plays.
	 */
	public static final long DELAY_NEXT_SONG = 1000;

	protected ModelBankSong bank;

	BankPlayerParams playerParams;

	private ListView listParts;
	private ListSongPartAdapter listPartsAdapter;
	private TextView textCompas;
    private Button bPublish;
    private ImageView bPrev;
    private ImageView bNext;
	protected ImageButton play;
	/**
	 * One image per time slot of the visible compas; each image's tag is the negative one-based
	 * slot index, so context menus can tell them apart from part rows.
	 */
	private ImageView[] imagesFrom;
	/**
	 * Zero-based absolute time slot chosen from a column context menu; used by the insert, delete
	 * and reset column items.
	 */
	private int currentColumn;
	/**
	 * Index into bank.getParts() chosen from a part context menu; used by the edit, delete, rename
	 * and clone items.
	 */
	private int currentPart;

	/**
	 * Absolute time slot where playback starts; startPlayer copies it into playActual.
	 */
	int playFrom = FROM_DOWN;
	/**
	 * Absolute time slot being played, or -1 when idle; updateImageFrom uses it to highlight and
	 * follow playback.
	 */
	int playActual = -1;
	/**
	 * How many times the loop at playActual has played; compared with the part's repeat count to
	 * decide when to advance.
	 */
	int playCount = 0;
	/**
	 * Zero-based index of the compas on screen; a slot's absolute time is its column plus
	 * currentCompas times UNIT_TIMES_COMPAS.
	 */
	int currentCompas = 0;

 	/**
 	 * Set by the play button and cleared by playerStopped, so a second press cannot start a second
 	 * chain while one is running.
 	 */
 	protected boolean playerStarted = false;
 	/**
 	 * True only while stopPlayer is inside player.stop(); if onPlayerStop runs then, it ends
 	 * playback instead of queuing the next loop.
 	 */
 	protected boolean forceStop = false;

 	protected Task<Request> taskRequest;
	/**
	 * Posts the delayed look-ahead and next-loop runnables; stopPlayer clears everything pending
	 * on it.
	 */
	private Handler playHandler = new Handler();

	@Override
	protected void init()
	{
 		songBasics = true;

		bank = model();
		// Without a model there is nothing to edit, so the app is restarted and the rest of the
		// setup is skipped.
		if (bank == null) {
			Util.restartApp(this);
			return;
		}

		bank.startInit();

		playerParams = new BankPlayerParams(app());

		player.setOnPlayerProgressListener(null);
		//------------------------------------
		setContentView(R.layout.song);

		listParts = (ListView) findViewById(R.id.ListParts);
		listParts.setDivider(null);
		listParts.setVerticalFadingEdgeEnabled(false);
		listParts.setVerticalScrollBarEnabled(true);

		listPartsAdapter = new ListSongPartAdapter(this,model());
		listParts.setAdapter(listPartsAdapter);
		listParts.setItemsCanFocus(true);

        // reproducir desde donde se desde que usuario cliquea cada uno de
		// los primeros 8 compases
		View.OnClickListener imageFromOnclick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns the clicked image into an absolute slot. Example: with currentCompas 2 and
				// the third image clicked, from is 2 times UNIT_TIMES_COMPAS plus 2. This relies
				// on the image ids being consecutive from CImageCompas1, as the loop that finds
				// them also does.
				int from = currentCompas * ModelBankSong.UNIT_TIMES_COMPAS + (v.getId() - R.id.CImageCompas1);
				// Empty slots cannot be a start point; the click is ignored and playFrom keeps its
				// old value.
				if (! (bank).isEmptyTime(from)) {
					playFrom = from;
					updateImageFrom();

					// control de reproduccion
					if (player.isPlaying()) {
						// While playing, stop and start again so playback jumps to the new start
						// slot right away.
						stopPlayer();
						play.setImageResource(R.drawable.btn_ico_stop);
						startPlayer();
					}
				}
			}
		};

		imagesFrom = new ImageView[ModelBankSong.UNIT_TIMES_COMPAS];
		for (int i = 0; i < ModelBankSong.UNIT_TIMES_COMPAS;i++) {
			imagesFrom[i] = (ImageView) findViewById(R.id.CImageCompas1 + i);
			imagesFrom[i].setOnClickListener(imageFromOnclick);
			imagesFrom[i].setTag(new Integer((i+1) * -1));
			registerForContextMenu(imagesFrom[i]);
		}

        textCompas = (TextView) findViewById(R.id.TextTime);

        bPrev = (ImageView) findViewById(R.id.ButtonPrev);
		bPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back is only allowed above the first compas; updateCompas then refreshes
				// the buttons.
				if (currentCompas > 0) {
					currentCompas--;
					updateCompas(FROM_RIGHT);
				}

			}
		});

		bNext = (ImageView) findViewById(R.id.ButtonNext);
		bNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canAdvaceCompas()) {
					currentCompas++;
					updateCompas(FROM_LEFT);
				}

			}
		});

		bPublish = (Button) findViewById(R.id.ButtonPublish);
		bPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tutorial songs cannot be published.
				if (bank.isTutorial())
					Util.showError(ActUnitSong.this,R.string.tutorial_cant_publish );
				else {
					panel.setOpen(false, true);
					// Unsaved changes must reach the server before pre-publishing, so the
					// pre-publish request is deferred into saveListener and run once the save
					// request finishes.
					if (bank.isDirtyDepth()) {
						saveListener = new OnBankSaved() {
							public void onBankSaved() {
								doPrePublishRequest();
							}
						};
						doSongRequest();
					} else {
						doPrePublishRequest();
					}
				}

			}
		});

		Button bCreate = (Button) findViewById(R.id.ButtonNew);
		bCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding a loop needs both the bank's own limit and the quota check to pass; the
				// new loop gets the next free numbered name based on the existing parts.
				if (bank.canAddLoops()) {
					try {
						if (ModelQuotas.instance().controlTotal(ActUnitSong.this,"song_loops",bank.getCountLoops()))
						{
							String name = Util.nextNameNumber(model().getParts(),getString(R.string.loop));
							bank.createNewLoop(name);
							listPartsAdapter.notifyDataSetChanged();
						}
					}
					catch (NullPointerException e) {
						Util.showError(ActUnitSong.this,"Oops " + e.getMessage(),false);
					}
				}
				else
					Util.showError(ActUnitSong.this,R.string.song_loops_limit);
			}
		});

		play = (ImageButton) findViewById(R.id.ButtonPlay);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Toggles: a press while playing stops; a press while idle starts only if canPlay
				// passes and no chain is already running.
				if (player.isPlaying()) {
					stopPlayer();
					playerStarted = false;
				} else if (canPlay()) {
					if (!playerStarted) {
						playerStarted = true;
						startPlayer();
						play.setImageResource(R.drawable.btn_ico_stop);
					}
				}
			}
		});

		// hay que forzar el modo de reproduccion.
		playerParams.setMode(0);

		// The ad view is shown unless the quota model grants the "restrictions" feature.
		if (!ModelQuotas.instance().hasFeature("restrictions"))
			findViewById(R.id.ad).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.ad).setVisibility(View.GONE);
	}

	protected String getUnitName() {
		return "song";
	}

	protected ModelBank bank() {
		return bank;
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		editName.setText(bank().getName());

		TextView tv = (TextView) findViewById(R.id.TextBpm);
		tv.setText(bank.getBpm() + " bpm");

		// Resets the play button to its idle look; updateCompas then redraws the grid, buttons and
		// slot images.
		play.setImageResource(R.drawable.btn_ico_play);
		play.setEnabled(true);
		play.setAlpha(255);

		updateCompas(FROM_DOWN);
	}

	@Override
	protected void updatePlayer() {

	}

	protected void updateSongLength()
	{
		Float length = bank.getLengthSeconds();
		TextView txt = (TextView) findViewById(R.id.TextLength);
		txt.setText(Util.formatSeconds(Math.round(length)) + " " + getString(R.string.sec) );
	}

	protected void updateCompas(int from)  {

		// The list is animated and rebound only when the compas on screen changes, so repeated
		// calls for the same compas just refresh the buttons and labels.
		if (listPartsAdapter.getCompas() != currentCompas) {
			textCompas.setText(Integer.toString(currentCompas + 1));
			Animation anim = null;
			switch (from) {
				case FROM_DOWN:
					anim = AnimationUtils.loadAnimation(this,R.anim.slide_in_top);
					break;

				case FROM_LEFT:
					anim = AnimationUtils.loadAnimation(this,R.anim.i_slide_in_left);
					break;

				case FROM_RIGHT:
					anim = AnimationUtils.loadAnimation(this,R.anim.i_slide_in_right);
					break;
			}
			listParts.startAnimation(anim);
			listPartsAdapter.setCompas(currentCompas);
			listPartsAdapter.notifyDataSetChanged();
		}


		// Prev is enabled above the first compas; Next follows canAdvaceCompas.
		if (currentCompas > 0) {
			bPrev.setEnabled(true);
			bPrev.setImageResource(R.drawable.btn_prev_on);
		}
		else {
			bPrev.setEnabled(false);
			bPrev.setImageResource(R.drawable.btn_prev_off);
		}

		if (canAdvaceCompas()) {
			bNext.setEnabled(true);
			bNext.setImageResource(R.drawable.btn_next_on);
		}
		else {
			bNext.setEnabled(false);
			bNext.setImageResource(R.drawable.btn_next_off);
		}

		// The compas navigator is hidden when getFilledCompases reports one compas or none in use.
		if (getFilledCompases() <= 1) {
			findViewById(R.id.LinearCompas).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.LinearCompas).setVisibility(View.VISIBLE);
		}
		updateSongLength();
		updateImageFrom();
	}

	protected void updateImageFrom() {
		// While playing, the view follows playback: if playActual is in another compas, that
		// compas is shown. The nested updateCompas calls back here, but currentCompas now matches,
		// so the call does not repeat.
		int playCompas = playActual / ModelBankSong.UNIT_TIMES_COMPAS;
		if (playActual >= 0 && playActual < ModelBankSong.UNIT_TIMES) {
			if (playCompas != currentCompas) {
				currentCompas = playCompas;
				updateCompas(FROM_LEFT);
			}
		}

		// Each image shows one of four states, from whether its slot is the one playing and
		// whether it is the start slot.
		for (int i = 0; i < ModelBankSong.UNIT_TIMES_COMPAS;i++) {
			int time  = i + currentCompas*ModelBankSong.UNIT_TIMES_COMPAS;
			if (time == playActual) {
				if (time == playFrom)
					imagesFrom[i].setImageResource(R.drawable.song_from_on_actual);
				else
					imagesFrom[i].setImageResource(R.drawable.song_from_off_actual);
			} else {
				if (time == playFrom)
					imagesFrom[i].setImageResource(R.drawable.song_from_on);
				else
					imagesFrom[i].setImageResource(R.drawable.song_from_off);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		listPartsAdapter.notifyDataSetChanged();
	    listParts.invalidate();
	}

	@Override
	protected void onDestroy()
	{
		// Playback and pending requests are tied to this screen, so both end before it is
		// destroyed.
		stopPlayer();
		Task.cancelAll(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops playback and cancels requests when the screen leaves the foreground; onResume
		// reloads the model.
		stopPlayer();
		Task.cancelAll(this);

		super.onPause();
		if (fileCache != null)
			fileCache.unregisterListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The model is refreshed, and the UI rebuild is wrapped in startInit and stopInit on the
		// bank.
		bank().refresh();
		bank().startInit();
		updateUI();
		bank().stopInit();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
	    // Request 0 is the import screen, which returns the bank id and unit type to clone into
	    // this song; the same loop limit and quota checks as for a new loop apply, and the clone
	    // arrives in onCloneFinished.
	    if (requestCode == 0)  {
			if (resultCode == RESULT_OK) {
				long id = data.getLongExtra("id", -1);
				int type = data.getIntExtra("unitType", -1);
                if (id >= 0 && type >= 0)  {
 					if (bank.canAddLoops()) {
						if (ModelQuotas.instance().controlTotal(this, "song_loops" , model().getCountLoops())) {
							app().cloneBank(this,this,id,type);
						}
					}
					else
						Util.showError(this,R.string.song_loops_limit);
				}
			}
        }

		else if (requestCode == 4) {
			// Request 4 is the publish screen; when it returns OK, the song is saved first and the
			// publish request runs from saveListener.
			if (resultCode == RESULT_OK) {
				saveListener = new OnBankSaved() {
						public void onBankSaved() {
							doPublishRequest();
						}
					};
				doSongRequest();
			}
		}
	}

	protected boolean canAdvaceCompas() {
		// The next compas is reachable only if it is within the song's duration and the slot at
		// column 7 of the current compas is filled.
		return currentCompas + 1 < bank.getDuration() && ! bank.isEmptyTime(currentCompas*ModelBankSong.UNIT_TIMES_COMPAS+7);
	}

	protected int getFilledCompases() {
		// Returns one more than the index of the first compas whose column 7 slot is empty, so a
		// song filled only in compas 0 returns 2; if no compas has that slot empty it returns 48.
		for (int i = 0; i < ModelBankSong.UNIT_COMPASES;i++)
			if (bank.isEmptyTime(i * ModelBankSong.UNIT_TIMES_COMPAS + 7)) {
				return i+1;
			}

		return 48;
	}

	/**
	 * Each failing check shows its own toast: an empty song, an empty name, or an empty start
	 * slot.
	 */
	protected boolean canPlay()  {
		ModelBankSong bank = (ModelBankSong) bank();
		if (bank.isEmpty()) {
            Util.showToast(this, R.string.song_empty);
			return false;
		}
		
		if (bank().getName().length() == 0) {
			Util.showToast(this, R.string.bank_name_empty );
			return false;
		}
		
		if (bank.isEmptyTime(playFrom)) {
			Util.showToast(this, R.string.song_play_empty);
			return false;
		}
		
		return true;
	}


	/**
	 * Builds the save_bank request: a "banks" XML document holding the player parameters for the
	 * given loop, then the song bank; it is sent before downloading that loop's audio.
	 */
	public HashMap<String,String>   getLoopParameters(ModelBankLoop loop) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops 	{
		HashMap<String,String> parameters = new HashMap<String,String>();
		parameters.put("service","save_bank");
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null,"banks");

		playerParams.toXml(serializer, loop);
		bank.toXml(serializer, false);

		serializer.endTag(null,"banks");
		serializer.endDocument();
		parameters.put("parameters",writer.toString());

		return parameters;	
	}

	/**
	 * Same save_bank document as getLoopParameters but without player parameters; used to save
	 * only the song.
	 */
	public HashMap<String,String>   getSongParameters() throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops 	{
		HashMap<String,String> parameters = new HashMap<String,String>();
		parameters.put("service","save_bank");
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null,"banks");
		bank.toXml(serializer, false);
		serializer.endTag(null,"banks");
		serializer.endDocument();
		parameters.put("parameters",writer.toString());

		return parameters;
	}

	protected  void stopPlayer() {
		// A look-ahead or a next column still pending belongs to the playback being stopped.
		playHandler.removeCallbacksAndMessages(null);
		// The flag is raised only for the duration of the stop call and lowered again after it.
		forceStop = true;
		if (player != null)
			player.stop();
		forceStop = false;
	}

	@Override
	public void onPlayerStop() {
		// controlo rewqual loop estoy terminando, si aun no termine no paso al siguiente.
		int max = -1;
		try {
			max = bank.getActivePartAt(playActual).getTime(playActual);
		} catch (ExceptionLoops e1) {	}

		// no tengo mas reproducciones del mismo.
		if (playCount >= max) {
			// paso al siguiente (que puede estar vacio)
			playCount = 0;
			playActual++;
		}

		// The chain goes on only if the stop was not forced and the new slot has content;
		// otherwise playActual goes back to -1 and the play button resets.
		if (!forceStop && !bank.isEmptyTime(playActual)) {
			// The loop delay is waited out on the handler, not slept on the UI thread.
			playHandler.postDelayed(new Runnable() {
					public void run() {
						playNextLoop();
					}
				},
				ModelSettings.instance().getLoopDelay());
		}
		else {
			playActual = -1;
			playerStopped();
		}

		// The adapter learns the new slot (or -1) so the playing column is drawn, and
		// updateImageFrom may switch compas to follow it.
		listPartsAdapter.setCurrentTime(playActual);
		listPartsAdapter.notifyDataSetChanged();
		updateImageFrom();
	}

	protected void playerStopped()
	{
	    play.setImageResource(R.drawable.btn_ico_play);
        playerStarted = false;
	}

	protected void startPlayer()
	{
		// Every start resets the repeat count and begins at the chosen start slot.
		playCount = 0;
		playActual  = playFrom;
		playNextLoop();	
	}

	private void playNextLoop() {
		try {

			ModelBankLoop loop = bank.getActiveLoopAt(playActual);
			File file;

			try {
				file = fileCache.get(loop.id, playerParams.getMode());
			} catch (ExceptionLoops e) {
				e.printStackTrace();
				playerStopped();
				Util.showError(this,e);
				return;
			}

			// si el loop no esta dirty y tiene file, LO reproduzco
			if (!loop.isDirtyDepth() && file != null) {

				// si la cancion fue salvada hice el request (guardando el bank de camcion)
				// y traje el file pero en el playercallback se va a basar
				// en el timestamp del getprojectstatus, no de la cancion.
				if (bank.isDirtyDepth())   {
					doSongRequest();
				}
				doStartPlayer(file);
			}
			else {
				// Immediate-play download: the callback for task 5 starts playback once the file
				// arrives.
				doLoopRequest(loop,true);
			}
		} catch (ExceptionLoops  e2) {
			playerStopped();
		}
	}

	private void doStartPlayer(File file)  {
		player.setSource(file);
		player.setLoop(false);
		try {
			// playCount rises only when play() succeeds, so failed starts do not count as repeats.
			player.play();
			playCount++;

			// The look-ahead is queued on playHandler, so stopPlayer can cancel it along with a
			// pending next loop.
			playHandler.postDelayed(new Runnable() {
					public void run() {
						playerLookAhead();
					}
				},
				DELAY_NEXT_SONG);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			playerStopped();
		} catch (IOException e) {
			e.printStackTrace();
			playerStopped();
			Util.showError(this,e);
		} catch (ExceptionLoops e) {
			e.printStackTrace();
			playerStopped();
			Util.showError(this,e);
		}
		updateImageFrom();	
	}

	private void playerLookAhead() {
		// Predicts the slot onPlayerStop will move to, using the same repeat rule; nothing is
		// fetched if playback stays on the same slot or the next slot is empty.
		int next = playActual;
		int max = -1;
		try {
			max = bank.getActivePartAt(playActual).getTime(playActual);
		} catch (Exception e) { };
		if (playCount >= max)
			next = next + 1;
		if (next != playActual && !bank.isEmptyTime(next)) {
			try {
				ModelBankLoop loop = bank.getActiveLoopAt(next);
				File file = fileCache.get(loop.id, playerParams.getMode());
				// si el loop esta dirty o no tiene file, lo descargo por adelantado
				if (loop.isDirtyDepth() || file == null) {
					// Background download with id 6: its callback only stores the file, and
					// playNextLoop later finds it in the cache.
					doLoopRequest(loop,false);
				}
			} catch (ExceptionLoops e) {
				Util.showError(this,e);
			}
		}
	}

	private void doPrePublishRequest() {
		// Each request cancels this activity's other tasks first; task 16's result opens the
		// publish screen in onTaskFinished.
		Task.cancelAll(this);
		taskRequest = Task.getOrCreate(this,16);
		taskRequest.run(this,new Callable<Request>() {
			@Override
			public Request call() throws Exception {
				Request req = new Request(ActUnitSong.this,app());

				HashMap<String,String> parameters = new HashMap<String,String>();
				parameters.put("service","pre_publish_song");
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null,"bank");
				serializer.attribute(null,"device","song");
				serializer.attribute(null,"id", Long.toString(bank.id));
				serializer.endTag(null,"bank");
				serializer.endDocument();
				parameters.put("parameters",writer.toString());
				req.setParameters(parameters);

				req.run();
				return req;
			}
		});
		startProgress();
	}

	private void doPublishRequest() {
		Task.cancelAll(this);
		// Task 8 publishes the already saved song; onTaskFinished shows a notice and closes the
		// screen when it is dismissed.
		taskRequest = Task.getOrCreate(this,8);
		taskRequest.run(this,new Callable<Request>() {
			@Override
			public Request call() throws Exception {
				Request req = new Request(ActUnitSong.this,app());

				HashMap<String,String> parameters = new HashMap<String,String>();
				parameters.put("service","publish_song");
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null,"bank");
				serializer.attribute(null,"device","song");
				serializer.attribute(null,"id", Long.toString(bank.id));
				serializer.endTag(null,"bank");
				serializer.endDocument();
				parameters.put("parameters",writer.toString());
				req.setParameters(parameters);

				req.run();
				return req;
			}
		});
		startProgress();
	}

	private void doSongRequest() {
		Task.cancelAll(this);
		// Task 7 saves the song; onTaskFinished has no case for it beyond marking the bank clean
		// and running any pending saveListener.
		taskRequest = Task.getOrCreate(this,7);
		taskRequest.run(this,new Callable<Request>() {
			@Override
			public Request call() throws Exception {
				Request req = new Request(ActUnitSong.this,app());
				req.setParameters( getSongParameters() );
				req.run();
				return req;
			}
		});
		startProgress();
	}

	/**
	 * Saves the song with this loop's player parameters, then downloads the loop's rendered audio
	 * into the file cache. With inmediatePlaying true the task id is 5 and the result is played;
	 * otherwise it is 6 and the file is only cached.
	 */
	private void doLoopRequest(final ModelBankLoop loop,final boolean inmediatePlaying) {
		Task.cancelAll(this);

		Task.TaskListener<File> callback = new Task.TaskListener<File>() {
				public void onTaskFinished(Task<File> task) {
					app().handleMessages(ActUnitSong.this);
					stopProgress();

					// A failed immediate-play download also resets the play button; a failed
					// prefetch only shows the error.
					if (task.failed()) {
						task.getError().printStackTrace();
						// 5: carga para reproducir en el acto
						if (task.getTaskId() == 5)
							playerStopped();
						Util.showError(ActUnitSong.this,task.getError());
					} else {
						File file = task.getResult();
						// 6: the look-ahead only fills the cache, playNextLoop plays it in turn
						if (task.getTaskId() == 5)
							doStartPlayer(file);
						// A pending save follow-up also runs after a loop request, since that
						// request saved the song too.
						if (saveListener != null)  {
							saveListener.onBankSaved();
							saveListener = null;
						}

					}
				}
			};

		Task<File> taskFile;
		if (inmediatePlaying)
			taskFile = Task.getOrCreate(this,callback,5);
		else
			taskFile = Task.getOrCreate(this,callback,6);

		taskFile.run(this, new Callable<File>() {
				@Override
				public File call() throws Exception {
					Request req = new Request(ActUnitSong.this,app());

					req.setParameters( getLoopParameters(loop) );
					req.setTag(loop);
					req.run();

					// Server-assigned ids from the "bank-sync" header are merged into the model
					// before the bank is marked clean.
					Map<Long,Long> ids = req.getContentHeaderAsMap("bank-sync");
					if (!ids.isEmpty())
						if (model() != null)
							model().sincIds(ids);

					bank.setClean();

					// The loop comes back from the request tag, and its id keys the cache slot
					// reserved for the downloaded audio in the current player mode.
					ModelBankLoop loop = (ModelBankLoop) req.getTag();
					File file = fileCache.reserve(loop.id,playerParams.getMode());
					req.getContentAsFile(file);

					return file;
				}
			});
		startProgress();
	}

	@Override
	public void onTaskFinished(Task<Request> task) {
		app().handleMessages(this);
		stopProgress();

		// Any failed request resets the play button and shows the error.
		if (task.failed()) {
			task.getError().printStackTrace();
			playerStopped();
			Util.showError(this,task.getError());
		} else {
			Request req = task.getResult();
			try {
				// A failed id sync stops here, so the bank stays dirty and saveListener is kept.
				Map<Long,Long> ids = req.getContentHeaderAsMap("bank-sync");
				if (!ids.isEmpty())
					model().sincIds(ids);
			}
			catch (ExceptionLoops e) {
				e.printStackTrace();
				Util.showError(this,e);
				return;
			}

			try {
				bank.setClean();

				switch (task.getTaskId()) {
					// generos para publicar
					case 16: {
						// Pre-publish returns the genre list, which the app keeps before the
						// publish screen opens with request code 4, handled in onActivityResult.
						app().setGenres(req.getContentAsRecordset("genre"));
						Intent intent = new Intent(this,ActSongPublish.class);
						startActivityForResult(intent,4);
					}
						break;

					// cancion publicada
					case 8: {
						DialogAlert dialog = new DialogAlert(this,getString(R.string.song_published),getResources().getString(R.string.song_publish_pending));
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog)
									{
										finish();
									}
							});
						dialog.show();
					}

					break;

				}

				// Runs a follow-up step that was waiting for this save, at most once.
				if (saveListener != null)  {
					saveListener.onBankSaved();
					saveListener = null;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				Util.showError(this,e);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				Util.showError(this,e);
			}
		}
	}

	public void onCacheCleared() {

	}

	public int  getProgressPoints() {
		return 1;
	}


	public void editSongPart(ModelBankSongPart part) {
		// Opening a part switches the app's current loop and starts the loop editor screen.
		if (part == null || model() == null)
			return;

		if (help != null)
			help.makeChange();

		app().setCurrentLoop(part.getLoop());
		startActivity( ((App) getApplication()).getIntent(ModelBank.BANK_TYPE_LOOP));	
	}

	@Override
	protected void changeBpm(SeekBar seekBar)  {
		super.changeBpm(seekBar);
		// A tempo change alters the song's length in seconds, so the length label is recomputed.
		updateSongLength();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back on a song with unsaved changes asks for confirmation, unless the panel is open
			// or it is a tutorial; the screen only closes if the user confirms.
			if (! panel.isOpen() && bank.isDirtyDepth() && ! bank.isTutorial()) {
				final DialogAlert alert = new DialogAlert(this,"Confirm",getResources().getString(R.string.song_back_save),"confirm");
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (alert.confirmed)  {
								finish();
							}
						}
					});
				alert.show();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);;
		Integer tag = (Integer) v.getTag();
		// Tags of zero or more are read as part indices and give the part menu; negative tags come
		// from the slot images and give the column menu.
		if (tag.intValue() >= 0) {
			currentPart = tag.intValue();
			menu.setHeaderTitle(bank.getParts().get(currentPart).getName());
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.song_part_contextual, menu);
		}
		else {
			// Undoes the negative tag into a one-based position for the title. Example: tag -3 on
			// compas 2 gives 3 plus 2 times UNIT_TIMES_COMPAS, and currentColumn is one less, the
			// same zero-based slot that image shows.
			int position = tag * -1 + currentCompas*ModelBankSong.UNIT_TIMES_COMPAS;
			menu.setHeaderTitle(getString(R.string.column) + " "+  position);
			currentColumn = position - 1;

			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.song_column_contextual, menu);
		}

	}

	@Override
	public void onCloneFinished(ModelBank clone) {
		if (clone != null) {
			// gregar el bank clonado a m lista
			ModelBankLoop loop = (ModelBankLoop) clone;
			// The cloned loop is added to the song and marked dirty, so it will be saved and
			// rendered before it is played.
			bank.addLoop(loop);
			loop.setDirty();
			listPartsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {

			case R.id.ItemEdit:
				editSongPart(bank.getParts().get(currentPart));
				return true;
	    	
			case R.id.ItemDelete: {
				// The part is deleted only if the user confirms in the dialog.
				final DialogAlert alert = new DialogAlert(this,getString(R.string.delete_loop),getResources().getString(R.string.bank_delete_confirm),"confirm");		
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (alert.confirmed)  {
								bank.deletePart(currentPart);
								listPartsAdapter.notifyDataSetChanged();
								listParts.invalidate();
							}
						}
					});
				alert.show();
			}
				return true;
	    	
			case R.id.ItemEditName:
				DialogChangeName dialog = new DialogChangeName(this,bank.getParts().get(currentPart).getLoop());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							listPartsAdapter.notifyDataSetChanged();
							listParts.invalidate();
						}
					});
				dialog.show();
				return true;

			case R.id.ItemClone: {
				ModelBankLoop original = bank.getParts().get(currentPart).getLoop();
				// Only loops with an id of zero or more can be cloned; otherwise the user is told
				// to save first.
				if (original.id >= 0) {
					if (bank.canAddLoops()) {
						if (ModelQuotas.instance().controlTotal(this, "song_loops", model().getCountLoops())) {
							app().cloneBank(this,this,original.getId(),original.getType());
						}
					}
					else
						Util.showError(this,R.string.song_loops_limit);
				}
				else
					Util.showError(this,R.string.loop_clone_save_first);
			}
				return true;

			case R.id.ItemInsertColumn:
				// A column can be inserted only when the song's last time slot is empty, so
				// nothing is pushed past the end.
				if (bank.isEmptyTime(ModelBankSong.UNIT_TIMES-1)) {
					bank.insertColumn(currentColumn);
					listPartsAdapter.notifyDataSetChanged();
					updateCompas(FROM_DOWN);
				}
				else
					Util.showError(this,R.string.song_insert_limit);
				return true;

			case R.id.ItemDeleteColumn:
				bank.deleteColumn(currentColumn);
				listPartsAdapter.notifyDataSetChanged();
				updateCompas(FROM_DOWN);
				return true;

			case R.id.ItemResetColumn:
				bank.resetFromColumn(currentColumn);
				listPartsAdapter.notifyDataSetChanged();
				updateCompas(FROM_DOWN);
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.song_menu, menu);
	    // no debug en produccion
		if (!ModelSettings.debug)
	      menu.removeItem(R.id.itemDebug);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itemDebug:
				bank().dumpDebug();
				return true;

			case R.id.itemForum:
				startActivity(Util.openUrl(this,ModelSettings.instance().getForumUrl()));
				return true;

			case R.id.itemHelp:
				// The help page is opened with this unit's name, "song", as its id parameter.
				startActivity(Util.openUrl(this,ModelSettings.instance().getHelpUrl() + "?id=" + getUnitName()));
				return true;

			case R.id.itemSettings:
				startActivity(new Intent(this,ActPreferences.class));
				return true;

			case R.id.itemImport:
				Intent intent = new Intent(this,ActImport.class);
				intent.putExtra("unitType", ModelBank.BANK_TYPE_LOOP);
				// The import screen is asked for loop banks; its answer comes back as request 0 in
				// onActivityResult.
				startActivityForResult(intent, 0);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}


}
