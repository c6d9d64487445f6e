package net.pellaro.android.Views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;

/**
 * Launcher: the welcome screen while nobody is logged in, otherwise the user's songs and a button
 * for a new one.
 */
public class ActMain extends Activity {

	protected static final int TASK_REQUEST_SONGS = 1;

	private ListView listSongs;
	private ArrayList<ModelBankSong> songs = new ArrayList<ModelBankSong>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setNoTitle(this);
		setContentView(R.layout.main);

		listSongs = (ListView) findViewById(R.id.ListSongs);
		listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While the launcher waits on the server a tap is ignored, so the editor only
				// opens the song whose load finished.
				if (Task.getTaskExecuting(ActMain.this) > 0) {
					return;
				}
				app().setCurrentSong(songs.get(position));
				app().loadSong(ActMain.this, new App.OnLoadSongListener() {
					public void onLoadSong() {
						openSong();
					}
				});
			}
		});

		Button bNew = (Button) findViewById(R.id.ButtonNewSong);
		bNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app().setCurrentSong(ModelBankSong.createNew());
				openSong();
			}
		});

		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	protected App app() {
		return (App) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!ModelSettings.instance().isLogged()) {
			startActivity(new Intent(this, ActIntro.class));
		} else if (Request.cookie == null) {
			// A new session is opened with the stored login before the list is asked for.
			app().login(this, new App.OnLoginListener() {
				public void onLoginError(Exception e) {
					if (!(e instanceof ExceptionLoopsInfo)) {
						Util.showError(ActMain.this, e);
						return;
					}
					// The server refused the stored login: its error, then the welcome screen, as
					// after Logout.
					Request.clearCookie();
					ModelSettings.instance().clearLoginInfo(ActMain.this);
					DialogAlert dialog = new DialogAlert(ActMain.this, getString(R.string.error), e.getMessage());
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface d) {
							startActivity(new Intent(ActMain.this, ActIntro.class));
						}
					});
					dialog.show();
				}
				public void onLoginSuccesful() {
					loadSongs();
				}
			});
		} else {
			loadSongs();
		}
	}

	@Override
	protected void onPause() {
		Task.cancelAll(this);
		super.onPause();
	}

	protected void openSong() {
		startActivity(app().getIntent(ModelBank.BANK_TYPE_SONG));
	}

	protected void loadSongs() {
		Task<ArrayList<ModelBankSong>> task = Task.getOrCreate(this, new Task.TaskListener<ArrayList<ModelBankSong>>() {
			public void onTaskFinished(Task<ArrayList<ModelBankSong>> task) {
				app().handleMessages(ActMain.this);
				if (task.failed()) {
					Util.showError(ActMain.this, task.getError());
					return;
				}
				songs = task.getResult();
				ArrayList<String> names = new ArrayList<String>();
				for (ModelBankSong song : songs) {
					names.add(song.getName());
				}
				listSongs.setAdapter(new ArrayAdapter<String>(ActMain.this, android.R.layout.simple_list_item_1, names));
			}
		}, TASK_REQUEST_SONGS);
		task.run(this, new Callable<ArrayList<ModelBankSong>>() {
			public ArrayList<ModelBankSong> call() throws Exception {
				Request req = new Request(ActMain.this, app());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", "get_songs");
				req.setParameters(map);
				req.run();
				ArrayList<ModelBankSong> list = new ArrayList<ModelBankSong>();
				XmlPullParser parser = req.getContentAsXml();
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getName().equals("song")) {
						list.add(ModelBankSong.createFromXml(parser));
					}
				}
				return list;
			}
		});
	}
}
