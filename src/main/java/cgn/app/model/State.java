package cgn.app.model;

import android.database.DataSetObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The TabActivity's loaded properties (ticker, picture of the day): fragments observe it and are
 * told when it changes. Observers are held weakly, so a fragment that is gone is not kept alive;
 * adding an observer twice keeps one entry.
 */
public class State {
	private ArrayList<WeakReference<DataSetObserver>> observers = new ArrayList<WeakReference<DataSetObserver>>();

	public void addObserver(DataSetObserver observer) {
		for (WeakReference<DataSetObserver> weak : observers) {
			if (weak.get() == observer) {
				return;
			}
		}
		observers.add(new WeakReference<DataSetObserver>(observer));
	}

	public void notifyObservers() {
		// Backwards, so removing a cleared reference does not skip an entry.
		for (int i = observers.size() - 1; i >= 0; --i) {
			DataSetObserver observer = observers.get(i).get();
			if (observer != null) {
				observer.onChanged();
			} else {
				observers.remove(i);
			}
		}
	}
}
