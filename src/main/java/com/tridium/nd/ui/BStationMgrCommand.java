/*
 * Defines a pluggable station manager command. Concrete registered subclasses supply a lexicon,
 * key base, flags, an enabled test, an activity test and the action, and Cmd wraps them as a
 * manager command. The station manager instantiates each concrete type, includes it only when
 * isCommandActive is true, and calls updateCommand to refresh its enabled state.
 */
package com.tridium.nd.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrController;

/**
 * BStationMgrCommand is used to add a command to the station manager.
 */
public abstract class BStationMgrCommand extends BObject {

	@Override
	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BStationMgrCommand.class);

	public class Cmd extends MgrController.MgrCommand {
		public Cmd(BStationManager mgr) {
			super(mgr, getCommandLexicon(), getCommandKeybase());
			// Flags come from the subclass; invoke and enablement are delegated back to the
			// enclosing instance with the manager the command was made for.
			setFlags(BStationMgrCommand.this.getCommandFlags());
			this.mgr = mgr;
		}

		public CommandArtifact doInvoke(CommandEvent event) throws Exception {
			return invokeCommand(mgr, event);
		}

		public void updateCommand() {
			setEnabled(isCommandEnabled(mgr));
		}

		private BStationManager mgr;
	}

	public MgrController.IMgrCommand makeCommand(BStationManager mgr) {
		return new Cmd(mgr);
	}

	protected abstract Lexicon getCommandLexicon();

	protected abstract String getCommandKeybase();

	protected abstract int getCommandFlags();

	protected abstract CommandArtifact invokeCommand(BStationManager mgr, CommandEvent event) throws Exception;

	protected abstract boolean isCommandEnabled(BStationManager mgr);

	public abstract boolean isCommandActive(BStationManager mgr);
}
