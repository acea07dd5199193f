/*
 * Uploads the DICOM files of an imported study to a chosen query/retrieve server, with optional
 * overrides for Patient ID, Body Part Examined and Modality. initialize fills the server list from
 * QRServers and preselects the server last used, as stored in Config. It also fills the body part
 * and modality choices from comma-separated Config lists. On upload, each local file is read, its
 * three tags are set, and the result is written beside the original under a suffix; dcmSend then
 * sends those copies, not the originals. The study model smo must be set before setOriginalValues
 * runs or the upload button is clicked.
 */
package elbelor.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;
import javafx.util.Pair;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.vm.StudyModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class PopDcmSendCdImportedController extends PopDcmSendController {

    @FXML
    CheckBox patientIdCheckBox;

    @FXML
    CheckBox bodyPartCheckBox;

    @FXML
    CheckBox modalityCheckBox;

    @FXML
    TextField patientIdTextField;

    @FXML
    ComboBox<String> bodyPartComboBox;

    @FXML
    ComboBox<String> modalityComboBox;

    @FXML
    Label originalPatientIdLabel;

    @FXML
    Label originalBodyPartLabel;

    @FXML
    Label originalModalityLabel;


    /**
     * The writer and the upload handler both build the copy's path by appending this suffix to the
     * original path, so both depend on the same value.
     */
    private static final String stringAfterUpdated = "_cdImported";//imported 된 dicom파일들은 뒤에 _cdImported를 붙혀준다.

    private boolean dicomExinstanceInDb = false;

    /**
     * Set when any file fails to be read or written; it blocks the upload and is reset at the
     * start of each attempt.
     */
    private boolean tagEditFailed = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initialize_multisearch_combobox();

        String lastSelectedQRN =Config.getInstance().getString("common/sendscu/lastqrn","");
        QRServers svrs = QRServers.getInstance();
        for ( QRServerModel svr : svrs.getAll() ){
            fxServerCbx.getItems().add( svr );
            // Case-insensitive match against the stored name; if several servers match, the last
            // one stays selected, and if none match, the first server is selected below.
            if( svr.getQrn().compareToIgnoreCase(lastSelectedQRN) == 0 ) {
                fxServerCbx.getSelectionModel().select(svr);
            }
        }

        if( fxServerCbx.getSelectionModel().isEmpty() ) {
            fxServerCbx.getSelectionModel().select(0);
        }

        fxServerCbx.getSelectionModel().selectedItemProperty().addListener( (v,oldValue,newValue)-> {
            // 서버가 변경되면 echo 결과를 clear하자.
            echoResultSignal.setImage(null);
            fxEchoResult.setText("");
        });

        fxCloseBtn.setOnAction( e ->{
            Stage stg = (Stage) getRoot().getScene().getWindow() ;
            stg.close();
        });

        fxEchoBtn.setOnAction( e -> {
            QRServerModel svr = (QRServerModel) fxServerCbx.getValue() ;
            if( svr == null ) return ;

            log.trace(new StringBuilder("String : ").append(svr.toString()).toString());
            // The echo runs on its own thread so the network test does not hold up the FX thread.
            new Thread(()->echoTest( svr.getAet() , svr.getIp()  , svr.getPort()  )).start();
        });

        Config cfg = Config.getInstance();
        String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
        modalityComboBox.getItems().addAll(modalityTypes);
        // Each comma-separated Config entry becomes one choice, and the "All" entry is removed so
        // it cannot be written as a tag value.
        int idx = modalityComboBox.getItems().indexOf("All");
        if( idx >= 0 ) modalityComboBox.getItems().remove(idx);//remove "All"

        String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
        bodyPartComboBox.getItems().addAll(bodypartTypes);
        int idx1 = bodyPartComboBox.getItems().indexOf("All");
        if( idx1 >= 0 ) bodyPartComboBox.getItems().remove(idx1);//remove "All"

        // Each editor stays disabled until its checkbox is ticked, and the listeners below keep
        // the two in step.
        patientIdTextField.setDisable(true);
        modalityComboBox.setDisable(true);
        bodyPartComboBox.setDisable(true);


        patientIdCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                // Enable the field
                patientIdTextField.setDisable(false);
            } else {
                // Disable the field
                patientIdTextField.setDisable(true);
            }
        });

        bodyPartCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                // Enable the field
                bodyPartComboBox.setDisable(false);
            } else {
                // Disable the field
                bodyPartComboBox.setDisable(true);
            }
        });

        modalityCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                // Enable the field
                modalityComboBox.setDisable(false);
            } else {
                // Disable the field
                modalityComboBox.setDisable(true);
            }
        });
    }

    private void initialize_multisearch_combobox() {
        modalityComboBox.setCellFactory( ( p )->{
            ListCell<String> cell = new ListCell<>(){
                @Override
                public void updateItem(String name , boolean empty ){
                    super.updateItem( name , empty );
                    if( !empty ){
                        // An entry like "CT=ct|tomo" shows "CT" plus a zero-width space, with
                        // tooltip "CT - ct,tomo". An entry with no "=", with more than one "=" or
                        // with nothing after "=" is shown unchanged.
                        if( name.contains("=") && name.split("=").length ==2) {
                            String[] substrs = name.split("=");
                            setText( substrs[0] + "\u200B" ); // zero_width_space : 제로폭 공백
                            String keywords = substrs[1].replace("|",",");
                            setTooltip( new Tooltip(substrs[0]+" - " +  keywords ));
                        }else{
                            setText(name) ;
                            setTooltip( new Tooltip(name));
                        }
                    }
                }
            };
            return cell ;
        } );
        // The editor shows the text before the first "=" with a zero-width space appended, and an
        // empty string for null; typed text is returned unchanged.
        modalityComboBox.getEditor().setTextFormatter( new TextFormatter<>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0){
                return arg0;
            }
            @Override
            public String toString(String arg0){
                if( arg0 == null) {
                    return "" ;
                }

                if( arg0.contains("=") ){
                    String[] substrs = arg0.split("=");
                    return substrs[0]+"\u200B";
                }else{
                    return arg0;
                }
            }
        } ) );

        // Same display and editor rules as the modality list.
        bodyPartComboBox.setCellFactory( ( p )->{
            ListCell<String> cell = new ListCell<>(){
                @Override
                public void updateItem(String name , boolean empty ){
                    super.updateItem( name , empty );
                    if( !empty ){
                        if( name.contains("=") && name.split("=").length ==2) {
                            String[] substrs = name.split("=");
                            setText( substrs[0] + "\u200B" ); // zero_width_space : 제로폭 공백
                            String keywords = substrs[1].replace("|",",");
                            setTooltip( new Tooltip(substrs[0]+" - " +  keywords ));
                        }else{
                            setText(name) ;
                            setTooltip( new Tooltip(name));
                        }
                    }
                }
            };
            return cell ;
        } );
        bodyPartComboBox.getEditor().setTextFormatter( new TextFormatter<>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0){
                return arg0;
            }
            @Override
            public String toString(String arg0){
                if( arg0 == null) {
                    return "" ;
                }

                if( arg0.contains("=") ){
                    String[] substrs = arg0.split("=");
                    return substrs[0]+"\u200B";
                }else{
                    return arg0;
                }
            }
        } ) );
    }

    public void setOnActionOnUploadBtn(){
        fxUploadBtn.setOnAction( e -> {
            // The tag-edited copies are written first; sending goes ahead only if no file failed
            // and a server is selected.
            updateDicomFileToNewTags(smo);
            if(tagEditFailed){
                MyFxAlert.showMsgBox("error occured while modifying DICOM tag\ncan't upload DICOM",30);
                return;
            }
            if(dicomExinstanceInDb){
                MyFxAlert.showMsgBox("there is DICOM with same Study Instance UID\ncan't uplaod DICOM with same Study Instance UID",30);
                return;
            }
            // 서버가 정해졌는지 확인
            QRServerModel svr = (QRServerModel) fxServerCbx.getValue() ;
            if( svr == null ) return ;

            List<String> tagUpdatedDicomPaths = new ArrayList<>();

            // Copy paths follow the order of smo's local paths.
            for(String s : smo.getLocalPaths()){
                tagUpdatedDicomPaths.add(s + stringAfterUpdated);
            }
            dcmSend(svr , tagUpdatedDicomPaths , true);
            fxUploadBtn.setDisable(true);

        } );
    }

    /**
     * Shows the study's current Patient ID, body part and modality beside the edit controls; smo
     * must already be set.
     */
    public void setOriginalValues(){
        originalPatientIdLabel.setText(smo.getPid());
        originalBodyPartLabel.setText(smo.getBodypart());
        originalModalityLabel.setText(smo.getModality());
    }



    /**
     * Builds one name/value pair per tag. A tag takes the edited value when its checkbox is ticked
     * and, for the combo boxes, an item is selected; otherwise it takes the study's current value.
     * All three tags are therefore always listed.
     */
    private void updateDicomFileToNewTags( StudyModel smo ){
        tagEditFailed = false;
        List<String> smoDcmFileList = smo.getLocalPaths() ;
        List<javafx.util.Pair<String, String>> tagValuePairList = new ArrayList<>();

        //patient Id edit
        if(patientIdCheckBox.isSelected()){
            // The text field is used even when empty; blank values are dropped in
            // updateAllTagsInPaths, so the file then keeps its existing Patient ID.
            javafx.util.Pair<String, String> p = new javafx.util.Pair<>("PatientId",patientIdTextField.getText());
            tagValuePairList.add(p);
        }else{
            javafx.util.Pair<String, String> p = new javafx.util.Pair<>("PatientId",smo.getPid());
            tagValuePairList.add(p);
        }
        //body part edit
        if(bodyPartCheckBox.isSelected() && bodyPartComboBox.getSelectionModel().getSelectedItem() != null){
            String strBodyPart = bodyPartComboBox.getSelectionModel().getSelectedItem();
            // Only zero-width spaces are stripped; an item stored as "NAME=keywords" keeps its "="
            // part in the value.
            strBodyPart = strBodyPart.replace("\u200B", "");//원래 문자열
            javafx.util.Pair<String, String> p = new javafx.util.Pair<>("BodyPart",strBodyPart);
            tagValuePairList.add(p);
        }else{
            javafx.util.Pair<String, String> p = new javafx.util.Pair<>("BodyPart",smo.getBodypart());
            tagValuePairList.add(p);
        }
        //modality edit
        if(modalityCheckBox.isSelected() && modalityComboBox.getSelectionModel().getSelectedItem() != null){
            String strModality = modalityComboBox.getSelectionModel().getSelectedItem();
            strModality = strModality.replace("\u200B", "");//원래 문자열
            javafx.util.Pair<String, String> p = new javafx.util.Pair<>("Modality",strModality);
            tagValuePairList.add(p);
        }else{
            javafx.util.Pair<String, String> p = new javafx.util.Pair<>("Modality",smo.getModality());
            tagValuePairList.add(p);
        }

        updateAllTagsInPaths(smoDcmFileList,tagValuePairList);
    }

    /**
     * For each file that exists, the pairs become maps of tag number, VR and value, and the file
     * is rewritten; files that do not exist are skipped and get no copy.
     */
    private void updateAllTagsInPaths(List<String> dcmFileList,List<javafx.util.Pair<String, String>> tagAndValues){

        for(String s : dcmFileList){
            File dicomFile = new File(s);
            if(!dicomFile.exists()) continue;

            List<Map<String, Object>> intTagVrNewValueMapList = new ArrayList<>();

            for(javafx.util.Pair<String, String> p : tagAndValues){
                // Empty or all-space values are left out, so the tag keeps the value already in
                // the file; other whitespace such as tabs passes this check.
                if(p.getValue().toString().replace(" ","").length() > 0){
                    int intTag = 0;
                    VR vr = null;

                    // PatientID is written with VR LO, and Body Part Examined and Modality with VR
                    // CS.
                    switch (p.getKey().toString()){
                        case "PatientId":
                            intTag = Tag.PatientID ;
                            vr = VR.LO;
                            break;
                        case "BodyPart":
                            intTag = Tag.BodyPartExamined ;
                            vr = VR.CS;
                            break;
                        case "Modality":
                            intTag = Tag.Modality ;
                            vr = VR.CS;
                            break;
                    }

                    String newValue = p.getValue().toString();
                    // The keys "intTag", "vr" and "newValue" are read back with casts in
                    // editEveryDicomTagValues and must match there.
                    Map<String, Object> map = new HashMap<>();
                    map.put("intTag",intTag);
                    map.put("vr",vr);
                    map.put("newValue",newValue);
                    intTagVrNewValueMapList.add(map);
                }
            }

            //하나의 dicom파일에 대해서 모든 tag를 새로운 값으로 업데이트
            editEveryDicomTagValues(dicomFile,intTagVrNewValueMapList );
        }
    }
    private void editEveryDicomTagValues(File dicomFile , List<Map<String, Object>> mapList ){
        // Reads the dataset without its file meta information and overwrites each listed tag. It
        // then writes a new file with meta information rebuilt from the source transfer syntax,
        // leaving the original file unchanged.
        try (DicomInputStream dis = new DicomInputStream(dicomFile)) {
            Attributes dicomAttributes = dis.readDataset(); // Read the DICOM dataset

            for(Map<String, Object> map : mapList){
                int intTag = (int)map.get("intTag");
                VR vr = (VR)map.get("vr");
                String newValue = (String)map.get("newValue");

                dicomAttributes.setString(intTag, vr, newValue); // Replace the value
            }

            // An existing copy at this path is overwritten.
            File tagUpdatedDicomFile = new File(dicomFile.toString() + stringAfterUpdated);
            try (DicomOutputStream dos = new DicomOutputStream(tagUpdatedDicomFile)) {
                dos.writeDataset(dicomAttributes.createFileMetaInformation(dis.getTransferSyntax()), dicomAttributes);
            }
            log.trace("DICOM tag modified successfully");
        } catch (IOException e) {
            // A failure on one file only sets the flag, so the remaining files are still
            // processed; the flag then blocks the whole upload.
            tagEditFailed = true;
            log.trace("error occured while modifying dicom tag");
            e.printStackTrace();
        }
    }
}
