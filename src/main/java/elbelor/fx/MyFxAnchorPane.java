package elbelor.fx;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * 크기가 바뀌거나 redraw()가 불리면 reaction에 자식 node 목록과 크기를 넘겨 다시 그리게 하는 AnchorPane
 */
public class MyFxAnchorPane extends AnchorPane {

	public interface IAnchorPaneReact {
		void onDraw(List<Node> nodes, double width, double height);
	}

	private IAnchorPaneReact react = null;

	public MyFxAnchorPane() {
		super();
		// Both size listeners call redraw, so a resize that changes width and height calls onDraw
		// twice.
		widthProperty().addListener((obs, o, n) -> redraw());
		heightProperty().addListener((obs, o, n) -> redraw());
	}

	public void react(IAnchorPaneReact react) {
		this.react = react;
		// Setting a reaction draws at once with the current size. Null stops the drawing.
		redraw();
	}

	public void redraw() {
		if (react != null) react.onDraw(getChildren(), getWidth(), getHeight());
	}
}
