/*
 * Sends a list of DICOM files to a chosen server and can run an echo test against that server.
 * initialize fills the server combo box from QRServers, preselects the entry whose qrn matches the
 * last stored one, and wires the close and echo buttons. setSmo or setFilelist then shows the
 * study UID and image count and binds the upload button to dcmSend. Network work runs off the FX
 * thread, and every UI update is posted back through Platform.runLater. The cltsnd field holds at
 * most one sender, which is reset before a new send and in onHidded.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.dcm.CltFileSender2;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.vm.StudyModel;

public class PopDcmSendController  extends MyFxSceneController {
    
	@FXML
	Label fxStdinstuidLbl;
	@FXML
	Label fxImgCntLbl;
	@FXML
	ComboBox<Object> fxServerCbx;
	@FXML
	Button fxUploadBtn;
	@FXML
	Button fxCloseBtn;
	@FXML
	ProgressBar fxUploadPrgs;
	@FXML
	Label fxStatusLbl;
	@FXML
	Button fxEchoBtn;
	@FXML
    Label fxEchoResult;
	@FXML
	ImageView echoResultSignal;
	
	CltFileSender2 cltsnd = null;
	protected StudyModel smo = new StudyModel();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	String lastSelectedQRN = Config.getInstance().getString("common/sendscu/lastqrn", "");
		QRServers svrs = QRServers.getInstance();
		for(QRServerModel svr : svrs.getAll()) {
			fxServerCbx.getItems().add(svr);
			
			// The match ignores case; if several servers match, the last one checked stays
			// selected, because each match calls select again.
			if(0==svr.getQrn().compareToIgnoreCase(lastSelectedQRN)) {
				fxServerCbx.getSelectionModel().select(svr);
			}
		}
		// With no match, for example when nothing has been stored yet and the default is used, the
		// first server is selected.
		if(fxServerCbx.getSelectionModel().isEmpty()) {
			fxServerCbx.getSelectionModel().select(0);
		}
		
		// Changing the server clears the previous echo result, so a result for one server is never
		// shown next to another.
		fxServerCbx.getSelectionModel().selectedItemProperty().addListener((v,o,n) -> {
			echoResultSignal.setImage(null);
			fxEchoResult.setText("");
		});
		fxCloseBtn.setOnAction(e->{
			Stage stg = (Stage)getRoot().getScene().getWindow();
			stg.close();
		});
		fxEchoBtn.setOnAction(e->{
			QRServerModel svr = (QRServerModel)fxServerCbx.getValue();
			if(null==svr) return;
			log.trace("String "+": "+String.valueOf(svr.toString()));
			
			// The echo blocks on the network, so it runs on its own thread; echoTest posts its
			// result back through runLater.
			new Thread(()->echoTest(svr.getAet(), svr.getIp(), svr.getPort())).start();
		});
    }

    public void echoTest(final String aet, final String ip, final int port) {
    	TimeSpan sp = new TimeSpan();
    	sp.beg("Echo");
    	
    	// Both executors are created for a single echo and shut down in the finally block.
    	ExecutorService executor = Executors.newFixedThreadPool(1);
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
        String callingAET ;
    	Image color = null;
    	String resultText=null;
        try {
            // The calling AE title comes from config and falls back to "MVIEW".
            callingAET = Config.getInstance().getString("mView/qrservice/localaet","MVIEW");

            CEchoSCU scu = new CEchoSCU(callingAET);
            scu.setExecutor(executor);
            scu.setScheduledExecutor(scheduledExecutor);

            try {
            	log.trace(String.format("### try echo, server : %s %s:%d", aet, ip, port));
            	// Any exception thrown by echo counts as a failure and leads to the red icon and
            	// "failed".
            	scu.echo(aet, ip, port);
            	// The icon is tried under "/ico" first and then under "/res/ico" when Image throws
            	// IllegalArgumentException. If neither path loads, the method returns early:
            	// finally still posts a null image and null text and shuts down the executors, but
            	// sp.end() is skipped.
            	try {
            		color = new Image("/ico/green.png");
            	} catch (IllegalArgumentException ex) {
            		try {
            			color = new Image("/res/ico/green.png");
            		} catch (IllegalArgumentException ex1) {
            			return;
            		}
            	}
            	resultText="succeeded";
            }
            catch(Exception e) {
            	try {
                	color = new Image("/ico/red.png");
            	} catch (IllegalArgumentException ex) {
            		try {
            			color = new Image("/res/ico/red.png");
            		} catch (IllegalArgumentException ex1) {
            			return;
            		}
            	}
            	resultText="failed";
            }
        }
        finally {
        	// The lambda needs effectively final copies of the result.
        	final Image fColor = color;
        	final String fResultText = resultText;
        	Platform.runLater(()->{
        		echoResultSignal.setImage(fColor);
        		fxEchoResult.setText(fResultText);
        	});
            executor.shutdown();
            scheduledExecutor.shutdown();
        }
        sp.end();
    }
	@Override
	public void afterInit() {
	}
	/**
	 * Resets and drops the current sender; it does nothing when no sender exists.
	 */
	public void onHidded() {
		if(null!=cltsnd) {
			cltsnd.reset();
			cltsnd = null;
		}
	}
	/**
	 * A null server is ignored. Any previous sender is reset first, so this controller holds only
	 * one sender at a time.
	 */
	protected void dcmSend(final QRServerModel qr, List<String> dcmfileList, boolean deleteFileAfterSend) {
		if(null==qr) return;
		if(null!=cltsnd) {
			cltsnd.reset();
			cltsnd = null;
		}
		cltsnd = new CltFileSender2(qr.getAet(), qr.getIp(), qr.getPort());
		cltsnd.send(dcmfileList, deleteFileAfterSend, 
				new CltFileSender2.ICltFileSenderListener() {
			@Override public void beg() {
				Platform.runLater(()->{
					// A progress value of -1 makes the bar indeterminate while files are sent.
					fxUploadPrgs.setProgress(-1.0);
					fxStatusLbl.setText("upload status : "+"Uploading...");
					fxStatusLbl.setEllipsisString("");
				});
			}
			@Override public void end(int err) {
				// Only a positive err is a failure; zero or a negative value takes the success
				// branch.
				if(err>0) {
					Platform.runLater(()->{
						fxUploadPrgs.setProgress(0.0);
						MyFxAlert.showErrBox("File Upload Failure !!! err="+String.valueOf(err));
					});
				}
				else {
					Platform.runLater(()->{
						fxUploadPrgs.setProgress(1.0);
						fxStatusLbl.setText("upload status : "+"Upload Complete");
						fxStatusLbl.setEllipsisString("");
						
						// The server's qrn is saved only after a successful upload, and initialize
						// reads it back to preselect that server next time.
						Config.getInstance().setString("common/sendscu/lastqrn",qr.getQrn());
						Config.getInstance().Save(null);
					});
				}
				// The sender is reset but not cleared, so onHidded or the next dcmSend resets it
				// again.
				if(null!=cltsnd) {
					cltsnd.reset();
				}
			}
		});
	}
	public void setSmo(final StudyModel smo) {
		// A null model, or one with no local paths, is logged and ignored: the labels stay
		// unchanged and the upload button is not bound.
		if(smo==null || smo.getLocalPaths()==null || smo.getLocalPaths().size()==0) { log.trace("setSmo : StudyModel is empty or local file list is empty."); return; }
		fxStdinstuidLbl.setText("Study Instance UID : "+smo.getStdinstuid());
		fxImgCntLbl.setText("Image Count : "+Integer.toString(smo.getLocalPaths().size()) );
		this.smo = smo;
		// The server is read when the button is clicked, and false keeps the files after sending.
		// Each call replaces the previous handler.
		fxUploadBtn.setOnAction(e->{
			QRServerModel svr = (QRServerModel)fxServerCbx.getValue();
			if(null==svr) return;
			dcmSend(svr, smo.getLocalPaths(), false);
		});
	}
	/**
	 * Works like setSmo, but takes a UID and a file list and leaves the smo field unchanged; a
	 * blank UID is rejected.
	 */
	public void setFilelist(final String studyInstUid, final List<String> dcmfilelist) {
		if(studyInstUid==null || studyInstUid.isBlank()) { log.trace("setFilelist : study Instance UID is empty."); return; }
		if(dcmfilelist==null || dcmfilelist.size()==0) { log.trace("setFilelist : dicom file list is empty."); return; }
		fxStdinstuidLbl.setText("Study Instance UID : "+studyInstUid);
		fxImgCntLbl.setText("Image Count : "+Integer.toString(dcmfilelist.size()) );
		fxUploadBtn.setOnAction(e->{
			QRServerModel svr = (QRServerModel)fxServerCbx.getValue();
			if(null==svr) return;
			dcmSend(svr, dcmfilelist, false);
		});
	}
}
