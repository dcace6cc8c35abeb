/*
 * Keeps a list of listeners and calls each with the fixed sender, the id and the arguments of
 * send. Registration ignores duplicates, and sending walks a copy of the list.
 */
package com.selverel.libs.signal;

import java.util.ArrayList;

/**
 * Sends named signals (with arguments) from one sender to every registered listener.
 */
public class SignalManager {

	public interface SignalListener {
		void onSignal(Object sender, Comparable<?> id, Object[] args);
	}

	final Object mSender;
	final ArrayList<SignalListener> mListeners = new ArrayList<SignalListener>();

	public SignalManager(Object sender) {
		mSender = sender;
	}

	/** Registers the object for all signals; it must be a SignalListener. */
	public void registerAll(Object listener) {
		// The cast throws ClassCastException for an object that is not a listener. contains makes
		// a second registration of the same object a no-op.
		SignalListener l = (SignalListener)listener;
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	/** Tells every listener, in registration order. */
	public void send(Comparable<?> id, Object... args) {
		// Iterating over a copy lets a listener call registerAll during delivery without a
		// ConcurrentModificationException; a listener added then receives only later signals.
		for (SignalListener l : new ArrayList<SignalListener>(mListeners)) {
			l.onSignal(mSender, id, args);
		}
	}

	/** An int argument (sent boxed as any Number). */
	public static int toInt(Object arg) {
		// Casting to Number accepts an autoboxed Integer from send as well as a Long or Short. A
		// null argument throws.
		return ((Number)arg).intValue();
	}
}
