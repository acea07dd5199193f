/*
 * Runs an update screen as a chain of states held in one JavaFX property: each change fires a
 * listener that first refreshes widgets (changeState) and then runs that state's work (doState),
 * which may set the next state in turn. A check reads a release list over HTTPS, picks the newest
 * build or a user-chosen earlier one, and loads its update4j configuration. When an update is
 * required, a download packs the files into a zip in the working directory, and a separate install
 * step unpacks it. Network, download and install work run on daemon threads, and widget changes
 * are posted through Platform.runLater.
 */
package drarovex;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.util.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.update4j.Archive;
import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.UpdateOptions;
import org.update4j.UpdateResult;
import org.update4j.service.UpdateHandler;

public class ModernizerController extends MyFxSceneController implements UpdateHandler {

	protected static Logger log = LoggerFactory.getLogger(ModernizerController.class);

	@FXML
	private TabPane tab;

	@FXML
	private ImageView ivUpdateAvailable;

	@FXML
	private Label lbUpdateAvailable;

	@FXML
	private Button btnUpdate;

	@FXML
	private ProgressBar progressUpdate;

	@FXML
	private Label lbUpdateProgressCount;

	@FXML
	private Label lbUpdateProgressMsg;

	@FXML
	private Label lbErrorMsg;

	@FXML
	private Button btnCheckUpdate;

	@FXML
	private CheckBox ckRunAfterUpdate;

	@FXML
	private ListView<String> lvPrevious;


	/**
	 * Configuration loaded by the last check. It is cleared at the start of every check, and the
	 * download task reads it, so a download depends on an earlier check that succeeded.
	 */
	private Configuration config = null;

	/**
	 * Maps a build-date key to a version, as parsed from the release list. TreeMap orders keys as
	 * strings, so lastKey is the newest build only while every key has the same fixed-width
	 * yyyyMMddHHmmss form.
	 */
	SortedMap<String, String> releaseList = null;

	/**
	 * Either blank, meaning the newest release, or a "buildDate=version" item picked from the
	 * previous-versions list. Each label and config URL choice branches on isBlank.
	 */
	String selectedVersion = "";

	static String strHost = System.getProperty("modernizer.update.host", "update-server.example"); // update server host[:port]
	static String strRoot = "mview_release";
	static String strReleaseList = "release_list.properties";

	/**
	 * These names are joined to user.dir for the delete and create helpers, while the download and
	 * install tasks resolve the zip name as a relative path.
	 */
	protected final String CHECK_UPDATE_FLAG_FILE = "needupdate.flag";
	protected final String PRIMARY_FILES_CHECKSUM_FILE = "mview.hcs";
	protected final String TEMP_UPDATE_ZIP_FILE = "temporary-mview_updatefile.zip";



	/**
	 * Setting this from any thread runs the listener on that same thread, which is why changeState
	 * wraps every widget change in runLater.
	 */
	ObjectProperty<drarovex.State> state = new SimpleObjectProperty<>(drarovex.State.Init);

	// run parameter
	public enum RUN_PARAMETER {
		   none,
		   check_update
		} // end of enum

	RUN_PARAMETER parameter = RUN_PARAMETER.none;


	/**
	 * selectedVersion is left as it is, so a version chosen earlier for restore is checked again
	 * rather than the newest one.
	 */
	@FXML
	void onCheckNewUpdatesAvailable() {
		state.set(state.get().nextState(drarovex.State.CheckUpdate));
	}

	/**
	 * Clearing selectedVersion makes the labels of the following states speak of the newest
	 * release. The download itself uses whatever configuration the last check loaded.
	 */
	@FXML
	void onDoUpdate() {
		selectedVersion = "";
		state.set(state.get().nextState(drarovex.State.DoUpdate));
	}



