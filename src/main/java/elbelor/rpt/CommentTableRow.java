package elbelor.rpt;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;

/**
 * A table row with a selectedRowContent property holding a node to display,
 * rendered by CommentTableRowSkin.
 *
 * @param <T> The type of the data inserted into the TableView.
 */
public class CommentTableRow<T> extends TableRow<T> {

	private final ObjectProperty<Node> selectedRowContent = new SimpleObjectProperty<>();

	public final ObjectProperty<Node> selectedRowContentProperty() {
		return selectedRowContent;
	}

	public final Node getSelectedRowContent() {
		return selectedRowContentProperty().get();
	}

	public final void setSelectedRowContent(Node selectedRowContent) {
		selectedRowContentProperty().set(selectedRowContent);
	}

	/**
	 * Content may be null and set later through the property.
	 */
	public CommentTableRow(Node selectedRowContent) {
		setSelectedRowContent(selectedRowContent);
	}

	public CommentTableRow() {
		this(null);
	}

	/**
	 * The skin, not this class, shows selectedRowContent.
	 */
	@Override
	protected Skin<?> createDefaultSkin() {
		return new CommentTableRowSkin<>(this);
	}
}
