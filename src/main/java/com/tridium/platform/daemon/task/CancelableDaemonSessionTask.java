/*
 * Adds cancellation to DaemonSessionTask. A task can be canceled directly through cancel, or
 * through an optional ICancelHint that is checked on every isCanceled call. A cancel-enabled flag
 * gates both paths: while it is off, cancel calls are dropped and isCanceled reports false even if
 * the hint is canceled. The constructor overloads fill in empty message arguments, a total of -1
 * and a null hint.
 */
package com.tridium.platform.daemon.task;

import javax.baja.platform.ICancelHint;
import javax.baja.util.Lexicon;

public class CancelableDaemonSessionTask extends DaemonSessionTask implements ICancelHint {

	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey) {
		this(lex, titleKey, messageKey, new Object[0], -1, null);
	}
	
	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] messageArgs) {
		this(lex, titleKey, messageKey, messageArgs, -1, null);
	}
	
	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, int total) {
		this(lex, titleKey, messageKey, new Object[0], total, null);
	}
	
	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] messageArgs, int total) {
		this(lex, titleKey, messageKey, messageArgs, total, null);
	}
	
	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, ICancelHint cancelHint) {
		this(lex, titleKey, messageKey, new Object[0], -1, cancelHint);
	}
	
	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] messageArgs, ICancelHint cancelHint) {
		this(lex, titleKey, messageKey, messageArgs, -1, cancelHint);
	}
	
	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, int total, ICancelHint cancelHint) {
		this(lex, titleKey, messageKey, new Object[0], total, cancelHint);
	}
	
	public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] messageArgs, int total, ICancelHint cancelHint) {
		// The base class resolves the title and message from the lexicon; only the hint is kept
		// here.
		super(lex, titleKey, messageKey, messageArgs, total);
		this.cancelHint = cancelHint;
	}
	
	/**
	 * Mark the task as canceled, if cancellation is allowed
	 */
	public synchronized void cancel() {
		// A cancel while cancellation is disabled is lost, and enabling cancellation later does
		// not bring it back.
		if (allowCancel) canceled = true;
	}

	/**
	 * Enable or disable cancellation of this task
	 */
	public synchronized void setIsCancelEnabled(boolean value) { this.allowCancel = value; }
	public synchronized boolean isCancelEnabled() { return allowCancel; }

	public synchronized boolean isCanceled() { // Defaults to false other than cancel hint
		// For example, enabled with the flag unset and a canceled hint gives true, while disabled
		// gives false regardless. A null hint counts as not canceled.
		return allowCancel && (canceled || cancelHint != null && cancelHint.isCanceled());
	}

	/**
	 * Get the label to display in the cancel button
	 */
	public String getCancelLabel(String defaultValue) {
		// A null label falls back to the caller's default.
		return cancelLabel == null ? defaultValue : cancelLabel;
	}

	/**
	 * Override default cancel label if desired
	 */
	public void setCancelLabel(String value) {
		cancelLabel = value;
	}

	private String cancelLabel = null;
	private boolean canceled = false;
	private ICancelHint cancelHint;
	/**
	 * New tasks start cancellable.
	 */
	private boolean allowCancel = true;
}