	/**
	 * List items are raw "buildDate=version" strings, so the selection is stored as is and split
	 * later. Windows are closed here before the check and again when DoUpdate runs. If the check
	 * finds an update required, checkUpdates moves straight on to DoUpdate because selectedVersion
	 * is set.
	 */
	@FXML
	void onRestoreVersion() {

		String selected = lvPrevious.getSelectionModel().getSelectedItem();
		if(selected == null || selected.isBlank()) {
			MyFxAlert.showWarningBox("Select the version you want to restore first", MyFxAlert.NORMAL_WAIT);
			return;
		}

		selectedVersion = selected;

		// check mview.exe
		if (!check_exe()) {
			MyFxAlert.showErrBox("Cannot update. Please exit the executable first and try again.");
			// Reset so that a refused close does not leave the restore target in place for the
			// next check.
			selectedVersion = "";
			return;
		}

		log.trace("Restore to : {}", selectedVersion);
		tab.getSelectionModel().select(0);
		state.set(state.get().nextState(drarovex.State.CheckUpdate));

	} // end of onRestoreVersion




	/**
	 * Until the listener below is installed, changing state only updates the property and runs no
	 * work.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// refresh image on the check button
		btnCheckUpdate.setGraphic(new ImageView(new Image("/res/img/refresh.png")));

		// Parses 14-digit build-date keys; the same pattern is used again in getVersion.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);

		// On Previous tab : ListView<String> lvPrevious
		lvPrevious.setCellFactory(param -> {
			ListCell<String> cell = new ListCell<String>() {
				@Override
				public void updateItem(String name, boolean empty) {
					super.updateItem(name, empty);
					if (empty || null == name || name.isBlank()) {
						setText("");
						return;
					}

					// For "x=", split drops the trailing empty string and leaves one part, so the
					// cell is blank; "a=b=c" gives three parts and is blank too.
					String[] substrs = name.split("=");
					if (substrs == null || substrs.length != 2) {
						setText("");
						return;
					}

					try {
						LocalDateTime dateTime = LocalDateTime.parse(substrs[0], formatter);
						String strItem = String.format("%s - v %s", dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), substrs[1]);
						setText(strItem);
					} catch (Exception e) {
						log.trace("build date parsing failed.", e);
						setText("");
					}
				}
			};
			return cell;
		});


		// Defaults to launching the program after an update; doState_onUpdateComplete reads this
		// box.
		ckRunAfterUpdate.setSelected(true);

		// change state
		state.addListener((ov, o, n) -> {
			log.trace("listener : Change state from {} to {}", o, n);

			if (o == n)
				return;

			changeState(n);
			doState(n);
		});


	}

	@Override
	public void afterInit() {
	}


	/**
	 * Called by update4j on the download thread. For a frac of 0.429, (int)(100 * frac) truncates
	 * to 42, giving "name (42%)".
	 */
	@Override
	public void updateDownloadFileProgress(FileMetadata file, float frac) throws Exception {
		Platform.runLater(() -> lbUpdateProgressMsg.setText(new StringBuilder().append(file.getPath().getFileName()).append( " (").append((int)(100 * frac)).append("%)").toString()));
	}

	/**
	 * Math.round rounds to nearest, so a frac of 0.125 gives round(12.5) = 13 and shows "13%". The
	 * string is built before posting, so the label gets this call's value.
	 */
	@Override
	public void updateDownloadProgress(float frac) throws InterruptedException {
		StringBuilder sb = new StringBuilder()
			.append(Integer.toString(Math.round(frac * 100)))
			.append("%");
		progressUpdate.setProgress(frac);
		Platform.runLater(() -> lbUpdateProgressCount.setText(sb.toString()));
	}

