/*
 * Cell factory for a DatePicker: each call builds a DateCell that colours Sunday dates red and
 * Saturday dates blue.
 */
package elbelor.fx;

import java.time.DayOfWeek;
import java.time.LocalDate;

import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * MyFxGui.setupDatePicker의 날짜 셀 : 토요일은 파랑, 일요일은 빨강
 */
public class MyFxGuiClosure2 implements Callback<DatePicker, DateCell> {
	@Override
	public DateCell call(DatePicker picker) {
		return new DateCell() {
			@Override
			public void updateItem(LocalDate item, boolean empty) {
				super.updateItem(item, empty);
				// super.updateItem has to run first; empty cells and null dates get no colour.
				if (empty || item == null) return;
				if (item.getDayOfWeek() == DayOfWeek.SUNDAY) setTextFill(Color.RED);
				else if (item.getDayOfWeek() == DayOfWeek.SATURDAY) setTextFill(Color.BLUE);
			}
		};
	}
}
