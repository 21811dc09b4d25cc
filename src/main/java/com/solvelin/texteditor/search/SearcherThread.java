/*
 * Runs find and replace for a tab's text editor on this background handler thread. Each query or
 * option change restarts a search that walks a snapshot of the text, stores each match offset in
 * matchesFound, and hands matches in small batches to the UI thread. The UI thread paints each
 * batch as TESearchSpan highlights, then wakes the searcher for the next batch. Next/previous and
 * replace read matchesFound on the UI thread, so wrap-around works only once matchingCompleted is
 * set. Editor changes reach beforeTextChanged and onTextChanged, which abort a running search and
 * decide whether to rerun it.
 */
package com.solvelin.texteditor.search;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.search.eaio.stringsearch.BNDM;
import com.solvelin.texteditor.search.eaio.stringsearch.BNDMCI;
import com.solvelin.texteditor.search.eaio.stringsearch.StringSearch;
import com.solvelin.texteditor.spans.TESearchSpan;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearcherThread extends HandlerThread implements Handler.Callback {

	private static final boolean DEBUG_SEARCH = false;

	/**
	 * A match as character offsets into the searched text, start inclusive and end exclusive;
	 * matcher is the regex Matcher that found it, or null for plain-text searches.
	 */
	private static class TextRange {
		public int start, end;
		Matcher matcher;

		TextRange(int start, int end, Matcher matcher) {
			this.start = start;
			this.end = end;
			this.matcher = matcher;
		}

		@Override
		public String toString() {
			return Str.format("{SearchRange %d-%d}", start, end);
		}
	}

	protected final EditText editor;
	public SearchView edit;
	private SearchView replaceEdit;

	/**
	 * Wires the search bar views; the thread itself is not started here but on the first
	 * updateMatches call.
	 */
	public SearcherThread(final TEApplicationTab tab, View view) {
		super("Searcher Thread");
		this.tab = tab;
		this.editor = tab.editor;
		_initViews(view);
	}

	/**
	 * Binds the query box, prev/next buttons, options popup and replace buttons; submitting the
	 * query or pressing next selects the following match, while every query edit restarts
	 * matching.
	 */
	private void _initViews(View view) {
		edit = view.findViewById(R.id.search_text);
		Helper.setInputType(edit, false);
		edit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				select(true);
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				updateMatches();
				return false;
			}
		});
		_removeSearchIcon(edit);

		view.findViewById(R.id.search_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(false);
			}
		});
		view.findViewById(R.id.search_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(true);
			}
		});

		final View searchMoreButton = view.findViewById(R.id.searchMoreButton);
		searchMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CH.showPopupMenu(searchMoreButton, new CH.OnCreateMenuListener() {
					@Override
					public void onCreateMenu(Menu menu) {
						final MenuItem menuItem = menu.add(R.string.t_search_case);
						menuItem.setIcon(R.drawable.baseline_match_case_24);
						menuItem.setCheckable(true);
						menuItem.setChecked(matchCase);
						menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								D.w("menuItem.isChecked()=" + menuItem.isChecked());
								// The item is rebuilt with setChecked(matchCase) each time the
								// popup opens, so negating its shown state flips the option.
								matchCase = !menuItem.isChecked();
								updateMatches();
								return false;
							}
						});
						final MenuItem menuItemRegexp = menu.add(R.string.t_search_regexp);
						menuItemRegexp.setIcon(R.drawable.baseline_code_24);
						menuItemRegexp.setCheckable(true);
						menuItemRegexp.setChecked(regexp);
						menuItemRegexp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								D.w("menuItem.isChecked()=" + menuItemRegexp.isChecked());
								// Same toggle pattern as match case, for regular-expression mode.
								regexp = !menuItemRegexp.isChecked();
								updateMatches();
								return false;
							}
						});
						MenuItem menuItemSearchEnter = menu.add("Find Enter/New-line");
						menuItemSearchEnter.setIcon(R.drawable.baseline_keyboard_return_24);
						menuItemSearchEnter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// The query is a backslash followed by n, which means a line break
								// only as a regular expression, so regexp mode is forced on.
								regexp = true;
								edit.setQuery("\\n", false);
								updateMatches();
								return false;
							}
						});
						MenuItem menuItemReplaceEnter = menu.add("Replace with Enter/New-line");
						menuItemReplaceEnter.setIcon(R.drawable.baseline_keyboard_return_24);
						menuItemReplaceEnter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// The backslash-n goes into the replacement box, where replace and
								// replaceAll turn it into a real line break; plain mode makes the
								// search query literal.
								regexp = false;
								replaceEdit.setQuery("\\n", false);
								updateMatches();
								return false;
							}
						});
					}
				});
			}
		});

		replaceEdit = view.findViewById(R.id.search_replace_text);
		Helper.setInputType(replaceEdit, false);
		_removeSearchIcon(replaceEdit);

		view.findViewById(R.id.search_replace_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replace();
			}
		});
		view.findViewById(R.id.search_replace_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceAll();
			}
		});
	}

	/**
	 * Resolves the search_mag_icon id in the app package at runtime; any failure, such as the id
	 * not resolving to a view, is swallowed and leaves the icon in place.
	 */
	private void _removeSearchIcon(final SearchView sw) {
		try {
			Context context = sw.getContext();
			ImageView searchIcon = sw.findViewById(context.getResources().getIdentifier(context.getPackageName() + ":id/search_mag_icon", null, null));
			((ViewGroup) searchIcon.getParent()).removeView(searchIcon);
		} catch (Throwable e) {}
	}

	/**
	 * The abort flag stops a running search at its next check, and notify wakes one paused for the
	 * UI so it sees the abort without waiting out its one-second timeout. The new search is queued
	 * behind it on the same looper, so two searches never run at once.
	 */
	private void updateMatches() {
		matchingAborted = true;
		if(!isAlive()) start();
		else synchronized (this) {
			notify();
		}
		queue(new Runnable() {
			public void run() {
				// Cleared only when this runnable runs, after any earlier search has exited, so
				// the abort aimed at that search does not stop this one.
				matchingAborted = false;
				matchingCompleted = false;
				synchronized (matchesFound) {
					matchesFound.clear();
				}
				try {
					// Offsets stored in matchesFound refer to this string snapshot.
					String content = editor.getText().toString();
					final Searcher s = _getSearcher();

					// Clears any error tint; an invalid regex makes the Searcher constructor above
					// throw PatternSyntaxException, which skips this and tints the box instead.
					_updateSearchEditBackground(true);
					if (!Str.isEmpty(edit.getQuery())) {
						List<TextRange> rangesToHighlight = new ArrayList<TextRange>();
						long lastUpdateTS = System.nanoTime();
						int lastUpdateCount = 0;
						boolean firstRange = true;
						// Each match goes both into the pending batch and into matchesFound, which
						// ends up sorted by start because findNext only moves forward.
						while (s.findNext(content)) {

							_checkAborted();

							lastUpdateCount++;
							rangesToHighlight.add(s.getRange());
							synchronized (matchesFound) {
								matchesFound.add( s.getRange() );
							}

							// A batch is flushed after 200 ms or 5 matches, whichever comes first;
							// e.g. 12 quick matches yield batches of 5 and 5 here, then 2 after
							// the loop.
							if ( System.nanoTime() > lastUpdateTS + UPDATE_MAX_INTERVAL_NS || lastUpdateCount >= UPDATE_MAX_COUNT ) {
								_addSearchHighlights(new ArrayList<TextRange>(rangesToHighlight), firstRange);

								firstRange = false;
								rangesToHighlight.clear();
								lastUpdateCount = 0;
								lastUpdateTS = System.nanoTime();

								synchronized (SearcherThread.this) {
									// Pauses until the UI thread has applied the batch and
									// notifies, or one second passes, so highlighting keeps pace
									// with the painter.
									SearcherThread.this.wait(1000);
								}

								_checkAborted();
							}
						}
						if (rangesToHighlight.size() > 0) {
							_addSearchHighlights(rangesToHighlight, firstRange);
						}
					}
					// With no matches, a null batch flagged as first still clears the previous
					// highlights.
					if (matchesFound.size() == 0) _addSearchHighlights(null, true);
					// Reached only when the loop ran to the end; an abort throws
					// InterruptedException and leaves matchingCompleted false, which blocks
					// wrap-around selection.
					matchingCompleted = true;
				} catch (InterruptedException e) {
				} catch (PatternSyntaxException e) {
					_updateSearchEditBackground(false);
				} catch (Throwable e) {
					A.sendNonFatalException(e);
					e.printStackTrace();
				}
			}
		});
	}

	private void _checkAborted() throws InterruptedException {
		if (matchingAborted) throw new InterruptedException();
	}

	/**
	 * On the UI thread, the first batch of a search strips every existing TESearchSpan so
	 * highlights from the last query vanish. A span that cannot be set is reported with the query
	 * and skipped. The final notify releases the searcher waiting in updateMatches.
	 */
	private void _addSearchHighlights(final List<TextRange> rangesToHighlight, final boolean firstRange) {
		tab.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (editor) {

					Editable content = editor.getText();
					if (firstRange) {
						for (TESearchSpan c : SpannedHelper.getSpans(content, TESearchSpan.class)) {
							content.removeSpan(c);
						}
					}
					if (rangesToHighlight != null) {
						for (TextRange tr : rangesToHighlight) {
							try {
								content.setSpan(new TESearchSpan(), tr.start, tr.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							} catch (Throwable t) {
								t.printStackTrace();
								A.sendNonFatalException(new Error("Err searching q='" + edit.getQuery() + "'", t));
							}
						}
					}
				}
				synchronized (SearcherThread.this) {
					SearcherThread.this.notify();
				}
			}
		});
	}

	/**
	 * Color 0 is fully transparent and clears the tint; an invalid pattern gets the theme's
	 * error-container color.
	 */
	private void _updateSearchEditBackground(final boolean valid) {
		tab.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				edit.setBackgroundColor(valid ? 0 : ATR.getColor(edit.getContext(), R.attr.colorErrorContainer));
			}
		});
	}

	/**
	 * Replaces only when the editor selection is exactly a found match; otherwise it selects the
	 * next match, so pressing replace first selects, then replaces.
	 */
	private void replace() {
		if (edit.getQuery().length() == 0) {
			_toastEmptySearch();
			return;
		}


		String replaced = null;
		synchronized (editor) {
			int selStart = tab.editor.getSelectionStart();
			int selEnd = tab.editor.getSelectionEnd();

			TextRange selectThis = null;
			// Ranges are sorted and non-overlapping, so the scan stops at the first range ending
			// after the selection start; no later range can equal the selection.
			synchronized (matchesFound) {
				for (TextRange tr : matchesFound) {
					if (tr.start == selStart && tr.end == selEnd) {
						selectThis = tr;
						break;
					} else if (tr.end > selStart) {
						break;
					}
				}
			}
			if (selectThis != null) {
				if (selectThis.matcher == null) {
						// try simple replace now, next iteration will select next match
						replaced = replaceEdit.getQuery().toString();
				} else {
					// A separate matcher over the current text, since the range's own matcher may
					// still be in use on the searcher thread. find(start) re-locates this match.
					Matcher m = selectThis.matcher.pattern().matcher(tab.editor.getText().toString());
					// we want to also support $1 etc
					if (m.find(selectThis.start)) {
						// appendReplacement copies the text from 0 up to the match plus the
						// expanded replacement; deleting up to m.start() keeps only the
						// replacement. E.g. text ab12, pattern (\d+), replacement <$1>: sb is
						// ab<12>, and deleting two chars leaves <12>.
						StringBuffer sb = new StringBuffer();
						try {
							m.appendReplacement(sb, replaceEdit.getQuery().toString());
						} catch (RuntimeException ex) {
							showMessage("Invalid regular expression");
							return;
						}
						sb.delete(0, m.start());
						replaced = sb.toString();
					}
				}
			}
			if (replaced != null) {
				// a typed \n becomes a real new-line, while a typed \\n stays a literal \n
				replaced = replaced.replace("\\\\n", "_TMPREP_").replace("\\n", "\n").replace("_TMPREP_", "\\n");
				// When onTextChanged next runs, this flag makes it select the next match once the
				// rerun search has finished.
				selectNextOnTextChange = true;
				tab.editor.getText().replace(selectThis.start, selectThis.end, replaced);
			}
		}
		// Nothing replaced means the selection was not a match, so this moves to the next one
		// instead.
		if (replaced == null) {
			select(true);
		}
	}


	/**
	 * Rewrites the whole text in one replace using a fresh Searcher; the abort flag stops any
	 * running search, whose offsets the rewrite invalidates.
	 */
	private void replaceAll() {
		if (edit.getQuery().length() == 0) {
			_toastEmptySearch();
			return;
		}

		matchingAborted = true;

		synchronized (editor) {
			Editable content = editor.getText();
			final String result;

			try {
				// Any failure, including an invalid pattern or replacement, is shown as an invalid
				// expression and leaves the text untouched.
				Searcher s = _getSearcher();
				// In regexp mode Matcher.replaceAll still expands the converted replacement, so $1
				// works there too.
				result = s.replaceAll(content.toString(), replaceEdit.getQuery().toString().replace("\\\\n", "_TMPREP_").replace("\\n", "\n").replace("_TMPREP_", "\\n"));
			} catch (Throwable t) {
				showMessage("Invalid regular expression");
				return;
			}
			try {
				content.replace(0, content.length(), result);
			} catch (Throwable t) {
				BaseActivity.logNonFatalException(t);
				showMessage("Error: "+t);
			}
		}
	}

	void showMessage(String msg) {
		AH.showMessage(edit, msg);
	}

	/**
	 * Failures are reported rather than thrown into the click handler.
	 */
	private void select(boolean next) {
		try {
			if (edit.getQuery().length() == 0) {
				_toastEmptySearch();
				return;
			}

			final TextRange selectTR = _findRange(next);

			if (selectTR != null) {
				tab.editor.requestFocus();
				tab.editor.setSelection(selectTR.start, selectTR.end);
				tab.editor.post(new Runnable() { // set the selection again on the next UI loop pass
					@Override
					public void run() {
						tab.editor.setSelection(selectTR.start, selectTR.end);
					}
				});
			}
		} catch (Throwable t) {
			t.printStackTrace();
			A.sendNonFatalException(t);
		}
	}

	/**
	 * Next takes the first range starting after the selection start, or starting there but ending
	 * later; previous takes the last range ending before the selection end, or ending there but
	 * starting earlier. E.g. selection 10-13 with matches 5-8, 10-13, 20-23: next gives 20-23,
	 * previous 5-8. Wrapping to the first or last match needs matchingCompleted.
	 */
	private TextRange _findRange(boolean next) {
		// An aborted, unfinished search leaves matchesFound partial or outdated, so nothing is
		// selected.
		if (matchingAborted && !matchingCompleted) {
			D.e("Matching was aborted before completion so we can't select!");
			return null;
		}
		synchronized (matchesFound) {
			if (matchingCompleted && matchesFound.size() == 0) {
				tab.getActivity().showMessage("No more matches found");
				D.e("No matches found so there's nothing to select!");
				return null;
			}

			int selStart = tab.editor.getSelectionStart();
			int selEnd = tab.editor.getSelectionEnd();

			if (next) {
				for (int i = 0; i < matchesFound.size(); i++) {
					TextRange tr = matchesFound.get(i);
					if (tr.start > selStart || tr.start == selStart && tr.end > selEnd) {
						return tr;
					}
				}
				if (matchingCompleted && matchesFound.size() > 0) {
					return matchesFound.get(0);
				}
			} else {
				for (int i = matchesFound.size() - 1; i >= 0; i--) {
					TextRange tr = matchesFound.get(i);
					if (tr.end < selEnd || tr.end == selEnd && tr.start < selStart) {
						return tr;
					}
				}
				if (matchingCompleted && matchesFound.size() > 0) {
					return matchesFound.get(matchesFound.size() - 1);
				}
			}
		}

		_toastMatchingInProgress();
		D.e("Overflow selection requested without all matches found!, next=" + next);

		return null;
	}

	private void _toastEmptySearch() {
		tab.getActivity().showMessage("Please enter a text to search for", true);
	}

	/**
	 * Progress is estimated from the end of the last found match with integer division; e.g. last
	 * end 250 in 1000 chars gives 25%.
	 */
	private void _toastMatchingInProgress() {
		synchronized (matchesFound) {
			int lastEnd = matchesFound.size() > 0 ? matchesFound.get(matchesFound.size() - 1).end : 0;
			int perc = 0;
			int editorLen = tab.editor.getText().length();
			if ( editorLen > 0 ) {
				perc = (Math.round( lastEnd * 100 / editorLen ));
			}
			tab.getActivity().showMessage("The search is still in progress, please try again once it has completed... ("+perc+"% done)", true);
		}
	}

	/**
	 * Throws PatternSyntaxException for an invalid regex.
	 */
	private Searcher _getSearcher() {
		return new Searcher(edit.getQuery().toString(), regexp, matchCase);
	}

	/**
	 * Used while the editor text changes, where an invalid pattern just skips the check.
	 */
	private Searcher _getValidSearcherOrNull() {
		try {
			return _getSearcher();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Batch limits for streaming highlights to the UI thread.
	 */
	private static long UPDATE_MAX_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(200);
	private static int UPDATE_MAX_COUNT = 5;

	private TEApplicationTab tab;

	/**
	 * Written on the UI thread and read by the searcher thread, hence volatile.
	 */
	private volatile boolean matchingAborted;

	/**
	 * Starts true so selection works before any search has run; false while a search runs or after
	 * one was aborted.
	 */
	private volatile boolean matchingCompleted = true;


	/**
	 * Shared between threads; each access locks on the list itself.
	 */
	private final List<TextRange> matchesFound = new ArrayList<TextRange>();

	/**
	 * Set by beforeTextChanged or onTextChanged and consumed at the end of onTextChanged.
	 */
	private boolean updateMatchingsOnTextChange = false;
	private boolean selectNextOnTextChange = false;
	/**
	 * Aborts any running search and marks a rerun if the range about to change holds highlighted
	 * matches.
	 */
	public void beforeTextChanged(int start, int end) {
		matchingAborted = true;
		if (edit.getQuery().length() > 0) {
			// match changed area for search spans and if found, update again
			if (editor.getText().getSpans(start, end, TESearchSpan.class).length > 0) {
				updateMatchingsOnTextChange = true;
			}
		}
	}
	/**
	 * Reruns the search if the widened changed area holds highlights or a match, or if stored
	 * offsets shift. E.g. query abc (3 chars) and a change at 10-12 checks 7-15, clipped to the
	 * text.
	 */
	public void onTextChanged(int start, int end) {
		int queryLen = edit.getQuery().length();
		if (queryLen > 0) {
			Editable content = editor.getText();
			// check the changed area, widened by the query length (whole text for regexp), and if matched, update again
			int contentStart = Math.max(0, regexp ? 0 : start - queryLen);
			int contentEnd = Math.min(content.length(), regexp ? content.length() : end + queryLen);

			if (!updateMatchingsOnTextChange) {
				if (content.getSpans(contentStart, contentEnd, TESearchSpan.class).length > 0) {
					updateMatchingsOnTextChange = true;
				}
			}
			if (!updateMatchingsOnTextChange) {
				Searcher s = _getValidSearcherOrNull();
				// The regexp branch of find searches from contentStart to the end of the text.
				if (s != null && s.find(content, contentStart, contentEnd)) {
					updateMatchingsOnTextChange = true;
				}
			}
			// An edit before the end of the last match shifts the stored offsets
			if (!updateMatchingsOnTextChange) {
				synchronized (matchesFound) {
					int last = matchesFound.size() - 1;
					if (last >= 0 && matchesFound.get(last).end > start) {
						updateMatchingsOnTextChange = true;
					}
				}
			}
		}
		// A search stopped by this change before it completed has to run again.
		if (!matchingCompleted) {
			updateMatchingsOnTextChange = true;
		}
		if (updateMatchingsOnTextChange) {
			updateMatchingsOnTextChange = false;
			updateMatches();
		}
		if (selectNextOnTextChange) {
			selectNextOnTextChange = false;
			// Queued behind the search, so the selection uses the refreshed matches.
			queue(new Runnable() {
				public void run() {
					// If the rerun search was aborted again, nothing is selected.
					if (matchingCompleted) {
						tab.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								select(true);
							}
						});
					}
				}
			});
		}
	}

	private Handler mHandler;

	/**
	 * getLooper blocks until the started thread has prepared its looper, which is why
	 * updateMatches starts the thread before queueing.
	 */
	private void queue(Runnable runnable) {
		if (mHandler == null) {
			mHandler = new Handler(getLooper(), this);
		}
		Message msg = mHandler.obtainMessage(0, runnable);
		mHandler.sendMessage(msg);
	}

	/**
	 * Each message carries a Runnable, run in order on this thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Runnable r = (Runnable)msg.obj;
		r.run();
		return true;
	}

	/**
	 * Applies the suggestion setting to both the query and replacement boxes.
	 */
	public void setTextSuggestions(boolean textSuggestions) {
		Helper.setInputType(edit, textSuggestions);
		Helper.setInputType(replaceEdit, textSuggestions);
	}

	private boolean matchCase;
	private boolean regexp;



	/**
	 * Wraps one query for one search pass: plain text uses BNDM (BNDMCI when ignoring case) with
	 * the pattern preprocessed once; regexp uses a Pattern with MULTILINE and DOTALL. start and
	 * end hold the last match, and end is where findNext resumes. An empty pattern builds no
	 * engine and never matches.
	 */
	private static class Searcher {

		String pattern; // also used for replace
		int start = -1;
		int end = 0;

		StringSearch searcherPlain;
		Object compiled;
		Pattern searcherRegexp;
		Matcher matcher;

		Searcher(String pattern, boolean regexp, boolean matchCase) {
			this.pattern = pattern;
			if (!Str.isEmpty(pattern)) {
				if (regexp) {
					if (matchCase) {
						this.searcherRegexp = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL);
					} else {
						this.searcherRegexp = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					}
				} else {
					if (matchCase) {
						searcherPlain = new BNDM();
					} else {
						searcherPlain = new BNDMCI();
					}
					compiled = searcherPlain.processString(pattern);
				}
			}
		}

		/**
		 * In plain mode searchString returns -1 when nothing is left, which ends the caller's
		 * loop.
		 */
		boolean findNext(CharSequence content) {
			if (Str.isEmpty(pattern)) return false;
			if (searcherPlain != null) {
				start = searcherPlain.searchString(content.toString(), end, content.length(), pattern, compiled);
				end = start + pattern.length();
			} else {
				_getMatcher(content);
				boolean found = false;
				// find(end) throws past the text length, hence the bound. Empty matches are
				// skipped by stepping one char; e.g. a* over bab finds empty at 0, then a at 1-2.
				while (end <= content.length() && matcher.find(end)) {
					start = matcher.start();
					end = matcher.end();
					if (start != end) {
						found = true;
						break;
					}
					// skip empty matches
					end++;
				}
				if ( !found ) {
					start = -1;
					end = -1;
				}
			}
			return start != -1;
		}

		/**
		 * Checks part of the text for any match without moving the stored position.
		 */
		public boolean find(CharSequence contentSegment, int contentSegmentStart, int contentSegmentEnd) {
				if (Str.isEmpty(pattern)) return false;
				if (searcherPlain != null) {
					return searcherPlain.searchString(contentSegment.toString(), contentSegmentStart, contentSegmentEnd, pattern, compiled) != -1;
				} else {
					return searcherRegexp.matcher(contentSegment).find(contentSegmentStart);
				}
		}

		/**
		 * Plain ranges get a null matcher; regex ranges share this Searcher's single Matcher.
		 */
		TextRange getRange() {
			return new TextRange(start, end, matcher);
		}

		/**
		 * Case-insensitive plain mode uses a LITERAL Pattern with a quoted replacement, so neither
		 * side is read as regex syntax; case-sensitive plain mode uses String.replace.
		 */
		String replaceAll(String content, String replacement) {
			if (searcherPlain != null) {
				if (searcherPlain instanceof BNDMCI) {
					return Pattern.compile(pattern, Pattern.LITERAL | Pattern.CASE_INSENSITIVE).matcher(content).replaceAll(Matcher.quoteReplacement(replacement));
				} else {
					return content.replace(pattern, replacement);
				}
			} else {
				return _getMatcher(content).replaceAll(replacement);
			}
		}

		/**
		 * Caches one Matcher bound to the first text passed in; later calls reuse it, since each
		 * Searcher serves one snapshot.
		 */
		Matcher _getMatcher(CharSequence s) {
			if (matcher == null) {
				matcher = searcherRegexp.matcher(s);
			}
			return matcher;
		}

	};
}