	/**
	 * Re-enables both buttons and shows the exception class and message, for example "Failed:
	 * IOException: ...". The move to FailedUpdate is made by the download task when it inspects
	 * the result.
	 */
	@Override
	public void failed(Throwable t) {
		log.trace("Download Failed", t);
		Platform.runLater(() -> {
			btnUpdate.setDisable(false);
			btnCheckUpdate.setDisable(false);
			showError(new StringBuilder("Failed: ").append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).toString());
		});
	}


	/**
	 * Changes no widgets; the download task itself moves on to DoInstall.
	 */
	@Override
	public void succeeded() {
		log.trace("Download success");
		Platform.runLater(() -> {
		});
	}

	/**
	 * Resets the bar and the percent count, but leaves the per-file message showing.
	 */
	@Override
	public void stop() {
		// called whether the download succeeded or failed
		log.trace("Download stop ( success or fail. no matter)");
		Platform.runLater(() -> {
			btnUpdate.setDisable(false);
			btnCheckUpdate.setDisable(false);
			progressUpdate.setProgress(0);
			lbUpdateProgressCount.setText("");
		});
	}


	/**
	 * main stage가 닫히는 경우. title bar의 close 버튼 입력 등
	 */
	public void closeApp() {
		log.trace("Stage is closing");
		// When the next state is CloseApp, doState exits the JVM inside this call.
		state.set(state.get().nextState(drarovex.State.CloseApp));
	}

	/**
	 * main stage 가 보여진 후에 호출된다.
	 */
	public void onFirstShown() {
		// 프로그램 시작시 한번 업데이트를 체크한다
		state.set(state.get().nextState(drarovex.State.CheckUpdate));

	}

	/**
	 * Choosing check_update starts a check at once, with no wait for the stage to be shown.
	 */
	public void setParameter(RUN_PARAMETER parameter) {
		this.parameter = parameter;
		if (this.parameter == RUN_PARAMETER.check_update)
			run_parameter_check_update();
	}

	/**
	 * Can be called from any thread. The text stays through FailedCheckUpdate and FailedUpdate and
	 * is cleared by Init, CheckUpdate, DoUpdate and CloseApp.
	 */
	public void showError(String errorMsg) {
		Platform.runLater(() -> {
			lbErrorMsg.setText(errorMsg);
		});
	}


	/**
	 * Only touches widgets, each case posting one runLater block. runLater runs blocks in the
	 * order they were posted, so after a quick chain of states the screen ends on the last one.
	 * selectedVersion is read when a block runs, not when it is queued.
	 */
	protected void changeState(drarovex.State state) {

		log.trace("Change State to {}", state);


		switch (state) {
			case Init:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
					lbUpdateAvailable.setText("Check new update available");
					btnCheckUpdate.setDisable(false);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("");
					lbUpdateProgressCount.setText("");
					lbErrorMsg.setText("");
				});
				break;
			case CheckUpdate:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
					if (selectedVersion.isBlank())
						lbUpdateAvailable.setText("Check new update available");
					else
						lbUpdateAvailable.setText("Check availability of updates for the selected version");
					btnCheckUpdate.setDisable(false);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("");
					lbUpdateProgressCount.setText("");
					lbErrorMsg.setText("");
				});
				break;
			case FailedCheckUpdate:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/failed.png"));
					lbUpdateAvailable.setText("Could not connect to update server");
					btnCheckUpdate.setDisable(false);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("");
					lbUpdateProgressCount.setText("");
				});
				break;
			case NoNeedUpdate:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/done.png"));
					if (selectedVersion.isBlank())
						lbUpdateAvailable.setText("The software is the latest version.");
					else
						lbUpdateAvailable.setText(new StringBuilder("The software is the selected version( ").append(getVersion(selectedVersion)).append(" ).").toString());

					btnCheckUpdate.setDisable(false);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("");
					lbUpdateProgressCount.setText("");
				});
				break;
			case UpdateAvailable:
				Platform.runLater(() -> {
					btnUpdate.setDisable(false);
					ivUpdateAvailable.setImage(new Image("/res/img/available.png"));
					lbUpdateAvailable.setText("You need to update this software.");
					btnCheckUpdate.setDisable(false);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("");
					lbUpdateProgressCount.setText("");
				});
				break;
			case DoUpdate:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
					if (selectedVersion.isBlank())
						lbUpdateAvailable.setText("Updating to new version.");
					else
						lbUpdateAvailable.setText("Updating to selected version.");

					btnCheckUpdate.setDisable(true);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("");
					lbUpdateProgressCount.setText("");
					lbErrorMsg.setText("");
				});
				break;
			case DoDownload:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
					if (selectedVersion.isBlank())
						lbUpdateAvailable.setText("Downloading the updated version.");
					else
						lbUpdateAvailable.setText(new StringBuilder("Downloading the selected version( ").append(getVersion(selectedVersion)).append(" ).").toString());

					progressUpdate.setProgress(0);



					btnCheckUpdate.setDisable(true);
					if (selectedVersion.isBlank())
						lbUpdateProgressMsg.setText("Downloading the updated version.");
					else
						lbUpdateProgressMsg.setText(new StringBuilder("Downloading the selected version( ").append(getVersion(selectedVersion)).append(" ).").toString());
					lbUpdateProgressCount.setText("");
				});
				break;
			case DoInstall:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/wait.png"));
					if (selectedVersion.isBlank())
						lbUpdateAvailable.setText("Install the updated version.");
					else
						lbUpdateAvailable.setText(new StringBuilder("Install the selected version( ").append(getVersion(selectedVersion)).append(" ).").toString());




					// A negative progress value puts the bar in indeterminate mode while install
					// runs.
					progressUpdate.setProgress(-1);
					btnCheckUpdate.setDisable(true);
					if (selectedVersion.isBlank())
						lbUpdateProgressMsg.setText("Install the updated version.");
					else
						lbUpdateProgressMsg.setText(new StringBuilder("Install the selected version( ").append(getVersion(selectedVersion)).append(" ).").toString());
					lbUpdateProgressCount.setText("");
				});
				break;
			case UpdateComplete:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/done.png"));
					lbUpdateAvailable.setText("Update complete");
					btnCheckUpdate.setDisable(false);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("Update complete");
					lbUpdateProgressCount.setText("");
				});
				break;
			case FailedUpdate:
				Platform.runLater(() -> {
					btnUpdate.setDisable(true);
					ivUpdateAvailable.setImage(new Image("/res/img/failed.png"));
					lbUpdateAvailable.setText("Update failed");
					btnCheckUpdate.setDisable(false);
					progressUpdate.setProgress(0);
					lbUpdateProgressMsg.setText("");
					lbUpdateProgressCount.setText("");
				});
				break;
			case CloseApp:
				Platform.runLater(() -> {
					lbErrorMsg.setText("");
				});

				break;

			default:
				break;
		}
	}


	/**
	 * CheckUpdate, DoDownload and DoInstall move their work onto daemon threads. Both places shown
	 * that request DoUpdate run on the FX thread (a button handler and a Task onSucceeded
	 * handler), so check_exe's dialogs open there.
	 */
	protected void doState(drarovex.State state) {
		log.trace("Do State : {}", state);

		switch (state) {
			case CheckUpdate:
				runThread(this::doState_checkNewUpdatesAvailable);
				break;
			case FailedCheckUpdate:
				// The three ends of a check behave the same: in check_update mode each one goes to
				// CloseApp.
				if (parameter == RUN_PARAMETER.check_update) {
					this.state.set(this.state.get().nextState(drarovex.State.CloseApp));
				}
				break;
			case NoNeedUpdate:
				if (parameter == RUN_PARAMETER.check_update) {
					this.state.set(this.state.get().nextState(drarovex.State.CloseApp));
				}
				break;
			case UpdateAvailable:
				if (parameter == RUN_PARAMETER.check_update) {
					this.state.set(this.state.get().nextState(drarovex.State.CloseApp));
				}
				break;
			case DoUpdate:
				// check mview.exe
				if (!check_exe()) {
					MyFxAlert.showErrBox("Cannot update. Please exit the executable first and try again.");
					selectedVersion=""; // init
					// Falls back to checking the newest release, since selectedVersion was just
					// cleared.
					this.state.set(this.state.get().nextState(drarovex.State.CheckUpdate));
					return;
				}

				this.state.set(this.state.get().nextState(drarovex.State.DoDownload));
				break;
			case DoDownload:
				doState_onDoUpdate_download();
				break;
			case DoInstall:
				doState_onDoUpdate_install();
				break;
			case UpdateComplete:
				doState_onUpdateComplete();
				break;
			case CloseApp:
				doState_onClose_app();
				break;
			default:
				break;
		}
	}


	/**
	 * Returns an empty map when the server answers anything but 200, and null when connecting or
	 * reading throws. The caller treats null as a failure and an empty map as nothing to update.
	 * The status comes from one connection and the body from a second openStream call.
	 */
	protected SortedMap<String, String> readReleaseList() {
		SortedMap<String, String> release_list = new TreeMap<>();
		String line = "";

		try {
			URL releaeListUrl = new URL(new StringBuilder().append("https://").append(strHost).append("/").append(strRoot).append("/").append(strReleaseList).toString());
			log.trace("readReleaseList - URL = {}", releaeListUrl);

			// check the response code first to handle a missing file gracefully
			HttpURLConnection huc = (HttpURLConnection) releaeListUrl.openConnection();
			int responseCode = huc.getResponseCode();
			if (responseCode != 200) {
				log.trace("readReleaseList - no file exist. responsCode = {}", responseCode);
				return release_list;
			}

			Reader in = new InputStreamReader(releaeListUrl.openStream(), StandardCharsets.UTF_8);
			log.trace("readReleaseList - InputStreamReader");
			BufferedReader br = new BufferedReader(in);

			{ // was if (br.ready()): false while the body is still on its way, so the list read as empty
				log.trace("readReleaseList - BufferedReader ready");
				while ((line = br.readLine()) != null) {
					// Skips blank lines, lines starting with "#" or a space, and lines that do not
					// split into two non-blank parts. A duplicate key keeps the later line's
					// version.
					if (line.isBlank() || line.startsWith("#") || line.startsWith(" "))
						continue;
					String[] substrs = line.split("=");
					if (substrs == null || substrs.length != 2)
						continue;
					if (substrs[0].isBlank() || substrs[1].isBlank())
						continue;
					release_list.put(substrs[0], substrs[1]);
				}
				log.trace("readReleaseList - BufferedReader read done");
			}
		}
		catch (Exception e) {
			log.trace("read release list failed.", e);
			return null;
		}

		return  release_list;
	}

	/**
	 * Runs on a daemon thread. Being synchronized keeps two overlapping checks from writing config
	 * and releaseList at the same time. The flag file is removed first, so a check that fails
	 * leaves no flag behind.
	 */
	protected synchronized void doState_checkNewUpdatesAvailable() {

		log.trace("doState_checkNewUpdatesAvailable");
		delete_check_update_flag_file();
		log.trace("doState_checkNewUpdatesAvailable - delete_check_update_flag_file");

		config = null;
		String configUrlString = "<empty>";

		try {
			log.trace("doState_checkNewUpdatesAvailable - selectedVersion = {}", selectedVersion);

			if (selectedVersion.isBlank()) {
				releaseList = readReleaseList();
				log.trace("doState_checkNewUpdatesAvailable - readReleaseList");
				// Runs before the null test, so a failed read also empties the previous-versions
				// list.
				fill_previous();
				log.trace("doState_checkNewUpdatesAvailable - fill_previous");
				if (releaseList == null) {
					// TODO error msg
					state.set(state.get().nextState(drarovex.State.FailedCheckUpdate));
					return;
				}
				if (releaseList.isEmpty() == true) {
					state.set(state.get().nextState(drarovex.State.NoNeedUpdate));
					return;
				}

				// get recent version
				String recentBuildDate = releaseList.lastKey();
				String recentVersion = releaseList.get(recentBuildDate);

				configUrlString = new StringBuilder().append("https://").append(strHost).append("/").append(strRoot).append("/")
					.append("release_").append(recentVersion).append("_").append(recentBuildDate).append(".xml")
					.toString();
			} else {
				// selected version
				String[] substrs = selectedVersion.split("=");
				if (substrs == null || substrs.length != 2) {
					// TODO error msg
					state.set(state.get().nextState(drarovex.State.FailedCheckUpdate));
					return;
				}

				String recentBuildDate = substrs[0];
				String recentVersion = substrs[1];

				configUrlString = new StringBuilder().append("https://").append(strHost).append("/").append(strRoot).append("/")
					.append("release_").append(recentVersion).append("_").append(recentBuildDate).append(".xml")
					.toString();
			}

			log.trace("doState_checkNewUpdatesAvailable - URL = {}", configUrlString);
			URL configUrl = new URL(configUrlString);


			// check the response code first to handle a missing file gracefully
			HttpURLConnection huc = ( HttpURLConnection )  configUrl.openConnection();
			log.trace("huc = {}", huc);
			// Any status other than 200 is turned into FailedCheckUpdate here, before
			// Configuration.read is attempted.
			int responseCode = huc.getResponseCode();
			log.trace("huc.getResponseCode {}", responseCode);

			if (responseCode != 200) {
				log.trace("doState_checkNewUpdatesAvailable - no file exist. responsCode = {}", responseCode);
				state.set(state.get().nextState(drarovex.State.FailedCheckUpdate));
				return;
			}


            Reader in = new InputStreamReader(configUrl.openStream(), StandardCharsets.UTF_8);
            log.trace("doState_checkNewUpdatesAvailable - InputStreamReader");

            config = Configuration.read(in);
		    log.trace("new config downloaded");
		}
		catch(Exception e) {
			showError(new StringBuilder().append("Unable to determine update status : ").append(e.getMessage()).toString());
			log.trace("get config failed. url={}", configUrlString, e);

			state.set(state.get().nextState(drarovex.State.FailedCheckUpdate));

			return;
		}

		if (config != null) {
			checkUpdates();
		}
		else {
			state.set(state.get().nextState(drarovex.State.FailedCheckUpdate));
		}
	}

	/**
	 * requiresUpdate is update4j's check of the local files against the loaded configuration.
	 * onSucceeded runs on the FX thread, so the state changes it makes, including DoUpdate, run
	 * there too.
	 */
	private void checkUpdates() {
		Task<Boolean> checkUpdatesTask = new Task<>() {
			@Override
			protected Boolean call() throws Exception {
			    if (config == null) {
			        return  false;
			    }
				boolean requiresUpdate = config.requiresUpdate();
				log.trace("requires Update : {}", requiresUpdate);
				return requiresUpdate;
			}
		};


		checkUpdatesTask.setOnSucceeded(evt -> {
			if (checkUpdatesTask.getValue()) {

				// The flag file marks a pending update. It is removed at the start of the next
				// check and after an update completes.
				create_check_update_flag_file();
				state.set(state.get().nextState(drarovex.State.UpdateAvailable));
				// For a restore, DoUpdate follows at once, and because DoUpdate keeps
				// selectedVersion, the labels name the chosen version.
				if (!selectedVersion.isBlank())
					state.set(state.get().nextState(drarovex.State.DoUpdate));
			} else {
				state.set(state.get().nextState(drarovex.State.NoNeedUpdate));
			}
		});

		// TODO add stuff to handle failure

		runThread(checkUpdatesTask);
	}

	/**
	 * Task is a Runnable, so the tasks are passed here too. As daemon threads they do not keep the
	 * JVM alive on exit.
	 */
	private void runThread(Runnable runnable) {
		Thread runner = new Thread(runnable);
		runner.setDaemon(true);
		runner.start();
	}



	/**
	 * The old zip is deleted first so the archive is built from scratch. UpdateOptions.archive has
	 * update4j write the downloaded files into the zip instead of installing them, and it reports
	 * progress through this controller's UpdateHandler methods.
	 */
	private void doState_onDoUpdate_download() {

		// delete temp update zip file
		delete_temp_updatefile();


		Task<Void> doUpdateDownload = new Task<>() {
			@Override
			protected Void call() throws Exception {

				Path zip = Paths.get(TEMP_UPDATE_ZIP_FILE); // temporary

				try {
					UpdateResult result = config.update(UpdateOptions.archive(zip).updateHandler(ModernizerController.this));
					// update4j reports failure through the result rather than by throwing, so both
					// paths lead to FailedUpdate.
					if (result.getException() != null) {
						showError(new StringBuilder().append("Download failed : ").append(result.getException().getMessage()).toString());
						log.trace("download failed", result.getException());
						state.set(state.get().nextState(drarovex.State.FailedUpdate));
						return null;
					}

					state.set(state.get().nextState(drarovex.State.DoInstall));
				} catch (Exception e) {
					showError(new StringBuilder().append("Download failed : ").append(e.getMessage()).toString());
					log.trace("download failed", e);
					state.set(state.get().nextState(drarovex.State.FailedUpdate));
				}

				return null;
			}
		};

		runThread(doUpdateDownload);
	}

	/**
	 * Reads the zip written by the download step, then Archive.install puts its files in place.
	 * UpdateComplete is set on this worker thread, so doState_onUpdateComplete runs there as well.
	 */
	private void doState_onDoUpdate_install() {
		Task<Void> doUpdateInstall = new Task<>() {
			@Override
			protected Void call() throws Exception {

				Path zip = Paths.get(TEMP_UPDATE_ZIP_FILE); // temporary

				try {
					Archive archinve = Archive.read(zip);
					if (archinve == null) {
						state.set(state.get().nextState(drarovex.State.FailedUpdate));
						return null;
					}
					archinve.install();
					state.set(state.get().nextState(drarovex.State.UpdateComplete));
				} catch (Exception e) {
					showError(new StringBuilder().append("Install failed : ").append(e.getMessage()).toString());
					log.trace("install failed", e);
					state.set(state.get().nextState(drarovex.State.FailedUpdate));
				}

				return null;
			}
		};



		runThread(doUpdateInstall);
	}

	/**
	 * Deletes the checksum and flag files. If the run-after box is checked, it launches the
	 * executable with the argument "Check_Update", waits up to 20 seconds for it to exit, then
	 * closes. If the box is unchecked, the screen stays on UpdateComplete.
	 */
	private void doState_onUpdateComplete() {

		delete_primary_files_checksum_file();
		delete_check_update_flag_file();
		log.trace("doState_onUpdateComplete - delete_check_update_flag_file");

		if (ckRunAfterUpdate.isSelected()) {
			Path currentPath = Paths.get(System.getProperty("user.dir"));
			Path parentPath = currentPath.getParent();
			if (parentPath != null) {
				// When the working directory sits under that parent folder, the executable is
				// looked for in a build folder beside it instead of in the working directory.
				if ( parentPath.endsWith("mview_with_plugins_jdk17") ) {
					currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
				}
			}
			String mview_path = currentPath.toAbsolutePath().toString() + "\\mview.exe";
			try {
				ProcessBuilder pb = new ProcessBuilder( 
						mview_path,
						"Check_Update"
						);
				Process process = pb.start();
				process.waitFor(20L, TimeUnit.SECONDS);
			} catch (Exception e) {
				// A launch failure is only logged; CloseApp follows either way.
				log.trace("doState_onUpdateComplete failed", e);
			}
			state.set(state.get().nextState(drarovex.State.CloseApp));
		}
	}

	/**
	 * Saves the window position only in normal runs, then ends the JVM, so this call never
	 * returns.
	 */
	private void doState_onClose_app() {
		if (parameter != RUN_PARAMETER.check_update) {
			String strPosition = ScreenPositionUtil.getStagePosition(getStage());
			if (strPosition.isBlank() == false) {
				Config.getInstance().setString("modernizer/geometry/position", strPosition);
				Config.getInstance().Save(null);
			}
		}
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Win32 FindWindow with a null class matches a top-level window by its exact title.
	 */
	public static boolean isWindow(String strWinProcessName) {
		if (User32.INSTANCE.FindWindow(null, strWinProcessName) != null)
			return true;
		return false;
	} // end of isWindow(strWinProcessName)

	/**
	 * Posts a close message while a window with that title is still found, at most five times per
	 * call. PostMessage does not wait, so all five may go to the same window before it closes, and
	 * the method returns without confirming the close.
	 */
	public static void closeWindow(String strWinProcessName) {
		int retry = 0;
		final int MAX_RETRY = 5;
		while (true) {
			if (retry >= MAX_RETRY) break;
			WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, strWinProcessName);
			if (hWnd == null) break;
			User32.INSTANCE.PostMessage(hWnd, 16, null, null); // WM_CLOSE
			retry++;
		}
	} // end of closeWindow(strWinProcessName)

	/**
	 * For each title in turn, it asks the user once and asks the window to close. The first
	 * refusal returns false and leaves later windows untouched. The last loop retries only the
	 * first title.
	 */
	private boolean check_exe() {

		if (isWindow("m V i e w")) {
			if (!MyFxAlert.showConfirmBox("program termination", "The mView program is shutting down. Shall we continue?"))
				return false;

			closeWindow("m V i e w");
		}

		if (isWindow("ABUS 3D")) {
			if (!MyFxAlert.showConfirmBox("program termination", "The ABUS 3D program is shutting down. Shall we continue?"))
				return false;

			closeWindow("ABUS 3D");
		}

		if (isWindow("Breast US")) {
			if (!MyFxAlert.showConfirmBox("program termination", "The Breast US program is shutting down. Shall we continue?"))
				return false;

			closeWindow("Breast US");
		}

		if (isWindow("Smart Report")) {
			if (!MyFxAlert.showConfirmBox("program termination", "The Smart Report program is shutting down. Shall we continue?"))
				return false;

			closeWindow("Smart Report");
		}

		if (isWindow("Preview Report")) {
			if (!MyFxAlert.showConfirmBox("program termination", "The Preview Report program is shutting down. Shall we continue?"))
				return false;

			closeWindow("Preview Report");
		}

		if (isWindow("Breast US submit")) {
			if (!MyFxAlert.showConfirmBox("program termination", "The Breast US submit program is shutting down. Shall we continue?"))
				return false;

			closeWindow("Breast US submit");
		}

		if (isWindow("Custom Segment List")) {
			if (!MyFxAlert.showConfirmBox("program termination", "The Custom Segment List program is shutting down. Shall we continue?"))
				return false;

			closeWindow("Custom Segment List");
		}

		// Up to five rounds, each asking again and sleeping one second while the first title is
		// still open. A round with no window found spins without delay. The method returns true
		// even if that window is still open afterwards.
		for (int nRetry = 0; nRetry < 5; nRetry++) {
			if (isWindow("m V i e w")) {

				if (!MyFxAlert.showConfirmBox("program termination", "The mView program is shutting down. Shall we continue?"))
					return false;

				closeWindow("m V i e w");

				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ex) {
				}
			}
		}

		return true;
	}




	/**
	 * Captures the map reference before posting, so the UI shows the map that existed at call
	 * time. A null map only clears the list.
	 */
	private synchronized void fill_previous() {

		SortedMap<String, String> list = releaseList;
		Platform.runLater(() -> {
		lvPrevious.getItems().clear();
		lvPrevious.refresh();


		if (list == null) return;

		list.forEach(
				(strBuildDate, strVersion) ->
				{
					// Entries arrive in ascending key order and each is inserted at index 0, so
					// keys A < B < C appear as C, B, A, newest first.
					lvPrevious.getItems().add(0, new StringBuilder(strBuildDate).append("=").append(strVersion).toString());
				}
				);
		});

	}

	private void delete_primary_files_checksum_file() {
		String strPrimaryFilesChecksumPath = System.getProperty("user.dir") + "\\" + PRIMARY_FILES_CHECKSUM_FILE;
		File fileChecksum = new File(strPrimaryFilesChecksumPath);
		if (fileChecksum.exists())
			fileChecksum.delete();
	}

	private void delete_check_update_flag_file() {
		String strUpdateFlagPath = System.getProperty("user.dir") + "\\" + CHECK_UPDATE_FLAG_FILE;
		File fileFlag = new File(strUpdateFlagPath);
		if (fileFlag.exists())
			fileFlag.delete();
	}

	private void delete_temp_updatefile() {
		String strUpdateFlagPath = System.getProperty("user.dir") + "\\" + TEMP_UPDATE_ZIP_FILE;
		File fileFlag = new File(strUpdateFlagPath);
		if (fileFlag.exists())
			fileFlag.delete();
	}

	/**
	 * createNewFile just returns false when the flag already exists, so repeated checks do not
	 * fail here.
	 */
	private void create_check_update_flag_file() {
		String strUpdateFlagPath = System.getProperty("user.dir") + "\\" + CHECK_UPDATE_FLAG_FILE;
		File fileFlag = new File(strUpdateFlagPath);
		try {
			fileFlag.createNewFile();
		} catch (IOException e) {
			log.trace("checkUpdateFlagFile create failed.", e);
		}
	}

	private void run_parameter_check_update() {
		state.set(state.get().nextState(drarovex.State.CheckUpdate));
	}

	/**
	 * Turns "buildDate=version" into "version / yyyy-MM-dd HH:mm". A blank input or a wrong part
	 * count gives "Unknown", while a key that is not a 14-digit date makes LocalDateTime.parse
	 * throw DateTimeParseException to the caller.
	 */
	static public String getVersion(String selectedVersion) {
		if (selectedVersion == null || selectedVersion.isBlank()) return "Unknown";

		String[] strVersions = selectedVersion.split("=");
		if (strVersions.length != 2) return "Unknown";

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
		LocalDateTime dateTime = LocalDateTime.parse(strVersions[0], formatter);
		return String.format("%s / %s", strVersions[1], dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
	}

} // end of drarovex Controller
