/*
 * Runs ListDisplayTestMIDlet2 and checks three timed behaviours of ItemMenuCanvas. A tooltip
 * appears some time after a selection move and hides after a paint. A selected text too wide for
 * the screen changes its scroll offset on each paint. Repeated repaints and moves leave at most
 * two extra java.util.Timer threads. Private fields are read by reflection through field, and
 * timer threads are counted over the whole thread tree by timerThreads.
 */
package com.dalvivik.midp.gui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.TextItem;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class ListDisplayTestMIDlet2Test {
	/**
	 * owner must be the class that declares the field, because getDeclaredField does not search
	 * superclasses.
	 */
	private static Object field(Object target, Class owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** Live java.util.Timer threads (counted without stack traces, so the count makes little garbage). */
	private static long timerThreads() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		// The 50 spare slots cover threads started between activeCount and enumerate; enumerate
		// fills at most the array and returns how many it wrote.
		Thread[] threads = new Thread[root.activeCount() + 50];
		return Arrays.stream(threads, 0, root.enumerate(threads)).filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void tooltipShowsAfterAMoveAndHidesAgain() throws Exception {
		MIDlet midlet = Phone.start(ListDisplayTestMIDlet2.class.getName());
		ItemMenuCanvas canvas = (ItemMenuCanvas) Phone.current(midlet);
		Phone.key(canvas, -2);
		Phone.key(canvas, -1);
		assertEquals(Boolean.FALSE, field(canvas, ItemMenuCanvas.class, "tooltipShown"));
		Phone.waitUntil(() -> Boolean.TRUE.equals(field(canvas, ItemMenuCanvas.class, "tooltipShown")));
		Phone.paint(canvas);
		Phone.waitUntil(() -> Boolean.FALSE.equals(field(canvas, ItemMenuCanvas.class, "tooltipShown")));

		// a selected text wider than the screen scrolls on each paint
		TextItem selected = canvas.getSelectedItem();
		selected.setText("A selected text that is much wider than the screen of the phone");
		Phone.paint(canvas);
		Object first = field(selected, TextItem.class, "scrollOffset");
		Phone.paint(canvas);
		assertNotEquals(first, field(selected, TextItem.class, "scrollOffset"));

		// repaints of the screen and of the scrolling row, and moves, leave no timer threads behind
		long timers = timerThreads();
		for (int i = 0; i < 10; i++) {
			canvas.repaint();
			canvas.serviceRepaints();
			canvas.repaint(0, 30, canvas.getWidth(), 20);
			canvas.serviceRepaints();
			Phone.key(canvas, -2);
			Phone.key(canvas, -1);
		}
		Phone.waitUntil(() -> timerThreads() <= timers + 2);

		Phone.command(canvas, "Exit");
	}
}
