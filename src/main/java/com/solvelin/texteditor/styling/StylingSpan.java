package com.solvelin.texteditor.styling;

/**
 * Marker interface for styling spans.
 */
public interface StylingSpan {
}
