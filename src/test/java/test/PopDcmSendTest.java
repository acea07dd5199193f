/*
 * Drives the two DICOM send dialogs, loaded from their FXML views, against a storescp receiver
 * from DicomNetTest. Each test registers and selects a server, sets a study of two generated
 * files, then fires Echo and Upload and polls until their labels change. echoAndUploadStudy checks
 * that echo succeeds and fails around a plain upload. cdImportedResendWithNewTags checks that the
 * tags chosen in the dialog reach the receiver while the local files stay unchanged. Widgets are
 * read by id, so the helpers rely on the ids the views define.
 */
package test;

import static test.Synth.fx;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import elbelor.cmn.Enums;
import elbelor.ctr.PopDcmSendCdImportedController;
import elbelor.ctr.PopDcmSendController;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.vm.StudyModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D7: the two send dialogs, created as the mView program creates them, against dcmtk's storescp */
class PopDcmSendTest {

	/**
	 * A fresh directory per test holds the generated DICOM files and the receiver's output.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void fxStart() {
		Platform.startup(() -> {});
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(MyFxSceneController ctr, String id) {
		// The unchecked cast gives the lookup whatever node type the caller expects; a missing id
		// yields null, and a wrong type fails where the caller uses it.
		return (T) ctr.getRoot().lookup("#" + id);
	}

	/** the dialog of the view, its server chosen, shown */
	static MyFxSceneController open(String view, int port) throws Exception {
		// Each call adds a server named after the port to the shared QRServers instance, so the
		// selected entry points at this test's receiver.
		QRServerModel svr = QRServers.getInstance().add("SCP_" + port, "STORESCP", "localhost", port, Enums.QRProtocol.Get);
		return fx(() -> {
			Stage stg = new Stage();
			// The controller comes from the FXML under /elbelor/vw/; afterInit is called only once
			// the stage is showing, and the server is selected after that.
			MyFxSceneController ctr = MyFxSceneController.create(PopDcmSendTest.class.getResource("/elbelor/vw/" + view + ".fxml"), stg, 0, 0, null, false);
			stg.show();
			ctr.afterInit();
			((ComboBox<Object>) node(ctr, "fxServerCbx")).getSelectionModel().select(svr);
			return ctr;
		});
	}

	static StudyModel study(File dir) throws Exception {
		// Both files get the same patient ID, body part and modality that are set on the model, so
		// the dialog counts 2 images and the originals read back as P1 CHEST OT.
		StudyModel smo = new StudyModel();
		smo.setStdinstuid("1.2.3");
		smo.setPid("P1");
		smo.setBodypart("CHEST");
		smo.setModality("OT");
		for (String name : new String[] { "i1", "i2" })
			smo.getLocalPaths().add(DicomNetTest.makeDicom(dir, name, "PatientID=P1", "BodyPartExamined=CHEST", "Modality=OT").getPath());
		return smo;
	}

	/** the echo result and its signal, once the echo (off the FX thread) has shown it; the server label, the Echo button and the result show in full */
	static String echo(MyFxSceneController ctr) throws Exception {
		// The result label is cleared before firing, so the loop can tell a new result from an old
		// one; it polls every 100 ms, up to 300 times.
		fx(() -> { ((Label) node(ctr, "fxEchoResult")).setText(""); ((Button) node(ctr, "fxEchoBtn")).fire(); return null; });
		for (int i = 0; i < 300 && fx(() -> ((Label) node(ctr, "fxEchoResult")).getText()).isEmpty(); i++)
			Thread.sleep(100);
		return fx(() -> {
			// CSS and layout are applied first so each labeled's inner .text node holds its drawn
			// text; a text shortened with an ellipsis would differ from getText and fail.
			ctr.getRoot().applyCss();
			ctr.getRoot().layout();
			for (Node n : ((HBox) node(ctr, "fxEchoBtn").getParent()).getChildren())
				if (n instanceof Labeled l)
					Assertions.assertEquals(l.getText(), ((Text) l.lookup(".text")).getText());
			// The result is the label text plus the signal image's file name, with everything up
			// to the last slash of the URL removed, e.g. "succeeded green.png".
			return ((Label) node(ctr, "fxEchoResult")).getText() + " " + ((ImageView) node(ctr, "echoResultSignal")).getImage().getUrl().replaceAll(".*/", "");
		});
	}

