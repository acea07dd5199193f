/*
 * Shows a LoadedReport in a list or combo box as a 16-pixel status icon with a tooltip, followed
 * by its creation text and its writer.
 */
package elbelor.rpt;

import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ReportComboCell extends ListCell<LoadedReport> {
    /**
     * One ImageView per cell, reused on every update; only its image and tooltip change.
     */
    private final ImageView view = new ImageView();

    public ReportComboCell() {
        view.setPreserveRatio(true);
        view.setFitWidth(16);
    }

    @Override
    protected void updateItem(LoadedReport item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null && !empty) {
            String strVersion = item.getVersion();
            String strCertSignature = item.getSignature();
            String strCertPem = item.getPem();
            // Version v1, in any case, shows the certified icon only when the signature and the
            // PEM are both non-blank; any other version gets the plain report icon.
            if(strVersion.equalsIgnoreCase("v1")) {
                if(strCertSignature.isBlank() == false && strCertPem.isBlank() == false)
                {
                    view.setImage(new Image("/ico/report_cert_16.png"));
                    Tooltip.install(view, new Tooltip("BUS Report (certified)"));
                }else {
                    view.setImage(new Image("/ico/report_nocert_16.png"));
                    Tooltip.install(view, new Tooltip("BUS Report (not certified)"));
                }
            }else {
                view.setImage(new Image("/ico/report_16.png"));
                Tooltip.install(view, new Tooltip("BUS Report"));
            }
            setGraphic(view);
            String strCreated = item.getCreated();
            String strReportWriter = item.getReportWriter();
            setText(String.format("%s %s", strCreated, strReportWriter));       
        } else {
            // Empty or null rows clear the graphic and the text, so a reused cell shows nothing
            // stale.
            setGraphic(null);
            setText(null);
        }
    }

}
