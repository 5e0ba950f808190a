package com.tridium.aapup.datatypes;

import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.enums.BPupPeerTypeEnum;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the token-passing settings for a BPupNetwork and keeps its token and token-recovery timers
 * in step with them. It also keeps a rolling text trace of token traffic in the TokenSnoop
 * property.
 */
public class BPupTokenPassConfig extends BComponent {

   @Override
   public void started() throws Exception {
      // The snoop buffer is rebuilt on every start, so trace text from a previous run is not kept
      // in the array. The TokenSnoop property keeps its last persisted value until the next append
      // or clear.
      super.started();
      // Every slot starts as an empty string so that appendTokenSnoop can concatenate into slot 0
      // without a null check.
      snoops = new String[TOKEN_SNOOP_SIZE];
      for (int i = 0; i < snoops.length; i++)
         snoops[i] = "";
   }

   @Override
   public void changed(Property property, Context context) {
      super.changed(property, context);

      // Property changes during load or before start are ignored, so the timers are only touched
      // once the parent network is live.
      if (!isRunning())
         return;

      // This cast assumes the component is always placed directly under a BPupNetwork. Any other
      // parent throws ClassCastException here.
      BPupNetwork parent = (BPupNetwork) getParent();

      if (parent == null)
         return;

      // handle changes to the configuration properties
      if (property == tokenPassingEnabled) {
         // Turning token passing on starts the token timer only when pass-on-timeout is also
         // enabled. Turning it off cancels both timers, whatever the other settings are.
         if (getTokenPassingEnabled()) {
            if (getPassTokenOnTimeout()) {
               // This repeats the enclosing test and is always true, so only initializeTokenTimer
               // is reached from this branch.
               if (getTokenPassingEnabled())
                  parent.initializeTokenTimer();
               else
                  parent.cancelTokenTimer();
            }
         } else {
            // cancel token timer
            parent.cancelTokenTimer();
            // cancel token recovery timer
            parent.cancelTokenRecoveryTimer();
         }
      }

      // This is a separate if rather than an else-if, so a tokenPassingEnabled change is never
      // handled by the branches below as well.
      if (property == passTokenOnTimeout) {
         if (getPassTokenOnTimeout())
            parent.initializeTokenTimer();
         else
            parent.cancelTokenTimer();
      }
      else if (property == timePerToken)
         parent.initializeTokenTimer();
      else if (property == tokenRecovery || property == tokenRecoveryTimeout) {
         // A change to the recovery flag or to its timeout both re-evaluate the recovery timer, so
         // a new timeout takes effect right away.
         if (getTokenRecovery())
            parent.initializeTokenRecoveryTimer();
         else
            parent.cancelTokenRecoveryTimer();
      }
   }

   ////////////////////////////////////////////////////////////////
   // TokenPassingEnabled
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TokenPassingEnabled</code> property.
    *
    * @see BPupTokenPassConfig#getTokenPassingEnabled
    * @see BPupTokenPassConfig#setTokenPassingEnabled
    */
   public static final Property tokenPassingEnabled =
         newProperty(0, false, BFacets.makeBoolean("enabled", "disabled"));

   /**
    * Get the <code>TokenPassingEnabled</code> property.
    *
    * @see BPupTokenPassConfig#tokenPassingEnabled
    */
   public boolean getTokenPassingEnabled() {
      return getBoolean(tokenPassingEnabled);
   }