	/** fires Upload and waits for the status of its end */
	static void upload(MyFxSceneController ctr) throws Exception {
		fx(() -> { ((Button) node(ctr, "fxUploadBtn")).fire(); return null; });
		// Waits up to about 30 s for the status to end with Upload Complete, then checks the whole
		// status text and a progress of exactly 1.0.
		for (int i = 0; i < 300 && !fx(() -> ((Label) node(ctr, "fxStatusLbl")).getText()).endsWith("Upload Complete"); i++)
			Thread.sleep(100);
		Assertions.assertEquals("upload status : Upload Complete", fx(() -> ((Label) node(ctr, "fxStatusLbl")).getText()));
		Assertions.assertEquals(1.0, (double) fx(() -> ((ProgressBar) node(ctr, "fxUploadPrgs")).getProgress()));
	}

	@Test
	void echoAndUploadStudy() throws Exception {
		StudyModel smo = study(dir);
		try (DicomNetTest.Storescp scp = new DicomNetTest.Storescp(new File(dir, "scp"))) {
			// The controller is cast to the class that the PopDcmSend view declares.
			PopDcmSendController ctr = (PopDcmSendController) open("PopDcmSend", scp.port);
			fx(() -> { ctr.setSmo(smo); return null; });
			Assertions.assertEquals("Image Count : 2", fx(() -> ((Label) node(ctr, "fxImgCntLbl")).getText()));
			Assertions.assertEquals("succeeded green.png", echo(ctr));
			upload(ctr);
			Assertions.assertEquals(2, scp.out.listFiles().length);
			// With the receiver closed, the same echo must report failed with the red signal.
			scp.close();
			Assertions.assertEquals("failed red.png", echo(ctr));
		}
	}

	@Test
	void cdImportedResendWithNewTags() throws Exception {
		StudyModel smo = study(dir);
		try (DicomNetTest.Storescp scp = new DicomNetTest.Storescp(new File(dir, "scp"))) {
			PopDcmSendCdImportedController ctr = (PopDcmSendCdImportedController) open("PopDcmSendCdImported", scp.port);
			fx(() -> {
				ctr.setSmo(smo);
				// setOriginalValues and then setOnActionOnUploadBtn are called by hand after
				// setSmo and before any field changes; the three check boxes then enable a new
				// patient ID, body part and modality.
				ctr.setOriginalValues();
				ctr.setOnActionOnUploadBtn();
				((CheckBox) node(ctr, "patientIdCheckBox")).setSelected(true);
				((TextField) node(ctr, "patientIdTextField")).setText("P2");
				((CheckBox) node(ctr, "bodyPartCheckBox")).setSelected(true);
				((CheckBox) node(ctr, "modalityCheckBox")).setSelected(true);
				// chosen from each list, then the focus goes on as the user moves to Upload
				for (String[] pick : new String[][] { { "bodyPartComboBox", "breast=breast|mammography|" }, { "modalityComboBox", "CT" } }) {
					// The body part is picked by its full list entry, while the sent files are
					// expected to carry only breast; the focus moves as the existing comment
					// describes.
					node(ctr, pick[0]).requestFocus();
					((ComboBox<String>) node(ctr, pick[0])).getSelectionModel().select(pick[1]);
				}
				node(ctr, "fxUploadBtn").requestFocus();
				return null;
			});
			Assertions.assertEquals("succeeded green.png", echo(ctr));
			upload(ctr);
			// Every file the receiver got must carry the new patient ID, body part and modality.
			File[] received = scp.out.listFiles();
			Assertions.assertEquals(2, received.length);
			for (File f : received) {
				Attributes ds = DicomNetTest.read(f);
				Assertions.assertEquals("P2 breast CT", ds.getString(Tag.PatientID) + " " + ds.getString(Tag.BodyPartExamined) + " " + ds.getString(Tag.Modality));
			}
			// The local files keep P1 CHEST OT, and no _cdImported copy is left beside any of
			// them.
			for (String path : smo.getLocalPaths()) {
				Attributes ds = DicomNetTest.read(new File(path));
				Assertions.assertEquals("P1 CHEST OT", ds.getString(Tag.PatientID) + " " + ds.getString(Tag.BodyPartExamined) + " " + ds.getString(Tag.Modality));
				Assertions.assertFalse(new File(path + "_cdImported").exists());
			}
		}
	}
}
