/*
 * Holds the title, message and progress counters of a daemon session operation for listeners to
 * read. The lexicon constructors resolve text from keys once, at construction; the string
 * constructor stores text as given. Progress starts at 0 against a total that is -1 when the
 * overload supplies none.
 */
package com.tridium.platform.daemon.task;

import javax.baja.util.Lexicon;

public class DaemonSessionTask {
	
	public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey) {
		this(lex, titleKey, messageKey, new Object[0], -1);
	}
	
	public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] messageArgs) {
		this(lex, titleKey, messageKey, messageArgs, -1);
	}
	
	public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey, int total) {
		this(lex, titleKey, messageKey, new Object[0], total);
	}
	
	public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] messageArgs, int total) {
		title = lex.getText(titleKey);
		// The message arguments are formatted into the text here, so a later setMessage replaces
		// the whole resolved string.
		message = lex.getText(messageKey, messageArgs);
		this.total = total;
		progress = 0;
	}
	
	public DaemonSessionTask(String title, String message, int total) {
		this.title = title;
		this.message = message;
		this.total = total;
		progress = 0;
	}
	
	public String getTitle() { return title; }

	public String getMessage() { return message; }
	public void setMessage(String value) { this.message = value; }
	
	/**
	 * The value is not checked against total.
	 */
	public void setProgress(int value) { this.progress = value; }
	public int getProgress() { return progress; }
	
	public int getTotal() { return total; }

	public void setImmediate(boolean value) { this.immediate = value; }
	public boolean isImmediate() { return immediate; }
	
	private String title;
	private String message;
	private int total;
	private int progress;
	private boolean immediate = false;
}