   /**
    * Set the <code>TokenPassingEnabled</code> property.
    *
    * @see BPupTokenPassConfig#tokenPassingEnabled
    */
   public void setTokenPassingEnabled(boolean v) {
      setBoolean(tokenPassingEnabled, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // PassToDownDevices
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>PassToDownDevices</code> property.
    *
    * @see BPupTokenPassConfig#getPassToDownDevices
    * @see BPupTokenPassConfig#setPassToDownDevices
    */
   public static final Property passToDownDevices =
         newProperty(0, false, null);

   /**
    * Get the <code>PassToDownDevices</code> property.
    *
    * @see BPupTokenPassConfig#passToDownDevices
    */
   public boolean getPassToDownDevices() {
      return getBoolean(passToDownDevices);
   }

   /**
    * Set the <code>PassToDownDevices</code> property.
    *
    * @see BPupTokenPassConfig#passToDownDevices
    */
   public void setPassToDownDevices(boolean v) {
      setBoolean(passToDownDevices, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // PeerType
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>PeerType</code> property.
    *
    * @see BPupTokenPassConfig#getPeerType
    * @see BPupTokenPassConfig#setPeerType
    */
   public static final Property peerType =
         newProperty(1, BPupPeerTypeEnum.fullAdminRoundRobin, null);

   /**
    * Get the <code>PeerType</code> property.
    *
    * @see BPupTokenPassConfig#peerType
    */
   public BPupPeerTypeEnum getPeerType() {
      return (BPupPeerTypeEnum) get(peerType);
   }

   /**
    * Set the <code>PeerType</code> property.
    *
    * @see BPupTokenPassConfig#peerType
    */
   public void setPeerType(BPupPeerTypeEnum v) {
      set(peerType, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // TokenRecovery
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TokenRecovery</code> property.
    *
    * @see BPupTokenPassConfig#getTokenRecovery
    * @see BPupTokenPassConfig#setTokenRecovery
    */
   public static final Property tokenRecovery =
         newProperty(0, false, BFacets.makeBoolean("enabled", "disabled"));

   /**
    * Get the <code>TokenRecovery</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecovery
    */
   public boolean getTokenRecovery() {
      return getBoolean(tokenRecovery);
   }

   /**
    * Set the <code>TokenRecovery</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecovery
    */
   public void setTokenRecovery(boolean v) {
      setBoolean(tokenRecovery, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // TokenRecoveryType
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TokenRecoveryType</code> property.
    *
    * @see BPupTokenPassConfig#getTokenRecoveryType
    * @see BPupTokenPassConfig#setTokenRecoveryType
    */
   public static final Property tokenRecoveryType =
         newProperty(0, true,
               BFacets.makeBoolean("No Token Passes Detected", "No Bus Activity Detected"));

   /**
    * Get the <code>TokenRecoveryType</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecoveryType
    */
   public boolean getTokenRecoveryType() {
      return getBoolean(tokenRecoveryType);
   }

   /**
    * Set the <code>TokenRecoveryType</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecoveryType
    */
   public void setTokenRecoveryType(boolean v) {
      setBoolean(tokenRecoveryType, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // TokenRecoveryTimeout
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TokenRecoveryTimeout</code> property.
    *
    * @see BPupTokenPassConfig#getTokenRecoveryTimeout
    * @see BPupTokenPassConfig#setTokenRecoveryTimeout
    */
   public static final Property tokenRecoveryTimeout =
         newProperty(0, BRelTime.make(1000),
               BFacets.make("showMilliseconds", BBoolean.TRUE,
                     "min", BRelTime.make(500),
                     "max", BRelTime.make(Long.MAX_VALUE)));

   /**
    * Get the <code>TokenRecoveryTimeout</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecoveryTimeout
    */
   public BRelTime getTokenRecoveryTimeout() {
      return (BRelTime) get(tokenRecoveryTimeout);
   }

   /**
    * Set the <code>TokenRecoveryTimeout</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecoveryTimeout
    */
   public void setTokenRecoveryTimeout(BRelTime v) {
      set(tokenRecoveryTimeout, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // TokenRecoveryCount
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TokenRecoveryCount</code> property.
    *
    * @see BPupTokenPassConfig#getTokenRecoveryCount
    * @see BPupTokenPassConfig#setTokenRecoveryCount
    */
   public static final Property tokenRecoveryCount =
         newProperty(3, 0, null);

   /**
    * Get the <code>TokenRecoveryCount</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecoveryCount
    */
   public int getTokenRecoveryCount() {
      return getInt(tokenRecoveryCount);
   }

   /**
    * Set the <code>TokenRecoveryCount</code> property.
    *
    * @see BPupTokenPassConfig#tokenRecoveryCount
    */
   public void setTokenRecoveryCount(int v) {
      setInt(tokenRecoveryCount, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // PassTokenOnTransactionCount
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>PassTokenOnTransactionCount</code> property.
    *
    * @see BPupTokenPassConfig#getPassTokenOnTransactionCount
    * @see BPupTokenPassConfig#setPassTokenOnTransactionCount
    */
   public static final Property passTokenOnTransactionCount =
         newProperty(0, true, BFacets.makeBoolean("enabled", "disabled"));

   /**
    * Get the <code>PassTokenOnTransactionCount</code> property.
    *
    * @see BPupTokenPassConfig#passTokenOnTransactionCount
    */
   public boolean getPassTokenOnTransactionCount() {
      return getBoolean(passTokenOnTransactionCount);
   }

   /**
    * Set the <code>PassTokenOnTransactionCount</code> property.
    *
    * @see BPupTokenPassConfig#passTokenOnTransactionCount
    */
   public void setPassTokenOnTransactionCount(boolean v) {
      setBoolean(passTokenOnTransactionCount, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // TransactionsPerToken
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TransactionsPerToken</code> property.
    *
    * @see BPupTokenPassConfig#getTransactionsPerToken
    * @see BPupTokenPassConfig#setTransactionsPerToken
    */
   public static final Property transactionsPerToken =
         newProperty(0, 10, null);

   /**
    * Get the <code>TransactionsPerToken</code> property.
    *
    * @see BPupTokenPassConfig#transactionsPerToken
    */
   public int getTransactionsPerToken() {
      return getInt(transactionsPerToken);
   }

   /**
    * Set the <code>TransactionsPerToken</code> property.
    *
    * @see BPupTokenPassConfig#transactionsPerToken
    */
   public void setTransactionsPerToken(int v) {
      setInt(transactionsPerToken, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // PassTokenOnTimeout
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>PassTokenOnTimeout</code> property.
    *
    * @see BPupTokenPassConfig#getPassTokenOnTimeout
    * @see BPupTokenPassConfig#setPassTokenOnTimeout
    */
   public static final Property passTokenOnTimeout =
         newProperty(0, false, BFacets.makeBoolean("enabled", "disabled"));

   /**
    * Get the <code>PassTokenOnTimeout</code> property.
    *
    * @see BPupTokenPassConfig#passTokenOnTimeout
    */
   public boolean getPassTokenOnTimeout() {
      return getBoolean(passTokenOnTimeout);
   }

   /**
    * Set the <code>PassTokenOnTimeout</code> property.
    *
    * @see BPupTokenPassConfig#passTokenOnTimeout
    */
   public void setPassTokenOnTimeout(boolean v) {
      setBoolean(passTokenOnTimeout, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // TimePerToken
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TimePerToken</code> property.
    *
    * @see BPupTokenPassConfig#getTimePerToken
    * @see BPupTokenPassConfig#setTimePerToken
    */
   public static final Property timePerToken =
         newProperty(0, BRelTime.make(1000),
               BFacets.make("showMilliseconds", BBoolean.TRUE,
                     "min", BRelTime.make(200),
                     "max", BRelTime.make(Long.MAX_VALUE)));

   /**
    * Get the <code>TimePerToken</code> property.
    *
    * @see BPupTokenPassConfig#timePerToken
    */
   public BRelTime getTimePerToken() {
      return (BRelTime) get(timePerToken);
   }

   /**
    * Set the <code>TimePerToken</code> property.
    *
    * @see BPupTokenPassConfig#timePerToken
    */
   public void setTimePerToken(BRelTime v) {
      set(timePerToken, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // TokenSnoop
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>TokenSnoop</code> property.
    *
    * @see BPupTokenPassConfig#getTokenSnoop
    * @see BPupTokenPassConfig#setTokenSnoop
    */
   public static final Property tokenSnoop =
         newProperty(3, "", BFacets.make("multiLine", BBoolean.TRUE, "fieldWidth", BInteger.make(64)));

   /**
    * Get the <code>TokenSnoop</code> property.
    *
    * @see BPupTokenPassConfig#tokenSnoop
    */
   public String getTokenSnoop() {
      return getString(tokenSnoop);
   }

   /**
    * Set the <code>TokenSnoop</code> property.
    *
    * @see BPupTokenPassConfig#tokenSnoop
    */
   public void setTokenSnoop(String v) {
      setString(tokenSnoop, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // LogTokenSnoopOnTokenRecovery
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>LogTokenSnoopOnTokenRecovery</code> property.
    *
    * @see BPupTokenPassConfig#getLogTokenSnoopOnTokenRecovery
    * @see BPupTokenPassConfig#setLogTokenSnoopOnTokenRecovery
    */
   public static final Property logTokenSnoopOnTokenRecovery =
         newProperty(0, false, null);

   /**
    * Get the <code>LogTokenSnoopOnTokenRecovery</code> property.
    *
    * @see BPupTokenPassConfig#logTokenSnoopOnTokenRecovery
    */
   public boolean getLogTokenSnoopOnTokenRecovery() {
      return getBoolean(logTokenSnoopOnTokenRecovery);
   }

   /**
    * Set the <code>LogTokenSnoopOnTokenRecovery</code> property.
    *
    * @see BPupTokenPassConfig#logTokenSnoopOnTokenRecovery
    */
   public void setLogTokenSnoopOnTokenRecovery(boolean v) {
      setBoolean(logTokenSnoopOnTokenRecovery, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // Actions
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>ResetTokenRecoveryCount</code> action.
    *
    * @see BPupTokenPassConfig#resetTokenRecoveryCount
    */
   public static final Action resetTokenRecoveryCount =
         newAction(0, null);

   /**
    * Invoke the <code>ResetTokenRecoveryCount</code> action.
    *
    * @see BPupTokenPassConfig#resetTokenRecoveryCount
    */
   public void resetTokenRecoveryCount() {
      invoke(resetTokenRecoveryCount, null, null);
   }

   /**
    * Slot for <code>LogTokenSnoop</code> action.
    *
    * @see BPupTokenPassConfig#logTokenSnoop
    */
   public static final Action logTokenSnoop =
         newAction(0, null);

   /**
    * Invoke the <code>LogTokenSnoop</code> action.
    *
    * @see BPupTokenPassConfig#logTokenSnoop
    */
   public void logTokenSnoop() {
      invoke(logTokenSnoop, null, null);
   }

   /**
    * Slot for <code>ClearTokenSnoop</code> action.
    *
    * @see BPupTokenPassConfig#clearTokenSnoop
    */
   public static final Action clearTokenSnoop =
         newAction(0, null);

   /**
    * Invoke the <code>ClearTokenSnoop</code> action.
    *
    * @see BPupTokenPassConfig#clearTokenSnoop
    */
   public void clearTokenSnoop() {
      invoke(clearTokenSnoop, null, null);
   }

   // Action Implementations ----------------------------------------------------------------------------
   public void doResetTokenRecoveryCount() {
      setTokenRecoveryCount(0);
   }

   /**
    * This is a read-modify-write with no locking. Concurrent callers can lose counts, and the int
    * wraps to a negative value past Integer.MAX_VALUE.
    */
   public void incrementTokenRecoveryCount() {
      setTokenRecoveryCount(getTokenRecoveryCount() + 1);
   }

   /**
    * Appends trace text to the current line in slot 0. Slots 1..7 hold finished lines, with the
    * newest in slot 1.
    */
   public void appendTokenSnoop(String txt) {
      // This depends on started() having filled the array; calling it before start throws
      // NullPointerException.
      snoops[0] += txt;
      // A line is closed at a newline, at a recovery marker, or once it passes 60 characters. For
      // example, five 13-char appends reach 65 chars and roll the line even without a newline.
      if (txt.endsWith("\n")
            || txt.endsWith("*recover*")
            || snoops[0].length() > 60) {
         // Shifts every line one slot older, and the oldest line, in slot 7, drops off. Slot 0 is
         // then reset for the next line.
         System.arraycopy(snoops, 0, snoops, 1, snoops.length - 1);
         snoops[0] = "";
      }

      // The text is rebuilt oldest-first, from slot 7 down to slot 0, so the current partial line
      // comes last.
      StringBuffer sb = new StringBuffer();
      for (int i = TOKEN_SNOOP_SIZE; i > 0; i--)
         sb.append(snoops[i - 1]);
      setTokenSnoop(sb.toString());
   }

   /**
    * Writes the snoop text to the parent network's log. Without a parent, nothing is logged.
    */
   public void doLogTokenSnoop() {
      BPupNetwork parent = (BPupNetwork) getParent();
      if (parent != null)
         parent.getPupLog().info("TokenSnoop:\n" + getTokenSnoop());
   }

   /**
    * Both the buffer and the property are cleared, so the next append starts from an empty trace.
    */
   public void doClearTokenSnoop() {
      for (int i = 0; i < TOKEN_SNOOP_SIZE; i++)
         snoops[i] = "";
      setTokenSnoop("");
   }

   //////////////////////////////////////////////////////////////
   // Type
   //////////////////////////////////////////////////////////////

   @Override
   public Type getType() {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BPupTokenPassConfig.class);

   ////////////////////////////////////////////////////////////////
   // Members
   ////////////////////////////////////////////////////////////////

   private static int TOKEN_SNOOP_SIZE = 8;
   private String[] snoops;
}
