/*
 * Keeps one KnownSpan per span object, pairing the span with the StylingType it matches so callers
 * can compare spans by kind and store them in Serializable form. get returns the existing wrapper
 * while it is still reachable and creates and registers a new one otherwise.
 */
package com.solvelin.texteditor.components.historyEditText;

import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.texteditor.spans.SD;
import com.solvelin.texteditor.styling.StylingType;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Span knowledge management<br>
 * (use Serializable)
 */
class KnownSpan implements Serializable {

	private static final long serialVersionUID = -7386867745954066826L;

	/**
	 * Keys are weak, and values are held through WeakReference so the map alone never keeps a
	 * wrapper or its span reachable; a cleared reference simply leads get to build a new wrapper.
	 */
	private final static WeakHashMap<Object, WeakReference<KnownSpan>> knownSpans = new WeakHashMap<>();

	public static KnownSpan get(Object span) {
		WeakReference<KnownSpan> ref = knownSpans.get(span);
		KnownSpan ks = ref == null ? null : ref.get();
		if(ks == null) {
			ks = new KnownSpan(span);
			knownSpans.put(span, new WeakReference<>(ks));
		}
		return ks;
	}

	private ObjectSerializable<Object> span;
	private StylingType spanType;

	private KnownSpan(Object span) {
		StylingType spanType = StylingType.matchSpecific(span);
		// Only span types that StylingType.matchSpecific recognises can be wrapped.
		if(spanType == null)
			throw new IllegalArgumentException("Unexpected span type: " + span);
		this.span = new ObjectSerializable<>(span);
		this.spanType = spanType;
	}

	public Object getSpan() {
		if(span == null)
			span = new ObjectSerializable<>(spanType.newInstance());
		return span.get();
	}

	public StylingType getSpanType() {
		return spanType;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + "span=" + SD.getSpanDebug(span.get()) + ", spanType=" + spanType + ")";
	}

}
